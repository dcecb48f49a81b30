/*
 * Posts a fixed warning when the PUNTA period starts, reading nothing from the broadcast intent.
 * It reuses the cheap-hour LED colour and vibration preferences from Utils. On Android O and later
 * it goes through the shared "Notificaciones" channel, while older versions build the same notice
 * with the compat builder. Tapping the notice opens MainActivity.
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

import androidx.core.app.NotificationCompat;

public class AlarmReceiverPunta extends BroadcastReceiver {

	/**
	 * Differs from the id 1 used by the price receivers, so the peak notice shows alongside a
	 * price notice rather than replacing it.
	 */
	public static final int NOTIFICATION_ID = 6;
	
	//Instancias de clases globales
	Utils utils = new Utils();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.WearableExtender wearableExtender =
		        new NotificationCompat.WearableExtender();

		// Set up the main intent to launch the main activity
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and FLAG_UPDATE_CURRENT make this the same PendingIntent that the price
		// receivers create for MainActivity.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			NotificationChannel nc = new NotificationChannel("Notificaciones", "Notificaciones", NotificationManager.IMPORTANCE_HIGH);
			nc.setDescription("Notificaciones");
			// Takes the cheap-hour colour, and below the cheap-hour vibration setting, rather than
			// a peak-specific preference.
			nc.setLightColor(utils.getColorLedBarataPref(context));
			nc.canShowBadge();
			if(utils.getRingtone(context)!=null) {
				// Adds the system default notification tone when Utils returns any ringtone; the
				// returned value itself is not used.
				nc.setSound(uri, audioAttributes);
			}
			nc.setShowBadge(true);
			if(utils.getVibBarata(context)) {
				nc.enableVibration(true);
			} else {
				nc.enableVibration(false);
			}

			// Registering an existing channel id again changes only its name and description.
			// Importance, light, sound and vibration keep their first values.
			mNotificationManager.createNotificationChannel(nc);

			Notification.Builder builder = new Notification.Builder(context, "Notificaciones");

			builder
					.setContentTitle("Inicio de horario PUNTA")
					.setContentText("Inicio del periodo PUNTA. No use electrodomestico de alto consumo")
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true)
					.setContentIntent(pIntent);


			Notification notification = builder.build();

			mNotificationManager.notify(NOTIFICATION_ID, notification);

		} else {
			// Build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle("Inicio de horario PUNTA");
			builder.setContentIntent(pIntent);
			builder.setContentText("Inicio del periodo PUNTA. No use electrodomestico de alto consumo");
			builder.setAutoCancel(true);
			if(utils.getRingtone(context)!=null) {
				builder.setSound(uri);
			}
			// LED blinks 500 ms on and 500 ms off on pre-O devices.
			builder.setLights(utils.getColorLedBarataPref(context),500,500);
			if(utils.getVibBarata(context)) {
				int defaults = 0;
				defaults |= Notification.DEFAULT_VIBRATE;
				// Only DEFAULT_VIBRATE is set, so the explicit sound and lights above stay in
				// force.
				builder.setDefaults(defaults);
			}
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
