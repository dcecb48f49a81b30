/*
 * Keeps an hourly price table for one day at a time and the settings around it, shared through the
 * default SharedPreferences and the "precios" table in dbprecios.db, which every database method
 * opens through its own BDHelper at version 3. desglose_hoy and desglose_manana return a day's
 * rows as Elementos, first downloading the three JSON series through RemoteFetch and inserting one
 * row per hourly interval when the day has no rows yet. getDatosFromTarifa, getDatosFromTarifaAyer
 * and getValoresGraph read the stored rows back, taking the price column chosen by a tariff number
 * from 1 to 3. getHoraBarata, getHoraCara, getMedia and getColor then reduce such a list to a
 * cheapest hour, a dearest hour, a mean and a display colour. Days are keyed by "yyyyMMdd" strings
 * and hours by two-digit strings from "00" to "23", and every query and insert depends on that
 * form.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.mikephil.charting.data.Entry;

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
 * Has no fields, so each method works only from its arguments, the default preferences and the
 * database. getToolbarHeight is the only static member.
 */
public class Utils {
	
	
	
	/**
	 * Each getter of this kind reads one key from the default preferences and returns the given
	 * default when the key was never written. The notification, vibration and "mostrar_manana"
	 * switches all default to false.
	 */
	public boolean getNotificacion(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean notificacion = prefs.getBoolean("pref_enable_notificaciones", false);
		return notificacion;
	}
	
public boolean getNotificacionCara(Context contexto){
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
	boolean cara = prefs.getBoolean("pref_cara", false);
	return cara;
}
	
	public int getNotificacionCaraTarifa(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		int tarifa = prefs.getInt("pref_cara_tarifa", 0);
		return tarifa;
	}
	
	/**
	 * Setters call commit(), which writes synchronously before returning, so a read that follows
	 * at once sees the new value.
	 */
	public void setNotificacionCaraTarifa(Context contexto, int tarifa){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putInt("pref_cara_tarifa", tarifa);
		editor.commit();
	}
	
	public int getNotificacionBarataTarifa(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		int tarifa = prefs.getInt("pref_barata_tarifa", 0);
		return tarifa;
	}
	
	public void setNotificacionBarataTarifa(Context contexto, int tarifa){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putInt("pref_barata_tarifa", tarifa);
		editor.commit();
	}
	
	public boolean getNotificacionBarata(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean barata = prefs.getBoolean("pref_barata", false);
		return barata;
	}
	
	public void setNotificacionPunta(Context contexto, boolean valor){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putBoolean("pref_punta", valor);
		editor.commit();
	}
	
	public boolean getNotificacionPunta(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean punta = prefs.getBoolean("pref_punta", false);
		return punta;
	}
	
	public boolean getAutoUpdate(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean update = prefs.getBoolean("pref_autoupdate", false);
		return update;	
	}

	
	public boolean getNotificacionWear (Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean wear = prefs.getBoolean("pref_android_wear", false);
		return wear;	
	}
	
	/**
	 * The tariff is stored as a string and defaults to "1". Callers parse it with Integer.valueOf
	 * and use 1, 2 or 3 to pick the first, second or third price column, so a value that is not
	 * numeric throws in those callers.
	 */
	public String getTarifa(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String pref_tarifa = prefs.getString("pref_tarifa", "1");
		return pref_tarifa;
	}
	
	public void setTarifa(Context contexto, String tarifa){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putString("pref_tarifa", tarifa);
		editor.commit();
	}
	
	/**
	 * Only ever sets the flag to true; no method here clears it again.
	 */
	public void setActualizacionPrimera(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putBoolean("pref_actualizacion", true);
		editor.commit();
	}
	
	public boolean getActualizacionPrimera(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean actualizacion = prefs.getBoolean("pref_actualizacion", false);
		return actualizacion;
	}
	
	/**
	 * Pads only the minutes part to two digits. For example, {"8","5"} gives "8:05" and
	 * {"08","30"} gives "08:30". The array needs at least two elements, or index 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getHoraPref(String[] aux_horaInicio){
		String fullHora = "";
		if (aux_horaInicio[1].length() <2){
			fullHora = aux_horaInicio[0]+":0"+aux_horaInicio[1]; 
		}
		else{
			fullHora = aux_horaInicio[0]+":"+aux_horaInicio[1];
		}
		return fullHora;
	}
	
	/**
	 * The default "08:00" splits into {"08","00"} and comes back unchanged. A stored value without
	 * ":" yields a one-element array, which getHoraPref cannot index.
	 */
	public String getInicio(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String aux_horaInicio = prefs.getString("pref_inicio", "08:00");
		String [] aux_horaIni = aux_horaInicio.split(":");
		String fullhor = getHoraPref(aux_horaIni);
		return fullhor;
	}

	
	/**
	 * Works like getInicio, with a default of "23:00".
	 */
	public String getFin(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String aux_horaFin = prefs.getString("pref_fin", "23:00");
		String [] aux_horaF = aux_horaFin.split(":");
		String fullhor = getHoraPref(aux_horaF);
		return fullhor;
	}
	
	public boolean getManana(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean manana = prefs.getBoolean("mostrar_manana", false);
		return manana;
	}
	
	/**
	 * setManana and removeManana write true and false to the same key that getManana reads.
	 */
	public void setManana(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putBoolean("mostrar_manana", true);
		editor.commit();
	}
	
	public void removeManana (Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		Editor editor = prefs.edit();
		editor.putBoolean("mostrar_manana", false);
		editor.commit();
	}
	
