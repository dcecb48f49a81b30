package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiver that makes sure tomorrow's prices are in the precios table. If they are missing it
 * downloads them; once they are stored it schedules UpdateAlarms.
 */
public class UpdateTomorrow extends BroadcastReceiver {
    private BDHelper bdhelper;
    private SQLiteDatabase db;
    private String formattedDate;
    private List<Elementos> list_manana;
    private int inicio_pref=0, fin_pref=0;
    private List<Elementos> elementos_manana=new ArrayList<>();
    private Utils utils=new Utils();
    private Context mContext;
    private boolean log_enable=false;

    private int ID_ALARMA_MANTENIMIENTO=0;
    private int ID_ALARMA_UPDATE=1;
    private int ID_ALARMA_BARATA=2;
    private int ID_ALARMA_CARA=3;
    private int ID_ALARMA_PUNTA_1=6;
    private int ID_ALARMA_PUNTA_2=7;
    private int ID_ALARMA_SETALARMAS=8;


    /**
     * Este evento se lanza cuando llega el Broadcast. Comprobamos si hay datos de mañana en la base de datos. Sino los hay, tendremos que obtenerlos
     */

    @Override public void onReceive(Context context, Intent intent) {
	Log.d("AUTOUPDATE", "Llamamos a UPDATETOMORROW");

	// Same file name as the background task below, so both read and write the same precios table.
	bdhelper = new BDHelper(context, "dbprecios.db", null, 3);
	db = bdhelper.getWritableDatabase();



	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	appendLog (cal.getTime().toString());
	appendLog ("UpdateTomorrow");

	/** Añadimos un día a la fecha (HOY) que contiene el calendario. */
	cal.add(Calendar.DATE, 1);

	//Tenemos que obtener la fecha de mañana
	mContext=context;
	// The yyyyMMdd text must match the dia column. Calendar.add rolls over month and year, so on
	// the last day of a month this gives the first day of the next one.
	formattedDate=sdf.format(cal.getTime());
	String query="SELECT * FROM precios WHERE dia = '" + formattedDate + "'";

	Cursor cu_manana=db.rawQuery(query, null);

	appendLog ("Total de datos al hacer el update: " + cu_manana.getCount());

	// si no hay datos, tenemos que actualizar
	if (!cu_manana.moveToFirst()){
	    appendLog("No hay datos en BBDD y tenemos que actualizar");
	    Log.d("AUTOUPDATE", "No hay datos y actualizamos");
	    // Without network nothing is downloaded and no UpdateAlarms alarm is scheduled on this run.
	    if (utils.isNetworkAvailable(context)){
		// The download runs off the main thread. The next alarm is set only from onPostExecute,
		// and only if the download succeeded.
		new LoadAsyncXML().execute();
	    }

	}
	// sí hay datos, no hace falta actualizar
	else{
	    Log.d("AUTOUPDATE", "Hay datos y NO actualizamos");
	    // Activamos aquí la siguiente alarma
	    setAlarmas();
	}
	cu_manana.close();

    }

    /**
     * Programa la alarma de UpdateAlarms para mañana a las 00:15.
     */
    public void setAlarmas() {
	// Always targets the next calendar day at 00:15:00.000 local time. Called at 20:40 or at
	// 00:05, it fires at 00:15 of the following day.
	Intent intent = new Intent(mContext, UpdateAlarms.class);

	Calendar cal = Calendar.getInstance();
	SimpleDateFormat fecha = new SimpleDateFormat("HH");
	cal.setTimeInMillis(System.currentTimeMillis());
	cal.add(Calendar.DATE, 1);
	cal.set(Calendar.HOUR_OF_DAY,0);
	cal.set(Calendar.MINUTE,15);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);

	// Fixed request code plus FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so a
	// new set() replaces the pending alarm instead of adding another.
	PendingIntent pendingIntent = PendingIntent.getBroadcast (mContext, ID_ALARMA_SETALARMAS, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

	// set() is inexact on newer Android, so delivery can come some time after 00:15.
	alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

	Log.d("ALARMMANAGER", "Establecemos SETALARMAS:: " + cal.getTime());
    }

