/*
 * Robolectric tests of MainActivity's main screen with yesterday and today served by TestArchive.
 * They check that the floating button swaps the graph pager adapter for the list adapter and back,
 * and that the stored tariff preference picks the price column shown. They also check that the
 * bell on a list row stores, schedules and removes a custom alarm. Helpers build rows straight
 * from the adapter and find a scheduled alarm by its request code, the row's _id. Hour-dependent
 * expectations are computed from hour(), which reads the device clock.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // The sample day's cheapest and dearest hours (general tariff).
    static final int CHEAPEST = 4, DEAREST = 20;

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
        TestArchive.serve(-1, 0);
    }

    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TestArchive.stop();
        TimeZone.setDefault(zone);
    }

    static int hour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    static View row(MainActivity a, int list, int position) {
        ListView l = a.findViewById(list);
        // A null convertView makes the adapter inflate a fresh row for that position, whether or
        // not the ListView has laid it out.
        return l.getAdapter().getView(position, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void fab(MainActivity a) {
        a.findViewById(R.id.buttonFloat1).performClick();
        // Idles after the click so that the assertions that follow see the pages of the new
        // adapter.
        TestArchive.idle();
    }

    @Test
    public void fabSwitchesGraphsAndListsAndTodaysListMarksCheapestAndDearest() {
        MainActivity a = StartTest.launch();
        ViewPager pager = a.findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof ViewPagerAdapterGraphs);

        fab(a);
        assertTrue(pager.getAdapter() instanceof ViewPagerAdapter);
        // With yesterday and today served, item 1 is today's page.
        assertEquals(1, pager.getCurrentItem());
        ListView list = a.findViewById(R.id.list_hoy);
        assertEquals(24, list.getAdapter().getCount());
        View page = (View) list.getParent();
        assertEquals(" " + CHEAPEST + " - " + (CHEAPEST + 1) + " h", text(page, R.id.txt_hora_barata));
        assertEquals(" " + DEAREST + " - " + (DEAREST + 1) + " h", text(page, R.id.txt_hora_cara));
        for (int i = 0; i < 24; i++) {
            View row = row(a, R.id.list_hoy, i);
            assertEquals(String.format("%02d h", i), text(row, R.id.txt_hora));
            // The list shows the first seven characters of the price text; the graph header
            // further down shows the first six plus " €/kWh".
            assertEquals(TestArchive.price(i, 1).substring(0, 7), text(row, R.id.txt_precio));
            boolean marked = i == CHEAPEST || i == DEAREST;
            // Only the cheapest and dearest hours show the clock marker; every other row hides it
            // with GONE.
            assertEquals("hour " + i, marked ? View.VISIBLE : View.GONE, row.findViewById(R.id.ll_clock).getVisibility());
            // Only hours still ahead keep their alarm bell.
            assertEquals("hour " + i, i > hour() ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.custom_alarm).getVisibility());
            if (i > hour()) {
                ImageView bell = row.findViewById(R.id.custom_alarm);
                // Bells of hours still ahead start with the off icon, because no alarm has been
                // set on them yet.
                assertEquals("hour " + i, R.drawable.ic_clock_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
            }
        }
        // These are the expected ARGB colours of the priority strip: green on the cheapest row and
        // red on the dearest.
        int green = 0xff8bc34a, red = 0xfff44336;
        assertEquals(green, ((ColorDrawable) row(a, R.id.list_hoy, CHEAPEST).findViewById(R.id.view_prioridad).getBackground()).getColor());
        assertEquals(red, ((ColorDrawable) row(a, R.id.list_hoy, DEAREST).findViewById(R.id.view_prioridad).getBackground()).getColor());

        fab(a);
        assertTrue(pager.getAdapter() instanceof ViewPagerAdapterGraphs);
        // Back on graphs, the list views are gone from the hierarchy, and the header shows the
        // current hour's price.
        assertNull(a.findViewById(R.id.list_hoy));
        assertEquals(TestArchive.price(hour(), 1).substring(0, 6) + " €/kWh", StartTest.text(a, R.id.graph_hoy_actual));
    }

    @Test
    public void storedTariffShowsItsPricesAndSettingsChangeSubtitle() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Tariff 3 is stored before launch, so the header price comes from the third tariff
        // column.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tarifa", "3").commit();
        MainActivity a = StartTest.launch();
        assertEquals(TestArchive.price(hour(), 3).substring(0, 6) + " €/kWh", StartTest.text(a, R.id.graph_hoy_actual));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tarifa", "2").commit();
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Answering the settings request with RESULT_CANCELED, as its back press does, must switch
        // the subtitle and header to the newly stored tariff 2.
        sa.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestArchive.idle();
        assertEquals("Tarifa nocturna", a.getSupportActionBar().getSubtitle());
        assertEquals(TestArchive.price(hour(), 2).substring(0, 6) + " €/kWh", StartTest.text(a, R.id.graph_hoy_actual));

        fab(a);
        for (int i = 0; i < 24; i++) {
            assertEquals(TestArchive.price(i, 2).substring(0, 7), text(row(a, R.id.list_hoy, i), R.id.txt_precio));
        }
    }

    /** Taps the row's bell and answers the dialog with OK and that message. */
    static void setAlarm(View row, String message) {
        row.findViewById(R.id.custom_alarm).performClick();
        // The bell opens an AlertDialog with an EditText for the message, found here as the latest
        // dialog shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText(message);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestArchive.idle();
    }

    static ScheduledAlarm alarm(Context c, int id) {
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and null equals no
        // scheduled operation, so a cancelled alarm comes back as null.
        PendingIntent pi = PendingIntent.getBroadcast(c, id, new Intent(c, CustomAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        List<ScheduledAlarm> all = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ScheduledAlarm s : all) {
            if (s.operation.equals(pi)) return s;
        }
        return null;
    }

    @Test
    public void customAlarmOnTomorrowsHourIsStoredScheduledAndRemoved() throws Exception {
        MainActivity a = StartTest.launch();
        // Tomorrow's prices as MainActivity stores them after 20:15.
        String tomorrow = TestArchive.day(1);
        // Rows are written straight into dbprecios.db, one per hour with all three tariff columns,
        // before the lists are built.
        SQLiteDatabase db = new BDHelper(a, "dbprecios.db", null, 3).getWritableDatabase();
        for (int h = 0; h < 24; h++) {
            db.execSQL("INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{tomorrow, String.format("%02d", h), TestArchive.price(h, 1), TestArchive.price(h, 2), TestArchive.price(h, 3)});
        }
        fab(a);

        View row = row(a, R.id.list_manana, 10);
        setAlarm(row, "Lavadora");
        // An empty message still stores the alarm; its broadcast carries the default text
        // "Alarma!", which is checked below.
        setAlarm(row(a, R.id.list_manana, 11), "");

        Cursor c = db.rawQuery("SELECT _id, customalarm, custom_mensaje FROM precios WHERE dia = ? AND hora IN ('10', '11') ORDER BY hora",
                new String[]{tomorrow});
        // Ordering by hora puts hour 10 first and hour 11 second.
        c.moveToFirst();
        int id10 = c.getInt(0);
        assertEquals(1, c.getInt(1));
        assertEquals("Lavadora", c.getString(2));
        c.moveToNext();
        int id11 = c.getInt(0);
        assertEquals(1, c.getInt(1));
        c.close();

        // The alarm's request code is the row's _id. It fires at 10:00 local time on tomorrow's
        // date, with the message and the general-tariff price as extras.
        ScheduledAlarm s = alarm(a, id10);
        assertNotNull(s);
        assertEquals(new SimpleDateFormat("yyyyMMdd HH").parse(tomorrow + " 10").getTime(), s.triggerAtTime);
        Intent fired = shadowOf(s.operation).getSavedIntent();
        assertEquals("Lavadora", fired.getStringExtra("mensaje"));
        assertEquals(TestArchive.price(10, 1), fired.getStringExtra("precio"));
        assertEquals("Alarma!", shadowOf(alarm(a, id11).operation).getSavedIntent().getStringExtra("mensaje"));

        // A second tap removes the alarm.
        row.findViewById(R.id.custom_alarm).performClick();
        // Only row 10's alarm is cancelled and its customalarm flag returns to 0; row 11's alarm
        // stays scheduled.
        assertNull(alarm(a, id10));
        assertNotNull(alarm(a, id11));
        c = db.rawQuery("SELECT customalarm FROM precios WHERE _id = ?", new String[]{String.valueOf(id10)});
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    // A graph page whose view is built again on the same fragment draws each hour once.
    @Test
    public void graphPagesRebuiltOnTheSameFragmentDrawEachHourOnce() throws Exception {
        // At 21 h tomorrow's prices are published too.
        RulesTest.at(Calendar.WEDNESDAY, 21);
        TestArchive.serve(-1, 0, 1);
        MainActivity a = StartTest.launch();
        List<Fragment> pages = a.getSupportFragmentManager().getFragments();
        // Three served days give three graph fragments, one each for yesterday, today and
        // tomorrow.
        assertEquals(3, pages.size());
        for (Fragment f : pages) {
            // Detaching and attaching with commitNow rebuilds each fragment's view on the same
            // instance; a chart that kept the points of the first build would hold 48 values
            // instead of 24.
            a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            LineChartView chart = f.getView().findViewById(R.id.chart);
            assertEquals(f.getClass().getSimpleName(), 24, chart.getLineChartData().getLines().get(0).getValues().size());
        }
    }

    @Test
    public void backClosesDatabaseAndFinishes() {
        MainActivity a = StartTest.launch();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must close the activity's database as well as finish it.
        assertFalse(a.db.isOpen());
        assertTrue(a.isFinishing());
    }
}