	/**
	 * Removes the colon and compares the times as integers. For {"23:00","08:00"}, 2300 > 800, so
	 * it returns true. Equal times return false, and text that is not numeric throws
	 * NumberFormatException.
	 */
	public boolean checkTime(String[] aux_horas){
		String hora1 = aux_horas[0];
		String hora2 = aux_horas[1];
		String hora1True = hora1.replace(":", "");
		String hora2True = hora2.replace(":", "");
		boolean resultado = false;
		if (Integer.valueOf(hora1True) > Integer.valueOf(hora2True)){
			resultado = true;
		}
		return resultado;	
	}
	
	/**
	 * Returns null when no tone has been chosen. getRingtoneName expects one of these stored URI
	 * strings.
	 */
	public String getRingtone(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String tono = prefs.getString("pref_tono", null);
		return tono;
	}
	
	public String getRingtone_custom(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String tono = prefs.getString("pref_tono_custom", null);
		return tono;
	}
	
	/**
	 * Parses the stored string as a Uri and asks RingtoneManager for the tone's display title.
	 */
	public String getRingtoneName(Context contexto, String valor){
		Uri uri = Uri.parse(valor);
		Ringtone rt = RingtoneManager.getRingtone(contexto, uri);
		String ringtoneName = rt.getTitle(contexto);
		return ringtoneName;
	}
	
	/**
	 * Reports true only when there is an active network and it reports itself connected. With no
	 * active network, getActiveNetworkInfo gives null and the method returns false.
	 */
	public boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * LED choices are stored as numeric strings and passed through getColorLed. The defaults are
	 * "0" here (green), "1" for the expensive case (red) and "3" for the custom case (yellow).
	 */
	public int getColorLedBarataPref(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String valor = prefs.getString("pref_led_barata", "0");
		return getColorLed(Integer.valueOf(valor));
	}
	
	public int getColorLedCaraPref(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String valor = prefs.getString("pref_led_cara", "1");
		return getColorLed(Integer.valueOf(valor));
	}
	
	public int getColorLedCustomPref(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		String valor = prefs.getString("pref_led_custom", "3");
		return getColorLed(Integer.valueOf(valor));
	}
	
	public boolean getVibBarata(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean checkVib = prefs.getBoolean("pref_vib_barata", false);
		return checkVib;
	}
	
	public boolean getVibCara(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean checkVib = prefs.getBoolean("pref_vib_cara", false);
		return checkVib;
	}
	
	public boolean getVibCustom(Context contexto){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean checkVib = prefs.getBoolean("pref_vib_custom", false);
		return checkVib;
	}
	
	/**
	 * Stores the price as its String.valueOf text, for example 0.1234f becomes "0.1234", and
	 * getPrecio parses it back with Float.valueOf.
	 */
	public void setPrecio(float precio, Context context){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();

		editor.putString("precio_actual", String.valueOf(precio));

		editor.commit();
		
	}
	
