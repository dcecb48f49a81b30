/*
 * Re-registers the app's alarms with AlarmManager when the device finishes booting, because alarms
 * do not survive a reboot. onReceive first sets a daily 21:00 broadcast to UpdateTomorrow, starts
 * a background download through DownloadData when no data is stored for today, and may set a
 * one-shot UpdateAlarms broadcast for 00:15 of the next day. If notifications are on, it scans
 * today's prices for the chosen tariffs to find the cheapest and the dearest hour, and sets
 * weekday alarms at 10:00 and 18:00; each alarm is set only if it falls inside the user's start to
 * end window and is still ahead today. It then reads today's custom alarms from the precios table
 * and schedules the ones still to come. mContext is set by onReceive and read later by
 * DownloadData, and list_hoy is overwritten by each tariff lookup.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.Observer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Broadcast receiver whose onReceive acts only on ACTION_BOOT_COMPLETED; with any other action it
 * only logs. mantenimiento and UpdateTomorrowInfo are separate helpers that each register one
 * repeating daily alarm.
 */
public class OnBootReceiver extends BroadcastReceiver {

    /**
     * Reused as scratch space: each tariff lookup in onReceive replaces it, so it only holds the
     * most recent query.
     */
    List<Elementos> list_hoy = new ArrayList<>();
    List<Elementos> elementos_manana = new ArrayList<>();

    Utils utils = new Utils();

    /**
     * PendingIntent request codes. A PendingIntent is matched by its request code together with
     * its intent, so reusing a code for the same receiver replaces the earlier alarm instead of
     * adding another one.
     */
    int ID_ALARMA_MANTENIMIENTO = 0;
    int ID_ALARMA_UPDATE = 1;
    int ID_ALARMA_BARATA = 2;
    int ID_ALARMA_CARA = 3;
    int ID_ALARMA_UPDATE_ALARMS = 4;

    /**
     * Set at the start of each onReceive. DownloadData's constructor and doInBackground read it,
     * so a DownloadData must not be created before onReceive has stored the context.
     */
    private Context mContext;

    /**
     * Two separate codes for the 10:00 and 18:00 alarms. Both go to the same receiver class, so
     * they need different codes to exist at the same time.
     */
    private int ID_ALARMA_PUNTA_1 = 6;
    private int ID_ALARMA_PUNTA_2 = 7;
    private int ID_ALARMA_SETALARMAS = 8;

    public OnBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before anything else because the DownloadData created further down reads
        // mContext.
        this.mContext = context;
        Log.d("BOOT", "OnbootReceive: "+intent.getAction());
        // Every other action is ignored.
        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
            Log.d("BOOT", "OnbootCompleted: "+utils.getNotificacion(context));

            // Configuramos alarmanager para UPDATETOMORROW
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // If it is already 21:00 or later, today's slot has passed, so the start moves to
            // tomorrow. For example, at 22:10 the first trigger becomes 21:00:00 the next day.
            // Milliseconds are not cleared, so they keep their current value.
            int hora_inicial = calendar.get(Calendar.HOUR_OF_DAY);
            if(hora_inicial >= 21) {
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 21);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Log.d("MAIN", "Registramos Alarmmanager de actualizacion a las " + calendar.getTime());
            Intent intent_update = new Intent(mContext, UpdateTomorrow.class);
            // Uses a fixed request code of its own with UpdateTomorrow. FLAG_UPDATE_CURRENT means
            // a second boot replaces this alarm rather than adding another, and setRepeating with
            // INTERVAL_DAY repeats it every 24 hours from the first trigger.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 10101010, intent_update, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

            // Descargamos si no hay datos
            int tarifa = 1;
            boolean d24 = true;
            // An empty result for tariff 1 with d24 set is taken to mean nothing is stored for
            // today, and that starts the download.
            list_hoy = utils.getDatosFromTarifa(mContext, tarifa, d24);
            if(list_hoy.size() == 0) {
                try {
                    // Ejecutamos onBackground para actualizar datos
                    new DownloadData().execute();
                } catch (Exception e) {
                    Log.e("ERROR", "Error al descargar en onboot: " + e.toString());
                }
            }

