/*
 * Shows the current hour's price on every instance of this home-screen widget, with a background
 * colour chosen by comparing that price to the day's average. onUpdate stores the manager, ids and
 * context in fields and loads prices through utils.getDatosFromTarifa. If that list is empty,
 * DownloadData calls utils.desglose_hoy in the background and then draws the widgets. Otherwise it
 * draws them at once through updateDatosWidget.
 */
package com.lanvivik.elpreciodelaluz;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Widget que muestra el precio de la hora actual con un color de fondo según la media del día.
 */

public class WidgetNuevo extends AppWidgetProvider{

	private List<Elementos> list_hoy;
	private Context context;
	private AppWidgetManager appWidgetManager;
	private int[] appWidgetIds;
	private BDHelper bdhelper;
	private SQLiteDatabase db;
	private LinearLayout ll_precio_actual;
	private Utils utils=new Utils();



	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    super.onUpdate(context, appWidgetManager, appWidgetIds);

	    Log.d("WIDGET", "Widget onUpdate");

	    // Kept in fields so that updateDatosWidget can reach them later, including when
	    // DownloadData's onPostExecute calls it after the background work.
	    this.appWidgetManager=appWidgetManager;
	    this.appWidgetIds=appWidgetIds;
	    this.context=context;


	    list_hoy = utils.getDatosFromTarifa(context, 1, true);

	    // An empty list means there is nothing to draw yet, so the data is fetched first and
	    // drawing waits until onPostExecute.
	    if (list_hoy.size() == 0) {
		try{
		    new DownloadData().execute();
		}
		catch (Exception e){
		    Log.e("ERROR", "Error al descargar en onboot: " + e.toString());
		}
	    }
	    else{
		updateDatosWidget();
	    }
	}

	private void updateDatosWidget() {
	    try{
		// Reloads with the tariff from utils.getTarifa, so the widget shows the selected tariff
		// and not the code 1 used in onUpdate.
		list_hoy = utils.getDatosFromTarifa(context, Integer.valueOf(utils.getTarifa(context)), true);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat fecha=new SimpleDateFormat("HH");
		int hora_actual = Integer.valueOf(fecha.format(calendar.getTime()));


		// The list is indexed by hour of day: at 14:30, hora_actual is 14 and entry 14 is used. A
		// shorter list throws here, the outer catch logs it, and no widget is updated.
		double precio_actual=Double.parseDouble(list_hoy.get(hora_actual).getPrecio());
		int color_fondo_hoy_actual=utils.getColor(context, utils.getMedia(list_hoy), precio_actual);

		int N=appWidgetIds.length;

		for (int i=0;i<N;i++){
		    int appWidgetId=appWidgetIds[i];

		    RemoteViews remoteViews = new RemoteViews (context.getPackageName(), R.layout.widget_nuevo);

			try {
			    if (list_hoy.size() > 0) {
				// Keeps the first six characters, so "0.123456" shows as "0.1234"; a shorter
				// string throws and that widget is pushed without these values.
				remoteViews.setTextViewText(R.id.graph_hoy_actual, list_hoy.get(hora_actual).getPrecio().substring(0,6) + " €/kWh");

				remoteViews.setTextViewText(R.id.txt_horario, utils.getHorario());

				remoteViews.setInt(R.id.ll_precio_actual, "setBackgroundColor", color_fondo_hoy_actual);
			    }
			} catch (Exception e) {
			    Log.e("ERROR", "Error cambiar tarifa: " + e.toString());
			}

		    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	    }
	    catch (Exception e){
		Log.e("ERRO", "Error al cargar widget: " + e.toString());
	    }
	}


	@Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

	    Log.d("WIDGET", "Widget onAppWidgetOptionsChanged");
	}

	@Override public void onEnabled(Context context) {
	    super.onEnabled(context);

	    Log.d("WIDGET", "Widget onEnabled");
	}

	@Override public void onDisabled(Context context) {
	    super.onDisabled(context);

	    Log.d("WIDGET", "Widget onDisabled");
	}


	class DownloadData extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... params) {
		utils.desglose_hoy(context, false);
		return null;
	    }

	    @Override protected void onPostExecute(Void result) {
		updateDatosWidget();
	    }

	}

}
