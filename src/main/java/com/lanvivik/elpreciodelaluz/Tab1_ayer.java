/*
 * Shows yesterday's hourly electricity prices. onCreateView stores the list, the three summary
 * text views and the context in static fields, then calls renderListView2. renderListView2 reads
 * yesterday's rows from the SQLite table precios into a shared static list and passes it to
 * renderListView. renderListView finds the cheapest and dearest hours and the average price, then
 * fills the text views and a ListAdapter. renderListView uses only the static views and context,
 * so it can run only after onCreateView has assigned them.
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

public class Tab1_ayer extends Fragment {

    /**
     * Static, so all instances share this one list, and each call to renderListView2 clears and
     * refills it.
     */
    static List<Elementos> elementos_ayer = new ArrayList<Elementos>();
    public static ListView listView_ayer;
    static TextView precio_medio, hora_barata, hora_cara;
    static Context mContext;
    BDHelper bdhelper;
    SQLiteDatabase db;
    Utils utils = new Utils();

    @Override
    public View onCreateView
            (final LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab1_ayer_nuevo, container, false);

        // Set before renderListView2 runs, because that method needs it to open the database and
        // read the tarifa setting.
        mContext = container.getContext();

        listView_ayer = (ListView) rootView.findViewById(R.id.list_ayer);
        precio_medio = (TextView) rootView.findViewById(R.id.txt_precio_medio);
        hora_barata = (TextView) rootView.findViewById(R.id.txt_hora_barata);
        hora_cara = (TextView) rootView.findViewById(R.id.txt_hora_cara);

        renderListView2();

        return rootView;
    }



    /**
     * An empty list does nothing and leaves the views as they were. Every precio must parse as a
     * double and every hora as an int, or parsing throws.
     */
    public static void renderListView(List<Elementos> elementos, int tarifa){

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

                // The strict comparison keeps the earliest hour on ties, so prices 0.12, 0.08,
                // 0.08 pick the second row.
                if (preciohora < preciobarato) {
                    barata = elementos.get(i).getHora();
                    preciobarato = preciohora;
                }

            }

            int Intbarata = Integer.valueOf(barata);
            // An hour of 5 shows as " 5 - 6 h".
            hora_barata.setText(" "+Intbarata+" - "+(Intbarata+1)+" h");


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
            hora_cara.setText(" "+Intcara+" - "+(Intcara+1)+" h");



            //Calcular valor medio
            media = media / 24.0;
            // Shows up to four decimals and drops trailing zeros, so 0.123456 shows as 0.1235.
            DecimalFormat df = new DecimalFormat("#.####");

            precio_medio.setText(" " + df.format(media) + " €/kWh");


            ListAdapter adapter = new ListAdapter(mContext, elementos, media, Intbarata, Intcara, true, false, false, tarifa, false);
            listView_ayer.setAdapter(adapter);

        }
    }

    public void renderListView2(){

        bdhelper = new BDHelper(mContext, "dbprecios.db", null, 2);
        db = bdhelper.getWritableDatabase();



        Calendar calendar = Calendar.getInstance();
        // Steps back one day so that the yyyyMMdd string matches yesterday's rows in column dia.
        calendar.add(Calendar.DATE, -1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String dia = dateFormat.format(calendar.getTime());

        String selectQuery = "SELECT * FROM precios WHERE dia = '"+dia+"'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        elementos_ayer.clear();
        // The stored tarifa setting must parse as an int, because it selects which column holds
        // the price.
        int tarifa = Integer.valueOf(utils.getTarifa(mContext));


        if (cursor.moveToFirst()){
            do {
                // The price is read from column 2 + tarifa, so tarifa 1 reads column 3.
                elementos_ayer.add(new Elementos(0, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(2 + tarifa), cursor.getInt(6), cursor.getInt(7)));
            } while(cursor.moveToNext());
        }
        cursor.close();
        renderListView(elementos_ayer, tarifa);


    }
}
