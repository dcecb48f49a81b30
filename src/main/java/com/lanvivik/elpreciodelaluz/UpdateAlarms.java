/*
 * Builds a list of today's stored hourly prices from the precios table and turns the cheapest and
 * the dearest hour into one-shot AlarmManager broadcasts to AlarmReceiver and AlarmReceiverCara,
 * each carrying its price as the "precio" extra. onReceive opens the database and stores today's
 * yyyyMMdd key in formattedDate. It then reruns the same day query for each of the two checks,
 * refilling the shared elements list each time. An alarm is set only when its hour falls inside
 * the user's start/end window and is still ahead of the current hour. The nested LoadAsyncXML task
 * parses a remote JSON price breakdown into new precios rows and elements entries, writing through
 * the db and formattedDate fields that onReceive sets, so it depends on onReceive having run
 * first.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When at least one price row exists for today, schedules up to two alarms for today: one at the
 * cheapest hour, behind the notifications switch, and one at the most expensive hour, behind its own
 * preference.
 */
public class UpdateAlarms extends BroadcastReceiver {
    /**
     * Recreated at the start of onReceive and again before each check; db is the handle that every
     * query here and the nested task's inserts go through.
     */
    BDHelper bdhelper;
    SQLiteDatabase db;
    /**
     * Request codes for PendingIntent.getBroadcast; only BARATA and CARA are passed here, and
     * reusing the same code with FLAG_UPDATE_CURRENT means a later run replaces the earlier alarm
     * for that receiver instead of adding a second one.
     */
    int ID_ALARMA_MANTENIMIENTO=0;
    int ID_ALARMA_UPDATE=1;
    int ID_ALARMA_BARATA=2;
    int ID_ALARMA_CARA=3;
    int inicio_pref=0;
    int fin_pref=0;
    /**
     * Today's date as yyyyMMdd, set in onReceive and reused as the dia value by every query and by
     * the task's inserts.
     */
    String formattedDate;
    /**
     * Shared scratch list, cleared and refilled from a fresh cursor before each price scan so the
     * two checks never count each other's rows.
     */
    List<Elementos> elements = new ArrayList<>();
    Utils utils = new Utils();