	public float getPrecio(Context context){
		return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("precio_actual", ""));
	}
	
	/**
	 * Reads a count kept under "numCustomAlarms", 0 when absent; no method here writes that key.
	 */
	public int getCustomAlarm(Context context){
		int valor = 0; SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); valor = prefs.getInt("numCustomAlarms", 0); return valor; }
	
	/**
	 * The row id and the custom number are joined into the SQL text, while the message is passed
	 * as a bound argument for the single "?".
	 */
	public void setCustomAlarm (Context context, int id, int custom, String customAlarma){
		BDHelper bd = new BDHelper(context, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getWritableDatabase();
		String consulta = "UPDATE precios SET customalarm="+custom+" , custom_mensaje = ? WHERE _id = "+id;
		db.execSQL(consulta, new Object[]{customAlarma});	
	}
	
	/**
	 * Defaults to true, so it reads true until AnularInicial has stored false.
	 */
	public boolean CheckInicial(Context context){
		boolean checkInicial = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ejecucion_inicial",true); return checkInicial;
	}
	
	public void AnularInicial(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ejecucion_inicial", false);
		editor.commit();
	}
	
	/**
	 * Empties the whole table without checking any flag. Compare deleteBBDD, which consults
	 * "borrar" first.
	 */
	public void borrarInicial(Context context){
		BDHelper bd = new BDHelper(context, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getWritableDatabase();
		db.execSQL("delete from precios");
		bd.close();
	}
	
	/**
	 * Sets customalarm back to 0 and leaves custom_mensaje untouched.
	 */
	public void removeCustomAlarm (Context context, int id){
		BDHelper bd = new BDHelper(context, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getWritableDatabase();
		String consulta = "UPDATE precios SET customalarm= 0 WHERE _id = "+id;
		db.execSQL(consulta);
		bd.close();
	}
	
	/**
	 * Day keys are fixed-width "yyyyMMdd" strings, so comparing them as text gives calendar order,
	 * and the "<" removes every row dated more than five days before today.
	 */
	public void deleteOldData(Context context){
		Calendar calendario = Calendar.getInstance();
		calendario.add(Calendar.DATE, -5);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String hoyMenos5 = dateFormat.format(calendario.getTime());
		String sql = "delete from precios where dia < '"+hoyMenos5+"'";
		BDHelper bd = new BDHelper(context, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getWritableDatabase();
		// Any SQL failure is ignored, and the helper is closed in either case.
		try{ db.execSQL(sql); }catch (Exception e){ }
		bd.close();
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute to pixels, with 0 if it is undefined. The
	 * TypedArray is recycled before returning because it comes from a shared pool.
	 */
	public static int getToolbarHeight(Context context) {
	       final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
	               new int[] { R.attr.actionBarSize });
	       int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
	       styledAttributes.recycle();
	       return toolbarHeight;
	}
	
	/**
	 * Does nothing unless escribir is true. Otherwise it appends the text and a line break to
	 * "log.file" at the root of external storage, creating the file first if needed and opening
	 * and closing the writer on every call.
	 */
	public void appendLog(String text, boolean escribir)
	{       
	   if (escribir){
		File logFile = new File(Environment.getExternalStorageDirectory()+"/log.file");
	   if (!logFile.exists())
	   {
	      try
	      {
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //true to append to the file
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	   }
	}
	
	/**
	 * The "borrar" flag defaults to true, so the first call on a fresh install empties the table
	 * and then stores false. After that, the table is cleared only when forzar is true.
	 */
	public void deleteBBDD(Context contexto, boolean forzar){
		BDHelper bd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getWritableDatabase();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contexto);
		boolean borrar = prefs.getBoolean("borrar", true);
		if (borrar ||forzar){
			Log.d("BORRAR", "Borramos BBDD");
			db.execSQL("delete from precios");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("borrar", false);
			editor.commit();
		}else{
			Log.d("BORRAR", "NO borramos BBDD");
		}
		
	}
	
	/**
	 * Returns today's rows from the table, or downloads and stores them when today has none. The
	 * list is empty if the download fails before the first row.
	 */
	public List<Elementos> desglose_hoy(Context contexto, boolean desarrollador){
		List<Elementos> lista_precios = new ArrayList<Elementos>();
		BDHelper auxbd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = auxbd.getWritableDatabase();

		
		Calendar calendario = Calendar.getInstance();
        appendLog(calendario.getTime().toString(), desarrollador);
		appendLog("MAINACTIVITY", desarrollador);
		appendLog("Desglose hoy", desarrollador);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String fecha = dateFormat.format(calendario.getTime());
		String SQL = "SELECT * FROM precios WHERE dia = '"+fecha+"'";
		appendLog("Desglose hoy - SQL: "+SQL, desarrollador);
		Cursor c = db.rawQuery(SQL, null);
		appendLog("Total resultados hoy: "+c.getCount(), desarrollador);
		// On a fresh cursor, moveToNext moves to the first row, so false means today has no rows.
		// When it succeeds, the cursor already sits on row one for the do/while below.
		if (!c.moveToNext()){

			appendLog("No hay datos de hoy y descargamos", desarrollador);
			JSONObject xml_hoy = RemoteFetch.getXML_hoy();
			
			try {
		
				// The three loops do not break, so if one id occurs more than once, the last match
				// wins. A missing id leaves its variable null, and the getJSONObject call on it
				// throws into the catch below.
				JSONArray series = xml_hoy.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
				JSONObject IST10= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")){
						IST10 = series.getJSONObject(i);
					}	
				}
				JSONObject IST11= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")){
						IST11 = series.getJSONObject(i);
					}	
				}
				JSONObject IST12= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")){
						IST12 = series.getJSONObject(i);
					}	
				}
				
				
				JSONObject Periodo1= IST10.getJSONObject("Periodo");
				JSONObject Periodo2= IST11.getJSONObject("Periodo");
				JSONObject Periodo3 = IST12.getJSONObject("Periodo");
				
				JSONArray Intervalo1 = Periodo1.getJSONArray("Intervalo");
				JSONArray Intervalo2 = Periodo2.getJSONArray("Intervalo");
				JSONArray Intervalo3 = Periodo3.getJSONArray("Intervalo");
		
				// The second and third series are read at the same index as the first. If either
				// is shorter, getJSONObject throws and stops the loop after the rows already
				// inserted.
				for (int j=0; j<Intervalo1.length(); j++){
					JSONObject obj = Intervalo1.getJSONObject(j);
					String hora = obj.getJSONObject("Pos").getString("v");
					
					JSONObject obj2 = Intervalo2.getJSONObject(j);
					JSONObject obj3 = Intervalo3.getJSONObject(j);
					//Hay que poner un 0 delante si es menor que 10
					int aux = Integer.valueOf(hora)-1;
					// Converts a 1-based position to a 0-based hour. For example, position "1"
					// becomes 0 and is stored as "00", and position "24" becomes "23".
					String horaTrue = "";
					if (aux < 10){
						horaTrue = "0"+aux;
					}else{
						horaTrue = String.valueOf(aux);
					}
					
					String precio = obj.getJSONObject("Ctd").getString("v");
					String precio2 = obj2.getJSONObject("Ctd").getString("v");
					String precio3 = obj3.getJSONObject("Ctd").getString("v");
					// One row per hour holds all three prices, so the tariff can be switched later
					// without downloading again.
					db.execSQL("INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)",
							new Object[]{fecha, horaTrue, precio, precio2, precio3});
					
					appendLog("Desglose hoy: INSERT", desarrollador);
					
					// Takes the highest _id as the id of the row just inserted, so later
					// custom-alarm updates can target it by _id.
					SQL = "SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;"; 
					Cursor c3 = db.rawQuery(SQL, null);
					int id = 0;
					if (c3.moveToFirst()) {
						id = c3.getInt(0);
					}
					c3.close();
					int tarifa = 0;
					tarifa = Integer.valueOf(getTarifa(contexto));
					// The element carries the first series' price and zero custom fields, whatever
					// the stored tariff is.
					Elementos elem = new Elementos(0, id, fecha, horaTrue, precio, 0, 0);
					lista_precios.add(elem);
				}
				appendLog("Desglose hoy - Descarga OK", desarrollador);
			} catch (Exception e) {

				// Any exception, including a null download, ends up here. The list keeps the
				// elements built so far, and rows already inserted stay in the table.
				appendLog("Error en desglose hoy: "+e.toString(), desarrollador);
			}

		}else{
			// Reads columns by position: 0 is the id, 1 the day, 2 the hour, 3 the first price,
			// and 6 and 7 the two custom integers.
			do {
				int id = c.getInt(0);
				fecha = c.getString(1);
				String hora = c.getString(2);
				String precio = c.getString(3);
				int customalarm = c.getInt(6);
				int customnumber = c.getInt(7);
				Elementos elem = new Elementos(0, id, fecha, hora, precio, customalarm, customnumber);
				lista_precios.add(elem);
				
		} while (c.moveToNext());
			
			appendLog("Desglose hoy - Hay datos, no descargamos y los mostramos", desarrollador);
			
			
		}
		
		return lista_precios;
	}
	
	/**
	 * Opens tomorrow's rows and reports only whether at least one exists.
	 */
	public boolean hayDatosManana(Context contexto){
		BDHelper auxbd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = auxbd.getWritableDatabase();
		Calendar calendario = Calendar.getInstance();
		calendario.add(Calendar.DATE, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String fecha = dateFormat.format(calendario.getTime());
		String SQL = "SELECT * FROM precios WHERE dia = '"+fecha+"'";
		Cursor c = db.rawQuery(SQL, null);
		if (!c.moveToNext()){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Same flow as desglose_hoy, for tomorrow's date. When tomorrow has no rows, it downloads only
	 * if a network is up and the clock is past 20:15; otherwise it returns an empty list.
	 */
	public List<Elementos> desglose_manana(Context contexto, boolean desarrollador){
		List<Elementos> lista_precios = new ArrayList<Elementos>();
		BDHelper auxbd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = auxbd.getWritableDatabase();

		
		Calendar calendario = Calendar.getInstance();
        appendLog(calendario.getTime().toString(), desarrollador);
		appendLog("MAINACTIVITY", desarrollador);
		appendLog("Desglose mañana", desarrollador);
		calendario.add(Calendar.DATE, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String fecha = dateFormat.format(calendario.getTime());
		String SQL = "SELECT * FROM precios WHERE dia = '"+fecha+"'";
		int hora = calendario.get(Calendar.HOUR_OF_DAY);
		SimpleDateFormat sdfHora = new SimpleDateFormat("HHmm");
		String horaAux = sdfHora.format(calendario.getTime());
		// Moving the calendar forward one day leaves the time of day unchanged. For example, 20:16
		// formats as "2016" and parses to 2016.
		int horaActual = Integer.valueOf(horaAux);
		Cursor c = db.rawQuery(SQL, null);
		appendLog("Total resultados mañana: "+c.getCount(), desarrollador);
		if (!c.moveToNext()){
			appendLog("No hay datos de mañana y comprobamos si son mas de las 20:15", desarrollador);
		// The test is strictly greater than 2015, so at exactly 20:15 nothing is downloaded, and
		// from 20:16 the fetch runs.
		if (isNetworkAvailable(contexto) && horaActual > 2015){

			appendLog("Son mas de las 20:15 y descargamos", desarrollador);
			JSONObject xml_hoy = RemoteFetch.getXML_manana();
			
			try {
		
				JSONArray series = xml_hoy.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
				JSONObject IST10= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")){
						IST10 = series.getJSONObject(i);
					}	
				}
				JSONObject IST11= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")){
						IST11 = series.getJSONObject(i);
					}	
				}
				JSONObject IST12= null;
				for (int i = 0 ; i <series.length();i++){
					if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")){
						IST12 = series.getJSONObject(i);
					}	
				}
				
				
				JSONObject Periodo1= IST10.getJSONObject("Periodo");
				JSONObject Periodo2= IST11.getJSONObject("Periodo");
				JSONObject Periodo3 = IST12.getJSONObject("Periodo");
				
				JSONArray Intervalo1 = Periodo1.getJSONArray("Intervalo");
				JSONArray Intervalo2 = Periodo2.getJSONArray("Intervalo");
				JSONArray Intervalo3 = Periodo3.getJSONArray("Intervalo");
		
				for (int j=0; j<Intervalo1.length(); j++){
					JSONObject obj = Intervalo1.getJSONObject(j);
					String horaobj = obj.getJSONObject("Pos").getString("v");
					
					JSONObject obj2 = Intervalo2.getJSONObject(j);
					JSONObject obj3 = Intervalo3.getJSONObject(j);
					//Hay que poner un 0 delante si es menor que 10
					int aux = Integer.valueOf(horaobj)-1;
					String horaTrue = "";
					if (aux < 10){
						horaTrue = "0"+aux;
					}else{
						horaTrue = String.valueOf(aux);
					}
					
					String precio = obj.getJSONObject("Ctd").getString("v");
					String precio2 = obj2.getJSONObject("Ctd").getString("v");
					String precio3 = obj3.getJSONObject("Ctd").getString("v");
					db.execSQL("INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)",
							new Object[]{fecha, horaTrue, precio, precio2, precio3});
					
					appendLog("Desglose mañana: INSERT", desarrollador);
					
					// Reads back the newest _id after each insert, as desglose_hoy does.
					SQL = "SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;"; 
					Cursor c3 = db.rawQuery(SQL, null);
					int id = 0;
					if (c3.moveToFirst()) {
						id = c3.getInt(0);
					}
					c3.close();
					
					Elementos elem = new Elementos(0, id, fecha, horaTrue, precio, 0, 0);
					lista_precios.add(elem);
				}
				appendLog("Desglose mañana - Descarga OK", desarrollador);
			} catch (Exception e) {

				appendLog("Error desglose mañana: "+e.toString(), desarrollador);
			}
		}
		}else{
			// Cached path: the same column positions as desglose_hoy.
			do {
				int id = c.getInt(0);
				fecha = c.getString(1);
				String horaobj = c.getString(2);
				String precio = c.getString(3);
				int customalarm = c.getInt(6);
				int customnumber = c.getInt(7);
				Elementos elem = new Elementos(0, id, fecha, horaobj, precio, customalarm, customnumber);
				lista_precios.add(elem);
				
		} while (c.moveToNext());
			
			
			appendLog("Desglose mañana - Hay datos, no descargamos y mostramos", desarrollador);	
		}
		
		return lista_precios;
	}
	
	/**
	 * Parses a downloaded JSON object of the same shape as desglose_hoy's, without reading the
	 * database or writing to it.
	 */
	public List<Elementos> desgloseHistorico(Context contexto, JSONObject JSON){
		List<Elementos> lista_precios = new ArrayList<Elementos>();
		
		try {
		
			JSONArray series = JSON.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
			JSONObject IST10= null;
			for (int i = 0 ; i <series.length();i++){
				if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")){
					IST10 = series.getJSONObject(i);
				}
				
	
			}
			JSONObject IST11= null;
			for (int i = 0 ; i <series.length();i++){
				if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")){
					IST11 = series.getJSONObject(i);
				}
				
	
			}
			JSONObject IST12= null;
			for (int i = 0 ; i <series.length();i++){
				if (series.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")){
					IST12 = series.getJSONObject(i);
				}
				
	
			}
			
			
			JSONObject Periodo1= IST10.getJSONObject("Periodo");
			JSONObject Periodo2= IST11.getJSONObject("Periodo");
			JSONObject Periodo3 = IST12.getJSONObject("Periodo");
			
			JSONArray Intervalo1 = Periodo1.getJSONArray("Intervalo");
			JSONArray Intervalo2 = Periodo2.getJSONArray("Intervalo");
			JSONArray Intervalo3 = Periodo3.getJSONArray("Intervalo");
			// Tariff "1", "2" or "3" selects index 0, 1 or 2 of the three prices below. Any other
			// number throws at the first interval, which yields an empty list.
			int tarifa = Integer.valueOf(getTarifa(contexto));
	
			for (int j=0; j<Intervalo1.length(); j++){
				JSONObject obj = Intervalo1.getJSONObject(j);
				String hora = obj.getJSONObject("Pos").getString("v");
				
				JSONObject obj2 = Intervalo2.getJSONObject(j);
				JSONObject obj3 = Intervalo3.getJSONObject(j);
				//Hay que poner un 0 delante si es menor que 10
				int aux = Integer.valueOf(hora)-1;
				String horaTrue = "";
				if (aux < 10){
					horaTrue = "0"+aux;
				}else{
					horaTrue = String.valueOf(aux);
				}
				
				String precio = obj.getJSONObject("Ctd").getString("v");
				String precio2 = obj2.getJSONObject("Ctd").getString("v");
				String precio3 = obj3.getJSONObject("Ctd").getString("v");
				
				// These elements get id 0 and day "0", and keep the price of the stored tariff.
				// Nothing is written to the database.
				Elementos elem = new Elementos(0, 0, "0", horaTrue, new String[]{precio, precio2, precio3}[tarifa - 1], 0, 0);
				lista_precios.add(elem);
	
			}
			
		} catch (Exception e) {

			// Errors are only logged; the caller gets the elements built before the failure.
			Log.e("DESGLOSE_HISTORICO", "Error desglose historico: "+e.toString());
		}

		
	return lista_precios;
}
	
	/**
	 * Returns a one-element list with the earliest hour of the lowest price, or an empty list for
	 * empty input. Later entries whose price text is exactly "0" are skipped. For prices
	 * "0.12","0","0.10","0.10", the result is the third entry with "0.10", because a tie does not
	 * replace it.
	 */
	public List<HoraValor> getHoraBarata(List<Elementos> datos){
		List<HoraValor> lista_res = new ArrayList<HoraValor>();
		if (datos.size() >0 ){
			String horabarata = datos.get(0).getHora();
			String barato = datos.get(0).getPrecio();
			double barato2 = Double.parseDouble(datos.get(0).getPrecio());
			for (int i = 1; i< datos.size(); i++){
				// The skip applies only from index 1 on; a "0" in the first entry is still the
				// starting minimum.
				if (!datos.get(i).getPrecio().equals("0")){
					double precio = Double.parseDouble(datos.get(i).getPrecio());
					if (precio < barato2){
						barato2 = precio;
						barato = datos.get(i).getPrecio();
						horabarata = datos.get(i).getHora();
					}
				}
			}
			
			HoraValor res = new HoraValor(horabarata, barato);
			lista_res.add(res);
				
			}
			return lista_res;
		}
	
	/**
	 * Returns the earliest hour holding the highest price, or an empty list for empty input.
	 * Unlike getHoraBarata, it skips no entries. Each price must parse as a double or
	 * Double.parseDouble throws.
	 */
	public List<HoraValor> getHoraCara(List<Elementos> datos){
		List<HoraValor> lista_res = new ArrayList<HoraValor>();
		if (datos.size() >0 ){
			String horacara = datos.get(0).getHora();
			String caro = datos.get(0).getPrecio();
			double caro2 = Double.parseDouble(datos.get(0).getPrecio()) ;
			for (int i = 1; i< datos.size(); i++){
				double precio = Double.parseDouble(datos.get(i).getPrecio());
				if (precio > caro2){
					caro2 = precio;
					caro = datos.get(i).getPrecio();
					horacara = datos.get(i).getHora();
				}
			}
			
			HoraValor res = new HoraValor(horacara, caro);
			lista_res.add(res);
				
			}
			return lista_res;
		}	
	
	/**
	 * Sums all prices and always divides by 24, whatever the list size. For example, 24 prices
	 * summing to 3.0 give 0.125.
	 */
	public double getMedia(List<Elementos> datos){
		double media = 0;
		for (int i = 0; i<datos.size(); i++){
			media = media +Double.parseDouble(datos.get(i).getPrecio());
			
		}
		media = media/24;
		return media;
	}
	
	/**
	 * Builds chart points from today's stored rows, not from the datos argument. Each point has
	 * the hour as x (for example "07" becomes 7.0) and the price of the column chosen by aux as y.
	 */
	public ArrayList<Entry> getValoresGraph(List<Elementos> datos, int aux, Context contexto){
		ArrayList<Entry> valsComp2 = new ArrayList<Entry>();
		
		List<Elementos> lista_precios = new ArrayList<Elementos>();
		BDHelper bd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getReadableDatabase();
		Calendar calendario = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String hoy = dateFormat.format(calendario.getTime().getTime());
		String SQL = "SELECT * FROM precios WHERE dia = '"+hoy+"'";
		valsComp2.clear();
		lista_precios.clear();
		Cursor c2 = db.rawQuery(SQL, null);

		if (c2.moveToFirst()) {
		     //Recorremos el cursor hasta que no haya más registros
		     do {
		    	 // aux 1, 2 and 3 read cursor columns 3, 4 and 5. Any other value adds nothing, so
		    	 // the chart list comes back empty.
		    	 switch (aux){
		    	 case 1: 
		    		 int id = c2.getInt(0);
		    	 		String dia = c2.getString(1);
		    	 		String hora = c2.getString(2);
		    	 		String precio = c2.getString(3);
		    	 		int customalarm = c2.getInt(6);
		    	 		int customnumber = c2.getInt(7);
		    	 		Elementos elem = new Elementos(0, id, dia, hora, precio, customalarm, customnumber);
		    	 		lista_precios.add(elem); 
		    	 		break; 
		    	 case 2: 
		    		 int id2 = c2.getInt(0);
	 	 			String dia2 = c2.getString(1);
	 	 			String hora2 = c2.getString(2);
	 	 			String precio2 = c2.getString(4);
	 	 			int customalarm2 = c2.getInt(6);
	 	 			int customnumber2 = c2.getInt(7);
	 	 			Elementos elem2 = new Elementos(0, id2, dia2, hora2, precio2, customalarm2, customnumber2);
	 	 			lista_precios.add(elem2);
		    	 	break; 
		    	 case 3: 
		    		 int id3 = c2.getInt(0);
	 	 			String dia3 = c2.getString(1);
	 	 			String hora3 = c2.getString(2);
	 	 			String precio3 = c2.getString(5);
	 	 			int customalarm3 = c2.getInt(6);
	 	 			int customnumber3 = c2.getInt(7);
	 	 			Elementos elem3 = new Elementos(0, id3, dia3, hora3, precio3, customalarm3, customnumber3);
	 	 			lista_precios.add(elem3);
		    	 	break; 
		    	 }
		     } while(c2.moveToNext());
		}
		
		for (int i = 0; i<lista_precios.size(); i++){
    		valsComp2.add(new Entry(Float.valueOf(lista_precios.get(i).getHora()), Float.valueOf(lista_precios.get(i).getPrecio())));
    	}

		return valsComp2;
	}
	