            ///////////////////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////
            // Establecemos alarma a las 00:15 de mañana para configurar los siguientes periodos.

            int actual_hour = calendar.get(Calendar.HOUR_OF_DAY);
            if(actual_hour >= 21) {
                // One-shot broadcast to UpdateAlarms for the next day.
                Intent setAlarmas = new Intent(mContext, UpdateAlarms.class);
                Calendar ahora = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH");

                ahora.setTimeInMillis(System.currentTimeMillis());
                // Moves to the next calendar day at exactly 00:15:00.000. A boot at 23:40 gives a
                // trigger 35 minutes later.
                ahora.add(Calendar.DATE, 1);
                ahora.set(Calendar.HOUR_OF_DAY, 0);
                ahora.set(Calendar.MINUTE, 15);
                ahora.set(Calendar.SECOND, 0);
                ahora.set(Calendar.MILLISECOND, 0);

                // set is one-shot, and request code 8 with FLAG_UPDATE_CURRENT replaces any
                // earlier 00:15 alarm from a previous boot.
                PendingIntent broadcast_setalarmas = PendingIntent.getBroadcast(mContext, ID_ALARMA_SETALARMAS, setAlarmas, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.RTC_WAKEUP, ahora.getTimeInMillis(), broadcast_setalarmas);

                Log.d("BOOT", "Establecemos SETALARMAS:: "+ahora.getTime());
            }
            ///////////////////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////

            // Si la notificación está activa, calcular horas de baratas y cara y establecer las 2 alarmas correspondientes.
            if(utils.getNotificacion(context)) {
                Log.d("BOOT","Notificaciones activas");
                if(utils.getNotificacionBarata(context)) {
                    Log.d("BOOT","Notificaciones Baratas activas");
                    int tarifa_barata = utils.getNotificacionBarataTarifa(context);

                    // Loads today's prices for the tariff chosen for the cheap notification.
                    list_hoy = utils.getDatosFromTarifa(mContext, tarifa_barata, d24);
                    if(list_hoy.size() > 0) {
                        // Linear scan for the lowest price. Only a strictly lower value replaces
                        // the current best, so on a tie the first entry in list order wins. Prices
                        // 0.12, 0.09, 0.09 at hours "03", "04", "05" give hour "04" at 0.09. A
                        // price that is not a number makes Double.parseDouble throw, and that ends
                        // onReceive.
                        String hora = list_hoy.get(0).getHora();
                        double precio = Double.parseDouble(list_hoy.get(0).getPrecio());
                        for(int i = 1; i < list_hoy.size(); i++) {
                            double value = Double.parseDouble(list_hoy.get(i).getPrecio());
                            if(value < precio) {
                                hora = list_hoy.get(i).getHora();
                                precio = value;
                            }
                        }
                        // The hour string must be a plain integer such as "04", which becomes 4.
                        int hora_barata = Integer.valueOf(hora);
                        Intent intent_barata = new Intent(mContext, AlarmReceiver.class);
                        // The winning price goes to AlarmReceiver as a double extra.
                        intent_barata.putExtra("precio", precio);
                        Calendar ahora = Calendar.getInstance();
                        Calendar ahora2 = (Calendar) ahora.clone();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
                        String ahora_hora = dateFormat.format(ahora.getTime());

                        int horas_ahora = Integer.valueOf(ahora_hora);
                        // Start and end are turned into HHmm integers by removing the colon, so
                        // "08:00" becomes 800 and "22:00" becomes 2200.
                        int inicio = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int fin = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                        // Multiplying by 100 puts the hour on the same HHmm scale. Hour 9 becomes
                        // 900, which passes the inclusive test 800 <= 900 <= 2200.
                        int hora_barata_comparacion = hora_barata*100;
                        if ((hora_barata_comparacion>=inicio) && (hora_barata_comparacion<=fin)) {
                            Log.d("ALARMMANAGER","La hora "+hora_barata_comparacion+" es mayor o igual que "+inicio+" y menor o igual que "+fin);
                            // Strict comparison of whole hours. At 09:30 the cheapest hour 9 is
                            // skipped because 9 < 9 is false, so only an hour later today gets an
                            // alarm.
                            if(horas_ahora < hora_barata) {
                                // Today's date at the cheap hour, on the hour exactly.
                                ahora2.setTimeInMillis(System.currentTimeMillis());
                                ahora2.set(Calendar.HOUR_OF_DAY, hora_barata);
                                ahora2.set(Calendar.MINUTE, 0);
                                ahora2.set(Calendar.SECOND, 0);
                                ahora2.set(Calendar.MILLISECOND, 0);

                                // Request code ID_ALARMA_BARATA (2) with FLAG_UPDATE_CURRENT
                                // replaces any earlier cheap-hour alarm.
                                PendingIntent broadcast_hora_barata = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent_barata, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                alarm.set(AlarmManager.RTC_WAKEUP, ahora2.getTimeInMillis(), broadcast_hora_barata);
                                Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + ahora2.getTime());
                            } else {
                                Log.d("ALARMMANAGER", "NO establecemos alarmanager BARATA");
                            }
                        } else {
                            Log.d("ALARMMANAGER","La hora "+hora_barata_comparacion+" es menor que "+inicio+" o mayor que "+fin);
                            Log.d("ALARMMANAGER","No establecemos alarma BARATA");
                        }
                        // Con esto, establecemos la alarma a la hora de la notificación para que actualice la notificación con el precio actualizado.
                        // Si la hora ya ha pasado, no la establece.
                    } else {
                        Log.d("BOOT","No hay elementos, no establecemos alarma");
                    }
                }

