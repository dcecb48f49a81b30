/*
 * Posts a high-importance "Hora más barata" notification when its broadcast arrives. The
 * notification shows the "precio" double extra cut to seven characters and opens MainActivity when
 * tapped. Light colour and vibration come from the cheap-hour preferences, read through Utils on
 * every broadcast, and a sound is added only when Utils reports a ringtone. Android O and later go
 * through a notification channel; older versions set the same options directly on a compat
 * builder.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Equal to AlarmReceiverCara.NOTIFICATION_ID, so a cheap-hour and an expensive-hour notice
	 * replace each other instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int notificationId = 2;
	
	//Instancias de clases globales
	Utils utils = new Utils();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.WearableExtender wearableExtender =
		        new NotificationCompat.WearableExtender();
		
		Bundle bundle = intent.getExtras();
		String precio_actual = String.valueOf(bundle.getDouble("precio"));
		// A missing "precio" extra reads as 0.0. Longer values are cut, not rounded, so
		// 0.123456789 becomes "0.12345".
		String precio_corto = precio_actual.substring(0, Math.min(7, precio_actual.length()));
		
		// Set up the main intent to launch the main activity
		Intent mainIntent = new Intent(context, MainActivity.class);
		// SINGLE_TOP hands the intent to a MainActivity already on top instead of starting another
		// copy.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent that the other
		// receivers build for this activity intent.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		//RingTone
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			// All three receivers register the channel id "Notificaciones". Android keeps the
			// importance, sound, light and vibration a channel was first created with, so
			// repeating this call only updates its name and description.
			NotificationChannel nc = new NotificationChannel("Notificaciones", "Notificaciones", NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription("Notificaciones");
			nc.setLightColor(utils.getColorLedBarataPref(context));
			nc.canShowBadge();
			if(utils.getRingtone(context)!=null) {
				// The tone set is always the system default notification sound; the ringtone
				// preference only decides whether a sound is set at all.
				nc.setSound(uri, audioAttributes);
			}
			nc.setShowBadge(true);
			if(utils.getVibBarata(context)) {
				nc.enableVibration(true);
			} else {
				nc.enableVibration(false);
			}

			mNotificationManager.createNotificationChannel(nc);

			Notification.Builder builder = new Notification.Builder(context, "Notificaciones");

			builder
					.setContentTitle("Hora más barata")
					.setContentText("Precio actual: "+precio_corto+"€/kWh")
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true)
					.setContentIntent(pIntent);

			Notification notification = builder.build();

			mNotificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			// Build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle("Hora más barata");
			builder.setContentIntent(pIntent);
			builder.setContentText("Precio actual: "+precio_corto+"€/kWh");
			builder.setAutoCancel(true);
			if(utils.getRingtone(context)!=null) {
				builder.setSound(uri);
			}
			// Blinks the chosen colour 500 ms on and 500 ms off.
			builder.setLights(utils.getColorLedBarataPref(context),500,500);
			if(utils.getVibBarata(context)) {
				int defaults = 0;
				// Vibration is the only default requested, so the explicit sound and lights set
				// above are not replaced by system defaults.
				defaults |= Notification.DEFAULT_VIBRATE;
				builder.setDefaults(defaults);
			}
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
