/*
 * Makes sure today's hourly price rows are stored locally when a connectivity broadcast arrives,
 * then schedules up to two one-shot alarms for today: one at the cheapest hour and one at the
 * dearest. onReceive checks the network and looks up today's yyyyMMdd key in the precios table. If
 * rows exist it calls setNewAlarms directly. Otherwise LoadAsyncXML downloads and inserts the
 * day's three series, redraws the WidgetNuevo widgets, calls setAlarms and, late in the evening,
 * starts LoadAsyncXMLTomoroow for the next day. The fields mContext, bdhelper, db and
 * formattedDate are shared by onReceive, the alarm methods and the tasks, and the tasks reassign
 * them.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Context of the current broadcast. setNewAlarms, setAlarms and LoadAsyncData read preferences
	 * and build intents through it, so onReceive must set it before any of them runs.
	 */
	private Context mContext;

	private static boolean firstConnect = true;

	/**
	 * Reassigned by onReceive and by each background task. setAlarms and
	 * LoadAsyncXML.onPostExecute reuse whatever helper was stored here last.
	 */
	private BDHelper bdhelper;
	private SQLiteDatabase db;
	/**
	 * Shared date key. onReceive and setAlarms write today's yyyyMMdd value into it, and
	 * LoadAsyncXML.onPostExecute overwrites it with tomorrow's, so read it only right after
	 * setting it.
	 */
	private String formattedDate;

	private Utils utils = new Utils();
	/**
	 * Holds the rows of whichever tariff setNewAlarms queried last; the cheap and dear branches
	 * each reload it before use.
	 */
	private List<Elementos> list_hoy = new ArrayList<Elementos>();

	/**
	 * Fixed request codes, one per alarm kind. Scheduling again with the same code and receiver
	 * yields the same PendingIntent, so AlarmManager replaces the earlier alarm instead of adding
	 * another. setAlarms probes these codes to tell whether an alarm is already pending.
	 */
	private int ID_ALARMA_BARATA = 2;
	private int ID_ALARMA_CARA = 3;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;

		// With no network nothing at all happens, not even a database read, so stored prices alone
		// never lead to alarm scheduling from this receiver.
		boolean cnx = utils.isNetworkAvailable(context);
		bdhelper = new BDHelper(context, "dbprecios.db", null, 3);

		if (cnx) {

			db = bdhelper.getReadableDatabase();

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			formattedDate = dateFormat.format(calendar.getTime());

			String tabla = "precios";
			// The dia column is matched against the yyyyMMdd string, so any row carrying today's
			// key means the day's prices were already stored.
			String selectQuery = "SELECT * FROM " + tabla + " WHERE dia = '"
					+ formattedDate + "'";
			Cursor j = db.rawQuery(selectQuery, null);

			// moveToFirst is false only when the query returned no rows.
			if (!j.moveToFirst()) {
				Log.d("CONNECTION", "Hay conexion y no tenemos datos de hoy");
				// The network and database work runs off the main thread. LoadAsyncXML redraws
				// the widget and sets the alarms once today's prices are stored.
				new LoadAsyncXML(context).execute();
			} else {
				// Today's rows already exist, so only the alarms need to be computed from them.
				setNewAlarms();
			}

			j.close();

		}

	}

	/**
	 * Schedules the cheap and dear alarms from the tariff the user chose for each, both under the
	 * master notification preference. Each branch scans the day's rows for the extreme price. It
	 * keeps that hour only if the hour falls within the user's start–end window and is still ahead
	 * of the current hour, then sets a one-shot RTC_WAKEUP alarm at the start of that hour.
	 */
	private void setNewAlarms() {

		boolean mPrefAlarm = utils.getNotificacion(mContext);
		if (mPrefAlarm) {

			Log.d("CHANGE", "Notificaciones activas");

			// Hay que establecer alarmas mas baratas
			boolean mPrefping_notif = utils.getNotificacionBarata(mContext);
			if (mPrefping_notif) {
				Log.d("CHANGE", "Notificaciones Baratas activas");

				int mPrefAlarmType = utils.getNotificacionBarataTarifa(mContext);

				// Each returned element must give an hour that Integer.valueOf parses and a price
				// that Double.parseDouble parses; otherwise a NumberFormatException leaves the
				// receiver uncaught.
				list_hoy = utils.getDatosFromTarifa(mContext, mPrefAlarmType, true);

				if (list_hoy.size() > 0) {

					String mejorprecio_hora = "";
					String mejorprecio_precio = "";
					String mejorprecio_precio_aux = "";

					mejorprecio_hora = list_hoy.get(0).getHora();
					mejorprecio_precio = list_hoy.get(0).getPrecio();
					// Linear scan for the lowest price. The strict < keeps the earliest of tied
					// hours: prices 0.12 at 03, 0.10 at 14 and 0.10 at 20 select hour 14.
					for (int i = 1; i < list_hoy.size(); i++) {
						mejorprecio_precio_aux = list_hoy.get(i).getPrecio();
						if (Double.parseDouble(mejorprecio_precio_aux) < Double.parseDouble(mejorprecio_precio)) {
							mejorprecio_hora = list_hoy.get(i).getHora();
							mejorprecio_precio = mejorprecio_precio_aux;
						}
					}

					int alarm_time = Integer.valueOf(mejorprecio_hora);

					Intent intent = new Intent(mContext, AlarmReceiver.class);
					// The chosen price is attached as a double extra under "precio" for the
					// alarm's receiver.
					intent.putExtra("precio", Double.parseDouble(mejorprecio_precio));


					Calendar updateTime = Calendar.getInstance();
					Calendar current = (Calendar) updateTime.clone();

					// Fecha y Hora actual
					Calendar date = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
					String my_time = dateFormat.format(date.getTime());

					// Window bounds are HH:mm preference strings with the colon removed, so
					// "08:30" becomes 830 and "22:00" becomes 2200. The candidate hour is
					// multiplied by 100 to compare in the same HHmm form, so hour 14 becomes 1400,
					// which lies inside that window.
					int ainformat = Integer.valueOf(my_time);
					int inparse = Integer.valueOf(utils.getInicio(mContext).replace(":", ""));
					int finparse = Integer.valueOf(utils.getFin(mContext).replace(":", ""));
					int alarm_time_parse = alarm_time * 100;

					if (alarm_time_parse >= inparse && alarm_time_parse <= finparse) {

						Log.d("ALARMMANAGER", "La hora " + String.valueOf(alarm_time_parse) +" es mayor o igual que "+String.valueOf(inparse)+" y menor o igual que "+String.valueOf(finparse));

						// Only hours strictly after the current one pass. At 14:20 a best hour of
						// 14 is skipped, because the alarm would be set for 14:00 today, which has
						// already passed.
						if (ainformat < alarm_time) {

							// The trigger time is always today's date at minute, second and
							// millisecond zero of the chosen hour.
							updateTime.setTimeInMillis(System.currentTimeMillis());
							updateTime.set(Calendar.HOUR_OF_DAY, alarm_time);
							updateTime.set(Calendar.MINUTE, 0);
							updateTime.set(Calendar.SECOND, 0);
							updateTime.set(Calendar.MILLISECOND, 0);

							// FLAG_UPDATE_CURRENT refreshes the price extra on an existing
							// PendingIntent with this request code.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent,PendingIntent.FLAG_UPDATE_CURRENT);

							AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							// set is non-repeating, so the alarm fires once and is only scheduled
							// again by a later broadcast.
							alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);

							Log.d("ALARMMANAGER", "Establecemos alarmanager con valor: " + updateTime.getTime());
						}else{
							Log.d("ALARMMANAGER", "NO establecemos alarmanager BARATA");
						}


					}else{
						Log.d("ALARMMANAGER", "La hora " + String.valueOf(alarm_time_parse) + " es menor que " + String.valueOf(inparse) + " o mayor que " + String.valueOf(finparse));
						Log.d("ALARMMANAGER", "No establecemos alarma BARATA");
					}
				}else{
					Log.d("CHANGE", "No hay elementos, no establecemos alarma");
				}
			}

			// Hay que establecer alarmas mas caras
			boolean mPrefAlarm_Cara = utils.getNotificacionCara(mContext);
			if (mPrefAlarm_Cara) {
				Log.d("CHANGE", "Notificaciones Cara activas");

				int mPrefAlarmType = utils.getNotificacionCaraTarifa(mContext);

				// Reloads the list for the dear tariff, which can differ from the one used for the
				// cheap alarm.
				list_hoy = utils.getDatosFromTarifa(mContext, mPrefAlarmType, true);

				if (list_hoy.size() > 0) {

					String mejorprecio_hora = "";
					String mejorprecio_precio = "";
					String mejorprecio_precio_aux = "";

					mejorprecio_hora = list_hoy.get(0).getHora();
					mejorprecio_precio = list_hoy.get(0).getPrecio();
					// Same scan with >, so the highest price wins and the earliest hour is kept on
					// ties.
					for (int i = 1; i < list_hoy.size(); i++) {
						mejorprecio_precio_aux = list_hoy.get(i).getPrecio();
						if (Double.parseDouble(mejorprecio_precio_aux) > Double.parseDouble(mejorprecio_precio)) {
							mejorprecio_hora = list_hoy.get(i).getHora();
							mejorprecio_precio = mejorprecio_precio_aux;
						}
					}

					int alarm_time = Integer.valueOf(mejorprecio_hora);

					Intent intent = new Intent(mContext, AlarmReceiverCara.class);
					intent.putExtra("precio", Double.parseDouble(mejorprecio_precio));


					Calendar updateTime = Calendar.getInstance();
					Calendar current = (Calendar) updateTime.clone();

					// Fecha y Hora actual
					Calendar date = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
					String my_time = dateFormat.format(date.getTime());

					int ainformat = Integer.valueOf(my_time);
					int inparse = Integer.valueOf(utils.getInicio(mContext).replace(":", ""));
					int finparse = Integer.valueOf(utils.getFin(mContext).replace(":", ""));
					int alarm_time_parse = alarm_time * 100;

					if (alarm_time_parse >= inparse && alarm_time_parse <= finparse) {

						Log.d("ALARMMANAGER", "La hora " + String.valueOf(alarm_time_parse)+" es mayor que "+String.valueOf(inparse)+" y menor que "+String.valueOf(finparse));

						// Same strictly-later-hour rule as the cheap alarm, under request code 3
						// and AlarmReceiverCara.
						if (ainformat < alarm_time) {

							updateTime.setTimeInMillis(System.currentTimeMillis());
							updateTime.set(Calendar.HOUR_OF_DAY, alarm_time);
							updateTime.set(Calendar.MINUTE, 0);
							updateTime.set(Calendar.SECOND, 0);
							updateTime.set(Calendar.MILLISECOND, 0);

							PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent,PendingIntent.FLAG_UPDATE_CURRENT);

							AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);

							Log.d("ALARMMANAGER", "Establecemos alarmanager HORA CARA con valor: " + updateTime.getTime()+" - Millis: "+updateTime.getTimeInMillis());

						}else{
							Log.d("ALARMMANAGER", "No establecemos alarma CARA");
						}

					}else{
						Log.d("ALARMMANAGER", "La hora " + String.valueOf(alarm_time_parse) + " es menor que " + String.valueOf(inparse) + " o mayor que " + String.valueOf(finparse));
						Log.d("ALARMMANAGER", "No establecemos alarma CARA");
					}
				}else{
					Log.d("BOOT", "No hay datos de hoy");
				}
			}

		}
	}

	/**
	 * Fetches and stores today's prices off the main thread. Then, on the main thread, it
	 * refreshes the widgets, schedules alarms and may start tomorrow's download. Its own mContext
	 * field shadows the receiver's inside this class; the receiver methods it calls still use the
	 * outer one.
	 */
	private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {

		Context mContext;

		public LoadAsyncXML(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A fresh helper replaces the receiver's shared one, and onPostExecute later reads
			// through it.
			bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);

			db = bdhelper.getReadableDatabase();

			Cursor cur;

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String formattedDate = dateFormat.format(calendar.getTime());

			String tabla = "precios";
			String selectQuery = "SELECT * FROM " + tabla + " WHERE dia = '"
					+ formattedDate + "'";

			// If the shared database was closed in the meantime, a new helper is opened before
			// querying.
			if (db.isOpen()) {
				cur = db.rawQuery(selectQuery, null);
			} else {

				bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);
				db = bdhelper.getReadableDatabase();

				cur = db.rawQuery(selectQuery, null);
			}

			// Rows for today may have been stored since onReceive checked, so the download runs
			// only while the table is still empty for that day.
			if (!cur.moveToNext()) {
				// Any failure after this point, such as a null response, a missing key or an
				// absent series, is caught below. Rows inserted before the failure remain in the
				// table.
				JSONObject json = RemoteFetch.getXML_hoy();
				try {

					JSONObject jsonObject = json.getJSONObject("PVPCDesgloseHorario");
					JSONArray jSeries = jsonObject.getJSONArray("SeriesTemporales");

					JSONObject ST_jObj_General = null;
					// Each series is picked by its identifier value. If several entries share one,
					// the last in the array wins. If one is missing, its variable stays null, so
					// the Periodo lookup throws and is caught.
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")) {
							ST_jObj_General = jSeries.getJSONObject(i);
						}
					}

					JSONObject ST_jObj_Nocturna = null;
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")) {
							ST_jObj_Nocturna = jSeries.getJSONObject(i);
						}
					}

					JSONObject ST_jObj_CocheElectrico = null;
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")) {
							ST_jObj_CocheElectrico = jSeries.getJSONObject(i);
						}
					}

					JSONObject Periodo_jObj_General = ST_jObj_General.getJSONObject("Periodo");
					JSONObject Periodo_jObj_Nocturna = ST_jObj_Nocturna.getJSONObject("Periodo");
					JSONObject Periodo_jObj_CocheElectrico = ST_jObj_CocheElectrico.getJSONObject("Periodo");

					JSONArray Intervalo_jObj_General = Periodo_jObj_General.getJSONArray("Intervalo");
					JSONArray Intervalo_jObj_Nocturna = Periodo_jObj_Nocturna.getJSONArray("Intervalo");
					JSONArray Intervalo_jObj_CocheElectrico = Periodo_jObj_CocheElectrico.getJSONArray("Intervalo");

					// All three series are read at the same index, on the assumption that their
					// Intervalo arrays line up by position. A shorter array throws on
					// getJSONObject, and the remaining hours are not inserted.
					for (int i = 0; i < Intervalo_jObj_General.length(); i++) {

						JSONObject Intervalo_jObj_Aux_General = Intervalo_jObj_General.getJSONObject(i);
						String pos_Intervalo_jObj_Aux_General = Intervalo_jObj_Aux_General.getJSONObject("Pos").getString("v");

						JSONObject Intervalo_jObj_Aux_Nocturna = Intervalo_jObj_Nocturna.getJSONObject(i);
						JSONObject Intervalo_jObj_Aux_CocheElectrico = Intervalo_jObj_CocheElectrico.getJSONObject(i);

						// Pos empieza en 1, las horas en 0
						int hora = Integer.valueOf(pos_Intervalo_jObj_Aux_General) - 1;
						String hora_string;
						// Hours are zero-padded to two digits, so Pos 1 gives "00" and Pos 24
						// gives "23". These are the HH strings the alarm code later parses with
						// Integer.valueOf.
						if (hora < 10) {
							hora_string = "0" + hora;
						} else {
							hora_string = String.valueOf(hora);
						}

						String insertQuery = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";

						// Each pass is a separate parameterised insert with no enclosing
						// transaction, so a failure partway leaves the earlier hours stored.
						db.execSQL(insertQuery, new Object[] { formattedDate, hora_string, Intervalo_jObj_Aux_General.getJSONObject("Ctd").getString("v"), Intervalo_jObj_Aux_Nocturna.getJSONObject("Ctd").getString("v"), Intervalo_jObj_Aux_CocheElectrico.getJSONObject("Ctd").getString("v") });

						//convertimos el resultado a un cursor
						Cursor j = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);
						int id_local = 0;

						if (j.moveToFirst()) {
							id_local = j.getInt(0);
						}

						j.close();

					}

				} catch (Exception e) {
					// Error al leer json
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Asks every WidgetNuevo instance to redraw with the new data.
			Intent intent = new Intent(mContext, WidgetNuevo.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager mgr = AppWidgetManager.getInstance(mContext.getApplicationContext());
			ComponentName cn = new ComponentName(mContext.getApplicationContext(), WidgetNuevo.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(cn));
			mContext.sendBroadcast(intent);

			// setAlarms runs before formattedDate is switched to tomorrow below, and it recomputes
			// today's key itself anyway.
			setAlarms();

			Calendar calendar_manana = Calendar.getInstance();
			// Tomorrow's key is looked up so the next-day download starts only when those rows are
			// absent.
			calendar_manana.add(Calendar.DATE, 1);
			SimpleDateFormat dateFormat_manana = new SimpleDateFormat("yyyyMMdd");
			formattedDate = dateFormat_manana.format(calendar_manana.getTime());

			String tabla = "precios";
			String selectQuery = "SELECT * FROM " + tabla + " WHERE dia = '" + formattedDate + "'";

			int xhora = calendar_manana.get(Calendar.HOUR_OF_DAY);

			Calendar date = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
			String my_time = dateFormat.format(date.getTime());
			// HHmm read as an integer: 20:46 gives 2046, so the check below passes from 20:46
			// through 23:59.
			int ainformat = Integer.valueOf(my_time); // Formato 20:00

			db = bdhelper.getReadableDatabase();

			Cursor j = db.rawQuery(selectQuery, null);

			if (!j.moveToNext() && ainformat > 2045) {
				LoadAsyncXMLTomoroow loadTomorrowData = new LoadAsyncXMLTomoroow(mContext);
				loadTomorrowData.execute();
			}
		}

	}

	/**
	 * Downloads tomorrow's series and stores it under tomorrow's yyyyMMdd key, parsing the same
	 * way LoadAsyncXML does.
	 */
	private class LoadAsyncXMLTomoroow extends AsyncTask<Void, Void, Void> {

		Context mContext;

		public LoadAsyncXMLTomoroow(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected Void doInBackground(Void... params) {

			bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);

			db = bdhelper.getWritableDatabase();

			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, 1);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String formattedDate = dateFormat.format(c.getTime());

			String tabla = "precios";
			String selectQuery = "SELECT * FROM " + tabla + " WHERE dia = '" + formattedDate + "'";

			int xhora = c.get(Calendar.HOUR_OF_DAY);

			Calendar date = Calendar.getInstance();
			SimpleDateFormat dateFormatInt = new SimpleDateFormat("HHmm");
			String my_time = dateFormatInt.format(date.getTime());
			int ainformat = Integer.valueOf(my_time); // Formato 20:00

			Cursor j = db.rawQuery(selectQuery, null);

			// These guards are checked here regardless of the caller. The download is skipped if
			// tomorrow already has rows, if the network is unavailable, or if the time is 20:15 or
			// earlier (HHmm 2015 or less).
			if (!j.moveToNext() && utils.isNetworkAvailable(mContext) && ainformat > 2015) {

				JSONObject json = RemoteFetch.getXML_manana();
				try {

					JSONObject jsonObject = json.getJSONObject("PVPCDesgloseHorario");
					JSONArray jSeries = jsonObject.getJSONArray("SeriesTemporales");

					JSONObject ST_jObj_General = null;
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")) {
							ST_jObj_General = jSeries.getJSONObject(i);
						}
					}

					JSONObject ST_jObj_Nocturna = null;
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")) {
							ST_jObj_Nocturna = jSeries.getJSONObject(i);
						}
					}

					JSONObject ST_jObj_CocheElectrico = null;
					for (int i = 0; i < jSeries.length(); i++) {
						if (jSeries.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")) {
							ST_jObj_CocheElectrico = jSeries.getJSONObject(i);
						}
					}

					JSONObject Periodo_jObj_General = ST_jObj_General.getJSONObject("Periodo");
					JSONObject Periodo_jObj_Nocturna = ST_jObj_Nocturna.getJSONObject("Periodo");
					JSONObject Periodo_jObj_CocheElectrico = ST_jObj_CocheElectrico.getJSONObject("Periodo");

					JSONArray Intervalo_jObj_General = Periodo_jObj_General.getJSONArray("Intervalo");
					JSONArray Intervalo_jObj_Nocturna = Periodo_jObj_Nocturna.getJSONArray("Intervalo");
					JSONArray Intervalo_jObj_CocheElectrico = Periodo_jObj_CocheElectrico.getJSONArray("Intervalo");

					String insertQuery = "";


					// Same index-aligned walk over the three series as today's loop; a missing or
					// short series stops the inserts at the point it fails.
					for (int i = 0; i < Intervalo_jObj_General.length(); i++) {

						JSONObject Intervalo_jObj_Aux_General = Intervalo_jObj_General.getJSONObject(i);
						String pos_Intervalo_jObj_Aux_General = Intervalo_jObj_Aux_General.getJSONObject("Pos").getString("v");

						JSONObject Intervalo_jObj_Aux_Nocturna = Intervalo_jObj_Nocturna.getJSONObject(i);
						JSONObject Intervalo_jObj_Aux_CocheElectrico = Intervalo_jObj_CocheElectrico.getJSONObject(i);

						int hora = Integer.valueOf(pos_Intervalo_jObj_Aux_General) - 1;
						String hora_string;
						if (hora < 10) {
							hora_string = "0" + hora;
						} else {
							hora_string = String.valueOf(hora);
						}

						insertQuery = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";

						db.execSQL(insertQuery, new Object[] { formattedDate, hora_string, Intervalo_jObj_Aux_General.getJSONObject("Ctd").getString("v"), Intervalo_jObj_Aux_Nocturna.getJSONObject("Ctd").getString("v"), Intervalo_jObj_Aux_CocheElectrico.getJSONObject("Ctd").getString("v") });

					}

				} catch (Exception e) {
					// Error al leer json
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Appends one line to log.file at the external storage root, creating the file first if
	 * needed. It does nothing while log_enable is false. IO errors are printed and not rethrown.
	 */
	public void appendLog(String text) {

		if(log_enable) {
			File logFile = new File(Environment.getExternalStorageDirectory() + "/log.file");
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// true to set append to file flag
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(text);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gate for appendLog; while false, appendLog writes nothing.
	 */
	private boolean log_enable = false;

	/**
	 * Recomputes alarms from all of today's rows in precios rather than from a chosen tariff.
	 * Unlike setNewAlarms, it schedules an alarm kind only when none is pending. The cheap branch
	 * depends only on the master notification preference, and the dear branch only on its own
	 * preference.
	 */
	private void setAlarms() {

		db = bdhelper.getReadableDatabase();

		List<Elementos> elementos = new ArrayList<>();

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		formattedDate = dateFormat.format(calendar.getTime());
		String tabla = "precios";
		String selectQuery = "SELECT * FROM " + tabla + " WHERE dia = '"+ formattedDate + "'";
		Cursor j = db.rawQuery(selectQuery, null);
		Elementos e;
		if (j.moveToFirst()) {
			do {
				// Column positions of SELECT * are fixed at 0, 1, 2, 3, 6 and 7, so any change to
				// the table's column order changes what each Elementos receives.
				e = new Elementos(0,j.getInt(0), j.getString(1),
						j.getString(2),j.getString(3),
						j.getInt(6),j.getInt(7));
				elementos.add(e);
			} while (j.moveToNext());
		}

		if (utils.getNotificacion(mContext)) {
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching compares
			// the receiver and request code, not extras, so a pending cheap alarm with any price
			// blocks rescheduling.
			boolean alarmActive = (PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, new Intent(mContext, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
			if(!alarmActive){

				if(elementos.size() > 0) {

					String mejorprecio_hora = "";
					String mejorprecio_precio = "";
					String mejorprecio_precio_aux = "";

					mejorprecio_hora = elementos.get(0).getHora();
					mejorprecio_precio = elementos.get(0).getPrecio();
					// Lowest-price scan; the strict < keeps the earliest hour on ties.
					for (int i = 1; i < elementos.size(); i++) {
						mejorprecio_precio_aux = elementos.get(i).getPrecio();
						if (Double.parseDouble(mejorprecio_precio_aux) < Double.parseDouble(mejorprecio_precio)) {
							mejorprecio_hora = elementos.get(i).getHora();
							mejorprecio_precio = mejorprecio_precio_aux;
						}
					}

					int alarm_time = Integer.valueOf(mejorprecio_hora);

					Intent intent = new Intent(mContext, AlarmReceiver.class);
					intent.putExtra("precio", Double.parseDouble(mejorprecio_precio));

					Calendar updateTime = Calendar.getInstance();
					Calendar current = (Calendar) updateTime.clone();

					// Fecha y Hora actual
					Calendar date = Calendar.getInstance();
					SimpleDateFormat dateFormatInt = new SimpleDateFormat("HH");
					String my_time = dateFormatInt.format(date.getTime());

					int ainformat = Integer.valueOf(my_time);
					int inparse = Integer.valueOf(utils.getInicio(mContext).replace(":", ""));
					int finparse = Integer.valueOf(utils.getFin(mContext).replace(":", ""));

					int alarm_time_parse = alarm_time * 100;

					if (alarm_time_parse >= inparse && alarm_time_parse <= finparse) { // Si mejor hora dentro del rango inicio-fin
						// Strictly later hours only: if the current hour equals the best hour, no
						// alarm is set.
						if (ainformat < alarm_time) {
							updateTime.setTimeInMillis(System.currentTimeMillis());
							updateTime.set(Calendar.HOUR_OF_DAY, alarm_time);
							updateTime.set(Calendar.MINUTE, 0);
							updateTime.set(Calendar.SECOND, 0);
							updateTime.set(Calendar.MILLISECOND, 0);

							PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, intent,PendingIntent.FLAG_UPDATE_CURRENT);

							AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);

						}
					}
				}
			}
		}


		if (utils.getNotificacionCara(mContext)) {

			// Same pending-alarm probe for the dear alarm under request code 3.
			boolean alarmActiveCara = (PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, new Intent(mContext, AlarmReceiverCara.class), PendingIntent.FLAG_NO_CREATE) != null);
			if(!alarmActiveCara){

				if(elementos.size() > 0) {

					String mejorprecio_hora = "";
					String mejorprecio_precio = "";
					String mejorprecio_precio_aux = "";

					mejorprecio_hora = elementos.get(0).getHora();
					mejorprecio_precio = elementos.get(0).getPrecio();
					// Highest-price scan; the strict > keeps the earliest hour on ties.
					for (int i = 1; i < elementos.size(); i++) {
						mejorprecio_precio_aux = elementos.get(i).getPrecio();
						if (Double.parseDouble(mejorprecio_precio_aux) > Double.parseDouble(mejorprecio_precio)) {
							mejorprecio_hora = elementos.get(i).getHora();
							mejorprecio_precio = mejorprecio_precio_aux;
						}
					}

					int alarm_time = Integer.valueOf(mejorprecio_hora);

					Intent intent = new Intent(mContext, AlarmReceiverCara.class);
					intent.putExtra("precio", Double.parseDouble(mejorprecio_precio));

					Calendar updateTime = Calendar.getInstance();
					Calendar current = (Calendar) updateTime.clone();

					// Fecha y Hora actual
					Calendar date = Calendar.getInstance();
					SimpleDateFormat dateFormatInt = new SimpleDateFormat("HH");
					String my_time = dateFormatInt.format(date.getTime());

					int ainformat = Integer.valueOf(my_time);
					int inparse = Integer.valueOf(utils.getInicio(mContext).replace(":", ""));
					int finparse = Integer.valueOf(utils.getFin(mContext).replace(":", ""));

					int alarm_time_parse = alarm_time * 100;

					if (alarm_time_parse >= inparse && alarm_time_parse <= finparse) { // Si mejor hora dentro del rango inicio-fin
						// Same rule as the cheap alarm: the alarm goes at the start of the hour,
						// today, and only if that hour has not yet begun.
						if (ainformat < alarm_time) {
							updateTime.setTimeInMillis(System.currentTimeMillis());
							updateTime.set(Calendar.HOUR_OF_DAY, alarm_time);
							updateTime.set(Calendar.MINUTE, 0);
							updateTime.set(Calendar.SECOND, 0);
							updateTime.set(Calendar.MILLISECOND, 0);

							PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, intent,PendingIntent.FLAG_UPDATE_CURRENT);

							AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pendingIntent);

						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes today's and tomorrow's breakdowns through Utils in the background. It reads the
	 * receiver's mContext, so onReceive must have set it before execute is called.
	 */
	private class LoadAsyncData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			utils.desglose_hoy(mContext,false);
			utils.desglose_manana(mContext,false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after both breakdowns finish, so the alarms are computed
			// from the refreshed data.
			setNewAlarms();
		}
	}

}
