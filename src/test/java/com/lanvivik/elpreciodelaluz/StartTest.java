/*
 * Checks MainActivity's start against the local archive server: the download of yesterday's and
 * today's prices into dbprecios.db and the figures shown, a back press while that download is
 * held, and a start with nothing to serve. launch() opens the activity from the package's launch
 * intent and drains the main looper. AsyncTasks run on the calling thread, as TestArchive.start
 * sets, unless a test replaces the executor.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
    }

    @After
    public void tearDown() {
        TestArchive.stop();
    }

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvivik.elpreciodelaluz");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestArchive.idle();
        return a;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startDownloadsAndShowsTodaysPrices() throws Exception {
        // Offsets -1 and 0 serve yesterday and today, and both days must end up stored.
        TestArchive.serve(-1, 0);
        MainActivity a = launch();

        SQLiteDatabase db = new BDHelper(a, "dbprecios.db", null, 3).getReadableDatabase();
        for (int offset : new int[]{-1, 0}) {
            Cursor c = db.rawQuery("SELECT general, nocturna, coche_electrico FROM precios WHERE dia = ? ORDER BY hora",
                    new String[]{TestArchive.day(offset)});
            // Each day has 24 rows, ordered by hora, so the first row is hour 00 with the sample's
            // three prices.
            assertEquals(24, c.getCount());
            c.moveToFirst();
            assertEquals(TestArchive.price(0, 1), c.getString(0));
            assertEquals(TestArchive.price(0, 2), c.getString(1));
            assertEquals(TestArchive.price(0, 3), c.getString(2));
            c.close();
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The shown price is the first six characters of the current hour's general price.
        assertEquals(TestArchive.price(hour, 1).substring(0, 6) + " €/kWh", text(a, R.id.graph_hoy_actual));
        assertTrue(text(a, R.id.txt_precio_medio).endsWith("€/kWh"));
        assertTrue(text(a, R.id.txt_hora_barata).endsWith(" h"));
        assertTrue(text(a, R.id.txt_hora_cara).endsWith(" h"));
    }

    // Back while the start's download still runs leaves the database open for it.
    @Test
    public void backDuringTheDownloadLetsItFinish() throws Exception {
        TestArchive.serve(-1, 0);
        List<Runnable> pending = new ArrayList<>();
        // AsyncTask jobs are queued instead of run, so the download is still pending when back is
        // pressed.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        MainActivity a = launch();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // The first queued job runs only after the activity is finishing, and it must still write
        // today's 24 rows.
        pending.get(0).run();
        TestArchive.idle();
        SQLiteDatabase db = new BDHelper(a, "dbprecios.db", null, 3).getReadableDatabase();
        assertEquals(24, DatabaseUtils.queryNumEntries(db, "precios", "dia = ?", new String[]{TestArchive.day(0)}));
    }

    @Test
    public void startWithoutServerShowsNoPrice() {
        MainActivity a = launch();
        // No day file exists, so nothing is downloaded and the current price text stays empty.
        assertEquals("", text(a, R.id.graph_hoy_actual));
    }
}
