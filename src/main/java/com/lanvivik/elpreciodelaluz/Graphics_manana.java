/*
 * Builds tomorrow's hourly price view: a line chart plus texts for the cheapest hour, the dearest
 * hour and the average price. If the database holds no rows for that date, a no-data layout is
 * shown instead. onCreateView binds the views and queries table precios for tomorrow's dia value.
 * It picks the price column with a switch on the stored tariff and fills the static list manana.
 * With rows present, generateData draws the line and fixes its viewport, generateLayouts fills the
 * texts, and the scroll view is shown in place of the no-data layout. An analytics screen view is
 * sent afterwards either way.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class Graphics_manana extends  Fragment {


    Context mContext;
    /**
     * Holds tomorrow's rows. It is static and shared by every instance of this fragment, and
     * onCreateView clears and refills it before drawing.
     */
    static List<Elementos> manana = new ArrayList<Elementos>();

    static SQLiteDatabase db;
    BDHelper bdhelper;

    /**
     * Static view references are overwritten by each onCreateView, so they point at the views of
     * the newest instance.
     */
    private static LineChartView mChart_manana;
    private static TextView precio_medio;
    private static TextView hora_barata;
    private static TextView hora_cara;

    List<PointValue> values = new ArrayList<PointValue>();
    public static ArrayList<String> xHoras = new ArrayList<>();
    public static ArrayList<String> yPrecio = new ArrayList<>();

    private static int[] mColors = new int[] {Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104)};


    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private int numberOfPoints = 24;
    List<AxisValue> axisXValues = new ArrayList<AxisValue>();
    List<AxisValue> axisYValues = new ArrayList<AxisValue>();
    Utils utils = new Utils();
    /**
     * The no-data layout and the scroll view are shown alternately, depending on whether any rows
     * were loaded.
     */
    private LinearLayout text_sin_datos;
    ScrollView scrollview;

    @Override
    public View onCreateView (LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.graphics_manana,container,false);

        // A null container makes this line throw, since its context is needed for the database and
        // the tariff.
        mContext=container.getContext();

        mChart_manana = (LineChartView) view.findViewById(R.id.chart);
        mChart_manana.setOnValueTouchListener(new ValueTouchListener());
        // Turning off automatic viewport calculation keeps the range that resetViewport sets.
        mChart_manana.setViewportCalculationEnabled(false);

        precio_medio = (TextView) view.findViewById(R.id.txt_precio_medio);
        hora_barata = (TextView) view.findViewById(R.id.txt_hora_barata);
        hora_cara = (TextView) view.findViewById(R.id.txt_hora_cara);

        text_sin_datos = (LinearLayout) view.findViewById(R.id.text_sin_datos);

        scrollview = (ScrollView) view.findViewById(R.id.scrollview);

        bdhelper = new BDHelper(mContext,"dbprecios.db",null,2);

        db = bdhelper.getReadableDatabase();

        Calendar cal1 = Calendar.getInstance();
        // Moves the current time forward one calendar day, so the query matches tomorrow's
        // yyyyMMdd dia value.
        cal1.add(Calendar.DATE,1);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat df_hour = new SimpleDateFormat("HH");
        int hour = Integer.valueOf(df_hour.format(cal1.getTime()));
        String data_select = "SELECT * FROM precios WHERE dia = '"+ df.format(cal1.getTime())+"'";
        Cursor c = db.rawQuery(data_select,null);
        // Cleared so that a recreated view does not keep rows from an earlier load.
        manana.clear();

        // Integer.valueOf throws NumberFormatException if the stored tariff is not numeric text.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        if (c.moveToFirst()) {
            do {
                // Tariffs 1, 2 and 3 take the price from columns 3, 4 and 5. Any other tariff
                // value matches no case, so no row is added and the no-data layout is shown.
                switch (tarifa){
                    case 1:


                        Elementos hora_tarif1 = new Elementos(
                                0,
                                c.getInt(0),
                                c.getString(1),
                                c.getString(2),
                                c.getString(3),
                                c.getInt(6),
                                c.getInt(7)
                        );
                        manana.add(hora_tarif1);
                        break;
                    case 2:


                        Elementos hora_tarif2 = new Elementos(
                                0,
                                c.getInt(0),
                                c.getString(1),
                                c.getString(2),
                                c.getString(4),
                                c.getInt(6),
                                c.getInt(7)
                        );
                        manana.add(hora_tarif2);
                        break;
                    case 3:


                        Elementos hora_tarif3 = new Elementos(
                                0,
                                c.getInt(0),
                                c.getString(1),
                                c.getString(2),
                                c.getString(5),
                                c.getInt(6),
                                c.getInt(7)
                        );
                        manana.add(hora_tarif3);
                        break;
                }




            }while(c.moveToNext());
        }
        c.close();

        // generateData and generateLayouts index element 0, so they run only when at least one row
        // exists.
        if (manana.size()>0){
            generateData();
            generateLayouts();
            text_sin_datos.setVisibility(View.GONE);
            scrollview.setVisibility(View.VISIBLE);

        }
        else{
            // With no rows for tomorrow, the charts are never filled, and the no-data layout
            // replaces the scroll view.
            text_sin_datos.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.GONE);
        }

        // Obtain the shared Tracker instance.
        App application = (App) getActivity().getApplication();
        // Sends one screen view named by this class's simple name to the app's shared tracker,
        // with advertising id collection turned on.
        Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }

    /**
     * Finds the lowest and highest price and the average over manana, and writes each into its
     * text view as an hour range or a price.
     */
    private void generateLayouts(){

        if (manana.size()>0){
            /**
             * La hora en la que el precio es mas barato
             *
             */
            String hora_mas_barata = manana.get(0).getHora();
            double mas_barata = Double.parseDouble(manana.get(0).getPrecio());



            for (int i=1; i<manana.size();i++){

                double precio_iterativo = Double.parseDouble(manana.get(i).getPrecio());


                // A strict less-than keeps the first row reached when several hours share the
                // lowest price.
                if (precio_iterativo<mas_barata){
                    mas_barata = precio_iterativo;
                    hora_mas_barata = manana.get(i).getHora();
                }

            }



            // Parsing drops leading zeros, so an hour "09" shows as " 9 - 10 h".
            int hora = Integer.valueOf(hora_mas_barata);
            hora_barata.setText(" " + hora + " - " + (hora+1) + " h");


            /**
             * La hora en que el precio es mas caro
             */

            String hora_mas_cara= manana.get(0).getHora();
            double mas_caro = Double.parseDouble(manana.get(0).getPrecio());

            for (int i=1; i<manana.size();i++){

                double precio_iterativo = Double.parseDouble(manana.get(i).getPrecio());


                // A strict greater-than keeps the first row reached among ties for the highest
                // price.
                if (precio_iterativo>mas_caro){
                    mas_caro = precio_iterativo;
                    hora_mas_cara = manana.get(i).getHora();
                }

            }

            hora = Integer.valueOf(hora_mas_cara);
            hora_cara.setText(" " + hora + " - " + (hora+1) + " h");

            /**
             * El precio medio del dia
             */

            double precio_medio_getter = 0;

            for (int i=0;i<manana.size();i++){
                precio_medio_getter+=Double.parseDouble(manana.get(i).getPrecio());
            }

            // The sum is divided by 24, not by the row count. For example, 24 rows at 0.15 sum to
            // 3.6, which gives 0.15.
            precio_medio_getter = precio_medio_getter / 24;

            // Shows at most four decimals with trailing zeros dropped, so 0.150 shows as "0.15".
            DecimalFormat format = new DecimalFormat("#.####");
            precio_medio.setText(" " + format.format(precio_medio_getter) + " €/kWh");
        }
    }

    /**
     * Turns manana into a single cubic, filled line without point markers. It sets the axis names
     * and the x label width for the screen, and then fits the y range to the lowest and highest
     * price.
     */
    private void generateData(){

        ArrayList<Float> valores_ordenados = new ArrayList<>();
        // A recreated view runs this again on the same instance lists.
        values.clear();
        axisXValues.clear();


        for (int i = 0; i<manana.size(); i++){


            int hora = Integer.valueOf(manana.get(i).getHora());
            // The x value is the parsed hour, not the index, so hour 22 is drawn at x = 22.
            values.add(new PointValue(Float.valueOf(hora),Float.valueOf(manana.get(i).getPrecio())));
            axisXValues.add(new AxisValue(i).setLabel(String.valueOf(hora)));
            valores_ordenados.add(Float.valueOf(manana.get(i).getPrecio()));

        }

        // After an ascending sort, index 0 is the lowest price and the last index the highest.
        Collections.sort(valores_ordenados);
        float minimo = valores_ordenados.get(0);
        float maximo = valores_ordenados.get(valores_ordenados.size()-1);


        // This blue is replaced by ColorPrimary below, because the last setColor call is kept.
        Line line = new Line(values).setColor(Color.BLUE).setCubic(true);

        line.setFilled(true);

        line.setHasPoints(false);

        line.setColor(getResources().getColor(R.color.ColorPrimary));



        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);
        // Both axes set here are overwritten by axisX and axisY before the data reaches the chart.
        data.setAxisXBottom(new Axis(axisXValues).setHasLines(true));
        data.setAxisYLeft(new Axis(axisYValues).setHasLines(true));

        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("Hora del día");
        axisY.setName("Precio €/kWh").setMaxLabelChars(5);
        axisX.setFormatter(new SimpleAxisValueFormatter());

        axisX.setTextColor(Color.BLACK);

        //Tamanio de labels en funcion de la resolucion
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Writes the screen height, width and orientation to the debug log.
        Log.d("RESOLUCION","Resolucion: " + height + "x" + width);
        Log.d("Orientacion","Orientacion: "+getContext().getResources().getConfiguration().orientation);
        int orientation = getContext().getResources().getConfiguration().orientation;

        // Later checks override earlier ones. A height up to 800 in portrait gives 1 char, above
        // 800 gives 5, and 1108 or more in portrait gives 2.
        if (height<=800){
            if (orientation==Configuration.ORIENTATION_PORTRAIT){
                axisX.setMaxLabelChars(1);
            }

        }
        else{
            axisX.setMaxLabelChars(5);
        }

        if (height>=1108&&orientation==Configuration.ORIENTATION_PORTRAIT){
            Log.d("1280","1280 y vertical");
            axisX.setMaxLabelChars(2);

        }


        if (height>1280&&orientation==Configuration.ORIENTATION_PORTRAIT){
            axisX.setMaxLabelChars(2);
        }
        axisX.setTextColor(Color.BLACK);
        axisY.setTextColor(Color.BLACK);

        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        // The data must be set before resetViewport, which copies the chart's current maximum
        // viewport.
        mChart_manana.setLineChartData(data);

        resetViewport(minimo,maximo);

    }

    /**
     * Copies the maximum viewport, pads the y range by a tariff-dependent margin and fixes x to 0
     * through 23. It then sets both the maximum and current viewport so the full day shows.
     */
    private void resetViewport(final float minimo,final float maximo){
        final Viewport v = new Viewport(mChart_manana.getMaximumViewport());

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        // Tariff 1 pads by 0.06, so 0.10 to 0.20 becomes 0.04 to 0.26. Tariffs 2 and 3 pad by
        // 0.15. Other values keep the copied bottom and top.
        switch (tarifa){
            case 1:
                v.bottom = (float) (minimo-0.06);
                v.top = (float) (maximo+0.06);
                break;

            case 2:
                v.bottom = (float) (minimo-0.15);
                v.top = (float) (maximo+0.15);
                break;

            case 3:
                v.bottom = (float) (minimo-0.15);
                v.top = (float) (maximo+0.15);
                break;
        }

        v.left = 0;
        v.right= numberOfPoints-1;
        mChart_manana.setMaximumViewport(v);
        mChart_manana.setCurrentViewport(v);
    }


    /**
     * Both callbacks are empty, so selecting a point on the line does nothing.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {

        }

        @Override
        public void onValueDeselected() {

        }

    }

}
