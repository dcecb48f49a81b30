/*
 * Builds the previous day's hourly price view: a line chart plus text fields for the cheapest
 * hour, the dearest hour and the average price. onCreateView binds the views and opens the
 * database. It then loads the rows of table precios whose dia is yesterday's date into the static
 * list ayer, taking the price from the column chosen by the stored tariff. When at least one row
 * was loaded, generateData draws the line and sets its viewport, and generateLayouts fills the
 * texts. Both methods read ayer and the view fields, so they only work after those have been set,
 * and a final analytics screen view is sent.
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
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class Graphics_ayer extends  Fragment {


    Context mContext;
    /**
     * Holds one Elementos per row of yesterday's query. It is static, so every instance of this
     * fragment shares it, and onCreateView clears and refills it before anything is drawn from it.
     */
    static List<Elementos> ayer = new ArrayList<Elementos>();

    /**
     * Shared static handle, reassigned to a readable database each time onCreateView runs.
     */
    static SQLiteDatabase db;
    BDHelper bdhelper;

    /**
     * These static view references are overwritten on every onCreateView, so they point at the
     * views of the most recently created instance of this fragment.
     */
    private static LineChartView mChart_ayer;
    private static ColumnChartView column_chart;

    private static ColumnChartData column_data;
    private static TextView precio_medio;
    private static TextView hora_barata;
    private static TextView hora_cara;

    /**
     * Points of the price line, rebuilt by generateData with the hour as x and the price as y.
     */
    List<PointValue> values = new ArrayList<PointValue>();
    public static ArrayList<String> xHoras = new ArrayList<>();
    public static ArrayList<String> yPrecio = new ArrayList<>();

    private static int[] mColors = new int[] {Color.rgb(137, 230, 81), Color.rgb(240, 240, 30), Color.rgb(89, 199, 250), Color.rgb(250, 104, 104)};


    /**
     * Used as the viewport's right edge minus one in both viewport methods, so the x range is 0 to
     * 23.
     */
    private int numberOfPoints = 24;
    /**
     * Holds one axis value per row, each labelled with that row's hour.
     */
    List<AxisValue> axisXValues = new ArrayList<AxisValue>();
    List<AxisValue> axisYValues = new ArrayList<AxisValue>();
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;


    Utils utils = new Utils();

    @Override
    public View onCreateView (LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.graphics_ayer,container,false);


        // The container's context is used to open the database and read the tariff, so a null
        // container makes this line throw.
        mContext=container.getContext();


        mChart_ayer = (LineChartView) view.findViewById(R.id.chart);
        mChart_ayer.setOnValueTouchListener(new ValueTouchListener());
        // With automatic calculation off, the chart keeps the viewport that resetViewport sets
        // rather than fitting itself to the data.
        mChart_ayer.setViewportCalculationEnabled(false);

        column_chart =(ColumnChartView) view.findViewById(R.id.columnchart);
        column_chart.setViewportCalculationEnabled(false);

        precio_medio = (TextView) view.findViewById(R.id.txt_precio_medio);
        hora_barata = (TextView) view.findViewById(R.id.txt_hora_barata);
        hora_cara = (TextView) view.findViewById(R.id.txt_hora_cara);


        // Opens dbprecios.db at schema version 2 through BDHelper.
        bdhelper = new BDHelper(mContext,"dbprecios.db",null,2);

        db = bdhelper.getReadableDatabase();


        Calendar cal1 = Calendar.getInstance();
        // Moves the current time back one calendar day, and the yyyyMMdd format below turns it
        // into the eight-digit value matched against the dia column.
        cal1.add(Calendar.DATE,-1);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat df_hour = new SimpleDateFormat("HH");
        int hour = Integer.valueOf(df_hour.format(cal1.getTime()));
        String data_select = "SELECT * FROM precios WHERE dia = '"+ df.format(cal1.getTime())+"'";
        Cursor c = db.rawQuery(data_select,null);
        // Clearing first stops a recreated view from appending a second copy of the day's rows.
        ayer.clear();

        // The stored tariff must be numeric text, or Integer.valueOf throws NumberFormatException.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        if (c.moveToFirst()) {
            do {
                // The price column is 2 + tarifa, so tariff 1 reads column 3, tariff 2 reads
                // column 4 and tariff 3 reads column 5. The other fields come from columns 0 to 2,
                // 6 and 7.
                ayer.add(new Elementos(0, c.getInt(0), c.getString(1), c.getString(2), c.getString(2 + tarifa), c.getInt(6), c.getInt(7)));
            }while(c.moveToNext());
        }
        c.close();

        // With no rows for yesterday, neither chart nor text is filled, and both methods below
        // index element 0, so they must not run on an empty list.
        if (ayer.size()>0){

            generateData();
            generateLayouts();

        }





        // Obtain the shared Tracker instance.
        App application = (App) getActivity().getApplication();
        // Sends one screen view, named by this class's simple name, to the app's shared tracker
        // with advertising id collection turned on.
        Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }



    /**
     * Scans ayer three times: once for the lowest price, once for the highest and once for the
     * sum. Each result is written into its text view.
     */
    private void generateLayouts(){


        if (ayer.size() > 0){
            /**
             * La hora en la que el precio es mas barato
             *
             */
            String hora_mas_barata = ayer.get(0).getHora();
            double mas_barata = Double.parseDouble(ayer.get(0).getPrecio());



            for (int i=1; i<ayer.size();i++){

                double precio_iterativo = Double.parseDouble(ayer.get(i).getPrecio());


                // A strict comparison keeps the first row reached when two hours share the lowest
                // price.
                if (precio_iterativo<mas_barata){
                    mas_barata = precio_iterativo;
                    hora_mas_barata = ayer.get(i).getHora();
                }

            }



            // The hour text is parsed as an int, so a stored hour "07" shows as " 7 - 8 h".
            int hora = Integer.valueOf(hora_mas_barata);
            hora_barata.setText(" " + hora + " - " + (hora+1) + " h");


            /**
             * La hora en que el precio es mas caro
             */

            String hora_mas_cara= ayer.get(0).getHora();
            double mas_caro = Double.parseDouble(ayer.get(0).getPrecio());

            for (int i=1; i<ayer.size();i++){

                double precio_iterativo = Double.parseDouble(ayer.get(i).getPrecio());


                // Again strict, so ties for the highest price keep the earliest row in list order.
                if (precio_iterativo>mas_caro){
                    mas_caro = precio_iterativo;
                    hora_mas_cara = ayer.get(i).getHora();
                }

            }

            hora = Integer.valueOf(hora_mas_cara);
            hora_cara.setText(" " + hora + " - " + (hora+1) + " h");

            /**
             * El precio medio del dia
             */

            double precio_medio_getter = 0;

            for (int i=0;i<ayer.size();i++){
                precio_medio_getter+=Double.parseDouble(ayer.get(i).getPrecio());
            }

            // The sum is divided by 24, not by the row count. For example, 24 rows at 0.12 sum to
            // 2.88, which gives 0.12.
            precio_medio_getter = precio_medio_getter / 24;

            // Shows at most four decimals and drops trailing zeros, so 0.125 shows as "0.125".
            DecimalFormat format = new DecimalFormat("#.####");
            precio_medio.setText(" " + format.format(precio_medio_getter) + " €/kWh");
        }












    }


    /**
     * Builds a 24-column chart, one single-subcolumn column per hour, coloured by how far each
     * price is from the average. It reads rows 0 to 23 of ayer, so it needs at least 24 rows. The
     * value parameter is not read.
     */
    private void generateDefaultData(final int value){
        int numSubcolumns = 1;
        int numColumns = 24;

        ArrayList<Float> valores_columnas = new ArrayList<>();

        // Una columna por hora, con una sola subcolumna cada una
        List<Column> columns = new ArrayList<Column>();
        List<SubcolumnValue> values;

        double media = 0;
        for (int i = 0; i<ayer.size(); i++){
            media = media + Double.parseDouble(ayer.get(i).getPrecio());
        }
        // As in generateLayouts, the sum is divided by 24 regardless of how many rows were summed.
        media = media / 24;

        // A band of 0.003 on either side of the average picks the colour. With an average of
        // 0.120, prices above 0.123 get the first colour, prices below 0.117 the second, and
        // everything else the third.
        double max_rojo = media + 0.003;
        double max_verde = media - 0.003;


        for (int i = 0; i < numColumns; ++i) {

            values = new ArrayList<SubcolumnValue>();
            for (int j = 0; j < numSubcolumns; ++j) {

                double  valor_hora = Double.parseDouble(ayer.get(i).getPrecio());
                if (valor_hora > max_rojo){
                    values.add(new SubcolumnValue(Float.valueOf(ayer.get(i).getPrecio()), Color.parseColor("#f44336")));

                }
                else if (valor_hora<max_verde){
                    values.add(new SubcolumnValue(Float.valueOf(ayer.get(i).getPrecio()), Color.parseColor("#8bc34a")));
                }
                else {
                    values.add(new SubcolumnValue(Float.valueOf(ayer.get(i).getPrecio()), Color.parseColor("#ffeb3b")));
                }

                valores_columnas.add(Float.valueOf(ayer.get(i).getPrecio()));
            }

            columns.add(new Column(values));
        }


        // After an ascending sort the first element is the lowest price and the last the highest,
        // and these bound the viewport.
        Collections.sort(valores_columnas);



        float minimo = valores_columnas.get(0);
        float maximo = valores_columnas.get(valores_columnas.size()-1);




        column_data = new ColumnChartData(columns);








        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            if (hasAxesNames) {
                axisX.setName("Hora del día");
                axisY.setName("Precio €/kWh");
            }
            column_data.setAxisXBottom(axisX);
            column_data.setAxisYLeft(axisY);
        } else {
            column_data.setAxisXBottom(null);
            column_data.setAxisYLeft(null);
        }

        column_chart.setColumnChartData(column_data);

        // Pads the price range by 0.04 on each side, so prices from 0.10 to 0.20 give a y range of
        // 0.06 to 0.24.
        resetViewportColumns(minimo,maximo);




    }
    /**
     * Turns ayer into one cubic, filled line without point markers. It labels the axes, sizes the
     * x labels for the screen height and orientation, and then sets the y range from the lowest
     * and highest price.
     */
    private void generateData(){

        ArrayList<Float> valores_ordenados = new ArrayList<>();
        // A recreated view runs this again on the same instance lists.
        values.clear();
        axisXValues.clear();


        for (int i = 0; i<ayer.size(); i++){


            int hora = Integer.valueOf(ayer.get(i).getHora());
            // The x value is the parsed hour rather than the list index, so a row for hour 13
            // lands at x = 13.
            values.add(new PointValue(Float.valueOf(hora),Float.valueOf(ayer.get(i).getPrecio())));
            axisXValues.add(new AxisValue(i).setLabel(String.valueOf(hora)));
            valores_ordenados.add(Float.valueOf(ayer.get(i).getPrecio()));

        }

        // After the ascending sort, index 0 holds the lowest price and the last index the highest.
        Collections.sort(valores_ordenados);
        float minimo = valores_ordenados.get(0);
        float maximo = valores_ordenados.get(valores_ordenados.size()-1);


        // The blue set here is replaced by ColorPrimary a few lines below, because the last
        // setColor call is the one kept.
        Line line = new Line(values).setColor(Color.BLUE).setCubic(true);

        line.setFilled(true);

        line.setHasPoints(false);

        line.setColor(getResources().getColor(R.color.ColorPrimary));


        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);
        // These two axes are replaced by axisX and axisY further down, because each setAxis call
        // overwrites the previous one.
        data.setAxisXBottom(new Axis(axisXValues).setHasLines(true));
        data.setAxisYLeft(new Axis(axisYValues).setHasLines(true));

        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("Hora del día");
        // Limits the price axis labels to five characters.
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

        int orientation = getContext().getResources().getConfiguration().orientation;
        // These checks run in sequence and later ones override earlier ones. A height up to 800 in
        // portrait gives 1 label char, and landscape at that height keeps the default. Any height
        // above 800 gets 5, reduced to 2 in portrait from 1108 upward.
        if (height<=800){
            if (orientation==Configuration.ORIENTATION_PORTRAIT){
                axisX.setMaxLabelChars(1);
            }

        }
        else{
            axisX.setMaxLabelChars(5);
        }
        if (height>=1108&&orientation==Configuration.ORIENTATION_PORTRAIT){
            axisX.setMaxLabelChars(2);

        }
        if (height>1280&&orientation==Configuration.ORIENTATION_PORTRAIT){
            axisX.setMaxLabelChars(2);
        }



        axisY.setTextColor(Color.BLACK);

        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);


        mChart_ayer.setLineChartData(data);

        // Runs after setLineChartData so the copied maximum viewport already reflects the new
        // data.
        resetViewport(minimo,maximo);

    }

    /**
     * Copies the chart's maximum viewport and pads the y range by an amount that depends on the
     * tariff. The x range is fixed at 0 to 23, and both the maximum and current viewport are set
     * so the whole day shows unzoomed.
     */
    private void resetViewport(final float minimo, final float maximo) {
        final Viewport v = new Viewport(mChart_ayer.getMaximumViewport());

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        // Tariff 1 pads by 0.06, so 0.10 to 0.20 becomes 0.04 to 0.26. Tariffs 2 and 3 pad by
        // 0.15. Any other value leaves bottom and top as copied from the maximum viewport.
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
        mChart_ayer.setMaximumViewport(v);
        mChart_ayer.setCurrentViewport(v);
    }

    private void resetViewportColumns(final float minimo, final float maximo){
        // Works like resetViewport for the column chart, but uses a fixed 0.04 margin for every
        // tariff.
        final Viewport v = new Viewport(column_chart.getMaximumViewport());
        v.bottom = (float) (minimo-0.04);
        v.top = (float) (maximo+0.04);
        v.left = 0;
        v.right= numberOfPoints-1;
        column_chart.setMaximumViewport(v);
        column_chart.setCurrentViewport(v);
    }

    /**
     * Both callbacks are empty, so touching a point on the line has no effect.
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
