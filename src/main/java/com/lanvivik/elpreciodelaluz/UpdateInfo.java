/*
 * Loads tomorrow's hourly prices, either from stored precios rows or, late in the evening, from
 * the remote JSON breakdown, and schedules alarms for tomorrow's cheapest and most expensive
 * hours. onReceive first caches the start and end window preferences in inicio_pref and fin_pref,
 * then starts LoadAsyncXML. Its doInBackground runs desglose_manana, which fills the shared
 * elementos_manana list off the main thread. onPostExecute then scans that list on the main thread
 * and sets one-shot AlarmManager broadcasts to AlarmReceiver and AlarmReceiverCara. When the list
 * stays empty, nothing is scheduled.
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

public class UpdateInfo extends BroadcastReceiver {
    BDHelper bdhelper;
    SQLiteDatabase db;
    int inicio_pref=0;
    int fin_pref=0;
    /**
     * Tomorrow's rows, written by desglose_manana in the background and read by onPostExecute only
     * after that; nothing here clears it.
     */
    List<Elementos> elementos_manana = new ArrayList<>();
    Utils utils = new Utils();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Window preferences with the colon removed, e.g. "22:00" becomes 2200; they are set
        // before the task starts because onPostExecute compares against these fields.
        inicio_pref = Integer.valueOf(utils.getInicio(context).replace(":","") );
        fin_pref = Integer.valueOf(utils.getFin(context).replace(":","") );

        new LoadAsyncXML(context).execute();



    }

    /**
     * Reads tomorrow's rows from precios when any exist; otherwise fetches and inserts them, but
     * only once the clock is past 20:45.
     */
    public void desglose_manana(Context context){
        bdhelper = new BDHelper(context,"dbprecios.db", null, 3);
        db = bdhelper.getWritableDatabase();
        Calendar cal= Calendar.getInstance();
        // Adding one day moves the date to tomorrow while keeping the current clock time, which
        // the HHmm check below relies on.
        cal.add(Calendar.DATE, 1);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        String formattedDate = sdf.format(cal.getTime());

        String sql="SELECT * FROM precios WHERE dia = '" + formattedDate +"'";
        int hora_manana = cal.get(Calendar.HOUR_OF_DAY);

        SimpleDateFormat sdf_hora=new SimpleDateFormat("HHmm");
        // Current time as HHmm, e.g. 21:10 gives 2110.
        int hora_en_numeros = Integer.valueOf(sdf_hora.format(cal.getTime()));
        Cursor cursor=db.rawQuery(sql,null);
        // A stored row for tomorrow means the data is already there, and the else branch loads all
        // of those rows instead of fetching.
        if(!cursor.moveToNext()){
            // Strictly greater, so fetching starts from 20:46; earlier in the day no fetch happens
            // and the list gains nothing.
            if(hora_en_numeros>2045){
                JSONObject json = RemoteFetch.getXML_manana();
                try {
                    JSONObject series_general_object = null;
                    JSONObject series_nocturna_object = null;
                    JSONObject series_coche_object = null;
                    JSONArray series_array = json.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
                    // As in the other series scans, the last matching v wins, and a missing series
                    // leaves null, whose Periodo lookup throws NullPointerException into the catch
                    // before any insert.
                    for (int i = 0; i < series_array.length(); i++) {
                        if (series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")) {
                            series_general_object = series_array.getJSONObject(i);
                        }
                    }
                    for (int i = 0; i < series_array.length(); i++) {
                        if (series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")) {
                            series_nocturna_object = series_array.getJSONObject(i);
                        }
                    }
                    for (int i = 0; i < series_array.length(); i++) {
                        if (series_array.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")) {
                            series_coche_object = series_array.getJSONObject(i);
                        }
                    }
                    JSONObject series_general_periodo_object = series_general_object.getJSONObject("Periodo");
                    JSONObject series_niocturna_periodo_object = series_nocturna_object.getJSONObject("Periodo");
                    JSONObject series_coche_periodo_object = series_coche_object.getJSONObject("Periodo");
                    JSONArray series_general_intervalo_array = series_general_periodo_object.getJSONArray("Intervalo");
                    JSONArray series_noctura_intervalo_array = series_niocturna_periodo_object.getJSONArray("Intervalo");
                    JSONArray series_coche_intervalo_array = series_coche_periodo_object.getJSONArray("Intervalo");
                    // The other two series are read at the same index as the general one, so they
                    // need at least as many intervals; a failure partway leaves earlier inserted
                    // rows in place.
                    for (int i = 0; i < series_general_intervalo_array.length(); i++) {
                        JSONObject series_general_intervalo_object = series_general_intervalo_array.getJSONObject(i);
                        String hora_numerica = series_general_intervalo_object.getJSONObject("Pos").getString("v");
                        JSONObject series_noctura_intervalo_object = series_noctura_intervalo_array.getJSONObject(i);
                        JSONObject series_coche_intervalo_object = series_coche_intervalo_array.getJSONObject(i);
                        // Pos is shifted down by one before padding, so Pos "1" becomes hour "00"
                        // and Pos "24" becomes "23", which fits HOUR_OF_DAY values.
                        int hora_numerica_val = Integer.valueOf(hora_numerica) - 1;
                        String hora = "0";
                        if (hora_numerica_val < 10) {
                            hora = "0" + hora_numerica_val;
                        } else {
                            hora = String.valueOf(hora_numerica_val);
                        }
                        String general_price = series_general_intervalo_object.getJSONObject("Ctd").getString("v");
                        String nocturna_price = series_noctura_intervalo_object.getJSONObject("Ctd").getString("v");
                        String coche_price = series_coche_intervalo_object.getJSONObject("Ctd").getString("v");

                        String sql_insert="INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
                        String[] sql_insert_args = new String[]{formattedDate, hora, general_price, nocturna_price, coche_price};
                        db.execSQL(sql_insert, sql_insert_args);
                        // The highest _id is read back as the id of the row just inserted.
                        Cursor cursor2 = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);
                        int id = 0;
                        if(cursor2.moveToFirst()){
                            id=cursor2.getInt(0);
                        }
                        cursor2.close();

                        //agregamos datos adicionales
                        elementos_manana.add(new Elementos(0,id,formattedDate, hora,general_price,0,0));
                    }
                } catch (Exception e) {
                    Log.e("DESGLOSE_HOY", "Error desglose hoy: "+e.toString());
                    //API call error, log it
                }
            }
        } else {
            // The cursor already sits on the first row after moveToNext, so the do-while reads it
            // before advancing.
            do{
                elementos_manana.add(new Elementos(0,cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getInt(6),cursor.getInt(7)));

            }while (cursor.moveToNext());
        }
        cursor.close();
    }

    private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {
        Context context;

        public LoadAsyncXML(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs the database and network work off the main thread; elementos_manana is complete
            // by the time onPostExecute starts.
            desglose_manana(context);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Empty when tomorrow has no stored rows and it is not yet past 20:45, or when the
            // fetch failed before its first insert.
            if (elementos_manana.size()>0) {

                //NOTIFICATION ALARM service START HERE
                if(utils.getNotificacion(context)){

                    //The alarmmanager service to show notification on a specific hour
                    String hora = elementos_manana.get(0).getHora();
                    String hora_barata = hora;
                    double precio_por_hora=0;
                    double precio_barato = Double.parseDouble(elementos_manana.get(0).getPrecio());

                    // Seeded with the first entry and scanned from index 1; strict < keeps the
                    // first of equal prices in list order.
                    for(int i=1;i<elementos_manana.size();i++){
                        precio_por_hora = Double.parseDouble(elementos_manana.get(i).getPrecio());

                        if(precio_por_hora<precio_barato){
                            precio_barato=precio_por_hora;
                            hora_barata = elementos_manana.get(i).getHora();
                        }

                    }

                    int hora_barata_val = Integer.valueOf(hora_barata);


                    // Tomorrow at the cheapest hour with minutes to millis zeroed: hour "03" gives
                    // 03:00:00.000 tomorrow. No current-hour test is needed since the date is
                    // already tomorrow.
                    Calendar cal=Calendar.getInstance();
                    int hora_real=Integer.valueOf(hora_barata);
                    cal.add(Calendar.DATE, 1);
                    cal.set(Calendar.HOUR_OF_DAY, hora_real);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);

                    int hora_barata_val_with_mins=hora_barata_val*100;
                    // Both bounds are inclusive: with inicio_pref 800 and fin_pref 2200, hours 08
                    // through 22 pass, while hour 07 (700) does not.
                    if((hora_barata_val_with_mins>=inicio_pref)&&(hora_barata_val_with_mins<=fin_pref)) {

                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.putExtra("precio", precio_barato);

                        // Request code 0 with the AlarmReceiver target; FLAG_UPDATE_CURRENT puts
                        // this price in the extras, and a later set with the same PendingIntent
                        // replaces the earlier alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    }
                }

                //NOTIFICATION ALARM service END HERE

                //NOTIFICATION ALARM service START HERE
                if(utils.getNotificacionCara(context)){
                    //The alarmmanager service to show notification on a specific hour
                    String hora = elementos_manana.get(0).getHora();
                    String hora_cara = hora;
                    double precio_por_hora=0;
                    double precio_caro = Double.parseDouble(elementos_manana.get(0).getPrecio());

                    // Same scan for the maximum; a tie keeps the earlier entry.
                    for(int i=1;i<elementos_manana.size();i++){
                        precio_por_hora = Double.parseDouble(elementos_manana.get(i).getPrecio());

                        if(precio_por_hora>precio_caro){
                            precio_caro=precio_por_hora;
                            hora_cara = elementos_manana.get(i).getHora();
                        }
                    }

                    int hora_cara_val = Integer.valueOf(hora_cara);

                    // Tomorrow at the dearest hour, on the hour.
                    Calendar cal=Calendar.getInstance();
                    int hora_real=Integer.valueOf(hora_cara);
                    cal.add(Calendar.DATE, 1);
                    cal.set(Calendar.HOUR_OF_DAY, hora_real);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);

                    int hora_cara_val_with_mins=hora_cara_val*100;
                    if((hora_cara_val_with_mins>=inicio_pref)&&(hora_cara_val_with_mins<=fin_pref)) {

                        Intent intent = new Intent(context, AlarmReceiverCara.class);
                        intent.putExtra("precio", precio_caro);
                        // Also request code 0, but the AlarmReceiverCara target makes the intent
                        // differ, so this alarm does not replace the cheap-hour one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    }
                }
                //NOTIFICATION ALARM service END HERE

            }



        }

    }
}
