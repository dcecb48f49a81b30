/*
 * Shows today's hourly electricity prices in a list, with the cheapest hour, the most expensive
 * hour and the daily average shown above it. onCreateView binds the views into static fields and
 * then calls renderListView2. That method reads today's rows from the precios table of the local
 * SQLite database into the shared static list and passes them to the static renderListView.
 * Because renderListView writes to static views and uses the static context, it only works after
 * onCreateView has run at least once.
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Tab2_hoy extends Fragment {

    BDHelper bdhelper;
    SQLiteDatabase db;
    public static ListView listView_hoy;

    Utils utils = new Utils();

    /**
     * These fields are static so the static renderListView can reach them, and each onCreateView
     * call overwrites them with the newly inflated views.
     */
    static TextView hora_barata;
    static TextView hora_cara;
    static TextView precio_medio;
    static Context mContext ;
    /**
     * renderListView2 clears and refills this shared list on every call, so it holds only the rows
     * of the latest query.
     */
    static List<Elementos> elementos_hoy = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab2_hoy_nuevo, container, false);
        mContext = container.getContext() ;

        listView_hoy = rootView.findViewById(R.id.list_hoy);
        precio_medio = rootView.findViewById(R.id.txt_precio_medio);
        hora_barata = rootView.findViewById(R.id.txt_hora_barata);
        hora_cara = rootView.findViewById(R.id.txt_hora_cara);

        renderListView2();

        return rootView;
    }
    /**
     * An empty list does nothing, so the header texts and the adapter stay as they were.
     */
    public static void renderListView(List<Elementos> elementos, int tarifa) {
        if (elementos.size() > 0) {

            //Search lowest price hour
            int index = 0;
            String cheapestInLoop = elementos.get(index).getHora();
            double cheapestPriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            // The first row's price is the starting value even if it is "0", but later prices
            // equal to the string "0" are skipped. Because the test is a strict <, ties keep the
            // earliest hour: prices 0.10, 0.08, 0.08 at hours 0, 1, 2 give hour 1.
            for (int i = (index + 1); i < elementos.size(); i++) {
                if (!elementos.get(i).getPrecio().equals("0")) {
                    double thisPrice = Double.parseDouble(elementos.get(i).getPrecio());
                    if (thisPrice < cheapestPriceLoop) {
                        cheapestInLoop = elementos.get(i).getHora();
                        cheapestPriceLoop = thisPrice;
                    }
                }
            }
            final int cheapest2 = Integer.valueOf(cheapestInLoop);
            // The hour is shown as a one-hour span, so hour 3 prints " 3 - 4 h".
            hora_barata.setText(" " + cheapest2 + " - " + (cheapest2 + 1) + " h");


            //Search higher price hour
            index = 0;
            String mostExpensiveInLoop = elementos.get(index).getHora();
            double mostExpensivePriceLoop = Double.parseDouble(elementos.get(index).getPrecio());
            // Unlike the cheapest search, this search skips no price, and ties again keep the
            // earliest hour.
            for (int i = (index + 1); i < elementos.size(); i++) {
                double thisPrice = Double.parseDouble(elementos.get(i).getPrecio());
                if (thisPrice > mostExpensivePriceLoop) {
                    mostExpensiveInLoop = elementos.get(i).getHora();
                    mostExpensivePriceLoop = thisPrice;
                }
            }
            final int highest2 = Integer.valueOf(mostExpensiveInLoop);
            hora_cara.setText(" " + highest2 + " - " + (highest2 + 1) + " h");

            //Daily average
            double dailyPriceTotal = 0.0;

            for ( int i = 0 ; i < elementos.size() ; i++ ) {
                dailyPriceTotal = dailyPriceTotal + Double.parseDouble(elementos.get(i).getPrecio()) ;
            }

            // The total is divided by 24 whatever the row count, so 24 rows summing 3.0 give
            // 0.125.
            double dailyPrice = dailyPriceTotal/24 ;

            // At most four decimals, so 0.123456 shows as "0.1235"; the separator follows the
            // default locale.
            String dailyPrice2 = new DecimalFormat("#.####").format(dailyPrice);

            precio_medio.setText(" " + dailyPrice2 + " €/kWh");
            final ListAdapter listAdapter = new ListAdapter(mContext, elementos, dailyPrice, cheapest2, highest2, false, true, false, tarifa, false);
            listView_hoy.setAdapter(listAdapter);

            Calendar calendar = Calendar.getInstance();
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            listView_hoy.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // List position is treated as the hour of day, so at 14:30 position 14 is scrolled to
            // and checked in single-choice mode.
            listView_hoy.setSelection(hour);
            listView_hoy.setItemChecked(hour, true);

        }

    }

    public void renderListView2() {

        // The database dbprecios.db is opened at version 2 through BDHelper, using the static
        // context stored by onCreateView.
        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2) ;
        db = bdhelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();

        // Rows are matched on an eight-digit year-month-day string built from the device's current
        // date in the default time zone.
        String dateYYYYMMDD = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String consulta = "SELECT * FROM precios WHERE dia = " + "'" + dateYYYYMMDD + "'";

        Cursor miCursor2 = db.rawQuery(consulta, null);

        elementos_hoy.clear();

        // The tariff from Utils is parsed as an int, and a non-numeric value throws
        // NumberFormatException.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));

        if (miCursor2.moveToFirst()) {

            do {
                // The price is read from column 2 + tarifa, so tarifa 1 reads column 3 and tarifa
                // 3 reads column 5. Columns 0, 1, 2, 6 and 7 fill the other constructor arguments.
                elementos_hoy.add(new Elementos(0, miCursor2.getInt(0), miCursor2.getString(1), miCursor2.getString(2), miCursor2.getString(2 + tarifa), miCursor2.getInt(6), miCursor2.getInt(7)));
            } while (miCursor2.moveToNext());
        }
        miCursor2.close();

        renderListView(elementos_hoy, tarifa);
    }

}
