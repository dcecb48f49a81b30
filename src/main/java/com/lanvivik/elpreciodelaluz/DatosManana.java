/*
 * Shows tomorrow's electricity prices for the selected tariff as a coloured bar chart, an hourly
 * list and a summary of the mean, cheapest and dearest hour. onCreate builds the views, works out
 * tomorrow's date and weekday, and starts LoadData. Each tariff button saves "1", "2" or "3"
 * through Utils and starts a fresh load. LoadData fetches the list in the background into
 * list_manana, then on the UI thread setData draws the chart while the adapter and summary fields
 * are filled. The fields day, cal, barata and cara carry state between onCreate, setData and
 * LoadData.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatosManana extends AppCompatActivity {

    /**
     * Static, so these view references belong to whichever instance last ran initUI.
     */
    private static TextView precio_actual;
    private static TextView precio_medio;
    private static TextView hora_barata;
    private static TextView hora_cara;
    private static TextView txt_proxima;
    private Utils utils = new Utils();
    private SQLiteDatabase db;
    private List<Elementos> list_manana;
    private RecyclerView recyclerView;
    private ItemsAdapterManana itemsAdapter;
    private LinearLayoutManager llm;
    private Context mContext;

    private BarChart mChart;
    /**
     * barata and cara hold the hours of the cheapest and dearest entries; day is tomorrow's
     * weekday, set in onCreate before any load and read by setData.
     */
    private int barata, cara, day;

    private Button button_electrico, button_nocturna, button_general;

    private Calendar cal;

    private Toolbar toolbar;

    private BDHelper bdhelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4_manana);

        // initUI must run first: it installs the toolbar as the support action bar, without which
        // getSupportActionBar below returns null, and it creates the layout manager used for the
        // divider.
        initUI();
        initColor();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cal = Calendar.getInstance();
        // Adding one day rolls over month and year ends, e.g. 31/12/2023 becomes 01/01/2024, which
        // the title then shows as dd/MM/yyyy.
        cal.add(Calendar.DATE, 1);
        day = cal.get(Calendar.DAY_OF_WEEK);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        getSupportActionBar().setTitle(sdf.format(cal.getTime()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(false);

        // A new task is created for every load because an AsyncTask instance can only be executed
        // once.
        new LoadData().execute();

        button_general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tariff is stored before reloading because LoadData reads it back through
                // utils.getTarifa instead of taking it as a parameter.
                utils.setTarifa(mContext,"1");
                new LoadData().execute();
            }
        });

        button_nocturna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setTarifa(mContext,"2");
                new LoadData().execute();
            }
        });

        button_electrico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setTarifa(mContext,"3");
                new LoadData().execute();
            }
        });

        // Sends one screen view named after this class each time the activity is created.
        Tracker mTracker = ((App)getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Builds one bar per list element, with x as the index and y as the price parsed as a float;
     * colours are added in the same order, so colour i belongs to bar i, and a price that does not
     * parse throws NumberFormatException.
     */
    private void setData(List<Elementos> list, Context c){

        float valor;

        ArrayList<BarEntry> entries = new ArrayList<>();

        for(int i = 0; i < list.size(); i++){
            valor = Float.valueOf(list.get(i).getPrecio());
            entries.add(new BarEntry(i, valor));
        }

        BarDataSet barDataSet = new BarDataSet(entries, "Entries");
        barDataSet.setDrawValues(false);
        barDataSet.setValueTextColor(Color.BLACK);
        barDataSet.setValueTextSize(16f);

        BarData theData = new BarData(barDataSet);

        ArrayList<Integer> colors = new ArrayList<>();
        int hora;
        double media, rojo, verde;

        // The stored tariff must be a numeric string, otherwise Integer.valueOf throws.
        int tarifa = Integer.valueOf(utils.getTarifa(c));
        media = utils.getMedia(list);

        // Bands around the mean: ±0.003 for tariffs 1 and 2, ±0.00003 for tariff 3. With tariff 1
        // or 2 and a mean of 0.120, prices above 0.123 are red and below 0.117 green. Any other
        // tariff leaves both bounds at 0, so every positive price is red.
        switch (tarifa){
            case 1:
            case 2:
                verde = media - 0.003;
                rojo = media + 0.003;
                break;
            case 3:
                verde = media - 0.00003;
                rojo = media + 0.00003;
                break;
            default:
                rojo = 0;
                verde = 0;
        }


        for(int i = 0; i < list.size(); i++){

            hora = Integer.valueOf(list.get(i).getHora());
            Log.d("HORA", "Hora en grafico: " + hora);

            // Entre semana se colorea por franja horaria; el fin de semana, por precio respecto a la media
            if(day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY || day == Calendar.THURSDAY || day == Calendar.FRIDAY){
                Log.d("NUEVA HORA", "Nueva hora: " + hora);

                // Weekday bands: hours 0–7 green, 8–9 and 14–17 yellow, 10–13 and 18–21 red, 22–23
                // yellow, so hour 19 is red; an hour outside 0–23 adds no colour and shifts every
                // later colour onto the wrong bar.
                if(hora >= 0 && hora < 8){
                    colors.add(c.getResources().getColor(R.color.Verde));
                }
                if(hora >= 8 && hora < 10){
                    colors.add(c.getResources().getColor(R.color.Amarillo));
                }
                if(hora >= 10 && hora < 14){
                    colors.add(c.getResources().getColor(R.color.Rojo));
                }
                if(hora >= 14 && hora < 18){
                    colors.add(c.getResources().getColor(R.color.Amarillo));
                }
                if(hora > 17 && hora < 22){
                    colors.add(c.getResources().getColor(R.color.Rojo));
                }
                if(hora > 21 && hora < 24){
                    colors.add(c.getResources().getColor(R.color.Amarillo));
                }

            }else {

                // With tariff 1 and a mean of 0.120, a price of 0.121 is neither above 0.123 nor
                // below 0.117, so it falls through to yellow.
                if (Double.valueOf(list.get(i).getPrecio()) > rojo) {
                    colors.add(c.getResources().getColor(R.color.Rojo));
                } else if (Double.valueOf(list.get(i).getPrecio()) < verde) {
                    colors.add(c.getResources().getColor(R.color.Verde));
                } else {
                    colors.add(c.getResources().getColor(R.color.Amarillo));
                }
            }

        }

        // BarData holds this same dataset object, so colours set after wrapping it still reach the
        // chart.
        barDataSet.setColors(colors);

        mChart.setFitBars(true);
        mChart.setData(theData);
        Legend l = mChart.getLegend();
        l.setEnabled(false);
        mChart.getDescription().setEnabled(false);
        // Touch is off, so the chart cannot be zoomed or dragged; bars grow upward over 1000 ms.
        mChart.setTouchEnabled(false);
        mChart.animateY(1000);

    }

    /**
     * Paints the status bar with ColorPrimary on Lollipop and later; the window must draw system
     * bar backgrounds and drop translucent status for setStatusBarColor to show.
     */
    private void initColor(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.ColorPrimary));
            }

        }
    }

    private void initUI() {

        mContext = this;
        precio_actual = (TextView)findViewById(R.id.graph_hoy_actual);
        precio_medio = (TextView)findViewById(R.id.txt_precio_medio);
        hora_barata = (TextView)findViewById(R.id.txt_hora_barata);
        hora_cara = (TextView)findViewById(R.id.txt_hora_cara);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        button_general = (Button)findViewById(R.id.button_general);
        button_electrico = (Button)findViewById(R.id.button_electrico);
        button_nocturna = (Button)findViewById(R.id.button_nocturna);

        //Referencia al helper creado
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);

        // getReadableDatabase opens the file, creating or upgrading it through BDHelper when its
        // version differs.
        db = bdhelper.getReadableDatabase();

        list_manana = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);

        mChart = (BarChart) findViewById(R.id.graph);

    }

    class LoadData extends AsyncTask<Void, Void, Void>{

        /**
         * Each task owns its dialog, shown in onPreExecute and dismissed at the end of
         * onPostExecute.
         */
        ProgressDialog pb = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb.setMessage("Actualizando información");
            pb.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs off the UI thread and replaces list_manana as a whole; the UI reads it only
            // after this returns, in onPostExecute.
            list_manana =  utils.getDatosFromTarifa(mContext, Integer.valueOf(utils.getTarifa(mContext)),false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // onPostExecute already runs on the main thread, so runOnUiThread executes this
            // runnable at once, before the dialog is dismissed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setData(list_manana, mContext);

                    // Only the first element of each list from getHoraBarata and getHoraCara is
                    // used, so a tie goes to whichever entry Utils returns first.
                    barata = Integer.valueOf(utils.getHoraBarata(list_manana).get(0).getHora());
                    double pmin = Double.valueOf(utils.getHoraBarata(list_manana).get(0).getPrecio());
                    cara = Integer.valueOf(utils.getHoraCara(list_manana).get(0).getHora());
                    double pmax = Double.valueOf(utils.getHoraCara(list_manana).get(0).getPrecio());

                    // A new adapter is built on every load, given tomorrow's calendar, the
                    // cheapest and dearest hour, the mean and the current tariff.
                    itemsAdapter = new ItemsAdapterManana(list_manana, mContext, barata, cara, utils.getMedia(list_manana), false, true, false, Integer.valueOf(utils.getTarifa(mContext)), cal);
                    recyclerView.setAdapter(itemsAdapter);
                    itemsAdapter.notifyDataSetChanged();

                    // Keeps up to four decimals and drops trailing zeros in the default locale,
                    // e.g. 0.123456 shows as 0.1235 and 0.12 as 0.12.
                    DecimalFormat df = new DecimalFormat("#.####");

                    precio_medio.setText(df.format(utils.getMedia(list_manana)) + " €/kWh");
                    // The hour has no leading zero, e.g. hour 3 shows as "3:00H".
                    hora_barata.setText(barata + ":00H\n" + df.format(pmin) + " €/kWh");
                    hora_cara.setText(cara + ":00H\n" + df.format(pmax) + " €/kWh");



                }
            });

            // Checked so a dialog that is no longer showing is not dismissed again.
            if(pb.isShowing()){
                pb.dismiss();
            }

        }

    }
}
