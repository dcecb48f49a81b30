/*
 * Shows tomorrow's hourly prices in a RecyclerView. onCreateView inflates the same tab2_hoy_scroll
 * layout used for today, stores the context in a static field and calls setupRecyclerView.
 * setupRecyclerView reads tomorrow's rows through renderListView2, computes the cheapest hour, the
 * most expensive hour and the daily average, and sets a RecyclerAdapter. The row list is a static
 * field shared by every instance and refilled by each query.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tab3_manana_scroll extends Fragment {

    BDHelper bdhelper;
    SQLiteDatabase db;
    public static ListView listView_manana;

    Utils utils = new Utils();

    static LinearLayout aviso;
    static TextView hora_barata;
    static TextView hora_cara;
    static TextView precio_medio;
    static Context mContext ;
    /**
     * renderListView2 clears and returns this same object, so every caller holds one list that
     * each later call refills in place.
     */
    static List<Elementos> elementos = new ArrayList<>();

    public static Tab3_manana_scroll createInstance() {
        Tab3_manana_scroll fragment =  new Tab3_manana_scroll();
        Bundle bundle = new Bundle();
        fragment.setArguments (bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView rootView = (RecyclerView) inflater.inflate(R.layout.tab2_hoy_scroll, container, false);
        mContext = container.getContext();

        setupRecyclerView(rootView);

        return rootView;
    }

    private void setupRecyclerView(RecyclerView rootView) {

        // This local variable shadows the static field but refers to the same list object.
        List<Elementos> elementos = renderListView2();

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        rootView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The sum below is divided by 24 whatever the row count, so 24 rows summing 4.8 give 0.2.
        if (elementos.size() > 0) {

            //Daily average
            double dailyPriceTotal = 0.0;
            for ( int i = 0 ; i < elementos.size() ; i++ )
                dailyPriceTotal += Double.parseDouble(elementos.get(i).getPrecio());

            //Search lowest price hour
            int index = 0;
            String cheapestInLoop = elementos.get(index).getHora();
            double cheapestPriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            // No price is skipped here, and the strict < keeps the earliest hour when prices tie.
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


            double dailyPrice = dailyPriceTotal/24 ;

            // The second renderListView2 call clears and refills the shared list in place, so the
            // adapter and the local variable see the same contents.
            rootView.setAdapter(new RecyclerAdapter(mContext, renderListView2(), dailyPrice, cheapest2, highest2, false, false, true, tarifa, false));
        } else if (aviso != null) {
            aviso.setVisibility(View.VISIBLE);
        }

    }

    public List<Elementos> renderListView2() {

        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2) ;
        db = bdhelper.getWritableDatabase();

        Calendar calObj = Calendar.getInstance();
        // Adding one day rolls over month and year ends through Calendar.
        calObj.add(Calendar.DAY_OF_MONTH, 1);

        String dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd").format(calObj.getTime());
        String consulta = "SELECT * FROM precios WHERE dia = " + "'" + dateYYYYMMDD + "'";

        Cursor miCursor = db.rawQuery(consulta,null);

        elementos.clear();

        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        // On an empty result moveToFirst returns false, so the shared list stays empty after the
        // clear above.
        if (miCursor.moveToFirst()) {

            do {
                elementos.add(new Elementos(0, miCursor.getInt(0), miCursor.getString(1), miCursor.getString(2), miCursor.getString(2 + tarifa), miCursor.getInt(6), miCursor.getInt(7)));
            } while (miCursor.moveToNext());
        }
        miCursor.close();

        // The helper and the database are closed before returning, so each call opens them again.
        bdhelper.close();
        db.close();

        return elementos;
    }


}
