/*
 * Shows tomorrow's hourly prices, or a no-data panel when none are stored. onCreateView binds the
 * views into static fields, calls utils.getManana with the context, and then calls
 * renderListView2. renderListView2 queries tomorrow's rows into the shared static list and passes
 * them to the static renderListView. renderListView fills the cheapest hour, the most expensive
 * hour and the daily average, and switches visibility between the list and the text_sin_datos
 * panel. The static views must be bound by onCreateView before renderListView runs.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tab3_manana extends Fragment {

    BDHelper bdhelper;
    SQLiteDatabase db;
    public static ListView listView_manana;

    Utils utils = new Utils();

    static TextView hora_barata;
    static TextView hora_cara;
    static TextView precio_medio;
    static LinearLayout text_sin_datos;

    static Context mContext ;
    /**
     * renderListView2 clears this static list at its start and refills it, so it always reflects
     * the latest query.
     */
    static List<Elementos> elementos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab3_manana_nuevo, container, false);
        mContext = container.getContext();

        listView_manana = rootView.findViewById(R.id.list_manana);
        precio_medio = rootView.findViewById(R.id.txt_precio_medio);
        hora_barata = rootView.findViewById(R.id.txt_hora_barata);
        hora_cara = rootView.findViewById(R.id.txt_hora_cara);
        text_sin_datos = rootView.findViewById(R.id.text_sin_datos);

        utils.getManana(mContext);
        renderListView2();
        Log.d("TAB3", "Entramos en tab3");
        return rootView;
    }

    /**
     * Within this class, this is the only method that switches visibility between the list and the
     * no-data panel.
     */
    public static void renderListView(List<Elementos> elementos, int tarifa) {

        if (elementos.size() > 0) {

            //Daily average
            double dailyPriceTotal = 0.0;
            // All prices are summed and later divided by 24, so 24 rows summing 2.4 give a daily
            // average of 0.1.
            for ( int i = 0 ; i < elementos.size() ; i++ ) {
                dailyPriceTotal = dailyPriceTotal + Double.parseDouble(elementos.get(i).getPrecio()) ;
            }

            //Search lowest price hour
            int index = 0;
            String cheapestInLoop = elementos.get(index).getHora();
            double cheapestPriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            // Unlike Tab2_hoy, prices of "0" are not skipped here, and the strict < keeps the
            // earliest of equal-priced hours.
            for (int i = (index + 1); i < elementos.size(); i++) {
                double thisPrice = Double.parseDouble(elementos.get(i).getPrecio());
                if (thisPrice < cheapestPriceLoop) {
                    cheapestInLoop = elementos.get(i).getHora();
                    cheapestPriceLoop = thisPrice;
                }
            }
            final int cheapest2 = Integer.valueOf(cheapestInLoop);
            // The hour is printed as a span, so hour 23 shows " 23 - 24 h".
            hora_barata.setText(" " + cheapest2 + " - " + (cheapest2 + 1) + " h");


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
            hora_cara.setText(" " + highest2 + " - " + (highest2 + 1) + " h");

            double dailyPrice = dailyPriceTotal/24 ;

            // At most four decimals, so 0.123456 shows as "0.1235".
            String dailyPrice2 = new DecimalFormat("#.####").format(dailyPrice);

            precio_medio.setText(" " + dailyPrice2 + " €/kWh");
            // The last three boolean arguments before tarifa are false, false, true here, where
            // Tab2_hoy passes false, true, false.
            final ListAdapter listAdapter = new ListAdapter(mContext, elementos, dailyPrice, cheapest2, highest2, false, false, true, tarifa, false);
            listView_manana.setAdapter(listAdapter);

            // Data is present, so the panel is hidden and the list shown, which undoes any earlier
            // empty state.
            text_sin_datos.setVisibility(View.GONE);
            listView_manana.setVisibility(View.VISIBLE);
        } else {
            // With no rows, the list is hidden but any adapter set earlier is left attached.
            Log.d("TAB3", "No hay datos");
            text_sin_datos.setVisibility(View.VISIBLE);
            listView_manana.setVisibility(View.GONE);
        }
    }

    public void renderListView2() {

        Log.d("TAB3", "Entramos en renderlistview2");
        elementos.clear();
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2) ;
        db = bdhelper.getWritableDatabase();

        Calendar calObj = Calendar.getInstance();
        // Calendar carries the added day over month and year ends, so the last day of a month
        // becomes the first day of the next.
        calObj.add(Calendar.DAY_OF_MONTH, 1);

        String dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd").format(calObj.getTime());
        String consulta = "SELECT * FROM precios WHERE dia = " + "'" + dateYYYYMMDD + "'";

        Cursor miCursor = db.rawQuery(consulta,null);

        Log.d("TAB3", "Elementos en tabla: " + miCursor.getCount());

        int tarifa = Integer.valueOf(utils.getTarifa(mContext)) ;

        // An empty result leaves the list empty, and renderListView then shows the no-data panel.
        if (miCursor.getCount() > 0) {

            if (miCursor.moveToFirst()) {

                do {
                    // The price is read from column 2 + tarifa, so tarifa 2 reads column 4.
                    // Columns 0, 1, 2, 6 and 7 fill the other arguments.
                    elementos.add(new Elementos(0, miCursor.getInt(0), miCursor.getString(1), miCursor.getString(2), miCursor.getString(2 + tarifa), miCursor.getInt(6), miCursor.getInt(7)));
                } while (miCursor.moveToNext());
            }
        }
        miCursor.close();

        renderListView(elementos, tarifa);
    }

}
