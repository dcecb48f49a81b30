/*
 * Shows today's hourly electricity prices. onCreateView reads today's rows from the local SQLite
 * table precios into the shared list hoy and shows the current hour's price. It then calls
 * generateData to draw the line chart and generateLayouts to fill the summary texts. Both helpers
 * read hoy by position and treat index n as hour n, so they need one row per hour in order, and
 * they run only when the list is non-empty. The current hour is taken once into hora_del_dia for
 * the texts, the chart reads the clock again, and the chart's visible range is set by hand from
 * the day's minimum, maximum and chosen tariff.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class Graphics extends Fragment {


    Context mContext;
    private static LineChartView mChart_hoy;
    private static TextView precio_actual, precio_medio, hora_barata, hora_cara, txt_proxima;

    /**
     * Rows for today, one per hour. The list is static, so every instance shares it, and
     * onCreateView clears it before each load.
     */
    static List<Elementos> hoy=new ArrayList<Elementos>();
    static SQLiteDatabase db;
    BDHelper bdhelper;
    /**
     * Chart series: values holds the whole day, values2 the current hour, values3 the cheapest
     * point and values4 the most expensive point. generateData clears and refills all four.
     */
    List<PointValue> values 	= new ArrayList<PointValue>();
    List<PointValue> values2 	= new ArrayList<PointValue>();
    List<PointValue> values3 	= new ArrayList<PointValue>();
    List<PointValue> values4 	= new ArrayList<PointValue>();
    public static ArrayList<String> xHoras = new ArrayList<String>() ;
    public static  ArrayList<String> yPrecio = new ArrayList<String>();
    private static ColumnChartView column_chart;

    private static int[] mColors = { Color.rgb(137, 230, 81), Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250), Color.rgb(250, 104, 104) };


    private boolean hasAxes 		= true;
    private boolean hasAxesNames 	= true;
    /**
     * Current hour, 0 to 23, taken in onCreateView; generateLayouts uses it as an index into hoy.
     */
    private int hora_del_dia 		= 0;
    /**
     * Sets the x range: resetViewport shows x from 0 to numberOfPoints - 1, that is 0 to 23.
     */
    private int numberOfPoints 		= 24; // PUNTOS

    /**
     * generateData gives axisXValues one label per row, while axisYValues is passed to the first y
     * axis as it is.
     */
    List<AxisValue> axisXValues = new ArrayList<AxisValue>();
    List<AxisValue> axisYValues = new ArrayList<AxisValue>();
    Utils utils = new Utils();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.graphics, container, false);

        mContext = container.getContext();
        mChart_hoy  = (LineChartView) v.findViewById(R.id.chart);
        // Automatic viewport fitting is off, so the chart shows only the range that resetViewport
        // sets.
        mChart_hoy.setViewportCalculationEnabled(false);
        precio_actual = (TextView) v.findViewById(R.id.graph_hoy_actual);

        column_chart = (ColumnChartView) v.findViewById(R.id.columnchart);
        column_chart.setViewportCalculationEnabled(false);

        precio_medio = (TextView) v.findViewById(R.id.txt_precio_medio);
        hora_barata= (TextView) v.findViewById(R.id.txt_hora_barata);
        hora_cara= (TextView) v.findViewById(R.id.txt_hora_cara);
        txt_proxima= (TextView) v.findViewById(R.id.txt_proxima);


        //AbrirBD
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);
        db = bdhelper.getReadableDatabase();

        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        //HORAS
        SimpleDateFormat horas = new SimpleDateFormat("HH");
        // Hour of day from the 24-hour pattern, so 14:35 gives 14.
        hora_del_dia = Integer.valueOf(horas.format(calendar.getTime()));

        // Today's key in yyyyMMdd form, compared as text with the dia column.
        String datetime = formatoDelTexto.format(calendar.getTime());

        //AAAAAMMDD
        String selectQuery2 = "SELECT * FROM precios WHERE dia = '"+datetime+"'";
        Cursor c1 = db.rawQuery(selectQuery2, null);
        hoy.clear();
        // The tariff picks the price column at index 2 + mTarifa, so tariff 1 reads column 3 and
        // tariff 3 reads column 5. Columns 6 and 7 fill the last two fields.
        int mTarifa = Integer.valueOf(utils.getTarifa(mContext));
        if (c1.moveToFirst()){
            do {
                hoy.add(new Elementos(0, c1.getInt(0), c1.getString(1), c1.getString(2), c1.getString(2 + mTarifa), c1.getInt(6), c1.getInt(7)));
            } while(c1.moveToNext());

        }
        c1.close();
        // An exception while filling the views is logged, and the steps after it are skipped.
        // Examples are a price string shorter than six characters for substring, or no row at the
        // current hour's index.
        try {
            if (hoy.size()>0) {

                // Shows the first six characters of the current price, so "0.123456" becomes
                // "0.1234". The full value is then stored through utils.
                precio_actual.setText(hoy.get(hora_del_dia).getPrecio().substring(0, 6) + " €/" + "kWh");
                utils.setPrecio(Float.valueOf(hoy.get(hora_del_dia).getPrecio()),mContext);
                generateData();
                generateLayouts();
            }
        } catch (Exception e) {
            Log.e("GRAPHICS","Error GRAPHICS: "+e.toString());
        }

        //Google Analytics
        Tracker t = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);

        // Advertising-id collection is switched on before the screen name is set and the view hit
        // is sent.
        t.enableAdvertisingIdCollection(true);

        t.setScreenName(getClass().getSimpleName());

        t.send(new HitBuilders.AppViewBuilder().build());


        return v;
    }


    /**
     * Fills the summary texts from hoy: the cheapest hour, the next cheap hour from now, the most
     * expensive hour and the mean. Every hour string must parse as an integer.
     */
    private void generateLayouts() {

        if (hoy.size()>0){
            String hora_barata_str = hoy.get(0).getHora();
            double precioBajo=Double.parseDouble(hoy.get(0).getPrecio());
            // The strict < keeps the first of tied minimums, so equal lowest prices at hours 3 and
            // 4 report hour 3.
            for ( int i=1; i<hoy.size();i++){
                double precioActual = Double.parseDouble(hoy.get(i).getPrecio());
                if (precioActual<precioBajo){
                    precioBajo = precioActual;
                    hora_barata_str = hoy.get(i).getHora();
                }
            }

            int hora_bar = Integer.valueOf(hora_barata_str);

            // Shows a one-hour span, so cheapest hour 3 gives " 3 - 4 h".
            hora_barata.setText(" "+hora_bar+" - "+(hora_bar+1) +" h");
            // While the cheapest hour is still ahead, it is also the next cheap hour. Otherwise
            // the search runs from the current hour to the end of the list, starting from the
            // current price, so it can return the current hour itself.
            if (hora_del_dia<hora_bar){
                txt_proxima.setText(hora_bar+" h");
            } else{
                String hora_proxima_str= String.valueOf(hora_del_dia);
                double precioBajoProximo=Double.parseDouble(hoy.get(hora_del_dia).getPrecio());
                for ( int i=hora_del_dia+1; i<hoy.size();i++){
                    double precioActual = Double.parseDouble(hoy.get(i).getPrecio());
                    if (precioActual<precioBajoProximo){
                        Log.d("VALOR","Valor: "+hoy.get(i).getHora());
                        precioBajoProximo = precioActual;
                        hora_proxima_str = hoy.get(i).getHora();
                    }
                }

                txt_proxima.setText(hora_proxima_str+" h");
            }


            String hora_cara_str = hoy.get(0).getHora();
            double precioAlto=Double.parseDouble(hoy.get(0).getPrecio());
            for ( int i=1; i<hoy.size();i++){
                double precioActual = Double.parseDouble(hoy.get(i).getPrecio());
                // The strict > keeps the earliest of tied maximums, the same way the minimum
                // search does.
                if (precioActual>precioAlto){
                    precioAlto = precioActual;
                    hora_cara_str = hoy.get(i).getHora();
                }
            }

            int hora_car = Integer.valueOf(hora_cara_str);

            hora_cara.setText(" "+hora_car+" - "+(hora_car+1) +" h");

            double avg = 0.0;
            for(int i =0; i<hoy.size();i++) {
                avg += Double.parseDouble(hoy.get(i).getPrecio());
            }
            // The sum is divided by 24 whatever the row count. For example, 24 prices summing to
            // 3.0 give 0.125, which #.#### shows with up to four decimals as 0.125.
            avg =  avg / 24.0;
            DecimalFormat df2 = new DecimalFormat("#.####");


            precio_medio.setText(" "+df2.format(avg)+" €/kWh");

        }

    }



    /**
     * Builds four series: the whole day, the current hour's point, the cheapest point and the most
     * expensive point. The instance lists are emptied first, as a recreated view runs it again.
     */
    private void generateData() {
        values.clear();
        values2.clear();
        values3.clear();
        values4.clear();
        axisXValues.clear();

        // The floats are collected only so that, once sorted, they give the minimum and maximum
        // for the viewport.
        ArrayList<Float> valoresOrdenados = new ArrayList<Float>();
        String hora_barata = hoy.get(0).getHora();
        double precioMasBajo=Double.parseDouble(hoy.get(0).getPrecio());
        String hora_cara = hoy.get(0).getHora();
        double precioMasAlto=Double.parseDouble(hoy.get(0).getPrecio());

        for (int i = 0; i < hoy.size(); i++) {
            // x is the hour parsed from the row, but the axis label sits at position i. The two
            // agree only when row i holds hour i.
            int hora = Integer.valueOf(hoy.get(i).getHora())	;
            values.add(new PointValue(Float.valueOf(hora), Float.valueOf(hoy.get(i).getPrecio())));
            axisXValues.add(new AxisValue(i).setLabel(String.valueOf(hora)));
            valoresOrdenados.add(Float.valueOf(hoy.get(i).getPrecio()));
            double precioActual = Double.parseDouble(hoy.get(i).getPrecio());
            // Strict comparisons keep the first row reaching each extreme, so values3 and values4
            // mark the earliest cheapest and earliest dearest hours.
            if (precioActual<precioMasBajo){
                precioMasBajo = precioActual;
                hora_barata = hoy.get(i).getHora();
            }
            if (precioActual>precioMasAlto){
                precioMasAlto = precioActual;
                hora_cara = hoy.get(i).getHora();
            }
        }

        //Segunda gráfica con valor actual subrayado.
        Calendar cal = Calendar.getInstance();
        int hora_actual = cal.get(Calendar.HOUR_OF_DAY);


        // Reads the hour again and uses it as a row index, relying on the same row-per-hour order;
        // a 23-hour day has no row for hour 23.
        if (hora_actual < hoy.size()) {
            int hora2 = Integer.valueOf(hoy.get(hora_actual).getHora());
            values2.add(new PointValue(Float.valueOf(hora2), Float.valueOf(hoy.get(hora_actual).getPrecio())));
        }

        //Línea mínimo
        String precioMasBajoStr = String.valueOf(precioMasBajo);
        String precioMasAltoStr = String.valueOf(precioMasAlto);
        // Each extreme becomes a single point at its hour, drawn in green for the minimum and red
        // for the maximum.
        values3.add(new PointValue(Float.valueOf(hora_barata), Float.valueOf(precioMasBajoStr)));
        values4.add(new PointValue(Float.valueOf(hora_cara), Float.valueOf(precioMasAltoStr)));

        // After sorting, the first and last entries are the minimum and maximum, for example 0.09
        // and 0.21, which bound the viewport.
        Collections.sort(valoresOrdenados);
        float min;
        float max;
        min = valoresOrdenados.get(0);
        max = valoresOrdenados.get(valoresOrdenados.size()-1);

        Line line = new Line(values).setColor(Color.parseColor("#2196f3")).setCubic(true);
        line.setFilled(true);
        line.setHasPoints(false);


        Line line2 = new Line(values2).setColor(Color.parseColor("#2196f3")).setCubic(true);
        line.setFilled(true);
        line.setHasPoints(false);


        Line line3 = new Line(values3).setColor(Color.parseColor("#8bc34a")).setCubic(true);
        line.setFilled(true);
        line.setHasPoints(false);

        Line line4 = new Line(values4).setColor(Color.parseColor("#f44336")).setCubic(true);
        line.setFilled(true);
        line.setHasPoints(false);


        // The primary colour replaces the blue set above on the whole-day line.
        line.setColor(getResources().getColor(R.color.ColorPrimary));

        List<Line> lines = new ArrayList<Line>();

        lines.add(line);
        lines.add(line2);
        lines.add(line3);
        lines.add(line4);

        LineChartData data = new LineChartData();
        data.setLines(lines);


        // These axes are replaced near the end by axisX and axisY, which carry names and text
        // colours.
        data.setAxisXBottom(new Axis(axisXValues).setHasLines(true));
        data.setAxisYLeft(new Axis(axisYValues).setHasLines(true));


        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);


        axisX.setName("Hora del día");
        axisY.setName("Precio €/kWh");
        axisY.setMaxLabelChars(5);


        // With a SimpleAxisValueFormatter and no explicit values, the bottom axis labels are
        // generated from the viewport rather than taken from axisXValues.
        axisX.setFormatter(new SimpleAxisValueFormatter());
        axisX.setTextColor(Color.BLACK);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Label width depends on screen height in pixels and orientation. A height of 800 or less
        // in portrait allows 1 character, and above 800 allows 5. A height of 1108 or more in
        // portrait then lowers it to 2. So 1920 portrait ends at 2, 1000 portrait at 5, and 800
        // landscape keeps the default.
        int y = displayMetrics.heightPixels;
        int x = displayMetrics.widthPixels;
        int orientation = getContext().getResources().getConfiguration().orientation;

        if (y<=800){
            if(orientation== Configuration.ORIENTATION_PORTRAIT){
                axisX.setMaxLabelChars(1);
            }
        }
        else{
            axisX.setMaxLabelChars(5);
        }
        if ((y>=1108)&&(orientation== Configuration.ORIENTATION_PORTRAIT)){
            axisX.setMaxLabelChars(2);
        }
        if ((y>1280)&&(orientation== Configuration.ORIENTATION_PORTRAIT)){
            axisX.setMaxLabelChars(2);
        }

        axisY.setTextColor(Color.BLACK);

        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        mChart_hoy.setLineChartData(data);



        // reset viewport:
        resetViewport(max, min);
    }

    /**
     * Copies the chart's maximum viewport and pads it by tariff: ±0.06 for tariff 1 and ±0.15 for
     * tariffs 2 and 3. Any other value keeps the copied top and bottom. For example, min 0.10, max
     * 0.20 and tariff 2 give −0.05 to 0.35.
     */
    private void resetViewport(float max, float min) {
        // Pad the vertical range around the prices depending on the tariff
        final Viewport v = new Viewport(mChart_hoy.getMaximumViewport());

        int mTarifa = Integer.valueOf(utils.getTarifa(mContext));
        switch (mTarifa){
            case 1:
                v.bottom = (float) (min-0.06);
                v.top = (float) (max+0.06);
                break;
            case 2:
                v.bottom = (float) (min-0.15);
                v.top = (float) (max+0.15);
                break;
            case 3:
                v.bottom = (float) (min-0.15);
                v.top = (float) (max+0.15);
                break;

        }


        // x is fixed to 0 to 23 whatever the data holds. Setting both the maximum and the current
        // viewport shows the full padded range and bounds scrolling to it.
        v.left = 0;
        v.right = numberOfPoints-1;
        mChart_hoy.setMaximumViewport(v);
        mChart_hoy.setCurrentViewport(v);
    }
}