    @Override
    public void onReceive(Context context, Intent intent) {

        bdhelper = new BDHelper(context,"dbprecios.db", null, 2);
        db = bdhelper.getWritableDatabase();
        //get the current date
        Calendar cal= Calendar.getInstance();

        // yyyyMMdd matches the dia strings the task's insert path writes, so the WHERE clause
        // compares like with like.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");

        formattedDate = sdf.format(cal.getTime());

        //Create the sql to select the data from database
        //This sql is for selecting only current day
        String sql="SELECT * FROM precios WHERE dia = '" + formattedDate +"'";

        //Now we execute the sql and store it in dataset
        Cursor cursor=db.rawQuery(sql,null);

        //Read the tarifa preference
        int tarifa = Integer.valueOf(utils.getTarifa(context)) ;

        // Used only as an existence test: with no row for today neither alarm is considered, and
        // the cursor itself is never read, only closed at the end.
        if(cursor.moveToFirst()){

            if (utils.getNotificacion(context)) {

                bdhelper = new BDHelper(context,"dbprecios.db", null, 2);
                db = bdhelper.getWritableDatabase();
                // Emptied so rows loaded by an earlier run on this instance are not counted twice.
                elements.clear();

                //Create the sql to select the data from database
                //This sql is for selecting only current day
                String sql_hoy="SELECT * FROM precios WHERE dia = '" + formattedDate + "'";

                //Now we execute the sql and store it in dataset
                Cursor cursor_hoy=db.rawQuery(sql_hoy,null);

                //Add every row of the current day to the List (elements)
                if(cursor_hoy.moveToNext()){
                    do{
                        elements.add(new Elementos(0,cursor_hoy.getInt(0),cursor_hoy.getString(1),cursor_hoy.getString(2),cursor_hoy.getString(3),cursor_hoy.getInt(6),cursor_hoy.getInt(7)));
                    }while (cursor_hoy.moveToNext());
                    cursor_hoy.close();


                    // Seeds both extremes with the first row so the loop can start at index 1; the
                    // list is non-empty here because moveToNext succeeded.
                    String hora = elements.get(0).getHora();
                    String hora_barata = hora;
                    String hora_cara = hora;
                    double precio_por_hora=0;
                    double precio_barato = Double.parseDouble(elements.get(0).getPrecio());
                    double precio_caro = Double.parseDouble(elements.get(0).getPrecio());

                    for(int i=1;i<elements.size();i++){
                        precio_por_hora = Double.parseDouble(elements.get(i).getPrecio());

                        // Strict comparisons keep the first row met on a tie: with 0.10 at hour 03
                        // and again at 04 in cursor order, hora_barata stays "03". Prices go
                        // through Double.parseDouble, so a non-numeric price string throws
                        // NumberFormatException out of onReceive.
                        if(precio_por_hora<precio_barato){
                            precio_barato=precio_por_hora;
                            hora_barata = elements.get(i).getHora();
                        }

                        if(precio_por_hora>precio_caro){
                            precio_caro=precio_por_hora;
                            hora_cara = elements.get(i).getHora();
                        }

                    }

                    // Hour strings like "03" parse to 3, the form Calendar.HOUR_OF_DAY and the
                    // comparisons below need.
                    int hora_barata_val =Integer.valueOf(hora_barata);
                    int hora_cara_val =Integer.valueOf(hora_cara);
                    //Make an intent for the receiver that sends the notification
                    Intent alarm_intent = new Intent(context, AlarmReceiver.class);
                    //Put the cheaper price on the intent
                    alarm_intent.putExtra("precio", precio_barato);

                    //Put the intent on a PendingIntent object, and throw it to the AlarmManager later
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID_ALARMA_BARATA,alarm_intent,PendingIntent.FLAG_UPDATE_CURRENT);
                    //Get the current time
                    Calendar current_cal = Calendar.getInstance();
                    Calendar hora_barata_cal = Calendar.getInstance();

                    SimpleDateFormat sdf_hora = new SimpleDateFormat("HH");

                    // Current hour as an int from 0 to 23, compared with the chosen hour to skip
                    // hours that have already started today.
                    String cur_hora=sdf_hora.format(current_cal.getTime());
                    int cur_hora_val =Integer.valueOf(cur_hora);

                    // Window bounds arrive as clock text; dropping the colon turns "08:30" into
                    // 830 so they compare directly with hour*100 values.
                    String pref_inicio_tmp = utils.getInicio(context).replace(":","");
                    String pref_fin_tmp = utils.getFin(context).replace(":","");
                    int inicio = Integer.valueOf(pref_inicio_tmp);
                    int fin = Integer.valueOf(pref_fin_tmp);

                    // Hour 14 becomes 1400, the same HHmm scale as inicio and fin.
                    int hora_barata_val_with_mins=hora_barata_val*100;
                    //Check that the hour to set the alarm is between allowed hours
                    //Check that the cheaper hour is bigger than current hour
                    if((hora_barata_val_with_mins>inicio) && (hora_barata_val_with_mins<fin) && (cur_hora_val <hora_barata_val)){

                        // Today's date at the chosen hour with minutes, seconds and millis zeroed,
                        // e.g. 14:00:00.000; because the hour is later than the current one, this
                        // time is still in the future.
                        hora_barata_cal.setTimeInMillis(System.currentTimeMillis());
                        hora_barata_cal.set(Calendar.HOUR_OF_DAY,hora_barata_val);
                        hora_barata_cal.set(Calendar.MINUTE,0);
                        hora_barata_cal.set(Calendar.SECOND,0);
                        hora_barata_cal.set(Calendar.MILLISECOND,0);

                        //Now we set the alarmmanager to send the intent when time arrives
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                        // RTC_WAKEUP fires at that wall-clock time and wakes the device if it is
                        // asleep; set registers a one-shot alarm.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, hora_barata_cal.getTimeInMillis(), pendingIntent);
                    }
                }
            }
            // This check runs on its own, whether or not notifications are switched on.
            // It reads today's rows again from scratch.
            if(utils.getNotificacionCara(context)) {

                bdhelper = new BDHelper(context,"dbprecios.db", null, 2);
                db = bdhelper.getWritableDatabase();
                 //Create the sql to select the data from database
        //This sql is for selecting only current day
        String sql_hoy="SELECT * FROM precios WHERE dia = '" + formattedDate +"'";

        //Now we execute the sql and store it in dataset
        Cursor cursor_hoy=db.rawQuery(sql_hoy,null);

                // Drops whatever the cheap-hour check loaded before refilling from the new cursor.
                elements.clear();

                //Add every row of the current day to the List (elements)
                if(cursor_hoy.moveToNext()){
                    do{
                        elements.add(new Elementos(0,cursor_hoy.getInt(0),cursor_hoy.getString(1),cursor_hoy.getString(2),cursor_hoy.getString(3),cursor_hoy.getInt(6),cursor_hoy.getInt(7)));
                    }while (cursor_hoy.moveToNext());
                    cursor_hoy.close();


                    // Same seed-and-scan as the first check, tracking only the maximum; on a tie
                    // the first row in cursor order wins.
                    String hora = elements.get(0).getHora();
                    String hora_cara = hora;
                    double precio_por_hora=0;
                    double precio_caro = Double.parseDouble(elements.get(0).getPrecio());

                    for(int i=1;i<elements.size();i++){
                        precio_por_hora = Double.parseDouble(elements.get(i).getPrecio());

                        if(precio_por_hora>precio_caro){
                            precio_caro=precio_por_hora;
                            hora_cara = elements.get(i).getHora();
                        }
                    }

                    int hora_cara_val = Integer.valueOf(hora_cara);

                    Intent alarm_intent_cara = new Intent(context, AlarmReceiverCara.class);
                    alarm_intent_cara.putExtra("precio", precio_caro);

                    // Request code ID_ALARMA_CARA and the AlarmReceiverCara target keep this
                    // PendingIntent separate from the cheap-hour one.
                    PendingIntent pendingIntent_cara = PendingIntent.getBroadcast(context, ID_ALARMA_CARA, alarm_intent_cara, PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar current_cal_cara = Calendar.getInstance();

                    Calendar hora_cara_cal = Calendar.getInstance();

                    SimpleDateFormat sdf_hora = new SimpleDateFormat("HH");

                    String cur_hora = sdf_hora.format(current_cal_cara.getTime());
                    int cur_hora_val_cara = Integer.valueOf(cur_hora);

                    String pref_inicio_tmp = utils.getInicio(context).replace(":", "");
                    String pref_fin_tmp = utils.getFin(context).replace(":", "");
                    int inicio = Integer.valueOf(pref_inicio_tmp);
                    int fin = Integer.valueOf(pref_fin_tmp);

                    int hora_cara_val_with_mins = hora_cara_val * 100;
                    //Check that the hour to set the alarm is between allowed hours
                    if ((hora_cara_val_with_mins >= inicio) && (hora_cara_val_with_mins <= fin) && (cur_hora_val_cara < hora_cara_val)) {

                        hora_cara_cal.setTimeInMillis(System.currentTimeMillis());
                        hora_cara_cal.set(Calendar.HOUR_OF_DAY, hora_cara_val);
                        hora_cara_cal.set(Calendar.MINUTE, 0);
                        hora_cara_cal.set(Calendar.SECOND, 0);
                        hora_cara_cal.set(Calendar.MILLISECOND, 0);

                        AlarmManager alarmManager_cara = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                        alarmManager_cara.set(AlarmManager.RTC_WAKEUP, hora_cara_cal.getTimeInMillis(),
                                pendingIntent_cara);

                    }
                }
            }

            utils.getAutoUpdate(context);
        }
        // Closed only after both checks, since it served just as the existence test.
        cursor.close();
    }

