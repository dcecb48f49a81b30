/*
 * Shows hourly electricity prices for three days and caches them in a local SQLite table. On
 * creation it sets up preferences, the toolbar, ads and analytics, then starts a background task
 * that handles yesterday, today and tomorrow in that order. For each day it either reads the
 * stored rows or downloads a JSON price breakdown and inserts one row per hour; today's and
 * tomorrow's prices for the chosen tariff are collected into lists. When the task ends, the pager
 * shows three tabs with the middle one selected, and a floating button swaps the pager between two
 * adapters. Returning from settings uses today's list to schedule or cancel the cheapest-hour,
 * dearest-hour and daily refresh alarms, while the db and bdhelper fields are reopened by each
 * day's method.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the date picker's listener in onOptionsItemSelected, so a date chosen for the
 * history screen arrives in onDateSet.
 */
public class MainActivity extends AppCompatActivity implements
                        CalendarDatePickerDialogFragment.OnDateSetListener {

    Toolbar toolbar;
    ViewPager pager;
    ViewPagerAdapter adapter;
    ViewPagerAdapterGraphs adapterGraphs;
    TabLayout tabs;
    /**
     * Tab titles in pager order; index 1 is the middle tab, which is selected after loading and
     * after a tariff change.
     */
    CharSequence Titles[] = new CharSequence[]{"Ayer", "Hoy", "Mañana"};
    /**
     * Page count given to both adapters and used as the pager's offscreen limit each time an
     * adapter is installed.
     */
    int Numboftabs = 3;
    Context mContext;
    View coordinatorLayoutView;
    /**
     * Tag under which the date picker fragment is added to the fragment manager.
     */
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    FloatingActionButton floatButton;
    /**
     * Decides which adapter the next button click installs. It starts false while the pager shows
     * adapterGraphs, so the first click installs adapter and sets it true.
     */
    boolean enableGraph = false;
    /**
     * Filled on the background thread by the day methods; only hoy and manana receive entries in
     * this class, and hoy is later scanned for the cheapest and dearest hour.
     */
    List<Elementos> ayer = new ArrayList<Elementos>();
    List<Elementos> hoy = new ArrayList<Elementos>();
    List<Elementos> manana = new ArrayList<Elementos>();
    Utils utils = new Utils();
    BDHelper bdhelper;
    /**
     * Replaced by every day method and by isTableExists, so it refers to whichever database was
     * opened last; onKeyDown closes that one.
     */
    SQLiteDatabase db;
    /**
     * Started once in onCreate; its status tells onKeyDown whether the database is still in use.
     */
    LoadAsyncXML descarga;
    InterstitialAd interstitial;
    /**
     * Tariff last applied to the pager. Because it starts at 0, the first return from settings
     * rebuilds the pager whenever the stored tariff is not 0.
     */
    int tarifa_actual = 0;
    /**
     * Passed to the calculator screen as the "precio_actual" extra.
     */
    public float precio_actual_hora = 0;
    /**
     * When true, the loader wipes the databases before downloading and clears the flag afterwards;
     * onCreate also hands it to deleteBBDD.
     */
    boolean force_update = false;
    /**
     * Passed to every appendLog call so that one switch turns logging on or off.
     */
    boolean log_enable = false;

    /**
     * Request codes for the PendingIntents. Each alarm uses its own code, so looking up or
     * cancelling one alarm leaves the others untouched.
     */
    int ID_ALARMA_MANTENIMIENTO = 0;
    int ID_ALARMA_UPDATE = 1;
    int ID_ALARMA_BARATA = 2;
    int ID_ALARMA_CARA = 3;
    int ID_ALARMA_UPDATE_ALARMS = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // mContext must be set before LoadAsyncXML is constructed, because its progress dialog
        // field is built from mContext at construction time.
        mContext = this;

        //Borramos la obd para forzar la descarga y actualización
        utils.deleteBBDD(MainActivity.this, force_update);

        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // translucent status flag is cleared, so both flags are adjusted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.ColorPrimary));
            }
        }

        //Cargamos los anuncios
        AdRequest adRequest = new AdRequest.Builder().build();
        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        // The interstitial loads while the user browses. displayInterstitial shows it only if
        // loading has finished by the time back is pressed.
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        // Both adapters share the same fragment manager, titles and page count; the pager holds
        // only one of them at a time.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        adapterGraphs = new ViewPagerAdapterGraphs(getSupportFragmentManager(), Titles, Numboftabs);

        floatButton = (FloatingActionButton) findViewById(R.id.buttonFloat1);

        // Assigning the Tab Layout View
        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of one page per tab keeps every page alive, so switching tabs does not rebuild
        // the fragments.
        pager.setOffscreenPageLimit(Numboftabs);
        // Fixed mode spreads the three tabs across the full width. The tabs are linked to the
        // pager only in onPostExecute, once data is loaded.
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_FIXED);

        if(utils.CheckInicial(mContext)){
            utils.borrarInicial(mContext);
            utils.AnularInicial(mContext);
        }

        floatButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Each click installs the other adapter and switches the icon, so the button
                // alternates between the two views.
                if (!enableGraph) {
                    int pagina_actual = pager.getCurrentItem();
                    // Detaching the adapter before installing the other and then restoring the
                    // saved index keeps the same day tab in view after the swap.
                    pager.setAdapter(null);
                    pager.setAdapter(adapter);
                    pager.setOffscreenPageLimit(Numboftabs);
                    adapter.notifyDataSetChanged();

                    enableGraph = true;
                    pager.setCurrentItem(pagina_actual);
                    floatButton.setImageDrawable(getResources().getDrawable(R.drawable.chart));
                } else {
                    int pagina_actual = pager.getCurrentItem();
                    pager.setAdapter(null);
                    pager.setAdapter(adapterGraphs);
                    pager.setOffscreenPageLimit(Numboftabs);
                    adapterGraphs.notifyDataSetChanged();

                    enableGraph = false;
                    pager.setCurrentItem(pagina_actual);
                    floatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_2));
                }
            }
        });

        // With readAgain false, the XML defaults are applied only if they have never been applied
        // before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.preferencias, false);

        //Chequeo las preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An empty default marks a start or end time that was never stored.
        String guardadoInicio = prefs.getString("pref_inicio", "");
        String guardadoFin = prefs.getString("pref_fin", "");
        SharedPreferences.Editor editor = prefs.edit();

        //Comprobamos que las preferencias esten informadas, sino ponemos por defecto las de PVPC
        if(guardadoInicio == "" && guardadoFin == ""){
            editor.putString("pref_inicio","8:0");
            editor.putString("pref_fin","23:0");
            editor.commit();
        }

        //Comprobamos que la tarifa electrica este informada, sino ponemos PVPC
        String guardadoTarifa = prefs.getString("pref_tarifa", "0");
        // "0" is the fallback returned when no tariff is stored, so a missing tariff becomes "1",
        // which the day methods map to the first price series.
        if(guardadoTarifa.equals("0")){
            editor.putString("pref_tarifa","1");
            editor.commit();
        }
        guardadoTarifa = prefs.getString("pref_tarifa", "0");

        //Mandamos al analitycs
        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        //Eliminamos datos antiguos de historico
        utils.deleteOldData(mContext);

        //Descargamos XML
        descarga = new LoadAsyncXML();
        // Downloading and database work run off the UI thread. Until onPostExecute installs an
        // adapter, the pager is empty behind the progress dialog.
        descarga.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the database, unless the download still uses it, and then ends the activity
        // through displayInterstitial, whether or not an ad is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            //close database
            if(descarga.getStatus() == AsyncTask.Status.FINISHED && db.isOpen())
                db.close();

            displayInterstitial();
            return true;
        }

        // Any key other than back keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the activity in both branches. When the ad has loaded it is shown first, and the
     * activity finishes behind it.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            finish();
        }
        else{
            finish();
        }
    }

    /**
     * Makes sure yesterday's prices are stored. It opens "dbprecios.db" at version 2, looks for
     * rows whose dia is yesterday formatted as yyyyMMdd, and downloads and inserts the day only if
     * no row exists; no list is filled here.
     */
    public void desglose_ayer(){
        List<List<Elementos>> elementos = new ArrayList<List<Elementos>>();

        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);;
        db = bdhelper.getWritableDatabase();

        //Descargamos los precios de ayer y comprobamos si hay descarga o no
        Calendar c_ayer = Calendar.getInstance();
        utils.appendLog(c_ayer.getTime().toString(), log_enable);
        utils.appendLog("MAINACTIVITY", log_enable);
        utils.appendLog("Desglose ayer", log_enable);
        // Subtracting a day through Calendar crosses month and year boundaries, so the first day
        // of a month yields the last day of the previous one.
        c_ayer.add(Calendar.DATE, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String fecha_ayer = sdf.format(c_ayer.getTime());
        String SQL = "SELECT * FROM precios WHERE dia = '" + fecha_ayer + "'";
        utils.appendLog("Desglose ayer: SQL: "+SQL, log_enable);
        Cursor c1 = null;
        c1 = db.rawQuery(SQL , null);
        utils.appendLog("Total resultados ayer: "+c1.getCount(), log_enable);

        // On a fresh cursor moveToNext moves onto the first row, so false means the day has no
        // stored rows.
        if(!c1.moveToNext()) {
            utils.appendLog("No hay resultados de ayer y descargamos", log_enable);
            // Fetched outside the try block; if the fetch returns null, the first dereference
            // inside the try throws and the error is only logged.
            JSONObject json_ayer = RemoteFetch.getXML_ayer();
            try{

                //IST10
                JSONArray seriesTemporales = json_ayer.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
                JSONObject seriesTemporales_ist10 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10"))
                        seriesTemporales_ist10 = seriesTemporales.getJSONObject(i);
                }

                //IST11
                JSONObject seriesTemporales_ist11 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11"))
                        seriesTemporales_ist11 = seriesTemporales.getJSONObject(i);
                }

                //IST12
                JSONObject seriesTemporales_ist12 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12"))
                        seriesTemporales_ist12 = seriesTemporales.getJSONObject(i);
                }

                JSONObject periodo_ist10 = seriesTemporales_ist10.getJSONObject("Periodo");
                JSONObject periodo_ist11 = seriesTemporales_ist11.getJSONObject("Periodo");
                JSONObject periodo_ist12 = seriesTemporales_ist12.getJSONObject("Periodo");

                JSONArray intervalo_ist10 = periodo_ist10.getJSONArray("Intervalo");
                JSONArray intervalo_ist11 = periodo_ist11.getJSONArray("Intervalo");
                JSONArray intervalo_ist12 = periodo_ist12.getJSONArray("Intervalo");

                // Hours follow the first series' intervals, and the other two series are read at
                // the same index. A shorter array throws into the catch, and rows inserted before
                // the failure stay, since no transaction wraps the loop.
                for(int i = 0; i < intervalo_ist10.length(); i++){
                    JSONObject hora_ist10 = intervalo_ist10.getJSONObject(i);
                    JSONObject hora_ist11 = intervalo_ist11.getJSONObject(i);
                    JSONObject hora_ist12 = intervalo_ist12.getJSONObject(i);

                    // Pos is 1-based, so one is subtracted and values below ten are zero-padded:
                    // Pos "1" gives "00", Pos "10" gives "09" and Pos "24" gives "23".
                    int orden = Integer.valueOf(hora_ist10.getJSONObject("Pos").getString("v")).intValue() - 1;
                    String hora = "0";
                    if(orden < 10)
                        hora = "0"+String.valueOf(orden);
                    else
                        hora = String.valueOf(orden);
                    SQL = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
                    // Values are bound as parameters. The three series fill general, nocturna and
                    // coche_electrico in that order, each stored as its "Ctd" string.
                    db.execSQL(SQL, new Object[]{fecha_ayer, hora, hora_ist10.getJSONObject("Ctd").getString("v"),
                            hora_ist11.getJSONObject("Ctd").getString("v"), hora_ist12.getJSONObject("Ctd").getString("v")});
                    utils.appendLog("Desglose ayer: INSERT", log_enable);

                    int last_pk = 0;
                    Cursor cursor = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);

                    if (cursor.moveToFirst()) {
                        last_pk = cursor.getInt(0);
                    }
                    cursor.close();
                }
                utils.appendLog("Desglose ayer - Descarga OK", log_enable);
            }
            catch(Exception e){
                utils.appendLog("Error en desglose ayer: "+e.toString(), log_enable);
            }
        }
        c1.close();
    }

    /**
     * Works like desglose_ayer for today, and also fills hoy with one Elementos per hour, taken
     * from the stored rows or from the rows just inserted.
     */
    public void desglose_hoy(){
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);;
        db = bdhelper.getWritableDatabase();

        //Descargamos los precios de hoy y comprobamos si hay descarga o no
        Calendar c_hoy = Calendar.getInstance();
        utils.appendLog(c_hoy.getTime().toString(), log_enable);
        utils.appendLog("MAINACTIVITY", log_enable);
        utils.appendLog("Desglose hoy", log_enable);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String fecha_hoy = sdf.format(c_hoy.getTime());
        String SQL = "SELECT * FROM precios WHERE dia = '" + fecha_hoy + "'";

        utils.appendLog("Desglose hoy - SQL: "+SQL, log_enable);
        Cursor c1 = null;

        c1 = db.rawQuery(SQL, null);

        utils.appendLog("Total resultados hoy: "+c1.getCount(), log_enable);
        // The tariff chooses which of the three prices goes into each Elementos: the series at
        // index tarifa - 1 after a download, or column 2 + tarifa when reading stored rows.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));
        if(!c1.moveToNext()){
            utils.appendLog("No hay datos de hoy y descargamos", log_enable);
            JSONObject json_hoy = RemoteFetch.getXML_hoy();

            try{
                //IST10
                JSONArray seriesTemporales = json_hoy.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
                JSONObject seriesTemporales_ist10 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10"))
                        seriesTemporales_ist10 = seriesTemporales.getJSONObject(i);
                }

                //IST11
                JSONObject seriesTemporales_ist11 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11"))
                        seriesTemporales_ist11 = seriesTemporales.getJSONObject(i);
                }

                //IST12
                JSONObject seriesTemporales_ist12 = null;
                for (int i = 0; i < seriesTemporales.length(); i++) {
                    if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12"))
                        seriesTemporales_ist12 = seriesTemporales.getJSONObject(i);
                }

                JSONObject periodo_ist10 = seriesTemporales_ist10.getJSONObject("Periodo");
                JSONObject periodo_ist11 = seriesTemporales_ist11.getJSONObject("Periodo");
                JSONObject periodo_ist12 = seriesTemporales_ist12.getJSONObject("Periodo");

                JSONArray intervalo_ist10 = periodo_ist10.getJSONArray("Intervalo");
                JSONArray intervalo_ist11 = periodo_ist11.getJSONArray("Intervalo");
                JSONArray intervalo_ist12 = periodo_ist12.getJSONArray("Intervalo");

                for(int i = 0; i < intervalo_ist10.length(); i++){
                    JSONObject hora_ist10 = intervalo_ist10.getJSONObject(i);
                    JSONObject hora_ist11 = intervalo_ist11.getJSONObject(i);
                    JSONObject hora_ist12 = intervalo_ist12.getJSONObject(i);

                    int orden = Integer.valueOf(hora_ist10.getJSONObject("Pos").getString("v")).intValue() - 1;
                    String hora = "0";
                    if(orden < 10)
                        hora = "0"+String.valueOf(orden);
                    else
                        hora = String.valueOf(orden);
                    SQL = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
                    db.execSQL(SQL, new Object[]{fecha_hoy, hora, hora_ist10.getJSONObject("Ctd").getString("v"),
                            hora_ist11.getJSONObject("Ctd").getString("v"), hora_ist12.getJSONObject("Ctd").getString("v")});
                    utils.appendLog("Desglose hoy: INSERT", log_enable);

                    int last_pk = 0;
                    // The highest _id is taken as the key of the row just inserted and is stored
                    // in the Elementos built below.
                    Cursor cursor = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);

                    if (cursor.moveToFirst()) {
                        last_pk = cursor.getInt(0);
                    }
                    cursor.close();
                    // Array index tarifa - 1 picks the series, so tarifa 2 selects the second one.
                    // A tariff outside 1 to 3 throws here and leaves the loop through the catch.
                    hoy.add(new Elementos(0, last_pk, fecha_hoy, hora, new JSONObject[]{hora_ist10, hora_ist11, hora_ist12}[tarifa - 1].getJSONObject("Ctd").getString("v"), 0, 0));
                }
                utils.appendLog("Desglose hoy - Descarga OK", log_enable);
            }
            catch(Exception e){
                utils.appendLog("Error en desglose hoy: "+e.toString(), log_enable);
            }
        }
        else{
            // A do-while is used because the earlier moveToNext already sits on the first row.
            // Columns are read by position: 0 key, 1 day, 2 hour, 2 + tarifa the price (tarifa 1
            // reads column 3), and 6 and 7 as integers.
            do {
                hoy.add(new Elementos(0, c1.getInt(0), c1.getString(1), c1.getString(2), c1.getString(2 + tarifa), c1.getInt(6), c1.getInt(7)));
            } while(c1.moveToNext());
            utils.appendLog("Desglose hoy - Hay datos, no descargamos y los mostramos", log_enable);
        }
        c1.close();
    }

    /**
     * Works like desglose_hoy for tomorrow, but downloads only when the network is available and
     * the local time is past 20:15. After a download, manana is left as it was; stored rows fill
     * it on a later run.
     */
    public void desglose_manana(){

        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);;
        db = bdhelper.getWritableDatabase();

        //Descargamos los precios de mañana y comprobamos si hay descarga o no
        Calendar c_manana = Calendar.getInstance();
        utils.appendLog(c_manana.getTime().toString(), log_enable);
        utils.appendLog("MAINACTIVITY", log_enable);
        utils.appendLog("Desglose mañana", log_enable);
        c_manana.add(Calendar.DATE, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String fecha_manana = sdf.format(c_manana.getTime());
        String SQL = "SELECT * FROM precios WHERE dia = '" + fecha_manana + "'";

        c_manana.get(Calendar.HOUR_OF_DAY);
        // Adding a day keeps the time of day, so this yields the current hour and minute as a
        // number: 20:30 gives 2030, while 20:15 gives 2015, which does not pass the check.
        sdf = new SimpleDateFormat("HHmm");
        String hora_minuto = sdf.format(c_manana.getTime());
        int hora_descarga = Integer.valueOf(hora_minuto);

        Cursor c1 = null;
        //Comprobamos si hay preciios de mañana
        c1 = db.rawQuery(SQL, null);
        utils.appendLog("Total resultados mañana: "+c1.getCount(), log_enable);
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));
        if(!c1.moveToNext()){
            utils.appendLog("No hay datos de mañana y comprobamos si son mas de las 20:15", log_enable);
            // Both conditions must hold; otherwise nothing is downloaded and manana stays empty
            // for this run.
            if(utils.isNetworkAvailable(mContext) && hora_descarga > 2015){

                utils.appendLog("Son mas de las 20:15 y descargamos", log_enable);
                //Descargamos XML y los guardamos
                JSONObject json_manana = RemoteFetch.getXML_manana();
                try{
                    //IST10
                    JSONArray seriesTemporales = json_manana.getJSONObject("PVPCDesgloseHorario").getJSONArray("SeriesTemporales");
                    JSONObject seriesTemporales_ist10 = null;
                    for (int i = 0; i < seriesTemporales.length(); i++) {
                        if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST10"))
                            seriesTemporales_ist10 = seriesTemporales.getJSONObject(i);
                    }

                    //IST11
                    JSONObject seriesTemporales_ist11 = null;
                    for (int i = 0; i < seriesTemporales.length(); i++) {
                        if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST11"))
                            seriesTemporales_ist11 = seriesTemporales.getJSONObject(i);
                    }

                    //IST12
                    JSONObject seriesTemporales_ist12 = null;
                    for (int i = 0; i < seriesTemporales.length(); i++) {
                        if(seriesTemporales.getJSONObject(i).getJSONObject("IdentificacionSeriesTemporales").get("v").equals("IST12"))
                            seriesTemporales_ist12 = seriesTemporales.getJSONObject(i);
                    }

                    JSONObject periodo_ist10 = seriesTemporales_ist10.getJSONObject("Periodo");
                    JSONObject periodo_ist11 = seriesTemporales_ist11.getJSONObject("Periodo");
                    JSONObject periodo_ist12 = seriesTemporales_ist12.getJSONObject("Periodo");

                    JSONArray intervalo_ist10 = periodo_ist10.getJSONArray("Intervalo");
                    JSONArray intervalo_ist11 = periodo_ist11.getJSONArray("Intervalo");
                    JSONArray intervalo_ist12 = periodo_ist12.getJSONArray("Intervalo");

                    for(int i = 0; i < intervalo_ist10.length(); i++){
                        JSONObject hora_ist10 = intervalo_ist10.getJSONObject(i);
                        JSONObject hora_ist11 = intervalo_ist11.getJSONObject(i);
                        JSONObject hora_ist12 = intervalo_ist12.getJSONObject(i);

                        int orden = Integer.valueOf(hora_ist10.getJSONObject("Pos").getString("v")).intValue() - 1;
                        String hora = "0";
                        if(orden < 10)
                            hora = "0"+String.valueOf(orden);
                        else
                            hora = String.valueOf(orden);
                        SQL = "INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)";
                        db.execSQL(SQL, new Object[]{fecha_manana, hora, hora_ist10.getJSONObject("Ctd").getString("v"),
                                hora_ist11.getJSONObject("Ctd").getString("v"), hora_ist12.getJSONObject("Ctd").getString("v")});
                        utils.appendLog("Desglose mañana: INSERT", log_enable);

                        int last_pk = 0;
                        Cursor cursor = db.rawQuery("SELECT _id FROM precios ORDER BY _id DESC LIMIT 1;", null);

                        if (cursor.moveToFirst()) {
                            last_pk = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    utils.appendLog("Desglose mañana - Descarga OK", log_enable);
                }
                catch(Exception e){
                    utils.appendLog("Error desglose mañana: "+e.toString(), log_enable);
                }
            }
        }
        else{
            do {
                manana.add(new Elementos(0, c1.getInt(0), c1.getString(1), c1.getString(2), c1.getString(2 + tarifa), c1.getInt(6), c1.getInt(7)));
            } while(c1.moveToNext());
            utils.appendLog("Desglose mañana - Hay datos, no descargamos y mostramos", log_enable);
        }
        c1.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            // History opens a Monday-first date picker that reports to onDateSet; the calculator
            // receives the current price; settings opens for a result so that onActivityResult
            // runs on return.
            case R.id.action_historico:
                CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                        .setFirstDayOfWeek(Calendar.MONDAY)
                        .setThemeLight()
                        .setOnDateSetListener
                                (this);
                cdp.show(getSupportFragmentManager(), FRAG_TAG_DATE_PICKER);
                break;
            case R.id.action_calculadora:
                Intent calculadora = new Intent(this, Calculadora.class);
                calculadora.putExtra("precio_actual", this.precio_actual_hora);
                startActivity(calculadora);
                break;
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                // onActivityResult checks only the result code, not this request code.
                startActivityForResult(settings, 0);
                break;
        }

        // Every item, including those handled above, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // Builds "year-MM-DD" from the picker values. The month arrives zero-based, so one is
        // added and single digits are padded: monthOfYear 2 and day 5 give "03" and "05".
        Intent historico = new Intent(this, Historico.class);

        String s_monthOfYear = String.valueOf(monthOfYear+1);
        String s_dayOfMonth = String.valueOf(dayOfMonth);

        if(monthOfYear+1<10)
            s_monthOfYear = "0" + s_monthOfYear;
        if(dayOfMonth<10)
            s_dayOfMonth = "0" + s_dayOfMonth;

        String fecha = year+"-"+s_monthOfYear+"-"+s_dayOfMonth;
        historico.putExtra("fecha", fecha);
        startActivity(historico);
    }

    /**
     * This checks for the custom_alarm table in "dbprecio.db" and leaves db pointing at that
     * database.
     */
    public boolean isTableExists(){

        bdhelper = new BDHelper(mContext, "dbprecio.db", null, 1);;
        db = bdhelper.getWritableDatabase();

        String query = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = 'custom_alarm'";

        Cursor cursor = db.rawQuery(query, null);

        // count(*) always returns one row; the table exists only if the count is positive
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is what the settings screen returns when the user backs out of it.
        if (resultCode == RESULT_CANCELED) {
            //Hemos regresado de las preferencias

            if(hoy.size()>0){
                //Comprobamos si tenemos configurado notificaciones de hora barata.
                if(utils.getNotificacion(mContext)){
                    // This intent carries the price extra. The lookup just below uses a bare
                    // intent, which still matches because PendingIntent matching ignores extras.
                    Intent intNotificacion = new Intent(this, AlarmReceiver.class);
                    //NOTIFICACION - Configuramos la notificacion de alarma para la hora mas barata.
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
                    boolean alarmUp = (sender != null);
                    if (alarmUp)
                    {

                    }
                    else{
                        //Try to find the cheaper hour in today
                        String hora_min = hoy.get(0).getHora();
                        // A linear scan for the lowest price; strict less-than keeps the earliest
                        // hour on ties. For example, prices 0.12, 0.09 and 0.09 at hours 00, 01
                        // and 02 give hour 01.
                        double min_dato = Double.parseDouble(hoy.get(0).getPrecio());

                        for(int i = 1; i < hoy.size(); i++){
                            double precio = Double.parseDouble(hoy.get(i).getPrecio());
                            if(precio < min_dato){
                                min_dato = precio;
                                hora_min = hoy.get(i).getHora();
                            }
                        }
                        int mas_barata = Integer.valueOf(hora_min).intValue();
                        intNotificacion.putExtra("precio", min_dato);
                        Calendar cal = Calendar.getInstance();
                        Calendar calendar = (Calendar) cal.clone();

                        int hora_posicion = Integer.valueOf(new SimpleDateFormat("HH").format(cal.getTime()));
                        // Start and end have the colon removed and are parsed, so "8:30" becomes
                        // 830. The cheapest hour is multiplied by 100 for the comparison, so hour
                        // 9 becomes 900.
                        int inicio = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int fin = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                        int mas_barata_inicio = mas_barata*100;

                        if(mas_barata_inicio >= inicio && mas_barata_inicio <= fin){
                            //Si la hora más barata está dentro del rango de inicio y fin, continuamos
                            if(hora_posicion < mas_barata){
                                //Solo programamos la alarma si ya no han pasado las horas de la más barata
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                // A one-shot alarm today at the cheapest hour, on the hour. It is
                                // set only when the current hour is strictly earlier, so at 9:xx
                                // with hour 9 cheapest nothing is scheduled.
                                calendar.set(Calendar.HOUR_OF_DAY, mas_barata);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                // FLAG_UPDATE_CURRENT replaces the extras of any matching
                                // PendingIntent with the new price.
                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA,
                                        intNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP wakes the device when the trigger time arrives.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                            }
                        }
                    }
                }
                else{
                    //Desactivamos las alarmas de hora barata
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_BARATA, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
                    // Cancelling both the alarm and the PendingIntent makes the next
                    // FLAG_NO_CREATE lookup return null, so re-enabling the option schedules a
                    // fresh alarm.
                    boolean alarmUp = (sender != null);
                    if (alarmUp)
                    {
                        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }
                }

                // Mirrors the cheapest-hour block for the dearest hour, using AlarmReceiverCara
                // and ID_ALARMA_CARA; strict greater-than keeps the earliest hour on ties.
                if(utils.getNotificacionCara(mContext)){
                    Intent intNotificacion = new Intent(this, AlarmReceiverCara.class);
                    //NOTIFICACION - Configuramos la notificacion de alarma para la hora mas cara.
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, new Intent(this, AlarmReceiverCara.class), PendingIntent.FLAG_NO_CREATE);
                    boolean alarmUp = (sender != null);
                    if (alarmUp)
                    {

                    }
                    else{
                        //Try to find the more expensive hour in today
                        String hora_max = hoy.get(0).getHora();
                        double max_dato = Double.parseDouble(hoy.get(0).getPrecio());

                        for(int i = 1; i < hoy.size(); i++){
                            double precio = Double.parseDouble(hoy.get(i).getPrecio());
                            if(precio > max_dato){
                                max_dato = precio;
                                hora_max = hoy.get(i).getHora();
                            }
                        }
                        int mas_cara = Integer.valueOf(hora_max).intValue();
                        intNotificacion.putExtra("precio", max_dato);
                        Calendar cal = Calendar.getInstance();
                        Calendar calendar = (Calendar) cal.clone();

                        int hora_posicion = Integer.valueOf(new SimpleDateFormat("HH").format(cal.getTime()));
                        int inicio = Integer.valueOf(utils.getInicio(mContext).replace(":",""));
                        int fin = Integer.valueOf(utils.getFin(mContext).replace(":",""));
                        int mas_cara_inicio = mas_cara*100;

                        if(mas_cara_inicio >= inicio && mas_cara_inicio <= fin){
                            //Si la hora más cara está dentro del rango de inicio y fin, continuamos
                            if(hora_posicion < mas_cara){
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, mas_cara);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA,
                                        intNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                            }
                        }
                    }
                }
                else{
                    //Desactivamos las alarmas de hora cara
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_CARA, new Intent(this, AlarmReceiverCara.class), PendingIntent.FLAG_NO_CREATE);
                    // Same cancel pattern as the cheapest-hour alarm, so that a later lookup finds
                    // nothing.
                    boolean alarmUp = (sender != null);
                    if (alarmUp)
                    {
                        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                        sender.cancel();
                    }
                }
            }

            // When the stored tariff differs from the one last applied, the pager is rebuilt on
            // the graphs adapter, moved to the middle tab, the subtitle shows the new tariff name,
            // and tarifa_actual is updated.
            if(Integer.valueOf(utils.getTarifa(mContext)).intValue() != tarifa_actual){
                //La tarifa ha cambiado: recargamos las graficas y el subtitulo
                pager.setAdapter(null);
                pager.setAdapter(adapterGraphs);
                pager.setOffscreenPageLimit(Numboftabs);
                adapter.notifyDataSetChanged();
                pager.setCurrentItem(1);
                getSupportActionBar().setSubtitle(utils.getTarifaNombre(Integer.valueOf(utils.getTarifa(mContext)).intValue()));
                tarifa_actual = Integer.valueOf(utils.getTarifa(mContext)).intValue();
            }

            //Autoupdate for tomorrow prices
            PendingIntent sender;
            // The daily refresh is scheduled only if no alarm already exists for ID_ALARMA_UPDATE,
            // so repeated visits to settings do not reset it.
            if(utils.getAutoUpdate(mContext)){
                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_UPDATE,
                        new Intent(mContext, UpdateTomorrow.class), PendingIntent.FLAG_NO_CREATE);
                boolean alarmUp = (sender != null);
                if (alarmUp){

                }
                else{
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // The first trigger is 21:00 today, repeating daily. If that time has already
                    // passed, AlarmManager delivers the first one right away; RTC does not wake
                    // the device, so delivery waits until it is awake.
                    cal.set(Calendar.HOUR_OF_DAY, 21);
                    cal.set(Calendar.MINUTE, 00);
                    cal.set(Calendar.SECOND, 00);

                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Intent intDescarga = new Intent(MainActivity.this, UpdateTomorrow.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID_ALARMA_UPDATE, intDescarga , PendingIntent.FLAG_UPDATE_CURRENT);

                    alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                }
            }else{
                //Cancelamos la descarga automatica del dia siguiente
                sender = PendingIntent.getBroadcast(mContext, ID_ALARMA_UPDATE, new Intent(mContext, UpdateTomorrow.class), PendingIntent.FLAG_NO_CREATE);
                // Cancels both the repeating alarm and its PendingIntent, so enabling auto update
                // later creates it again.
                boolean alarmUp = (sender != null);
                if (alarmUp)
                {
                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(sender);
                    sender.cancel();
                }
            }
        }
    }


    /**
     * Runs the three day methods off the UI thread behind a progress dialog, then installs the
     * graphs adapter and links the tabs.
     */
    private class LoadAsyncXML extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task object is created, which is why mContext must already be set at that
         * point.
         */
        ProgressDialog pb = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pb.setMessage("Actualizando información");
            pb.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both branches call the same three methods in the same order. The forced branch first
            // wipes the databases and clears the flag at the end, so the next run reads from the
            // cache again.
            if(!force_update){
                desglose_ayer();
                desglose_hoy();
                desglose_manana();
            }else{//Forzamos la actualización de precios ayer, hoy y mañana.
                //Aqui borramos las bases de datos para forzar la descarga de precios
                utils.deleteBBDD(MainActivity.this, force_update);

                desglose_ayer();
                desglose_hoy();
                desglose_manana();

                force_update = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v){

            // onPostExecute already runs on the UI thread, so runOnUiThread executes the Runnable
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pager.setAdapter(adapterGraphs);
                    // Linking the tabs after the adapter is set lets the tabs take their titles
                    // from that adapter.
                    tabs.setupWithViewPager(pager);
                    pager.setCurrentItem(1);
                }
            });

            // dismiss can throw when the activity's window is already gone, for example after back
            // ended the activity mid-download; the error is only logged.
            try {
                if (pb.isShowing()) {
                    pb.dismiss();
                }
            }catch(Exception e){
                Log.e("DIALOG", "Error onDismis: "+e.toString());
            }
        }
    }
}
