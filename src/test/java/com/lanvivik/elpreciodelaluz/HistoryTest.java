package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
    }

    @After
    public void tearDown() {
        TestArchive.stop();
    }

    /** Picks today plus offset days in the date picker that the activity shows, and presses OK. */
    static void pick(FragmentActivity a, int offset) {
        TestArchive.idle();
        CalendarDatePickerDialogFragment f = (CalendarDatePickerDialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name");
        DatePickerDialog d = (DatePickerDialog) f.getDialog();
        Calendar c = Calendar.getInstance();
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
        assertEquals(24, list.getAdapter().getCount());
        assertEquals(TestArchive.price(13, 1), ((Elementos) list.getAdapter().getItem(13)).getPrecio());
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
        assertEquals(day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6), started.getStringExtra("fecha"));

        Historico h = Robolectric.buildActivity(Historico.class, started).setup().get();
        TestArchive.idle();
        assertEquals("Historico - " + day.substring(6) + "/" + day.substring(4, 6) + "/" + day.substring(0, 4),
                h.toolbar.getTitle().toString());
        assertShowsSample(h);
    }

    @Test
    public void dayWithoutFileShowsNoDataAndPickingAnotherDayInHistoricoLoadsIt() throws Exception {
        TestArchive.serve(-2);
        Historico h = Robolectric.buildActivity(Historico.class,
                new Intent().putExtra("fecha", TestArchive.day(-3))).setup().get();
        TestArchive.idle();
        assertEquals(View.VISIBLE, h.findViewById(R.id.text_sin_datos).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.scrollview).getVisibility());

        h.findViewById(R.id.fab).performClick();
        pick(h, -2);
        assertShowsSample(h);
    }

    @Test
    public void historicoShowsTheStoredTariffsPrices() throws Exception {
        TestArchive.serve(-3);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_tarifa", "2").commit();
        Historico h = Robolectric.buildActivity(Historico.class,
                new Intent().putExtra("fecha", TestArchive.day(-3))).setup().get();
        TestArchive.idle();
        ListView list = h.findViewById(R.id.list_historico);
        for (int i = 0; i < 24; i++) {
            assertEquals(TestArchive.price(i, 2), ((Elementos) list.getAdapter().getItem(i)).getPrecio());
        }
    }
}
