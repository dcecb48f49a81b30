/*
 * Robolectric tests that create the app's two home-screen widgets against a local price archive
 * and check the text, colours and tap target they show for the current hour. setUp starts and
 * fills the archive before each test and tearDown stops it afterwards. Expected values are
 * recomputed from the same prices that TestArchive.price returns. The shadow below makes updates
 * sent by provider reach each created widget, so getViewFor sees them.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ByProvider.class)
public class WidgetsTest {

    /** Robolectric's AppWidgetManager drops an update sent by provider; this one hands it to its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ByProvider extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with the ids registered for this provider, so
            // widgets made by createWidget receive the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Application ctx;
    /**
     * Read once per test instance, so every expectation within a test uses the same hour and day
     * of week.
     */
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    boolean weekend = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
        TestArchive.serve(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestArchive.stop();
    }

    /**
     * Mean of the 24 general prices for the hours 0 to 23; for example, prices summing to 2.4 give
     * 0.1.
     */
    double average() {
        double sum = 0;
        for (int h = 0; h < 24; h++) {
            sum += Double.parseDouble(TestArchive.price(h, 1));
        }
        return sum / 24;
    }

    // With no data yet the widget downloads today, then shows the hour's price, period, colour.
    @Test
    public void widgetShowsCurrentPricePeriodAndColour() {
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(awm).createWidget(WidgetNuevo.class, R.layout.widget_nuevo);
        TestArchive.idle();
        View v = shadowOf(awm).getViewFor(id);

        String price = TestArchive.price(hour, 1);
        // The widget shows the first six characters of the price, so "0.123456" is expected as
        // "0.1234 €/kWh".
        assertEquals(price.substring(0, 6) + " €/kWh", ((TextView) v.findViewById(R.id.graph_hoy_actual)).getText().toString());
        // Weekends and hours before 8 are VALLE, hours 10 to 13 and 18 to 21 are PUNTA, and the
        // rest are LLANO; for example, 9 on a Tuesday gives LLANO.
        String period = weekend || hour < 8 ? "VALLE"
                : hour >= 10 && hour < 14 || hour >= 18 && hour < 22 ? "PUNTA" : "LLANO";
        assertEquals("Periodo: " + period, ((TextView) v.findViewById(R.id.txt_horario)).getText().toString());

        double p = Double.parseDouble(price);
        double m = average();
        // On weekdays the colour follows the period; on weekends the price is compared with the
        // average ± 0.003, so with an average of 0.100 a price of 0.104 is red.
        int colour = weekend ? (p > m + 0.003 ? R.color.Rojo : p < m - 0.003 ? R.color.Verde : R.color.Amarillo)
                : period.equals("VALLE") ? R.color.Verde : period.equals("PUNTA") ? R.color.Rojo : R.color.Amarillo;
        assertEquals(ctx.getColor(colour), ((ColorDrawable) v.findViewById(R.id.ll_precio_actual).getBackground()).getColor());
    }

    // Red above the average plus 0.003, green below it less 0.003, amber between; a tap opens
    // MainActivity.
    @Test
    public void graphWidgetColoursByAverageAndOpensMain() {
        new Utils().desglose_hoy(ctx, false);
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(awm).createWidget(MyWidgetProviderGraph.class, R.layout.widget_layout_graph);
        // The intent is kept so the same service can be rerun after each price change below.
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(ServiceUpdateWidgetGraph.class.getName(), start.getComponent().getClassName());

        String hora = String.format("%02d", hour);
        // Sum of the other 23 hours. Setting this hour to others / 23 makes the new average
        // (others + others / 23) / 24 = others / 23, equal to the price, hence amber.
        double others = average() * 24 - Double.parseDouble(TestArchive.price(hour, 1));
        String[][] cases = {{"0.900000", "#f44336"}, {"0.000000", "#8bc34a"}, {String.valueOf(others / 23), "#ffc107"}};
        for (String[] c : cases) {
            // Rewrites this hour's general price in the app's database before the service runs
            // again and reads it.
            new BDHelper(ctx, "dbprecios.db", null, 3).getWritableDatabase().execSQL(
                    "UPDATE precios SET general = ? WHERE hora = ?", new Object[]{c[0], hora});
            Robolectric.buildService(ServiceUpdateWidgetGraph.class, start).create().startCommand(0, 1);
            TextView update = shadowOf(awm).getViewFor(id).findViewById(R.id.update);
            assertEquals(c[0], Color.parseColor(c[1]), update.getCurrentTextColor());
            assertFalse(update.getText().toString().trim().isEmpty());
        }

        shadowOf(awm).getViewFor(id).findViewById(R.id.layout_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }
}
