/*
 * Shows the hourly electricity prices of one past day, given as the "fecha" extra, as a coloured
 * bar chart, a list and three summary labels. onCreate reads the date and starts DownloadData,
 * which fetches the day's JSON off the main thread and then starts LoadData. LoadData turns that
 * JSON into the hourly list for the stored tariff and then fills the chart, the adapter and the
 * labels on the UI thread. The tariff buttons store a new tariff and rerun only LoadData on the
 * JSON already held in jsonObject, so switching tariff needs no second download.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HistoricoNew extends AppCompatActivity {

    private BarChart mChart;

    private LinearLayout ll_tarifas;

    private Utils utils = new Utils();

    /**
     * Summary labels written by each LoadData run: the mean price, and the cheapest and dearest
     * hour with their prices.
     */
    private static TextView precio_medio;
    private static TextView hora_barata;
    private static TextView hora_cara;
    private Context mContext;

    private LinearLayoutManager llm;
    private RecyclerView recyclerView;
    private ItemsAdapterHistorico itemsAdapter;
    /**
     * Hourly entries for the shown day. Each LoadData run replaces this list, and setData and the
     * adapter then read the new one.
     */
    private List<Elementos> historico;

    private Toolbar toolbar;

    private Button button_general;
    private Button button_electrico;
    private Button button_nocturna;

    private BDHelper bdhelper;
    private SQLiteDatabase db;
    /**
     * Downloaded data for the day. DownloadData sets it once, and every LoadData run parses it
     * again with the tariff that is current at that moment.
     */
    private JSONObject jsonObject;

    private static TextView txt_proxima;

    private String fecha = null;

    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";

    /**
     * Date parts cut from fecha. They feed the title, the colour rules in setData and the adapter.
     */
    private String year, mes, dia;

    private float precio_actual_hora = 0;
    /**
     * Hours of the cheapest and the dearest entry, taken from the first item Utils returns for
     * each.
     */
    private int barata, cara;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4_manana);

        initUI();

        initColor();

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(false);

        // The extra must hold a date whose digits read yyyyMMdd once the dashes are removed. For
        // example, "2021-06-15" becomes "20210615", which gives year "2021", mes "06" and dia
        // "15".
        fecha = getIntent().getExtras().getString("fecha");
        fecha = fecha.replace("-", "");

        year = fecha.substring(0, 4);
        mes = fecha.substring(4, 6);
        dia = fecha.substring(6, 8);

        getSupportActionBar().setTitle("Historico - "+ dia + "/" + mes + "/" + year);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date;
        try {
            date = sdf.parse(fecha);
            calendar.setTime(date);
        } catch (Exception e) {
            Log.e("ERROR", "Error Parse: " + e.toString());
        }
        // Only the download is started here, because DownloadData starts LoadData itself once
        // jsonObject has been set.
        new DownloadData().execute();

        // Each button stores its tariff code ("1", "2" or "3") through Utils. LoadData and setData
        // read it back with getTarifa to choose how the data is split and how the bars are
        // coloured.
        button_general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setTarifa(mContext, "1");
                new LoadData().execute();
            }
        });

        button_nocturna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setTarifa(mContext, "2");
                new LoadData().execute();
            }
        });

        button_electrico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setTarifa(mContext, "3");
                new LoadData().execute();
            }
        });

        // Sends one screen-view hit to Analytics, with the activity's simple class name as the
        // screen name.
        Tracker mTracker = ((App) HistoricoNew.this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(HistoricoNew.this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Rebuilds everything on screen from jsonObject, under a progress dialog. The dialog is built
     * when the task is created, so mContext must already be set by initUI.
     */
    class LoadData extends AsyncTask<Void, Void, Void> {

        ProgressDialog pb = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setMessage("Actualizando información");
            pb.show();
        }

        @Override
        protected Void doInBackground(Void... values) {
            historico.clear();
            // The parsed list replaces the field outright, so the chart and the adapter always
            // work on the result for the current tariff.
            historico = utils.desgloseHistorico(mContext, jsonObject);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once. The screen is therefore filled before the dialog is closed.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setData(historico, mContext);
                    // A day that could not be downloaded leaves the list empty and nothing to show.
                    if (historico.isEmpty()) {
                        return;
                    }

                    // getHora and getPrecio return text, which is parsed here. For example, an
                    // hour "3" with price 0.0812 is shown as "3:00H" above "0.0812 €/kWh".
                    barata = Integer.valueOf(utils.getHoraBarata(historico).get(0).getHora());
                    double hb = Double.valueOf(utils.getHoraBarata(historico).get(0).getPrecio());

                    cara = Integer.valueOf(utils.getHoraCara(historico).get(0).getHora());

                    double hc = Double.valueOf(utils.getHoraCara(historico).get(0).getPrecio());

                    // The adapter receives the list, the cheapest and dearest hours, the mean,
                    // three fixed flags, the tariff as a number and the date parts.
                    itemsAdapter = new ItemsAdapterHistorico(historico, mContext, barata, cara, utils.getMedia(historico), false, false, true, Integer.valueOf(utils.getTarifa(mContext)), dia, mes, year);

                    recyclerView.setAdapter(itemsAdapter);
                    itemsAdapter.notifyDataSetChanged();

                    // "#.####" keeps at most four decimals and drops trailing zeros. For example,
                    // 0.1234567 shows as "0.1235" and 0.12 as "0.12".
                    precio_medio.setText(new DecimalFormat("#.####").format(utils.getMedia(historico)) + " €/kWh");

                    hora_barata.setText(barata + ":00H\n" + new DecimalFormat("#.####").format(hb) + " €/kWh");
                    hora_cara.setText(cara + ":00H\n" + new DecimalFormat("#.####").format(hc) + " €/kWh");
                }
            });
            if(pb.isShowing()) {
                pb.dismiss();
            }
        }
    }

    /**
     * Fetches the day's data in the background under its own dialog and then hands over to
     * LoadData.
     */
    class DownloadData extends AsyncTask<Void, Void, Void> {

        ProgressDialog pb = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setMessage("Descargando información");
            pb.show();
        }

        @Override
        protected Void doInBackground(Void... values) {
            // Passes the digits-only date, such as "20210615", to RemoteFetch.
            jsonObject = RemoteFetch.getXML_historico(fecha);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // LoadData starts only after this point, so it never parses data that has not yet
            // arrived.
            new LoadData().execute();
            if(pb.isShowing()) {
                pb.dismiss();
            }
        }
    }

    /**
     * Draws one bar per entry and builds a colour list in the same order, so bar i gets colour i.
     * The colouring rule depends on the day's date and on the tariff.
     */
    private void setData(List<Elementos> h, Context context) {

        ArrayList<BarEntry> entries = new ArrayList<>();

        // The x value is the position in the list, not the hour, so bars follow the list's order.
        for (int i = 0; i < h.size(); i++) {
            Float f = Float.valueOf(h.get(i).getPrecio());
            entries.add(new BarEntry(i, f));
        }

        BarDataSet set = new BarDataSet(entries, "Entries");
        set.setDrawValues(false);
        set.setValueTextColor(Color.BLACK);
        set.setValueTextSize(16f);
        BarData data = new BarData(set);

        ArrayList<Integer> barColors = new ArrayList<>();
        // Tariffs 1 and 2 mark a band of ±0.003 around the mean, and tariff 3 a band of ±0.00003.
        // For example, with tariff 1 and a mean of 0.120, low is 0.117 and top is 0.123. Then
        // 0.125 is red, 0.115 green and 0.120 yellow. Any other tariff keeps low = top = 0, so
        // every positive price counts as red.
        double low = 0, top = 0;

        // The stored tariff is parsed as an integer. Text that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        switch (Integer.valueOf(utils.getTarifa(context))) {
            case 1:
            case 2:
                double media = utils.getMedia(h);
                low = media - 0.003;
                top = media + 0.003;
                break;
            case 3:
                media = utils.getMedia(h);
                low = media - 0.00003;
                top = media + 0.00003;
                break;
        }

        // There are three cases. Before 2021, and in 2021 before June, bars are coloured by the
        // price band; the second case also shows ll_tarifas. From June 2021 on, and in every later
        // year whatever the month (for example 2022-03), weekdays are coloured by time slot and
        // weekends by the price band.
        if(Integer.valueOf(year) < 2021) {
            for (int i = 0; i < h.size(); i++) {
                if (Double.valueOf(h.get(i).getPrecio()) > top) {
                    barColors.add(context.getResources().getColor(R.color.Rojo));
                } else if (Double.valueOf(h.get(i).getPrecio()) < low) {
                    barColors.add(context.getResources().getColor(R.color.Verde));
                } else {
                    barColors.add(context.getResources().getColor(R.color.Amarillo));
                }
            }
        } else if (Integer.valueOf(year) >= 2021) {

            // Antes de 2021-06-01
            if (Integer.valueOf(year) == 2021 && Integer.valueOf(mes) < 6) {
                // ll_tarifas is made visible only in this case.
                ll_tarifas.setVisibility(View.VISIBLE);
                for (int i = 0; i < h.size(); i++) {
                    if (Double.valueOf(h.get(i).getPrecio()) > top) {
                        barColors.add(context.getResources().getColor(R.color.Rojo));
                    } else {
                        ll_tarifas.setVisibility(View.VISIBLE);
                        if (Double.valueOf(h.get(i).getPrecio()) < low) {
                            barColors.add(context.getResources().getColor(R.color.Verde));
                        } else {
                            barColors.add(context.getResources().getColor(R.color.Amarillo));
                        }
                    }

                }
            } else {
                // Despues del 2021-06-01
                for (int i = 0; i < h.size(); i++) {
                    // Weekday slots are: hours 0–7 green; 8–9, 14–17 and 22–23 yellow; 10–13 and
                    // 18–21 red. An hour outside 0–23 adds no colour.
                    int e1 = Integer.valueOf(h.get(i).getHora());
                    Log.d("HORA", "Hora en grafico: " + e1);
                    // The calendar is rebuilt from the same year, mes and dia for every bar, so
                    // every bar gets the same weekday.
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date date = null;
                    try {
                        date = sdf.parse(year + mes + dia);
                        calendar.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // DAY_OF_WEEK decides the rule. For example, 2021-06-15 is a Tuesday, so its
                    // bars take the slot colours. A Saturday or Sunday uses the low and top values
                    // set by the switch above.
                    int dia_caja = calendar.get(Calendar.DAY_OF_WEEK);

                    // Laborables: color por tramo horario; fin de semana: color por precio
                    if (dia_caja == Calendar.MONDAY
                            || dia_caja == Calendar.TUESDAY
                            || dia_caja == Calendar.WEDNESDAY
                            || dia_caja == Calendar.THURSDAY
                            || dia_caja == Calendar.FRIDAY){
                        Log.d("NUEVA HORA", "Nueva hora: " + e1);
                        if(e1 >= 0 && e1 < 8) {
                            barColors.add(context.getResources().getColor(R.color.Verde));
                        }
                        if(e1 >= 8 && e1 < 10) {
                            barColors.add(context.getResources().getColor(R.color.Amarillo));
                        }
                        if(e1 >= 10 && e1 < 14) {
                            barColors.add(context.getResources().getColor(R.color.Rojo));
                        }
                        if(e1 >= 14 && e1 < 18) {
                            barColors.add(context.getResources().getColor(R.color.Amarillo));
                        }
                        if(e1 > 17 && e1 < 22) {
                            barColors.add(context.getResources().getColor(R.color.Rojo));
                        }
                        if(e1 > 21 && e1 < 24) {
                            barColors.add(context.getResources().getColor(R.color.Amarillo));
                        }
                    } else {
                        if (Double.valueOf(h.get(i).getPrecio()) > top) {
                            barColors.add(context.getResources().getColor(R.color.Rojo));
                        } else if (Double.valueOf(h.get(i).getPrecio()) < low) {
                            barColors.add(context.getResources().getColor(R.color.Verde));
                        } else {
                            barColors.add(context.getResources().getColor(R.color.Amarillo));
                        }
                    }

                }
            }

        }

        // Colours are assigned by index, in the order they were added above.
        set.setColors(barColors);
        mChart.setFitBars(true);
        mChart.setData(data);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);
        // Touch is disabled, so the chart cannot be zoomed or dragged, and the bars grow upward
        // over 1000 ms.
        mChart.setTouchEnabled(false);
        mChart.animateY(1000);
    }

    /**
     * On API 21 and above, lets the window draw the status bar and paints it in ColorPrimary.
     */
    private void initColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.ColorPrimary));
            }
        }
    }

    /**
     * Must run first in onCreate, because later steps and both tasks use the views, the list, llm
     * and mContext set here.
     */
    private void initUI() {
        mContext = this;
        precio_medio = findViewById(R.id.txt_precio_medio);

        hora_barata = findViewById(R.id.txt_hora_barata);
        hora_cara = findViewById(R.id.txt_hora_cara);

        recyclerView = findViewById(R.id.recyclerView);

        button_general = findViewById(R.id.button_general);
        button_electrico = findViewById(R.id.button_electrico);
        button_nocturna = findViewById(R.id.button_nocturna);

        // Opens "dbprecios.db" through BDHelper, with version 3, and keeps a readable handle in
        // db.
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 3);
        db = bdhelper.getReadableDatabase();

        historico = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Vertical layout for the list. onCreate reuses its orientation for the divider lines.
        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        mChart = findViewById(R.id.graph);

        ll_tarifas = findViewById(R.id.ll_tarifas);
    }
}