                if(utils.getNotificacionCara(context)) {
                    Log.d("BOOT","Notificaciones Cara activas");
                    int tarifa_cara = utils.getNotificacionCaraTarifa(context);

                    // The dearest-hour branch follows the cheap branch step by step, but uses the
                    // tariff chosen for the dear notification.
                    list_hoy = utils.getDatosFromTarifa(mContext, tarifa_cara, d24);
                    if(list_hoy.size() > 0) {
                        String hora = list_hoy.get(0).getHora();
                        double precio = Double.parseDouble(list_hoy.get(0).getPrecio());
                        for(int i = 1; i < list_hoy.size(); i++) {
                            double value = Double.parseDouble(list_hoy.get(i).getPrecio());
                            // Only a strictly higher price replaces the current best, so the first
                            // maximum in list order is kept.
                            if(value > precio) {
                                hora = list_hoy.get(i).getHora();
                                precio = value;
                            }
                        }
                        int hora_cara = Integer.valueOf(hora);
                        Intent intent_cara = new Intent(mContext, AlarmReceiverCara.class);
                        intent_cara.putExtra("precio", precio);
                        Calendar ahora = Calendar.getInstance();
                        Calendar ahora2 = (Calendar) ahora.clone();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
                        String ahora_hora = dateFormat.format(ahora.getTime());

                        int horas_ahora = Integer.valueOf(ahora_hora);
                        int inicio = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int fin = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                        // Same HHmm scaling as the cheap branch. Hour 19 becomes 1900, and the
                        // window check includes both ends.
                        int hora_cara_comparacion = hora_cara*100;
                        if ((hora_cara_comparacion>=inicio) && (hora_cara_comparacion<=fin)) {
                            Log.d("ALARMMANAGER","La hora "+hora_cara_comparacion+" es mayor que "+inicio+" y menor que "+fin);

                            // As with the cheap alarm, an hour that has already started today gets
                            // no alarm.
                            if(horas_ahora < hora_cara) {
                                ahora2.setTimeInMillis(System.currentTimeMillis());
                                ahora2.set(Calendar.HOUR_OF_DAY, hora_cara);
                                ahora2.set(Calendar.MINUTE, 0);
                                ahora2.set(Calendar.SECOND, 0);
                                ahora2.set(Calendar.MILLISECOND, 0);

                                // Request code ID_ALARMA_CARA (3) keeps this alarm separate from
                                // the cheap one, which goes to a different receiver class.
                                PendingIntent broadcast_hora_cara = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent_cara, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                alarm.set(AlarmManager.RTC_WAKEUP, ahora2.getTimeInMillis(), broadcast_hora_cara);
                                Log.d("ALARMMANAGER", "Establecemos alarmanager HORA CARA con valor: " + ahora2.getTime() + " - Millis: "+ahora2.getTimeInMillis());
                            } else {
                                Log.d("ALARMMANAGER","No establecemos alarma CARA");
                            }
                        } else {
                            Log.d("ALARMMANAGER","La hora "+hora_cara_comparacion+" es menor que "+inicio+" o mayor que "+fin);
                            Log.d("ALARMMANAGER","No establecemos alarma CARA");
                        }
                        // Con esto, establecemos la alarma a la hora de la notificación para que actualice la notificación con el precio actualizado.
                        // Si la hora ya ha pasado, no la establece.
                    } else {
                        Log.d("BOOT","No hay datos de hoy");
                    }
                }

