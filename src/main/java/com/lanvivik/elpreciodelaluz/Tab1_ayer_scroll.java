/*
 * Shows yesterday's hourly prices in a RecyclerView. onCreateView stores the context in a static
 * field and passes the inflated root to setupRecyclerView. setupRecyclerView loads yesterday's
 * rows through renderListView2, works out the cheapest hour, the dearest hour and the average
 * price, and gives them to a RecyclerAdapter. renderListView2 reads the SQLite table precios into
 * a static list that all instances share, and closes the database before returning it.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tab1_ayer_scroll extends Fragment {

    static List<Elementos> elementos_ayer = new ArrayList<Elementos>();
    public static ListView listView_ayer;
    static TextView precio_medio, hora_barata, hora_cara;
    static Context mContext;
    BDHelper bdhelper;
    SQLiteDatabase db;
    Utils utils = new Utils();

    /**
     * Builds the fragment with an empty arguments Bundle.
     */
    public static Tab1_ayer_scroll createInstance() {
        Tab1_ayer_scroll fragment = new Tab1_ayer_scroll();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView
            (final LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab2_hoy_scroll, container, false);

        mContext = container.getContext();
        // The cast requires the layout's root view to be the RecyclerView itself, otherwise it
        // throws ClassCastException.
        setupRecyclerView((RecyclerView) rootView);


        return rootView;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        List<Elementos> elementos = renderListView2();
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // If yesterday has no rows, no adapter is set and the list stays empty.
        if (elementos.size() > 0) {
            double media = 0;
            for (int i = 0; i < elementos.size(); i++) {
                media += Double.parseDouble(elementos.get(i).getPrecio());
            }


            //Precio barato indexofSmallest
            String barata = elementos.get(0).getHora();
            double preciobarato = Double.parseDouble(elementos.get(0).getPrecio());

            for (int i = 1; i < elementos.size(); i++) {
                double preciohora = Double.parseDouble(elementos.get(i).getPrecio());

                // The strict < keeps the first of equal lowest prices, and the > test below keeps
                // the first highest price in the same way.
                if (preciohora < preciobarato) {
                    barata = elementos.get(i).getHora();
                    preciobarato = preciohora;
                }

            }

            // The hour string must be an integer such as "5", or valueOf throws
            // NumberFormatException.
            int Intbarata = Integer.valueOf(barata);


            //indexofLargest
            String cara = elementos.get(0).getHora();
            double precioCaro = Double.parseDouble(elementos.get(0).getPrecio());

            for (int i = 1; i < elementos.size(); i++) {
                double preciohora = Double.parseDouble(elementos.get(i).getPrecio());

                if (preciohora > precioCaro) {
                    cara = elementos.get(i).getHora();
                    precioCaro = preciohora;

                }

            }

            int Intcara = Integer.valueOf(cara);



            //Calcular valor medio
            media = media / 24.0;

            // renderListView2 clears and refills the same static list it returned earlier, so the
            // adapter receives that same list object, reloaded.
            recyclerView.setAdapter(new RecyclerAdapter(mContext, renderListView2(), media, Intbarata, Intcara, true, false, false, tarifa, false));
        }
    }


    public List<Elementos> renderListView2(){
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);
        db = bdhelper.getWritableDatabase();



        Calendar calendar = Calendar.getInstance();
        // Moves back one day so that, formatted as yyyyMMdd, the date matches the dia column of
        // yesterday's rows.
        calendar.add(Calendar.DATE, -1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String dia = dateFormat.format(calendar.getTime());

        String selectQuery = "SELECT * FROM precios WHERE dia = '"+dia+"'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        elementos_ayer.clear();
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));


        if (cursor.moveToFirst()){
            do {
                // The price is read from column 2 + tarifa, so tarifa 1 reads column 3.
                elementos_ayer.add(new Elementos(0, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(2 + tarifa), cursor.getInt(6), cursor.getInt(7)));
            } while(cursor.moveToNext());
        }
        bdhelper.close();
        db.close();
        return elementos_ayer;



    }
}
