/*
 * Drives the app's screens through Robolectric against the local archive server that TestArchive
 * starts in setUp and stops in tearDown. The screens covered are the cost calculator opened from
 * MainActivity's menu, the view of a past day and the view of tomorrow, each with a column chart
 * and an hourly list. Activities are built with open(), which runs them to resumed and then drains
 * the main looper, and click() drains it too, so fetched data and redraws are in place before the
 * assertions read the views. bound() and row() read the list through a single bound view holder,
 * and bars() reads the chart's columns.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
    }

    @After
    public void tearDown() {
        TestArchive.stop();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        TestArchive.idle();
        return a;
    }

    /** A row of the activity's list, bound to each position in turn, as when it is recycled. */
    static View bound(Activity a, int... positions) {
        // Asserts one row per hour, then creates a single holder and binds it to each position in
        // turn. Any state an earlier position leaves behind shows up if a later bind does not
        // reset it.
        RecyclerView.Adapter adapter = ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter();
        assertEquals(24, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(a.findViewById(R.id.recyclerView), 0);
        for (int position : positions) {
            adapter.bindViewHolder(holder, position);
        }
        return holder.itemView;
    }

    /** The price text of a row of the activity's list. */
    static String row(Activity a, int position) {
        return ((TextView) bound(a, position).findViewById(R.id.txt_precio)).getText().toString();
    }

    static List<Column> bars(Activity a) {
        return ((ColumnChartView) a.findViewById(R.id.graph)).getChartData().getColumns();
    }

    static int color(Activity a, int id) {
        return a.getResources().getColor(id);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestArchive.idle();
    }

    @Test
    public void calculadoraCostsTheCurrentHourAndAsksForEmptyFields() throws Exception {
        // Yesterday's and today's prices are served, so MainActivity's start finds data.
        TestArchive.serve(-1, 0);
        MainActivity main = StartTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_calculadora);
        // The menu item starts Calculadora by intent, and the test builds the screen from that
        // same intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Calculadora.class.getName(), started.getComponent().getClassName());
        Calculadora c = open(Calculadora.class, started);

        ((Spinner) c.findViewById(R.id.spin_periodo)).setSelection(3);
        TestArchive.idle();
        ((EditText) c.findViewById(R.id.edit_vatio)).setText("1000");
        ((EditText) c.findViewById(R.id.edit_horas)).setText("2");
        click(c, R.id.boton_calcular);
        // 30 days × 1000 W × 2 h at the current hour's general price, shown truncated with a comma.
        double price = Double.parseDouble(TestArchive.price(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 1));
        String cost = ((TextView) c.findViewById(R.id.text_coste)).getText().toString();
        assertEquals(60 * price, Double.parseDouble(cost.replace("€", "").replace(",", ".")), 0.01);

        // The fields ask for a numeric keyboard, a decimal comma counts and text that is no number is reported.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) c.findViewById(R.id.edit_horas)).getInputType() & InputType.TYPE_MASK_CLASS);
        ((EditText) c.findViewById(R.id.edit_horas)).setText("1,5");
        click(c, R.id.boton_calcular);
        cost = ((TextView) c.findViewById(R.id.text_coste)).getText().toString();
        // "1,5" is read as 1.5 hours, so the cost is 30 × 1 kW × 1.5 h = 45 × price.
        assertEquals(45 * price, Double.parseDouble(cost.replace("€", "").replace(",", ".")), 0.01);
        ((EditText) c.findViewById(R.id.edit_horas)).setText(".");
        // "." alone is not a number, so a dialog replaces the cost.
        click(c, R.id.boton_calcular);
        assertEquals("Introduzca un número válido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) c.findViewById(R.id.edit_horas)).setText("");
        // An empty field is reported with a different message from an invalid number.
        click(c, R.id.boton_calcular);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Por favor, rellene todos los campos", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void historicoNewShowsBarsAndListOfTheDay() throws Exception {
        // A Wednesday after June 2021: the bars and rows take the colour of their hour's band.
        Files.write(new File(TestArchive.folder, "20250305.txt").toPath(), TestArchive.SAMPLE);
        // A file named for that day in the server's folder is what the activity fetches when it
        // opens.
        HistoricoNew h = open(HistoricoNew.class, new Intent().putExtra("fecha", "2025-03-05"));

        List<Column> bars = bars(h);
        assertEquals(24, bars.size());
        for (int i = 0; i < 24; i++) {
            // Bar heights are the general prices, the first of the sample's three columns.
            assertEquals(Float.parseFloat(TestArchive.price(i, 1)), bars.get(i).getValues().get(0).getValue(), 1e-6);
        }
        // On a weekday, hours 7, 8, 10, 21 and 22 are VALLE, LLANO, PUNTA, PUNTA and LLANO, so
        // they are green, yellow, red, red and yellow.
        assertEquals(color(h, R.color.Verde), bars.get(7).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Amarillo), bars.get(8).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Rojo), bars.get(10).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Rojo), bars.get(21).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Amarillo), bars.get(22).getValues().get(0).getColor());
        // A row shows the first seven characters of its price.
        assertEquals(TestArchive.price(5, 1).substring(0, 7), row(h, 5));
        // The cheapest hour, 04, carries the marker; a row recycled from it to 05 does not.
        assertEquals(View.VISIBLE, bound(h, 4).findViewById(R.id.ll_clock).getVisibility());
        assertEquals(View.GONE, bound(h, 4, 5).findViewById(R.id.ll_clock).getVisibility());
        // Each row's background must match its bar's colour, so the list and the chart agree hour
        // by hour.
        for (int i = 0; i < 24; i++) {
            assertEquals("hour " + i, bars.get(i).getValues().get(0).getColor(),
                    ((ColorDrawable) bound(h, i).findViewById(R.id.layout_item).getBackground()).getColor());
        }
    }

    @Test
    public void historicoNewOfADayWithoutDataShowsNoList() {
        // No file exists for this day, so nothing is served and the list is left without an
        // adapter.
        HistoricoNew h = open(HistoricoNew.class, new Intent().putExtra("fecha", "2025-03-06"));
        assertNull(((RecyclerView) h.findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void historicoNewTariffButtonsRecolourByTariff() throws Exception {
        // Before 2021 the bars are coloured by price against the tariff's band around the mean.
        Files.write(new File(TestArchive.folder, "20200115.txt").toPath(), TestArchive.SAMPLE);
        // The date is given here as yyyyMMdd, while the previous tests pass it with dashes; both
        // forms must reach the matching file.
        HistoricoNew h = open(HistoricoNew.class, new Intent().putExtra("fecha", "20200115"));

        // The sample's cheapest hour, 04, is below each tariff's band and its dearest, 20, above.
        click(h, R.id.button_nocturna);
        // Each tariff button stores its tariff as "1", "2" or "3" in the setting that
        // Utils.getTarifa reads.
        assertEquals("2", new Utils().getTarifa(h));
        // After nocturna is chosen, the rows show the sample's second price column.
        assertEquals(TestArchive.price(3, 2).substring(0, 7), row(h, 3));
        assertEquals(color(h, R.color.Verde), bars(h).get(4).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Rojo), bars(h).get(20).getValues().get(0).getColor());
        assertEquals(color(h, R.color.Verde), ((ColorDrawable) bound(h, 4).findViewById(R.id.layout_item).getBackground()).getColor());
        click(h, R.id.button_general);
        assertEquals("1", new Utils().getTarifa(h));
        assertEquals(color(h, R.color.Verde), bars(h).get(4).getValues().get(0).getColor());
        click(h, R.id.button_electrico);
        assertEquals("3", new Utils().getTarifa(h));
    }

    @Test
    public void datosMananaShowsTomorrowAndSwitchesTariff() {
        // Tomorrow's prices are written straight into the database at offset 1, so this screen
        // needs nothing from the server.
        TestArchive.store(1, TestArchive.SAMPLE);
        DatosManana d = open(DatosManana.class, new Intent());

        List<Column> bars = bars(d);
        assertEquals(24, bars.size());
        assertEquals(Float.parseFloat(TestArchive.price(3, 1)), bars.get(3).getValues().get(0).getValue(), 1e-6);
        assertEquals(TestArchive.price(3, 1).substring(0, 7), row(d, 3));
        // Binding hour 4 and then hour 5 on one holder must leave the clock marker hidden.
        assertEquals(View.GONE, bound(d, 4, 5).findViewById(R.id.ll_clock).getVisibility());

        // Each tariff button swaps both the list and the bars to its own price column, and general
        // switches them back.
        click(d, R.id.button_nocturna);
        assertEquals(TestArchive.price(3, 2).substring(0, 7), row(d, 3));
        assertEquals(Float.parseFloat(TestArchive.price(3, 2)), bars(d).get(3).getValues().get(0).getValue(), 1e-6);
        click(d, R.id.button_electrico);
        assertEquals(TestArchive.price(3, 3).substring(0, 7), row(d, 3));
        click(d, R.id.button_general);
        assertEquals(TestArchive.price(3, 1).substring(0, 7), row(d, 3));
    }
}