                // Salta alarmas de punta
                if(utils.getNotificacionPunta(mContext)) {
                    Intent intent_punta = new Intent(mContext, AlarmReceiverPunta.class);
                    // Start and end are scaled to HHmm as above, so the fixed peak times are
                    // compared as 1000 and 1800.
                    int inicio = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                    int fin = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                    // Whole hour of the day, from 0 to 23.
                    int horas_ahora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // The fixed 10:00 and 18:00 alarms are set only on weekdays, and each only
                    // when it falls inside the start to end window and is still ahead.
                    if(!utils.getDiaFinDeSemanaHoy()) {
                        // At any time from 10:00 to 10:59, horas_ahora is 10, so the morning alarm
                        // is skipped.
                        if ((1000 >= inicio) && (1000 <= fin) && horas_ahora < 10) {
                            Log.d("ALARMMANAGER", "La hora 1000 es mayor o igual que " + inicio + " y menor o igual que " + fin);
                            Calendar ahora1 = Calendar.getInstance();
                            ahora1.setTimeInMillis(System.currentTimeMillis());
                            ahora1.set(Calendar.HOUR_OF_DAY, 10);
                            ahora1.set(Calendar.MINUTE, 0);
                            ahora1.set(Calendar.SECOND, 0);
                            ahora1.set(Calendar.MILLISECOND, 0);

                            // The 10:00 alarm uses request code 6.
                            PendingIntent broadcast_hora_punta = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_1, intent_punta, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            alarm.set(AlarmManager.RTC_WAKEUP, ahora1.getTimeInMillis(), broadcast_hora_punta);
                            Log.d("ALARMMANAGER", "Establecemos alarmanager hora punta con valor: "+ahora1.getTime());
                            // Establecemos la alarma a la hora de la notificación para que actualice la notificación con el precio actualizado.
                        } else {
                            Log.d("ALARMMANAGER", "La hora 1000 es menor que " + inicio + " o mayor que " + fin);
                            Log.d("ALARMMANAGER","No establecemos alarma PUNTA");
                        }
                        Intent intent2 = new Intent(context, AlarmReceiverPunta.class);

                        // Same three conditions as the 10:00 alarm, with 18:00. A boot at 12:00
                        // inside a 08:00 to 22:00 window sets only this one.
                        if ((1800 >= inicio) && (1800 <= fin) && horas_ahora < 18) {
                            Log.d("ALARMMANAGER", "La hora 1800 es mayor o igual que " + inicio + " y menor o igual que " + fin);
                            Calendar ahora2 = Calendar.getInstance();
                            ahora2.setTimeInMillis(System.currentTimeMillis());
                            ahora2.set(Calendar.HOUR_OF_DAY, 18);
                            ahora2.set(Calendar.MINUTE, 0);
                            ahora2.set(Calendar.SECOND, 0);
                            ahora2.set(Calendar.MILLISECOND, 0);

                            // Code 7 keeps this alarm from replacing the 10:00 one, which goes to
                            // the same receiver class.
                            PendingIntent broadcast_hora_punta2 = PendingIntent.getBroadcast(mContext, ID_ALARMA_PUNTA_2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            alarm.set(AlarmManager.RTC_WAKEUP, ahora2.getTimeInMillis(), broadcast_hora_punta2);
                            Log.d("ALARMMANAGER", "Establecemos alarmanager hora punta con valor: " + ahora2.getTime());
                            // Establecemos la alarma a la hora de la notificación para que actualice la notificación con el precio actualizado.
                        } else {
                            Log.d("ALARMMANAGER", "La hora 1800 es menor que " + inicio + " o mayor que " + fin);
                            Log.d("ALARMMANAGER","No establecemos alarma PUNTA");
                        }
                    } else {
                        Log.d("RESULT","Es fin de semana, no establecemos horarios para periodos");
                    }
                }
            }