    /**
     * Background task that parses the price breakdown returned by RemoteFetch.getXML_manana and
     * stores one precios row per interval under formattedDate.
     */
    private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            JSONObject json = RemoteFetch.getXML_manana();
            try {
                JSONObject series_general_object = null;
                JSONObject series_nocturna_object = null;
                JSONObject series_coche_object =null;

                // Path PVPCDesgloseHorario.SeriesTemporales; a missing key makes getJSONObject
                // throw JSONException, which the catch below logs.
                JSONArray series_array = json.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");

                // Each pass looks for one series by its IdentificacionSeriesTemporales.v value;
                // the loops do not break, so on a repeated value the last match is kept, and with
                // no match the object stays null and the Periodo lookup below throws
                // NullPointerException into the catch.
                for(int i=0; i < series_array.length(); i++){
                    if(series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")){
                        series_general_object=series_array.getJSONObject(i);
                    }
                }

                for(int i=0; i < series_array.length(); i++){
                    if(series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")){
                        series_nocturna_object=series_array.getJSONObject(i);
                    }
                }

                for(int i=0; i < series_array.length(); i++){
                    if(series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")){
                        series_coche_object=series_array.getJSONObject(i);
                    }
                }

                JSONObject series_general_periodo_object = series_general_object.getJSONObject("Periodo");
                JSONObject series_niocturna_periodo_object = series_nocturna_object.getJSONObject("Periodo");
                JSONObject series_coche_periodo_object = series_coche_object.getJSONObject("Periodo");

                JSONArray series_general_intervalo_array = series_general_periodo_object.getJSONArray("Intervalo");
                JSONArray series_noctura_intervalo_array = series_niocturna_periodo_object.getJSONArray("Intervalo");
                JSONArray series_coche_intervalo_array = series_coche_periodo_object.getJSONArray("Intervalo");

                // Walks the general series' intervals and reads the other two series at the same
                // index, so those arrays must be at least as long; a throw partway leaves the rows
                // already inserted in the table, since the inserts are not in a transaction.
                for(int i=0; i < series_general_intervalo_array.length(); i++){
                    JSONObject series_general_intervalo_object = series_general_intervalo_array.getJSONObject(i);
                    String hora_numerica = series_general_intervalo_object.getJSONObject("Pos").getString("v");

                    JSONObject series_noctura_intervalo_object = series_noctura_intervalo_array.getJSONObject(i);
                    JSONObject series_coche_intervalo_object = series_coche_intervalo_array.getJSONObject(i);
                    int hora_numerica_val = Integer.valueOf(hora_numerica);
                    // Pos is used as the hour unchanged, zero-padded to two digits: "7" becomes
                    // "07", "15" stays "15".
                    String hora ="0";
                    if(hora_numerica_val<10){
                        hora = "0"+hora_numerica_val;
                    } else {
                        hora = String.valueOf(hora_numerica_val);
                    }
                    String general_price = series_general_intervalo_object.getJSONObject("Ctd").getString("v");
                    String nocturna_price = series_noctura_intervalo_object.getJSONObject("Ctd").getString("v");
                    String coche_price = series_coche_intervalo_object.getJSONObject("Ctd").getString("v");

                        // Bound ? arguments carry the fetched strings into the row as given.
                        String sql = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
                        String[] sql_args = new String[]{formattedDate, hora, general_price, nocturna_price, coche_price};
                        db.execSQL(sql, sql_args);
                        // The largest _id is read back as the id of the row just inserted, for the
                        // matching Elementos entry.
                        Cursor cursor = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);
                        int id = 0;
                        if(cursor.moveToFirst()){
                            id=cursor.getInt(0);
                        }
                        cursor.close();

                        //agregamos datos adicionales
                        elements.add(new Elementos(0,id,formattedDate, hora,general_price,0,0));

                }
            } catch (Exception e) {
                // Any failure, a null result from getXML_manana included, lands here; the task
                // then returns normally with whatever rows were already written.
                Log.e("REMOTEFETCH_MANANA", "Error remotefetch: "+e.toString());
            }
            return null;
        }

    }
}
