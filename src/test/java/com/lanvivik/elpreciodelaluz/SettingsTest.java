/*
 * Checks how the settings screen turns notification options into AlarmManager alarms, read back
 * through Robolectric's shadow. Before each test, setUp starts the archive server, loads the
 * preference defaults and turns notifications on. tap() clicks a preference's row in the
 * fragment's list, and alarm() finds when the PendingIntent for a receiver and request code is
 * due. Prices come from today's rows stored by TestArchive.store or downloaded at MainActivity's
 * start. The peak test moves the clock with RulesTest.at, so tearDown also restores the default
 * time zone.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    /**
     * Read when the test instance is built, which JUnit does once per test; ahead() compares
     * against it.
     */
    int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
        // With false, defaults are applied only if they have never been applied, so values that
        // tests set are not overwritten.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferencias, false);
        // commit writes synchronously, so the screen opened afterwards sees notifications on.
        prefs.edit().putBoolean("pref_enable_notificaciones", true).commit();
    }

    @After
    public void tearDown() {
        TestArchive.stop();
        TimeZone.setDefault(zone);
    }

    /** A day at 0.15 €/kWh whose dearest hour is 22 and cheapest 23. */
    static List<String> day() {
        // Hours 0–21 cost 0.15 in all three tariffs, hour 22 costs 0.30 and hour 23 costs 0.05.
        List<String> lines = new ArrayList<>(Collections.nCopies(22, "0.150000 0.150000 0.150000"));
        lines.add("0.300000 0.300000 0.300000");
        lines.add("0.050000 0.050000 0.050000");
        return lines;
    }

    static OpcionesFragment open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestArchive.idle();
        return a.opciones;
    }

    /** Taps the preference's row in the settings list. */
    static void tap(OpcionesFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is matched by identity with the preference object and clicked at its
            // position, which toggles a checkbox preference as a user's tap would.
            if (list.getItemAtPosition(i) == f.findPreference(key)) list.performItemClick(null, i, i);
        }
        TestArchive.idle();
    }

    /** When the receiver's alarm with that code fires, or -1 if none is scheduled. */
    long alarm(Class<?> receiver, int code) {
        // FLAG_NO_CREATE returns the existing PendingIntent for this code and receiver, or null if
        // there is none. A null never equals a scheduled operation, so that case yields -1.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, new Intent(ctx, receiver), PendingIntent.FLAG_NO_CREATE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation.equals(pi)) return a.triggerAtTime;
        }
        return -1;
    }

    /** Today at that hour, or -1 if the hour has begun, as only hours still ahead are scheduled. */
    long ahead(int hour) {
        // At 14:20, ahead(22) is 22:00 today, while ahead(14) is -1 because hour 14 has already
        // begun.
        return now < hour ? today(hour) : -1;
    }

    /**
     * Minutes, seconds and milliseconds are zeroed in the default time zone, so the result follows
     * any zone RulesTest.at has set.
     */
    static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void notificationsOffCancelsAlarmsAndDisablesOptions() {
        // Both alarms are set beforehand, so the test can see turning notifications off cancel
        // them.
        am.set(AlarmManager.RTC_WAKEUP, today(23), PendingIntent.getBroadcast(ctx, 2, new Intent(ctx, AlarmReceiver.class), 0));
        am.set(AlarmManager.RTC_WAKEUP, today(23), PendingIntent.getBroadcast(ctx, 3, new Intent(ctx, AlarmReceiverCara.class), 0));
        OpcionesFragment f = open();
        // With notifications on, the dependent options start out enabled.
        assertTrue(f.findPreference("pref_cara").isEnabled());

        // This tap turns notifications from on to off.
        tap(f, "pref_enable_notificaciones");
        assertFalse(prefs.getBoolean("pref_enable_notificaciones", true));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        for (String key : new String[]{"pref_cara", "pref_barata", "pref_punta", "pref_inicio", "pref_fin"}) {
            assertFalse(key, f.findPreference(key).isEnabled());
        }
        assertEquals("Ninguna", f.findPreference("pref_barata").getSummary());
    }

    @Test
    public void cheapestAndDearestOnScheduleTodayInsideTheWindow() {
        TestArchive.store(0, day());
        // With the window ending at 22:30, the cheapest hour (23) falls outside it and the dearest
        // hour (22) falls inside.
        prefs.edit().putString("pref_fin", "22:30").commit();
        OpcionesFragment f = open();

        tap(f, "pref_barata");
        tap(f, "pref_cara");
        assertTrue(prefs.getBoolean("pref_barata", false));
        // Hour 23 gets no alarm even though the cheapest-hour option is on.
        assertEquals(-1, alarm(AlarmReceiver.class, 2));
        assertEquals(ahead(22), alarm(AlarmReceiverCara.class, 3));

        tap(f, "pref_barata");
        // An end of "23:0" lets the 23:00 alarm in, so an alarm exactly at the end time counts as
        // inside the window.
        prefs.edit().putString("pref_fin", "23:0").commit();
        tap(f, "pref_barata");
        assertEquals(ahead(23), alarm(AlarmReceiver.class, 2));
        // Off and on again schedules it anew.
        tap(f, "pref_barata");
        tap(f, "pref_barata");
        assertEquals(ahead(23), alarm(AlarmReceiver.class, 2));

        // Turning cara off cancels its alarm, and turning it on again schedules hour 22 again.
        tap(f, "pref_cara");
        assertEquals(-1, alarm(AlarmReceiverCara.class, 3));
        tap(f, "pref_cara");
        assertEquals(ahead(22), alarm(AlarmReceiverCara.class, 3));
    }

    @Test
    public void peakOptionSchedulesItsHoursStillAheadOnWeekdays() {
        // Wednesday 12:30 falls in the PUNTA stretch 10–13. today(18) is used instead of ahead()
        // because now was read before at() moved the clock.
        RulesTest.at(Calendar.WEDNESDAY, 12);
        OpcionesFragment f = open();
        tap(f, "pref_punta");
        assertTrue(prefs.getBoolean("pref_punta", false));
        assertEquals(-1, alarm(AlarmReceiverPunta.class, 6));
        assertEquals(today(18), alarm(AlarmReceiverPunta.class, 7));

        // Turning the option off cancels every alarm.
        tap(f, "pref_punta");
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        // On Saturday at 8:30, turning the option on schedules nothing, as the weekend is VALLE
        // all day.
        RulesTest.at(Calendar.SATURDAY, 8);
        tap(f, "pref_punta");
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void backToMainSchedulesAlarmsAndTheUpdate() throws Exception {
        // The start downloads today's prices.
        Files.write(new File(TestArchive.folder, TestArchive.day(0) + ".txt").toPath(), day());
        // cara and autoupdate are set on before launch, and the start downloads the day file
        // written above as today's prices.
        prefs.edit().putBoolean("pref_cara", true).putBoolean("pref_autoupdate", true).commit();
        MainActivity main = StartTest.launch();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is opened for a result; the test builds it from that intent and presses back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // Back ends settings with RESULT_CANCELED; once MainActivity has received that result, the
        // alarms below must be in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

        assertEquals(ahead(23), alarm(AlarmReceiver.class, 2));
        assertEquals(ahead(22), alarm(AlarmReceiverCara.class, 3));
        // Compared in whole seconds, dropping milliseconds: the UpdateTomorrow alarm must be set
        // for 21:00 today.
        assertEquals(today(21) / 1000, alarm(UpdateTomorrow.class, 1) / 1000);
        // The first alarm found with a positive repeat interval must repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> a.interval > 0).findFirst().get().interval);
    }
}