            ///////////////////////////////////////////////////
            // Configuramos alarmas personalizadas
            BDHelper bdHelper = new BDHelper(context, "dbprecios.db", null, 3);
            // Opens the app's price database, file dbprecios.db, at schema version 3.
            SQLiteDatabase db = bdHelper.getReadableDatabase();

            Calendar ahora = Calendar.getInstance();
            SimpleDateFormat dateFormatDia = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat dateFormatHora = new SimpleDateFormat("HH");

            // Today's date as eight digits, yyyyMMdd, which the query matches against the dia
            // column.
            String hoy = dateFormatDia.format(ahora.getTime());
            String hora_actual = dateFormatHora.format(ahora.getTime());

            // Rows are read by column index: 0 is the id, which also serves as the request code, 1
            // the day as yyyyMMdd, 2 the hour and 3 the price. Changing the column order of the
            // precios table shifts all of these. The message is read by name, as its position
            // differs between a new table and an upgraded one.
            Cursor cursor_alarmas = db.rawQuery("SELECT * FROM precios WHERE dia = '"+hoy+"' and customalarm > 0",null);
            // Number of today's rows whose customalarm value is above zero.
            Log.d("CUSTOMALARM","Alarmas: "+cursor_alarmas.getCount());

            SimpleDateFormat dateFormatAlarma = new SimpleDateFormat("HH");
            Calendar ahora_alarma = Calendar.getInstance();
            // Whole current hour, used to skip alarms for hours that have already started.
            int hora_actual_int = ahora_alarma.get(Calendar.HOUR_OF_DAY);

            Log.d("CUSTOMALARM","Hora actual: "+hora_actual_int);

