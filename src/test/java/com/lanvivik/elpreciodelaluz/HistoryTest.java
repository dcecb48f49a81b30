/*
 * Robolectric tests of the history screen. They serve sample price files for chosen past days
 * through TestArchive and open Historico either from MainActivity's history menu or directly with
 * a fecha extra. They then check the no-data view, the 24-row list, the cheapest, dearest and mean
 * price lines and the tariff column shown. pick drives the date-picker dialog that both screens
 * show, and assertShowsSample holds what the sample day must show under the general tariff.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
    }

    /**
     * Captured when JUnit builds the test instance, before any test body runs, so tearDown can put
     * the original zone back after a test moves the clock.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TestArchive.stop();
        TimeZone.setDefault(zone);
    }

    /** Picks today plus offset days in the date picker that the activity shows, and presses OK. */
    static void pick(FragmentActivity a, int offset) {
        // Idling before the lookup lets the picker fragment be added under its tag; idling after
        // the click lets what the click starts run before the caller asserts.
        TestArchive.idle();
        CalendarDatePickerDialogFragment f = (CalendarDatePickerDialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name");
        DatePickerDialog d = (DatePickerDialog) f.getDialog();
        Calendar c = Calendar.getInstance();
        // The offset is taken from the device clock, so pick(a, -3) selects the same day that
        // TestArchive.day(-3) names, as the first test checks.
        c.add(Calendar.DATE, offset);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestArchive.idle();
    }

    static String text(Historico h, int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    static void assertShowsSample(Historico h) {
        assertEquals(View.GONE, h.findViewById(R.id.text_sin_datos).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.scrollview).getVisibility());
        ListView list = h.findViewById(R.id.list_historico);
        // There is one row per hour, and item 13 must carry hour 13's price under tariff 1, the
        // general one.
        assertEquals(24, list.getAdapter().getCount());
        assertEquals(TestArchive.price(13, 1), ((Elementos) list.getAdapter().getItem(13)).getPrecio());
        // The labels read start - end h with a leading space, so the cheapest hour 4 shows as " 4
        // - 5 h".
        assertEquals(" 4 - 5 h", text(h, R.id.txt_hora_barata));
        assertEquals(" 20 - 21 h", text(h, R.id.txt_hora_cara));
        assertEquals(" 0.1131 €/kWh", text(h, R.id.txt_precio_medio));
    }

    @Test
    public void historyMenuPickedDateOpensHistoricoWithThatDaysPrices() throws Exception {
        TestArchive.serve(-3);
        MainActivity a = StartTest.launch();
        shadowOf(a).clickMenuItem(R.id.action_historico);
        pick(a, -3);

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Historico.class.getName(), started.getComponent().getClassName());
        String day = TestArchive.day(-3);
        // The extra turns the yyyyMMdd day into yyyy-MM-dd, and the toolbar title below shows the
        // same day as dd/MM/yyyy.
        assertEquals(day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6), started.getStringExtra("fecha"));

        Historico h = ScreensTest.open(Historico.class, started);
        assertEquals("Historico - " + day.substring(6) + "/" + day.substring(4, 6) + "/" + day.substring(0, 4),
                h.toolbar.getTitle().toString());
        assertShowsSample(h);
    }

    @Test
    public void dayWithoutFileShowsNoDataAndPickingAnotherDayInHistoricoLoadsIt() throws Exception {
        TestArchive.serve(-2);
        // Only two days back is served, so three days back has no file and the no-data text
        // replaces the scroll view.
        Historico h = ScreensTest.open(Historico.class, new Intent().putExtra("fecha", TestArchive.day(-3)));
        assertEquals(View.VISIBLE, h.findViewById(R.id.text_sin_datos).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.scrollview).getVisibility());

        // The floating button opens the same picker inside Historico, and picking two days back
        // loads the served file on this screen.
        h.findViewById(R.id.fab).performClick();
        pick(h, -2);
        assertShowsSample(h);
    }

    @Test
    public void historicoShowsTheStoredTariffsPrices() throws Exception {
        TestArchive.serve(-3);
        // Tariff 2 is stored before opening, so every row must carry the sample's second-tariff
        // price.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_tarifa", "2").commit();
        Historico h = ScreensTest.open(Historico.class, new Intent().putExtra("fecha", TestArchive.day(-3)));
        ListView list = h.findViewById(R.id.list_historico);
        for (int i = 0; i < 24; i++) {
            assertEquals(TestArchive.price(i, 2), ((Elementos) list.getAdapter().getItem(i)).getPrecio());
        }
    }

    // A 23-hour day viewed at 23 h has no entry for the current hour; it still shows its hours.
    @Test
    public void dayWithTwentyThreeHoursViewedLateShowsThem() throws Exception {
        RulesTest.at(Calendar.WEDNESDAY, 23);
        // Writes the day's file directly with only the first 23 sample lines, so the viewing hour
        // 23 has no row.
        Files.write(new File(TestArchive.folder, TestArchive.day(-3) + ".txt").toPath(), TestArchive.SAMPLE.subList(0, 23));
        Historico h = ScreensTest.open(Historico.class, new Intent().putExtra("fecha", TestArchive.day(-3)));
        assertEquals(View.VISIBLE, h.findViewById(R.id.scrollview).getVisibility());
        assertEquals(23, ((ListView) h.findViewById(R.id.list_historico)).getAdapter().getCount());
    }

    // Closing the screen while its load runs takes the load's dialog with it.
    @Test
    public void closingDuringTheLoadDismissesItsDialog() {
        List<Runnable> pending = new ArrayList<>();
        // AsyncTask work is collected in pending instead of run, so the activity can be set up and
        // destroyed while its load is still outstanding.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        Robolectric.buildActivity(Historico.class, new Intent().putExtra("fecha", TestArchive.day(-3))).setup().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Running the held load after the destroy has no assertion; the test fails only if
        // finishing it on the destroyed screen throws.
        pending.get(0).run();
        TestArchive.idle();
    }

    // Scrolling the day down hides the date button; scrolling back up brings it back.
    @Test
    public void dateButtonHidesOnScrollDownAndComesBackOnScrollUp() throws Exception {
        TestArchive.serve(-3);
        Historico h = ScreensTest.open(Historico.class, new Intent().putExtra("fecha", TestArchive.day(-3)));
        // The button's parent CoordinatorLayout receives the nested-scroll calls that a real drag
        // on the scroll view would send.
        CoordinatorLayout root = (CoordinatorLayout) h.fab.getParent();
        View scroll = h.findViewById(R.id.scrollview);
        for (int dy : new int[]{10, -10}) {
            root.onStartNestedScroll(root.getChildAt(0), scroll, ViewCompat.SCROLL_AXIS_VERTICAL);
            root.onNestedScroll(scroll, 0, dy, 0, 0);
            root.onStopNestedScroll(scroll);
            // Advancing the looper by one second lets the hide or show animation settle: dy 10
            // must leave the button INVISIBLE and dy -10 VISIBLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(dy > 0 ? View.INVISIBLE : View.VISIBLE, h.fab.getVisibility());
        }
    }
}
