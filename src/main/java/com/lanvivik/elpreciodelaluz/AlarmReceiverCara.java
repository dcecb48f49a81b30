/*
 * Posts an "Hora más cara!" notification for the most expensive hour, showing the "precio" extra
 * trimmed to seven characters, and opens MainActivity on tap. LED colour and vibration come from
 * the expensive-hour preferences through Utils, read fresh on each broadcast. Android O and later
 * route through the shared "Notificaciones" channel; older versions configure a compat builder
 * directly.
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

public class AlarmReceiverCara extends BroadcastReceiver {

	/**
	 * Same id as AlarmReceiver uses, so this notice replaces a cheap-hour one still on screen, and
	 * the reverse.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int notificationId = 2;
	
	//Instancias de clases globales
	Utils utils = new Utils();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set up the main intent to launch the main activity
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT with request code 0 matches the PendingIntent the other receivers
		// create for MainActivity, so all of them share one.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.WearableExtender wearableExtender =
		        new NotificationCompat.WearableExtender();
		
		Bundle bundle = intent.getExtras();
		String precio_actual = String.valueOf(bundle.getDouble("precio"));
		// getDouble yields 0.0 when "precio" is absent. A value such as 0.2501 stays "0.2501",
		// while 0.250123456 is cut to "0.25012".
		String precio_corto = precio_actual.substring(0, Math.min(7, precio_actual.length()));
		
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			NotificationChannel nc = new NotificationChannel("Notificaciones", "Notificaciones", NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription("Notificaciones");
			// A channel's light and vibration stick from its first creation, and because the id is
			// shared, the cheap-hour receiver may already have fixed them.
			nc.setLightColor(utils.getColorLedCaraPref(context));
			nc.canShowBadge();
			// Plays the default notification tone whenever a ringtone preference exists, not the
			// chosen ringtone itself.
			if(utils.getRingtone(context)!=null) {
				nc.setSound(uri, audioAttributes);
			}
			nc.setShowBadge(true);
			if(utils.getVibCara(context)) {
				nc.enableVibration(true);
			} else {
				nc.enableVibration(false);
			}

			mNotificationManager.createNotificationChannel(nc);

			Notification.Builder builder = new Notification.Builder(context, "Notificaciones");

			builder
					.setContentTitle("Hora más cara!")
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
			builder.setContentTitle("Hora más cara!");
			builder.setContentIntent(pIntent);
			builder.setContentText("Precio actual: "+precio_corto+"€/kWh");
			builder.setAutoCancel(true);
			if(utils.getRingtone(context)!=null) {
				builder.setSound(uri);
			}
			// On devices before Android O, the LED blinks 500 ms on and 500 ms off.
			builder.setLights(utils.getColorLedCaraPref(context),500,500);
			if(utils.getVibCara(context)) {
				int defaults = 0;
				defaults |= Notification.DEFAULT_VIBRATE;
				// DEFAULT_VIBRATE is the only flag set; without the preference no defaults are
				// applied at all.
				builder.setDefaults(defaults);
			}
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());

		}
	}
}
