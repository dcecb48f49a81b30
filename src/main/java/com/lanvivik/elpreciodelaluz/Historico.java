/*
 * Shows the hourly electricity price for one day as a list, a line chart and three summary labels,
 * and reloads when a new date is picked from a calendar dialog. onCreate reads the date from the
 * intent, sets up the views and starts LoadAsyncXML. Its background step fetches JSON through
 * RemoteFetch, keeps one of three price series chosen by the tariff setting, and fills the static
 * historico list. Its UI step then runs renderListView, generateData and generateLayouts, or shows
 * a no-data panel when the list is empty. The list and views are static, so the static helpers
 * only work after onCreate has assigned them.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Historico extends AppCompatActivity implements CalendarDatePickerDialogFragment.OnDateSetListener {

    /**
     * Rows for the day being shown, static and shared. doInBackground clears and refills it off
     * the UI thread, and renderListView, generateData and generateLayouts read it later on the UI
     * thread.
     */
    static List<Elementos> historico = new ArrayList<>();

    /**
     * Set to the activity in onCreate. LoadAsyncXML builds its ProgressDialog from it when the
     * task object is created, and the static helpers use it for the adapter and the tariff lookup.
     */
    static Context mContext;

    LinearLayout text_sin_datos;

    /**
     * Static so the static renderListView and setListViewHeightBasedOnChildren can reach the
     * views; they are null until onCreate assigns them.
     */
    static ScrollView scrollview;
    public static ListView list_historico;

    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";

    public static ArrayList<String> xHoras = new ArrayList<String>();
    public static ArrayList<String> yPrecio = new ArrayList<String>();

    public Toolbar toolbar;
    public FloatingActionButton fab;

    private static LineChartView mChart_historico;

    private static TextView precio_medio;
    private static TextView hora_barata;
    private static TextView hora_cara;

    private static int[] mColors = new int[] {
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104)
    };

    /**
     * Fixes the chart's right edge at numberOfPoints - 1 = 23, the last of the hours 00 to 23.
     */
    private int numberOfPoints = 24;

    /**
     * Chart point lists: values holds the price curve, values2 the current hour's point, values3
     * the cheapest hour and values4 the dearest. generateData clears the four point lists before
     * each rebuild.
     */
    List<AxisValue> axisXValues = new ArrayList<AxisValue>();
    List<AxisValue> axisYValues = new ArrayList<AxisValue>();
    List<PointValue> values = new ArrayList<PointValue>();
    List<PointValue> values2 = new ArrayList<PointValue>();
    List<PointValue> values3 = new ArrayList<PointValue>();
    List<PointValue> values4 = new ArrayList<PointValue>();

    private boolean hasAxes = true;
    private boolean hasAxesNames = true;

    Utils utils = new Utils();

    /**
     * Date sent to RemoteFetch: yyyyMMdd after onCreate, yyyy-MM-dd after onDateSet.
     */
    String fecha = null;
    /**
     * Holds only the most recently started task; onDestroy checks this one's dialog.
     */
    LoadAsyncXML carga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        list_historico = (ListView) findViewById(R.id.list_historico);

        scrollview = (ScrollView) findViewById(R.id.scrollview);

        setSupportActionBar(toolbar);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must come before the LoadAsyncXML created at the end of onCreate, because that task's
        // ProgressDialog field is constructed from mContext.
        mContext = this;

        Bundle bundle = getIntent().getExtras();
        // The dashes are stripped so the substrings below can read fixed positions, e.g.
        // "2016-03-15" becomes "20160315", giving the title "Historico - 15/03/2016"; at least
        // eight characters must remain.
        fecha = bundle.getString("fecha");

        fecha = fecha.replace("-","");

        String anyo = fecha.substring(0, 4);

        String mes = fecha.substring(4, 6);
        String dia = fecha.substring(6, 8);

        toolbar.setTitle("Historico - " + dia + "/" + mes + "/" + anyo);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        // Round trip through the lenient default SimpleDateFormat: an impossible date such as
        // "20160230" rolls over, so fecha becomes "20160301" while the title keeps the raw digits.
        // If parsing throws, cal keeps the current time and today's date is requested.
        try {
            cal.setTime(simpleDateFormat.parse(fecha));
        } catch (Exception e) {
            Log.e("ERROR", "Error Parse: " + e.toString());
        }

        fecha = simpleDateFormat.format(cal.getTime());

        mChart_historico = (LineChartView) findViewById(R.id.chart_historico);
        // With automatic viewport calculation off, the chart shows only the range that
        // resetViewport sets after each load.
        mChart_historico.setViewportCalculationEnabled(false);

        precio_medio = (TextView) findViewById(R.id.txt_precio_medio);
        hora_barata = (TextView) findViewById(R.id.txt_hora_barata);
        hora_cara = (TextView) findViewById(R.id.txt_hora_cara);

        text_sin_datos = (LinearLayout) findViewById(R.id.text_sin_datos);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A date chosen in this dialog goes to onDateSet on this activity, which starts a
                // new load.
                final CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                        .setFirstDayOfWeek(Calendar.MONDAY)
                        .setThemeLight()
                        .setOnDateSetListener(Historico.this);
                cdp.show(getSupportFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only when the window draws the system bar backgrounds
            // and the status bar is not translucent, so both flag changes come first.
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // finally change the color
                window.setStatusBarColor(getResources().getColor(R.color.ColorPrimary));
            }
        }

        // Sends one screen-view hit named after this class's simple name before the first load
        // starts.
        Tracker mTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        (carga = new LoadAsyncXML()).execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running keeps its dialog; it goes with the activity's window.
        if (carga != null && carga.pb.isShowing())
            carga.pb.dismiss();
        super.onDestroy();
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground fetches and parses off it,
     * and onPostExecute renders the result and dismisses the dialog.
     */
    private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pb = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb.setMessage("Actualizando información");
            pb.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Cleared first, so a failure before the loop leaves the list empty and one inside the
            // loop leaves only the rows added so far.
            historico.clear();

            JSONObject jObj = RemoteFetch.getXML_historico(fecha);

            try {

                JSONArray jArr_1 = jObj.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");

                // Each scan keeps the last series whose identifier v matches. If none matches, the
                // variable stays null and the getJSONObject call below throws into the catch.
                JSONObject serie10 = null;
                for (int i = 0; i < jArr_1.length(); i++) {
                    if (jArr_1.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10")) {
                        serie10 = jArr_1.getJSONObject(i);
                    }
                }

                JSONObject serie11 = null;
                for (int i = 0; i < jArr_1.length(); i++) {
                    if (jArr_1.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11")) {
                        serie11 = jArr_1.getJSONObject(i);
                    }
                }

                JSONObject serie12 = null;
                for (int i = 0; i < jArr_1.length(); i++) {
                    if (jArr_1.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12")) {
                        serie12 = jArr_1.getJSONObject(i);
                    }
                }

                JSONObject per10 = serie10.getJSONObject("Periodo");
                JSONObject per11 = serie11.getJSONObject("Periodo");
                JSONObject per12 = serie12.getJSONObject("Periodo");

                JSONArray intArr10 = per10.getJSONArray("Intervalo");
                JSONArray intArr11 = per11.getJSONArray("Intervalo");
                JSONArray intArr12 = per12.getJSONArray("Intervalo");

                // The tariff setting picks the quantity kept on each row: 1 takes IST10, 2 takes
                // IST11 and 3 takes IST12. Any other value throws at the array index on the first
                // row, leaving the list empty.
                int tarifa = Integer.valueOf(utils.getTarifa(mContext));
                // Rows are paired by index across the three series, so the IST11 and IST12 arrays
                // must be at least as long as IST10's; a shorter one throws partway through.
                for (int j = 0; j < intArr10.length(); j++) {
                    JSONObject in10 = intArr10.getJSONObject(j);
                    String pos = in10.getJSONObject("Pos").getString("v");

                    JSONObject in11 = intArr11.getJSONObject(j);
                    JSONObject in12 = intArr12.getJSONObject(j);

                    // Pos counts from 1, so Pos "1" gives hour "00" and Pos "14" gives "13". Hours
                    // below 10 get a leading zero to stay two digits.
                    int h = Integer.valueOf(pos) - 1;

                    String hora = "";

                    if (h < 10) {
                        hora = "0" + h;
                    } else {
                        hora = String.valueOf(h);
                    }

                    String sur_demanda = in10.getJSONObject("Ctd").getString("v");

                    String pvd = in11.getJSONObject("Ctd").getString("v");

                    String opt = in12.getJSONObject("Ctd").getString("v");

                    // The price stays as the JSON text; the rendering code later parses it with
                    // Double.parseDouble and Float.valueOf, so a non-numeric value would throw
                    // there.
                    historico.add(new Elementos(0, 0, "0", hora, new String[]{sur_demanda, pvd, opt}[tarifa - 1], 0,0));
                }
            } catch (Exception e) {
                Log.e("DESGLOSE_HISTORICO", "Error desglose historico: " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // UI manipulation ( GUI Thread )
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // renderListView and generateData both read index 0, so they run only on a
                    // non-empty list. runOnUiThread runs the block at once because onPostExecute
                    // is already on the UI thread, so rendering finishes before the dialog is
                    // dismissed.
                    if (historico.size() > 0) {
                        renderListView(historico);

                        generateData();

                        generateLayouts();

                        text_sin_datos.setVisibility(View.GONE);
                        scrollview.setVisibility(View.VISIBLE);
                    } else {
                        scrollview.setVisibility(View.GONE);
                        text_sin_datos.setVisibility(View.VISIBLE);

                    }
                }
            });
            if (pb.isShowing())
                pb.dismiss();
        }
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear from the picker starts at 0, and month and day are padded to two digits,
        // e.g. 2016, 2, 5 gives "2016-03-05".
        String mes = "";
        String dia = "";

        mes = String.valueOf((monthOfYear + 1));
        if (monthOfYear + 1 < 10) {
            mes = "0" + mes;
        }

        dia = String.valueOf(dayOfMonth);
        if (dayOfMonth < 10) {
            dia = "0" + dia;
        }

        toolbar.setTitle("Historico - " + dia + "/" + mes + "/" + year);

        fecha = year + "-" + mes + "-" + dia;

        // Same lenient normalising round trip as in onCreate, but this pattern keeps the dashes,
        // so the next request uses the yyyy-MM-dd form.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            cal.setTime(simpleDateFormat.parse(fecha));
        } catch (Exception e) {
            Log.e("ERROR", "Error Parse: " + e.toString());
        }

        // carga is then replaced by a new task, started without waiting for or cancelling the
        // previous one.
        fecha = simpleDateFormat.format(cal.getTime());

        (carga = new LoadAsyncXML()).execute();
    }

    /**
     * Makes a ListView inside the ScrollView as tall as all its rows, so the scroll view does the
     * scrolling. The adapter comes from list_historico rather than the parameter; the only caller
     * passes that same view. For example, 24 rows of 60 px with 1 px dividers give 1440 + 23 =
     * 1463 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        android.widget.ListAdapter listAdapter = list_historico.getAdapter();
        if (listAdapter == null)
            return;

        // The list width is passed with UNSPECIFIED mode, so rows are measured without a width
        // limit. Each row view is handed back as the convertView for the next one.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Sums the prices, finds the cheapest and dearest hours, sets the three labels, then installs
     * the adapter, resizes the list and scrolls to the top. It depends on the static views and
     * mContext set in onCreate.
     */
    public static void renderListView(List<Elementos> historico) {
        if (historico.size() > 0) {
            ListAdapter la;

            double suma = 0;
            for (int i = 0; i < historico.size(); i++) {
                suma += Double.parseDouble(historico.get(i).getPrecio());
            }

            String menorHora = historico.get(0).getHora();
            double valorMenor = Double.parseDouble(historico.get(0).getPrecio());

            // The strict comparison keeps the earliest hour on ties. The label drops the padding:
            // "03" becomes " 3 - 4 h".
            for (int i = 1; i < historico.size(); i++) {
                double nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
                if (nuevoValor < valorMenor) {
                    valorMenor = nuevoValor;
                    menorHora = historico.get(i).getHora();
                }
            }

            int horaEnt = Integer.valueOf(menorHora);
            hora_barata.setText(" " + horaEnt +" - " + (horaEnt + 1) + " h");

            String mayorHora = historico.get(0).getHora();
            double valorMayor = Double.parseDouble(historico.get(0).getPrecio());

            for (int i = 1; i < historico.size(); i++) {
                double nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
                if (nuevoValor > valorMayor) {
                    valorMayor = nuevoValor;
                    mayorHora = historico.get(i).getHora();
                }
            }

            int horaMayor = Integer.valueOf(mayorHora);

            hora_cara.setText(" " + horaMayor +" - " + (horaMayor + 1) + " h");

            // Always divides by 24 rather than by the number of rows.
            double precioMedio = suma / 24;

            // Shows up to four fraction digits and drops trailing zeros.
            DecimalFormat df = new DecimalFormat("#.####");
            precio_medio.setText(" " + df.format(precioMedio) + " \u20ac/kWh");

            // The adapter gets the average and the cheapest and dearest hours as plain ints.
            la = new ListAdapter(mContext, historico, precioMedio, horaEnt, horaMayor, false, false, false, 0, true);

            list_historico.setAdapter(la);

            setListViewHeightBasedOnChildren(list_historico);

            // Runs after the resize, so the scroll view returns to the top of the full-height
            // list.
            scrollview.smoothScrollTo(0, 0);
        }
    }

    /**
     * Recomputes the same cheapest, dearest and average values from historico and writes the same
     * three labels. It runs right after renderListView in onPostExecute, so the texts come out
     * identical.
     */
    public void generateLayouts() {

        if (historico.size() > 0) {

            String menorHora = historico.get(0).getHora();
            double valorMenor = Double.parseDouble(historico.get(0).getPrecio());

            for (int i = 1; i < historico.size(); i++) {
                double nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
                if (nuevoValor < valorMenor) {
                    valorMenor = nuevoValor;
                    menorHora = historico.get(i).getHora();
                }
            }

            int horaEnt = Integer.valueOf(menorHora);
            hora_barata.setText(" " + horaEnt +" - " + (horaEnt + 1) + " h");

            String mayorHora = historico.get(0).getHora();
            double valorMayor = Double.parseDouble(historico.get(0).getPrecio());

            for (int i = 1; i < historico.size(); i++) {
                double nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
                if (nuevoValor > valorMayor) {
                    valorMayor = nuevoValor;
                    mayorHora = historico.get(i).getHora();
                }
            }

            int horaMayor = Integer.valueOf(mayorHora);

            hora_cara.setText(" " + horaMayor +" - " + (horaMayor + 1) + " h");

            double suma = 0;
            for (int i = 0; i < historico.size(); i++) {
                suma += Double.parseDouble(historico.get(i).getPrecio());
            }

            double precioMedio = suma / 24;

            DecimalFormat df = new DecimalFormat("#.####");
            precio_medio.setText(" " + df.format(precioMedio) + " \u20ac/kWh");
        }

    }

    /**
     * Builds the chart from historico: one pass collects the curve points and the extremes, then
     * the lines, the named axes with label widths based on screen height, and finally the
     * viewport.
     */
    private void generateData() {

        List<Float> aux = new ArrayList<Float>();
        aux.clear();
        values.clear();
        values2.clear();
        values3.clear();
        values4.clear();

        String menorHora = historico.get(0).getHora();
        double valorMenor = Double.parseDouble(historico.get(0).getPrecio());

        String mayorHora = historico.get(0).getHora();
        double valorMayor = Double.parseDouble(historico.get(0).getPrecio());

        for (int i = 0; i < historico.size(); i++) {

            // The padded hour string parses to its number, so "07" becomes x = 7.
            int j = Integer.valueOf(historico.get(i).getHora());

            values.add(new PointValue(Float.valueOf(j), Float.valueOf(historico.get(i).getPrecio())));
            axisXValues.add(new AxisValue(i).setLabel(String.valueOf(j)));
            aux.add(Float.valueOf(historico.get(i).getPrecio()));

            double nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
            if (nuevoValor < valorMenor) {
                valorMenor = nuevoValor;
                menorHora = historico.get(i).getHora();
            }

            nuevoValor = Double.parseDouble(historico.get(i).getPrecio());;
            if (nuevoValor > valorMayor) {
                valorMayor = nuevoValor;
                mayorHora = historico.get(i).getHora();
            }
        }

        // Uses the device's hour of today even when another day is shown.
        int horaActual = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The device's current hour is used as an index into the list, so only a list with an
        // entry at that position gives the point; a 23-hour day has none for hour 23.
        if (horaActual < historico.size()) {
            String valorActual = historico.get(horaActual).getHora();
            int horaValorActual = Integer.valueOf(valorActual);
            values2.add(new PointValue(Float.valueOf(horaValorActual), Float.valueOf(historico.get(horaActual).getPrecio())));
        }

        // The double extremes go through their string form into Float.valueOf, narrowing them to
        // float. Float.valueOf also parses the padded hour, so "03" gives 3.0.
        String valorMenorStr = String.valueOf(valorMenor);
        String valorMayorStr = String.valueOf(valorMayor);

        values3.add(new PointValue(Float.valueOf(menorHora), Float.valueOf(valorMenorStr)));
        values4.add(new PointValue(Float.valueOf(mayorHora), Float.valueOf(valorMayorStr)));

        // After sorting a float copy of the prices, its first and last entries give the vertical
        // range passed to resetViewport.
        Collections.sort(aux);

        float min = aux.get(0);
        float max = aux.get(aux.size() - 1);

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

        // Replaces the blue given to line above with the ColorPrimary resource.
        line.setColor(getResources().getColor(R.color.ColorPrimary));

        // Drawn lines are the price curve plus the one-point lines for the cheapest hour (green)
        // and the dearest hour (red).
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        lines.add(line3);
        lines.add(line4);

        LineChartData data = new LineChartData();
        data.setLines(lines);

        // These axes, built from axisXValues and the empty axisYValues, are replaced by hor and
        // ver before the data reaches the chart.
        data.setAxisXBottom(new Axis(axisXValues).setHasLines(true));
        data.setAxisYLeft(new Axis(axisYValues).setHasLines(true));

        Axis hor = new Axis();
        Axis ver = new Axis();
        hor.setHasLines(true);
        ver.setHasLines(true);

        // Set axes names
        hor.setName("Hora del día");
        ver.setName("Precio €/kWh");
        ver.setMaxLabelChars(5);

        // Formatter and text color of the horizontal axis
        hor.setFormatter(new SimpleAxisValueFormatter());
        hor.setTextColor(Color.BLACK);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // heightPixels follows the current orientation, so the same device gives different heights
        // in portrait and landscape.
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        Log.d("RESOLUCION", "Resolucion: " + height + "x" + width);

        int orientation = mContext.getResources().getConfiguration().orientation;


        // Net result: portrait with height up to 800 or from 1108 up gets 2 label characters,
        // portrait from 801 to 1107 gets 5, landscape above 800 gets 5, and landscape up to 800
        // keeps the library default. For example, 1920 px in portrait gives 2.
        if (height <= 800) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                hor.setMaxLabelChars(2);
            }
        } else {
            hor.setMaxLabelChars(5);
        }

        if (height >= 1108) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                hor.setMaxLabelChars(2);
            }
        }

        if (height > 1280) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                hor.setMaxLabelChars(2);
            }
        }

        ver.setTextColor(Color.BLACK);

        // Add axis to the chart
        data.setAxisYLeft(ver);
        data.setAxisXBottom(hor);

        mChart_historico.setLineChartData(data);

        resetViewport(min, max);
    }

    private void resetViewport(float min, float max) {
        // Vertical range around the prices, with a margin that depends on the tariff
        final Viewport v = new Viewport(mChart_historico.getMaximumViewport());

        // The tariff is read again on every call. For example, min 0.10 and max 0.20 give 0.04 to
        // 0.26 for tariff 1 and -0.05 to 0.35 for tariffs 2 and 3; other values keep the maximum
        // viewport's vertical bounds.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        switch (tarifa) {
            case 1:
                v.bottom = (float) (min - 0.06);
                v.top = (float) (max + 0.06);
                break;
            case 2:
                v.bottom = (float) (min - 0.15);
                v.top = (float) (max + 0.15);
                break;
            case 3:
                v.bottom = (float) (min - 0.15);
                v.top = (float) (max + 0.15);
                break;
            default:
                break;
        }
        // Horizontal range is fixed at hours 0 to 23, so any x above 23 falls outside. The same
        // viewport becomes both the maximum and the current one.
        v.left = 0;
        v.right = numberOfPoints - 1;
        mChart_historico.setMaximumViewport(v);
        mChart_historico.setCurrentViewport(v);
    }

}
