/*
 * Recolors the graph widget's update text according to how the current hour's price compares with
 * today's average, both read from the local precios table. onStartCommand runs buildUpdate for
 * each start request. buildUpdate selects the price column from the user's tarifa, queries the
 * current hour and the whole day, and pushes the RemoteViews together with a tap action that opens
 * MainActivity.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lecho.lib.hellocharts.view.LineChartView;

public class ServiceUpdateWidgetGraph extends Service {

    Utils utils = new Utils();

    private static LineChartView mChart_hoy;

    SQLiteDatabase db;
    BDHelper bdhelper;



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Serive Update Witget
        buildUpdate(intent);

        return super.onStartCommand(intent, flags, startId);
    }



    private void buildUpdate(Intent intent) {

        double avg = 0;


        // The helper and the readable database are created again on every update and stored in the
        // fields.
        bdhelper = new BDHelper(this,"dbprecios.db", null, 3);

        db = bdhelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        int int_hora = calendar.get(Calendar.HOUR_OF_DAY);

        String dateFormatApi = "yyyyMMdd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormatApi = sdfapi.format(calendar.getTime());

        // Zero-pads the hour so it matches two-digit stored values; for example, 9 becomes "09"
        // and 14 stays "14".
        String string_hora;
        if (int_hora<10){
            string_hora = "0"+int_hora;
        }else{
            string_hora = String.valueOf(int_hora);
        }

        String query_hoy="";
        String query_hoyall="";

        int tarifa = Integer.valueOf(utils.getTarifa(this));
        // Tarifa 1, 2 and 3 select the general, nocturna and coche_electrico columns respectively.
        switch (tarifa){
            case 1:
                query_hoy = "SELECT general FROM precios WHERE dia = '"+DateFormatApi+"' AND hora = '"+string_hora+"'";
                query_hoyall = "SELECT general FROM precios WHERE dia = '"+DateFormatApi+"'";
                break;
            case 2:
                query_hoy = "SELECT nocturna FROM precios WHERE dia = '"+DateFormatApi+"' AND hora = '"+string_hora+"'";
                query_hoyall = "SELECT nocturna FROM precios WHERE dia = '"+DateFormatApi+"'";
                break;
            case 3:
                query_hoy = "SELECT coche_electrico FROM precios WHERE dia = '"+DateFormatApi+"' AND hora = '"+string_hora+"'";
                query_hoyall = "SELECT coche_electrico FROM precios WHERE dia = '"+DateFormatApi+"'";
                break;
        }

        Cursor cursor_hoy = db.rawQuery(query_hoy, null);
        String data2="";
        boolean nulo = true;
        // nulo records whether a row exists for the current hour; without one, the widget is not
        // updated at all.
        if (cursor_hoy.moveToFirst()) {
            nulo = false;
            data2 = String.valueOf(cursor_hoy.getString(0));
        }
        cursor_hoy.close();

        Cursor cursor_hoyall = db.rawQuery(query_hoyall, null);
        double sum = 0;
        if (cursor_hoyall.moveToFirst()) {
            do {
                sum += Double.valueOf(cursor_hoyall.getString(0));
            } while (cursor_hoyall.moveToNext());

            // Divides by a fixed 24 rather than by the number of rows; for example, 24 rows
            // summing to 2.88 give an average of 0.12.
            avg = sum / 24;

        }
        cursor_hoyall.close();

        // Widget
        ComponentName cn = new ComponentName(this, MyWidgetProviderGraph.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout_graph);

        if (!nulo){

            // A band of plus or minus 0.003 around the average picks the color: with an average of
            // 0.120, a price of 0.125 gets the first color, 0.115 the second, and 0.121 the third.
            if (Double.valueOf(data2)>avg+0.003){
                updateViews.setTextColor(R.id.update, Color.parseColor("#f44336"));
            }else if (Double.valueOf(data2)<avg-0.003){
                updateViews.setTextColor(R.id.update, Color.parseColor("#8bc34a"));
            }else{
                updateViews.setTextColor(R.id.update, Color.parseColor("#ffc107"));
            }


            Intent configIntent2 = new Intent(this, MainActivity.class);
            PendingIntent configPendingIntent2 = PendingIntent.getActivity(this, 0, configIntent2, 0);
            updateViews.setOnClickPendingIntent(R.id.layout_widget, configPendingIntent2);
            // Updates every widget instance of MyWidgetProviderGraph through its ComponentName,
            // not one particular widget id.
            manager.updateAppWidget(cn, updateViews);

        }



    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service accepts no binding; it is used only through start
        // commands.
        return null;
    }
}