    /**
     * actualizacion_ok ends true only when every interval has been parsed and inserted.
     */
    private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {
	boolean actualizacion_ok=false;

	@Override
	protected Void doInBackground(Void... params) {



	    try {
		/**********************************************************************************************

		 Abrimos la BBDD y obtenemos información sobre si hay datos de mañana o no

		 **********************************************************************************************/

		bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);
		// Tomorrow's date is computed again here, so the check runs against the date at execution
		// time.
		db = bdhelper.getWritableDatabase();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		String formattedDate=sdf.format(cal.getTime());
		String query="SELECT * FROM precios WHERE dia = '" + formattedDate + "'";

		Cursor cu_manana=db.rawQuery(query, null);

		//si no hay datos, tenemos que actualizar
		if (!cu_manana.moveToFirst()) {
		    // Fetched only when no row for tomorrow exists yet.
		    JSONObject xml_manana = RemoteFetch.getXML_manana();

		    // PVPCDesgloseHorario contiene varias SeriesTemporales, cada una identificada por
		    // IdentificacionSeriesTemporales/v y con un Periodo que incluye los Intervalo (Pos y Ctd)
		    try {
			JSONObject jsono = xml_manana.getJSONObject("PVPCDesgloseHorario");
			JSONArray jsona = jsono.getJSONArray("SeriesTemporales");


			// A series is chosen by IdentificacionSeriesTemporales/v; if several match, the last
			// one wins. If none matches, the variable stays null, getJSONObject("Periodo") throws,
			// and the catch leaves actualizacion_ok false.
			JSONObject intervalos_tarifa_preferente=null;
			for (int i = 0; i < jsona.length(); i++) {
			    if (jsona.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")) {
				intervalos_tarifa_preferente = jsona.getJSONObject(i);
			    }
			}

			JSONObject intervalos_tarifa_nocturna=null;
			for (int i = 0; i < jsona.length(); i++) {
			    if (jsona.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")) {
				intervalos_tarifa_nocturna = jsona.getJSONObject(i);
			    }
			}

			JSONObject intervalos_tarifa_electrico=null;
			for (int i = 0; i < jsona.length(); i++) {
			    if (jsona.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")) {
				intervalos_tarifa_electrico = jsona.getJSONObject(i);
			    }
			}

			JSONObject periodo_tarifa_preferente = intervalos_tarifa_preferente.getJSONObject("Periodo");
			JSONObject periodo_tarifa_nocturna = intervalos_tarifa_nocturna.getJSONObject("Periodo");
			JSONObject periodo_tarifa_electrico = intervalos_tarifa_electrico.getJSONObject("Periodo");

			JSONArray precios_tarifa_preferente = periodo_tarifa_preferente.getJSONArray("Intervalo");
			JSONArray precios_tarifa_nocturna = periodo_tarifa_nocturna.getJSONArray("Intervalo");
			JSONArray precios_tarifa_electrico = periodo_tarifa_electrico.getJSONArray("Intervalo");

			// The preferente array sets the count. The other two arrays need at least as many
			// Intervalo entries, or getJSONObject(i) throws.
			for (int i = 0; i < precios_tarifa_preferente.length(); i++) {
			    JSONObject segunda_tarifa = precios_tarifa_preferente.getJSONObject(i);
			    String prefe1=segunda_tarifa.getJSONObject("Pos").getString("v");

			    // desglose de la tarifa nocturna
			    JSONObject segunda_tarifa_nocturna = precios_tarifa_nocturna.getJSONObject(i);
			    String noct1=segunda_tarifa_nocturna.getJSONObject("Ctd").getString("v");

			    // desglose de la tarifa electrico
			    JSONObject segunda_tarifa_electrica = precios_tarifa_electrico.getJSONObject(i);
			    String eco1=segunda_tarifa_electrica.getJSONObject("Ctd").getString("v");

			    // Pos is 1-based and the stored hour is 0-based with two digits: Pos "1" becomes
			    // "00", Pos "24" becomes "23".
			    int temp=Integer.valueOf(prefe1) - 1;
			    if (temp < 10) {
				prefe1="0" + temp;
			    }
			    else {prefe1= String.valueOf(temp);}

			    String insert="INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
			    String[] valores = new String[] {
					  formattedDate,
					  prefe1,
					  segunda_tarifa.getJSONObject("Ctd").getString("v"),
					  noct1,
					  eco1};
			    db.execSQL(insert, valores);


			    // insertamos el valor en la lista
			    Cursor c = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);
			    String id="0";
			    if (c.moveToFirst()) {
				id = c.getInt(0) + "";
			    }
			    c.close();


			    elementos_manana.add(new Elementos(0, Integer.parseInt(id),
							       formattedDate,
							       prefe1,
							       segunda_tarifa.getJSONObject("Ctd").getString("v"),
							       0, 0));
			}

			// Reached only after the loop finishes without an exception.
			actualizacion_ok=true;


		    } catch (Exception e) {
			// Any parse or insert error lands here, so onPostExecute schedules nothing.
			Log.e("REMOTEFETCH_MANANA", "Error remotefetch: " + e.toString());
			appendLog ("Error en UpdateTomorrow: " + e.toString());
			actualizacion_ok=false;
		    }



		}




	    }
	    catch (Exception e){
		// Covers failures opening the database or fetching. actualizacion_ok keeps its value,
		// false unless parsing completed.
		Log.e("ERROR", "Error: " + e.toString());
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
	    // Runs on the main thread after doInBackground and schedules the same alarm as setAlarmas,
	    // using the same request code.
	    super.onPostExecute(aVoid);



		// si se ha actualizado correctamente
		if (actualizacion_ok) {

		    // Activamos aquí la siguiente alarma
		    Intent intent = new Intent(mContext, UpdateAlarms.class);

		    Calendar cal = Calendar.getInstance();
		    SimpleDateFormat fecha = new SimpleDateFormat("HH");
		    cal.setTimeInMillis(System.currentTimeMillis());
		    cal.add(Calendar.DATE, 1);
		    cal.set(Calendar.HOUR_OF_DAY,0);
		    cal.set(Calendar.MINUTE,15);
		    cal.set(Calendar.SECOND, 0);
		    cal.set(Calendar.MILLISECOND, 0);

		    PendingIntent pendingIntent = PendingIntent.getBroadcast (mContext, ID_ALARMA_SETALARMAS, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);



		    Log.d("ALARMMANAGER", "Establecemos SETALARMAS:: " + cal.getTime());
		}
	}
    }

    /**
     * Metodo auxiliar de registro.
     *
     * @param text String The text to append to the logs.
     */
    public void appendLog(String text) {
	// With log_enable false this writes nothing. When enabled it appends to log.file at the
	// external storage root.
	if (log_enable) {

	    File logFile = new File(Environment.getExternalStorageDirectory() + "/log.file");
	    if (!logFile.exists()) {
		try {
		    logFile.createNewFile();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    try {
		// BufferedWriter for performance, true to set append to file flag
		BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
		buf.append(text);
		buf.newLine();
		buf.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

    }
}
