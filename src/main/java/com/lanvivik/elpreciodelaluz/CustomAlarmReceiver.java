/*
 * Posts a price notification when an alarm broadcast arrives, built from the "precio", "id" and
 * "mensaje" extras, and tapping it opens MainActivity. On Android O and later the LED colour,
 * ringtone and vibration preferences from Utils are set on a high-importance channel that is
 * created before posting. On older versions the same preferences go straight onto the notification
 * builder. The extra id is used both as the notification id and as the key passed to
 * utils.removeCustomAlarm once the notification is out.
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

public class CustomAlarmReceiver extends BroadcastReceiver
{
    /**
     * Reads the LED colour, ringtone and vibration preferences afresh on every broadcast.
     */
    Utils utils = new Utils();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();


        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw, so the sender must always attach them.
        Bundle bundle = intent.getExtras();
        String valor = bundle.getString("precio");
        int id = bundle.getInt("id");
        // String.valueOf turns a missing price into the four-character text "null", which the
        // substring(0,7) below cannot cut.
        String precio_actual = String.valueOf(valor);
        String mensaje = bundle.getString("mensaje");

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and SINGLE_TOP reuses a MainActivity already on top instead of stacking
        // another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CHANNEL_ID = "Notificaciones";

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            // Android only updates the name and description of a channel that already exists, so
            // the light, sound and vibration set below take effect when the channel is first
            // created.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_ID);
            notificationChannel.setLightColor(utils.getColorLedCustomPref(context));
            notificationChannel.canShowBadge();
            if(utils.getRingtone(context) != null)
            {
                notificationChannel.setSound(sonido, audioAttributes);
            }
            // Checked after the default ringtone, so when both preferences are set the custom URI
            // overrides the default notification sound.
            if(utils.getRingtone_custom(context) != null)
            {
                notificationChannel.setSound(Uri.parse(utils.getRingtone_custom(context)), audioAttributes);
            }

            notificationChannel.setShowBadge(true);

            if(utils.getVibCustom(context))
            {
                notificationChannel.enableVibration(true);
            }
            else
            {
                notificationChannel.enableVibration(false);
            }

            mNotificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(mensaje)
                    .setContentText("Precio actual: " + precio_actual.substring(0,7) + "€/kWh")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();

            mNotificationManager.notify(id, notification);

        }
        else
        {

            // The builder takes no channel id because this branch only runs below O, where
            // channels do not exist.
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);

            nBuilder.setSmallIcon(R.drawable.ic_launcher);
            nBuilder.setContentTitle(mensaje);
            nBuilder.setContentIntent(pendingIntent);
            nBuilder.setContentText("Precio actual: " + precio_actual.substring(0,7) + "€/kWh");
            nBuilder.setAutoCancel(true);

            if(utils.getRingtone(context) != null)
            {
                nBuilder.setSound(sonido);
            }
            if(utils.getRingtone_custom(context) != null)
            {
                nBuilder.setSound(Uri.parse(utils.getRingtone_custom(context)));
            }

            // The LED blinks 500 ms on and 500 ms off in the preferred colour.
            nBuilder.setLights(utils.getColorLedCustomPref(context),500,500);

            // Without the vibration preference no defaults are set, so the notification does not
            // vibrate.
            if(utils.getVibCustom(context))
            {
                nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            mNotificationManager.notify(id, nBuilder.build());

        }

        // Runs after posting and uses the same id the notification was shown with.
        utils.removeCustomAlarm(context, id);

    }
}