/**
 * Returns today's rows, or tomorrow's when hoy is false, with the price column picked by tarifa.
 * It does not download anything, so a day without rows gives an empty list.
 */
public List<Elementos> getDatosFromTarifa(Context contexto, int tarifa, boolean hoy){
	List<Elementos> lista_precios = new ArrayList<Elementos>();
	BDHelper bd = new BDHelper(contexto, "dbprecios.db", null, 3);
	SQLiteDatabase db = bd.getReadableDatabase();
	Calendar calendario = Calendar.getInstance();
	if (!hoy){
		calendario.add(Calendar.DATE, 1);
	}
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	String hoy2 = dateFormat.format(calendario.getTime().getTime());
	String SQL = "SELECT * FROM precios WHERE dia = '"+hoy2+"'";
	Cursor c2 = db.rawQuery(SQL, null);

	if (c2.moveToFirst()) {
	     //Recorremos el cursor hasta que no haya más registros
	     do {
	    	 // A tarifa outside 1 to 3 matches no case and gives an empty list even when rows
	    	 // exist.
	    	 switch (tarifa){
	    	 case 1: 
	    		 int id = c2.getInt(0);
	    	 		String dia = c2.getString(1);
	    	 		String hora = c2.getString(2);
	    	 		String precio = c2.getString(3);
	    	 		int customalarm = c2.getInt(6);
	    	 		int customnumber = c2.getInt(7);
	    	 		Elementos elem = new Elementos(0, id, dia, hora, precio, customalarm, customnumber);
	    	 		lista_precios.add(elem); break; 
	    	 case 2: 
	    		 int id2 = c2.getInt(0);
 	 			String dia2 = c2.getString(1);
 	 			String hora2 = c2.getString(2);
 	 			String precio2 = c2.getString(4);
 	 			int customalarm2 = c2.getInt(6);
 	 			int customnumber2 = c2.getInt(7);
 	 			Elementos elem2 = new Elementos(0, id2, dia2, hora2, precio2, customalarm2, customnumber2);
 	 			lista_precios.add(elem2);
	    	 	break; 
	    	 case 3: 
	    		 int id3 = c2.getInt(0);
 	 			String dia3 = c2.getString(1);
 	 			String hora3 = c2.getString(2);
 	 			String precio3 = c2.getString(5);
 	 			int customalarm3 = c2.getInt(6);
 	 			int customnumber3 = c2.getInt(7);
 	 			Elementos elem3 = new Elementos(0, id3, dia3, hora3, precio3, customalarm3, customnumber3);
 	 			lista_precios.add(elem3);
	    	 	break; 
	    	 }
	     } while(c2.moveToNext());
	}
	
	return lista_precios;
}
	/**
	 * Same column selection as getDatosFromTarifa, for the day before today.
	 */
	public List<Elementos> getDatosFromTarifaAyer(Context contexto, int tarifa){
		List<Elementos> lista_precios = new ArrayList<Elementos>();
		BDHelper bd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getReadableDatabase();
		Calendar calendario = Calendar.getInstance();
		calendario.add(Calendar.DATE, -1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String hoy2 = dateFormat.format(calendario.getTime().getTime());
		String SQL = "SELECT * FROM precios WHERE dia = '"+hoy2+"'";
		Cursor c2 = db.rawQuery(SQL, null);

		if (c2.moveToFirst()) {
		     //Recorremos el cursor hasta que no haya más registros
		     do {
		    	 switch (tarifa){
		    	 case 1: 
		    		 int id = c2.getInt(0);
		    	 		String dia = c2.getString(1);
		    	 		String hora = c2.getString(2);
		    	 		String precio = c2.getString(3);
		    	 		int customalarm = c2.getInt(6);
		    	 		int customnumber = c2.getInt(7);
		    	 		Elementos elem = new Elementos(0, id, dia, hora, precio, customalarm, customnumber);
		    	 		lista_precios.add(elem); break; 
		    	 case 2: 
		    		 int id2 = c2.getInt(0);
	 	 			String dia2 = c2.getString(1);
	 	 			String hora2 = c2.getString(2);
	 	 			String precio2 = c2.getString(4);
	 	 			int customalarm2 = c2.getInt(6);
	 	 			int customnumber2 = c2.getInt(7);
	 	 			Elementos elem2 = new Elementos(0, id2, dia2, hora2, precio2, customalarm2, customnumber2);
	 	 			lista_precios.add(elem2);
		    	 	break; 
		    	 case 3: 
		    		 int id3 = c2.getInt(0);
	 	 			String dia3 = c2.getString(1);
	 	 			String hora3 = c2.getString(2);
	 	 			String precio3 = c2.getString(5);
	 	 			int customalarm3 = c2.getInt(6);
	 	 			int customnumber3 = c2.getInt(7);
	 	 			Elementos elem3 = new Elementos(0, id3, dia3, hora3, precio3, customalarm3, customnumber3);
	 	 			lista_precios.add(elem3);
		    	 	break; 
		    	 }
		     } while(c2.moveToNext());
		}
		
		return lista_precios;
	}
	
	/**
	 * Same answer as hayDatosManana, decided by the row count instead of moving the cursor.
	 */
	public boolean getDatosManana(Context contexto){
		BDHelper bd = new BDHelper(contexto, "dbprecios.db", null, 3);
		SQLiteDatabase db = bd.getReadableDatabase();
		Calendar calendario = Calendar.getInstance();
		calendario.add(Calendar.DATE, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String fecha_manana = dateFormat.format(calendario.getTime().getTime());
		String SQL3 = "SELECT * FROM precios WHERE dia = '"+fecha_manana+"'";
		Cursor c3 = db.rawQuery(SQL3, null);	
		Log.d("TAB3", "Elementos en tabla: "+c3.getCount());
		
		if (c3.getCount() > 0){
			return true;
		}
		else{
			return false;
		}
	}
	
/**
 * Appends ":00" to each hour, so "07" becomes "07:00". A null list throws inside the try and
 * returns null.
 */
public String[] getTimeValues(List<Elementos> data){
    
	String[] values = null;
	
	try{
		values = new String[data.size()];
		for (int i = 0; i< data.size(); i++){
			values[i] = data.get(i).getHora()+":00";
		}
	}catch (Exception e){
		Log.e("GETTIMEVALUES", "Error: "+e.toString());
	}
   
    return values;
}
	
	/**
	 * Saturday and Sunday (DAY_OF_WEEK 7 and 1) are always "VALLE". On weekdays, hours 0–7 are
	 * VALLE, 8–9 LLANO, 10–13 PUNTA, 14–17 LLANO, 18–21 PUNTA and 22–23 LLANO. HOUR_OF_DAY stays
	 * within 0–23, so the final else does not run.
	 */
	public String getHorario(){
		String esCaro = "Periodo: PUNTA";
		Calendar calendario = Calendar.getInstance();
		int dia = calendario.get(Calendar.DAY_OF_WEEK);
		int hora = calendario.get(Calendar.HOUR_OF_DAY);
		if (dia ==1 || dia == 7){
			esCaro = "Periodo: VALLE";	
		}else{
			Log.d("HORA", "Hora actual: "+hora);
			if (hora >= 0 && hora <8){
				esCaro = "Periodo: VALLE";	
			}else if (hora >= 8 && hora < 10){
				esCaro = "Periodo: LLANO";	
			}else if (hora >= 10 && hora < 14){
				esCaro = "Periodo: PUNTA";	
			}else if (hora >= 14 && hora < 18){
				esCaro = "Periodo: LLANO";	
			}else if (hora >= 18 && hora < 22){
				esCaro = "Periodo: PUNTA";	
			}else if (hora >= 22 && hora < 24){
				esCaro = "Periodo: LLANO";	
			}else{
				esCaro = "";
			}
			
		}
		
		return esCaro;
		
	}
	
/**
 * Uses the same weekend rule and weekday hour bands as getHorario, mapping VALLE to the green
 * icon, LLANO to yellow and PUNTA to red.
 */
public Drawable getElectro(Context contexto){
	Drawable electro = contexto.getResources().getDrawable(R.drawable.icon_sem_verde);
	Calendar calendario = Calendar.getInstance();
	int dia = calendario.get(Calendar.DAY_OF_WEEK);
	int hora = calendario.get(Calendar.HOUR_OF_DAY);
	if (dia ==1 || dia == 7){
		electro = contexto.getResources().getDrawable(R.drawable.icon_sem_verde);	
	}else{
		if (hora >= 0 && hora <8){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_verde);	
		}else if (hora >= 8 && hora < 10){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_amar);	
		}else if (hora >= 10 && hora < 14){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_rojo);	
		}else if (hora >= 14 && hora < 18){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_amar);	
		}else if (hora >= 18 && hora < 22){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_rojo);	
		}else if (hora >= 22 && hora < 24){
			electro = contexto.getResources().getDrawable(R.drawable.icon_sem_amar);	
		}	
	}
	
	return electro;
	
}

	/**
	 * On weekdays, the colour follows the fixed hour bands used by getHorario. On Saturday and
	 * Sunday it compares precio with the mean: red above the upper bound, green below the lower
	 * bound, yellow in between.
	 */
	public int getColor(Context contexto, double media, double precio){
		int color = 0;
		double precio_caro = 0;
		double precio_barato = 0;
		
		// Tariffs 1 and 2 use a band of ±0.003 around the mean, and tariff 3 uses ±0.00003. For
		// example, with tariff 1 and a mean of 0.120, the bounds are 0.123 and 0.117, so 0.125 is
		// red. Any other tariff leaves both bounds at 0.
		switch (Integer.valueOf(getTarifa(contexto))){
		case 1:
		case 2: 	precio_caro = media+0.003;
					precio_barato = media-0.003;
					break;
		case 3: 	precio_caro = media+0.00003;
					precio_barato = media-0.00003;
					break;
		}
		
		Log.i("COLOR", "PRECIO: "+precio+" - MAX: "+precio_caro+" - MIN: "+precio_barato);

		Calendar ahora = Calendar.getInstance();
		int diaSemana = ahora.get(Calendar.DAY_OF_WEEK);
	    int dias = 2;
	    int dias2 = 3;
	    int dias3 = 4;
	    int dias4 = 5; 
	    int dias5 = 6;
	    // Calendar numbers Monday to Friday as 2 to 6, so this branch covers weekdays only.
	    if ((diaSemana == dias)||(diaSemana == dias2)||(diaSemana == dias3)|| (diaSemana == dias4)||(diaSemana == dias5)){
	    	int hora = ahora.get(Calendar.HOUR_OF_DAY);
	    	Log.d("NUEVA HORA", "Nueva hora: "+hora);
	    	if (hora >= 0 && hora <8){
	    		color = contexto.getResources().getColor(R.color.Verde);
	    	}else if (hora >= 8 && hora < 10){
	    		color = contexto.getResources().getColor(R.color.Amarillo);
	    	}else if (hora >= 10 && hora < 14){
	    		color = contexto.getResources().getColor(R.color.Rojo);	
	    	}else if (hora >= 14 && hora < 18){
	    		color = contexto.getResources().getColor(R.color.Amarillo);	
	    	}else if (hora > 17 && hora < 22){
	    		color = contexto.getResources().getColor(R.color.Rojo);	
	    	}else if (hora > 21 && hora < 24 ){
	    		color = contexto.getResources().getColor(R.color.Amarillo);	
	    	}
	    }else{
	    	 
	    	if ((precio) > precio_caro){
				color = contexto.getResources().getColor(R.color.Rojo);
			}else if ((precio) < (precio_barato)){
				color = contexto.getResources().getColor(R.color.Verde);
			}else{
				color = contexto.getResources().getColor(R.color.Amarillo);
			}
		   		
	    }
	    
	    return color;
	}
	
	/**
	 * DAY_OF_WEEK is 1 for Sunday and 7 for Saturday; the method returns true only for those two
	 * days.
	 */
	public boolean getDiaFinDeSemana(Calendar fecha){
		boolean res = true;
		int dia = fecha.get(Calendar.DAY_OF_WEEK);
		if (dia ==1 || dia == 7){
			res = true;
		}else{
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Same test as getDiaFinDeSemana, applied to the current date.
	 */
	public boolean getDiaFinDeSemanaHoy(){
		boolean res = true;
		Calendar fecha = Calendar.getInstance();
		int dia = fecha.get(Calendar.DAY_OF_WEEK);
		if (dia ==1 || dia == 7){
			res = true;
		}else{
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Maps the stored LED choice 0–4 to an ARGB colour constant. Any other value returns 0.
	 */
	public int getColorLed(int i){
		int color = 0;
		switch (i) {
        case 0: color = Color.GREEN;
        	break;
        case 1: color = Color.RED;;
        	break;
        case 2: color = Color.WHITE;;
        	break;
        case 3: color = Color.YELLOW;
        	break;
        case 4: color = Color.BLUE;
        	break;
		}
		
		return color;
		
	}
	
	/**
	 * Uses the same 0–4 numbering as getColorLed, returning the name instead of the colour, and an
	 * empty string for other values.
	 */
	public String getColorLedString(int i){
		String color = "";
		switch (i) {
        case 0: color = "Verde";
        	break;
        case 1: color = "Rojo";
        	break;
        case 2: color = "Blanco";
        	break;
        case 3: color = "Amarillo";
        	break;
        case 4: color = "Azul";
        	break;
		}
		
		return color;
		
	}
	
	/**
	 * Values 0 to 3 have their own labels, and every other number falls to the default label.
	 */
	public String getTarifaNombre(int i){
		String tarifa = "";
		switch (i) {
        case 0: tarifa = "Ninguna";
        	break;
        case 1: tarifa = "Tarifa 2.0TD";
        	break;
        case 2: tarifa = "Tarifa nocturna";
        	break;
        case 3: tarifa = "Coche eléctrico";
        	break;
        default: tarifa = "Tarifa general";
		}
		
		return tarifa;
	}
	

	
}
