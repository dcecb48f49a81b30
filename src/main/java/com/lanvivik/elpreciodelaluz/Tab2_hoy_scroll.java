/*
 * Shows today's hourly prices in a RecyclerView. onCreateView stores the container's context in a
 * static field and builds the list through setupRecyclerView. setupRecyclerView queries today's
 * rows with renderListView2, works out the cheapest hour, the most expensive hour and the daily
 * average, and passes them to a RecyclerAdapter. Unlike Tab2_hoy, it fills no header texts and
 * preselects no row.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tab2_hoy_scroll extends Fragment {

    BDHelper bdhelper;
    SQLiteDatabase db;

    Utils utils = new Utils();

    static Context mContext ;

    /**
     * This factory attaches an empty argument Bundle to a new instance.
     */
    public static Tab2_hoy_scroll createInstance() {
        Tab2_hoy_scroll fragment =  new Tab2_hoy_scroll();
        Bundle bundle = new Bundle();
        fragment.setArguments (bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of the inflated layout must itself be a RecyclerView, or this cast throws
        // ClassCastException.
        RecyclerView rootView = (RecyclerView) inflater.inflate(R.layout.tab2_hoy_scroll, container, false);

        mContext = container.getContext();

        setupRecyclerView(rootView);
        return rootView;
    }

    private void setupRecyclerView(RecyclerView rootView) {

        // mContext must already be set here, since both renderListView2 and getTarifa use it.
        List<Elementos> elementos = renderListView2();

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        rootView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // If today has no rows, the adapter is never set and the RecyclerView stays empty.
        if (elementos.size() > 0) {

            //Search lowest price hour
            int index = 0;
            String cheapestInLoop = elementos.get(index).getHora();
            double cheapestPriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            // Every price takes part here, zeros included, and the strict < keeps the earliest
            // hour on ties.
            for (int i = (index + 1); i < elementos.size(); i++) {
                double thisPrice = Double.parseDouble(elementos.get(i).getPrecio());
                if (thisPrice < cheapestPriceLoop) {
                    cheapestInLoop = elementos.get(i).getHora();
                    cheapestPriceLoop = thisPrice;
                }
            }
            final int cheapest2 = Integer.valueOf(cheapestInLoop);

            //Search higher price hour
            index = 0;
            String mostExpensiveInLoop = elementos.get(index).getHora();
            double mostExpensivePriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            for (int i = (index + 1); i < elementos.size(); i++) {
                double thisPrice = Double.parseDouble(elementos.get(i).getPrecio());
                if (thisPrice > mostExpensivePriceLoop) {
                    mostExpensiveInLoop = elementos.get(i).getHora();
                    mostExpensivePriceLoop = thisPrice;
                }
            }
            final int highest2 = Integer.valueOf(mostExpensiveInLoop);

            //Daily average
            double dailyPriceTotal = 0.0;

            for ( int i = 0 ; i < elementos.size() ; i++ ) {
                dailyPriceTotal = dailyPriceTotal + Double.parseDouble(elementos.get(i).getPrecio()) ;
            }

            // The sum is divided by 24 regardless of how many rows came back, so 24 rows summing
            // 2.4 give 0.1.
            double dailyPrice = dailyPriceTotal/24 ;

            // The adapter receives the result of a second renderListView2 call, which is a fresh
            // query, not the elementos list used for the figures above.
            rootView.setAdapter(new RecyclerAdapter(mContext, renderListView2(), dailyPrice, cheapest2, highest2, false, true, false, tarifa, false));
        }

    }

    public List<Elementos> renderListView2() {

        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2) ;
        db = bdhelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();

        String dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String consulta = "SELECT * FROM precios WHERE dia = " + "'" + dateYYYYMMDD + "'";

        Cursor miCursor2 = db.rawQuery(consulta, null);

        // Each call builds a new list, so results from separate calls do not share state.
        List<Elementos> elementos_hoy = new ArrayList<>();

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        if (miCursor2.moveToFirst()) {

            do {
                elementos_hoy.add(new Elementos(0, miCursor2.getInt(0), miCursor2.getString(1), miCursor2.getString(2), miCursor2.getString(2 + tarifa), miCursor2.getInt(6), miCursor2.getInt(7)));
            } while (miCursor2.moveToNext());
        }
        miCursor2.close();

        // Both the helper and the database are closed before the list is returned.
        bdhelper.close();
        db.close();

        return elementos_hoy;
    }

}