            Intent intent_custom_alarm = new Intent(mContext, CustomAlarmReceiver.class);
            if(cursor_alarmas.moveToFirst()) {
                do {
                    Log.d("CUSTOMALARM","Hora de customalarm: "+Integer.valueOf(cursor_alarmas.getString(2)));
                    // Only hours after the current hour are scheduled. At 14:20 a row for hour
                    // "14" is skipped and one for "15" is set. A non-numeric hour makes
                    // Integer.valueOf throw.
                    if(Integer.valueOf(cursor_alarmas.getString(2)) > hora_actual_int) {
                        Calendar ahora1 = (Calendar) ahora_alarma.clone();
                        // Starts from the current time. If the parse below fails, the trigger
                        // stays at now and AlarmManager delivers it right away.
                        ahora1.setTimeInMillis(System.currentTimeMillis());

                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        try {
                            // Builds a timestamp such as day plus " 15:00:00" from the day and
                            // hour columns. The result is on the hour, in the default time zone.
                            ahora1.setTime(df.parse(cursor_alarmas.getString(1) + " " + cursor_alarmas.getString(2) + ":00:00"));
                        } catch (ParseException e) {
                            Log.e("ERRORPARSE","Error parse: "+e.toString());
                        }

                        // The same Intent object is refilled for each row, so its extras always
                        // hold the row being scheduled.
                        intent_custom_alarm.putExtra("precio", cursor_alarmas.getString(3));
                        intent_custom_alarm.putExtra("mensaje", cursor_alarmas.getString(cursor_alarmas.getColumnIndex("custom_mensaje")));
                        intent_custom_alarm.putExtra("id", cursor_alarmas.getInt(0));

                        // The row id serves as the request code, so each custom alarm is its own
                        // PendingIntent. FLAG_UPDATE_CURRENT puts the current row's extras into
                        // it, and a later boot replaces it rather than adding a copy.
                        PendingIntent broadcast_customalarm = PendingIntent.getBroadcast(mContext, cursor_alarmas.getInt(0), intent_custom_alarm, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarm.set(AlarmManager.RTC_WAKEUP, ahora1.getTimeInMillis(), broadcast_customalarm);

                        Log.d("ALARMMANAGER", "Establecemos customalarm con valor: " + ahora1.getTime()+" - con ID: "+cursor_alarmas.getInt(0));

                    }

                } while (cursor_alarmas.moveToNext());
            }
            // Only the cursor is closed here. The database handle opened above is left as it is.
            cursor_alarmas.close();


            ///////////////////////////////////////////////////

            NetworkConnection networkConnection = new NetworkConnection(mContext.getApplicationContext());
            // The observer only logs each connectivity change and schedules nothing.
            networkConnection.observeForever(new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isConnected) {
                    if(isConnected) {
                        Log.d("CONEXION", "HAY CONEXION: "+isConnected.toString());
                    } else {
                        Log.d("CONEXION", "NO HAY CONEXION: "+isConnected.toString());
                    }
                }
            });
        }
    }

    // Mantenimiento cada día a las 23:30
    public void mantenimiento(Context context) {
        // Today at 23:30:00, with no move to tomorrow. If that time has already passed,
        // setRepeating delivers the first broadcast at once and then one every 24 hours.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Logs the trigger as epoch milliseconds.
        Log.d("MAIN", "Registramos Alarmmanager de mantenimiento a las " + calendar.getTime().getTime());
        Intent i = new Intent(context, UpdateInfo.class);
        // Request code 0 to UpdateInfo, so calling this again replaces the same repeating alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID_ALARMA_MANTENIMIENTO, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // UpdateTomorrowInfo cada día a las 21:00
    public void UpdateTomorrowInfo(Context context) {
        // Today at 21:00:00. Unlike onReceive, it does not move to tomorrow once 21:00 has passed,
        // so a late call fires at once and then every day.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.d("MAIN", "Registramos Alarmmanager de actualizacion a las " + calendar.getTime().getTime());
        Log.d("MAIN", "Registramos Alarmmanager de actualizacion a las " + calendar.get(Calendar.HOUR_OF_DAY));
        Log.d("MAIN", "Registramos Alarmmanager de actualizacion a las " + calendar.get(Calendar.MINUTE));
        Intent i = new Intent(context, UpdateTomorrow.class);
        // Request code ID_ALARMA_UPDATE (1), which differs from the code onReceive uses for
        // UpdateTomorrow, so the two registrations do not replace each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID_ALARMA_UPDATE, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // Ejecutamos en Background la descarga de datos
    class DownloadData extends AsyncTask<Void, Void, Void> {

        ProgressDialog pb;

        DownloadData(){
            // Reads the outer mContext, so it needs the value onReceive stored first.
            pb = new ProgressDialog(mContext);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs utils.desglose_hoy on the background thread, passing false as its second
            // argument, and returns nothing to the caller.
            utils.desglose_hoy(mContext, false);
            return null;
        }

        @Override
        protected  void  onPostExecute(Void aVoid) {
        }
    }

}
