/*
 * Robolectric tests of the broadcast receivers. They call onReceive directly on the application
 * context with sample days served by TestArchive, then inspect the price rows in dbprecios.db, the
 * alarms held by the shadow AlarmManager and the notifications posted. notices() switches every
 * notice on for the whole day, rows() checks stored rows against the sample, and scheduled() finds
 * an alarm by request code and target receiver, which alarm() formats as local time. Expectations
 * for today's alarms go through ahead(), because an hour that has already passed gets no alarm.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    Application ctx;
    /**
     * Read when JUnit builds the instance, before setUp and before any RulesTest.at call in a test
     * body, so only tests that leave the clock alone compare against it.
     */
    int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    @Before
    public void setUp() throws Exception {
        TestArchive.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TestArchive.stop();
        TimeZone.setDefault(zone);
    }

    /** Switches the cheapest, dearest and peak notices on for the whole day, tariff 1. */
    void notices() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("pref_enable_notificaciones", true).putBoolean("pref_punta", true)
                .putBoolean("pref_barata", true).putInt("pref_barata_tarifa", 1)
                .putBoolean("pref_cara", true).putInt("pref_cara_tarifa", 1)
                .putString("pref_inicio", "00:00").putString("pref_fin", "23:59").commit();
    }

    SQLiteDatabase db() {
        // Opens a new helper on dbprecios.db, version 3, on each call, so every query sees what
        // the receivers have written.
        return new BDHelper(ctx, "dbprecios.db", null, 3).getWritableDatabase();
    }

    /** Checks that day's stored rows against the sample and returns how many there are. */
    int rows(int offset) {
        Cursor c = db().rawQuery("SELECT hora, general, nocturna, coche_electrico FROM precios WHERE dia = ?",
                new String[]{TestArchive.day(offset)});
        // Returns zero when the day has nothing stored. Each row found must match the sample for
        // tariffs 1 to 3, which sit in cursor columns 1 to 3.
        int n = c.getCount();
        while (c.moveToNext()) {
            for (int t = 1; t <= 3; t++) {
                assertEquals(TestArchive.price(Integer.parseInt(c.getString(0)), t), c.getString(t));
            }
        }
        c.close();
        return n;
    }

    /** The alarm of that receiver and request code, as "yyyyMMdd HH:mm:ss", or null. */
    String alarm(Class<? extends BroadcastReceiver> receiver, int code) {
        ScheduledAlarm a = scheduled(receiver, code);
        return a == null ? null : new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(a.triggerAtTime));
    }

    ScheduledAlarm scheduled(Class<? extends BroadcastReceiver> receiver, int code) {
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ShadowPendingIntent p = shadowOf(a.operation);
            // Both the request code and the target class must match, since receivers share codes;
            // UpdateInfo's tomorrow alarms use code 0 for both AlarmReceiver and
            // AlarmReceiverCara.
            if (p.getRequestCode() == code
                    && p.getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The alarm expected today at hour h when that hour is still ahead, else null. */
    String ahead(int h) {
        // For h = 20 at 15 h this gives today's day followed by " 20:00:00"; from 20 h on it gives
        // null.
        return now < h ? String.format("%s %02d:00:00", TestArchive.day(0), h) : null;
    }

    String notice(int id, String key) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(id);
        // Title and text are read from the notification posted under that id.
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void noticesShowTheirPriceOrMessage() {
        new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class).putExtra("precio", 0.094120));
        assertEquals("Hora más barata", notice(1, Notification.EXTRA_TITLE));
        // A double price is shown to five decimals before "€/kWh"; 0.134655 below shows as
        // 0.13465.
        assertEquals("Precio actual: 0.09412€/kWh", notice(1, Notification.EXTRA_TEXT));

        new AlarmReceiverCara().onReceive(ctx, new Intent(ctx, AlarmReceiverCara.class).putExtra("precio", 0.134655));
        // The dearest notice also uses id 1, so it replaces the cheapest one, while the peak
        // notice uses id 6.
        assertEquals("Hora más cara!", notice(1, Notification.EXTRA_TITLE));
        assertEquals("Precio actual: 0.13465€/kWh", notice(1, Notification.EXTRA_TEXT));

        new AlarmReceiverPunta().onReceive(ctx, new Intent(ctx, AlarmReceiverPunta.class));
        assertEquals("Inicio de horario PUNTA", notice(6, Notification.EXTRA_TITLE));

        // A custom alarm posts its message under its row id and is then cleared from its row.
        db().execSQL("INSERT INTO precios (_id, dia, hora, general, customalarm, custom_mensaje) VALUES (9, ?, '20', '0.134655', 1, 'Lavadora')",
                new Object[]{TestArchive.day(0)});
        // The custom alarm's price arrives as a string, and its row _id, 9 here, becomes the
        // notification id.
        new CustomAlarmReceiver().onReceive(ctx, new Intent(ctx, CustomAlarmReceiver.class)
                .putExtra("precio", "0.134655").putExtra("id", 9).putExtra("mensaje", "Lavadora"));
        assertEquals("Lavadora", notice(9, Notification.EXTRA_TITLE));
        assertEquals("Precio actual: 0.13465€/kWh", notice(9, Notification.EXTRA_TEXT));
        Cursor c = db().rawQuery("SELECT customalarm FROM precios WHERE _id = 9", null);
        c.moveToFirst();
        // After it fires, the row's customalarm flag is back to 0.
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void bootDownloadsTodayAndSchedulesItsAlarms() throws Exception {
        notices();
        TestArchive.serve(0);
        new OnBootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestArchive.idle();

        assertEquals(24, rows(0));
        // UpdateTomorrow repeats daily at 21:00 under code 10101010, starting today if that time
        // is still ahead and tomorrow otherwise.
        assertEquals(TestArchive.day(now >= 21 ? 1 : 0) + " 21:00:00", alarm(UpdateTomorrow.class, 10101010));
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled(UpdateTomorrow.class, 10101010).interval);
        // UpdateAlarms is set for 00:15 tomorrow under code 8. The cheapest notice (code 2) falls
        // at 04:00 and the dearest (code 3) at 20:00, each only while still ahead.
        assertEquals(TestArchive.day(1) + " 00:15:00", alarm(UpdateAlarms.class, 8));
        assertEquals(ahead(4), alarm(AlarmReceiver.class, 2));
        assertEquals(ahead(20), alarm(AlarmReceiverCara.class, 3));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekday = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
        // The peak-start alarms, codes 6 and 7, exist only on weekdays and only while 10 h and 18
        // h respectively are still ahead.
        assertEquals(weekday && now < 10, alarm(AlarmReceiverPunta.class, 6) != null);
        assertEquals(weekday && now < 18, alarm(AlarmReceiverPunta.class, 7) != null);
    }

    // A stored custom alarm of an hour still ahead comes back after a boot with its message.
    @Test
    public void bootSchedulesStoredCustomAlarms() throws Exception {
        TestArchive.serve(0);
        new Utils().desglose_hoy(ctx, false);
        Cursor c = db().rawQuery("SELECT _id, hora FROM precios WHERE dia = ?", new String[]{TestArchive.day(0)});
        while (c.moveToNext()) {
            // Fresh rows get _id 1 to 24 in hour order, so each hour's custom alarm carries
            // request code hour + 1.
            new Utils().setCustomAlarm(ctx, c.getInt(0), 1, "Hora " + c.getString(1));
        }
        c.close();
        new OnBootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));

        for (int h = 0; h < 24; h++) {
            assertEquals(ahead(h), alarm(CustomAlarmReceiver.class, h + 1));
        }
        if (now < 23) {
            // Firing the saved intent of hour 23's alarm, code 24, posts its message as
            // notification 24.
            Intent fired = shadowOf(scheduled(CustomAlarmReceiver.class, 24).operation).getSavedIntent();
            new CustomAlarmReceiver().onReceive(ctx, fired);
            assertEquals("Hora 23", notice(24, Notification.EXTRA_TITLE));
        }
    }

    // Offline nothing happens; online with no data today downloads it, redraws WidgetNuevo and sets the alarms.
    @Test
    public void connectivityChangeDownloadsTodayAndSetsAlarms() throws Exception {
        notices();
        TestArchive.serve(0);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With a null active network the receiver treats the device as offline, so nothing is
        // stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        new ConnectionChangeReceiver().onReceive(ctx, change);
        assertEquals(0, rows(0));

        shadowOf(cm).setActiveNetworkInfo(online);
        new ConnectionChangeReceiver().onReceive(ctx, change);
        TestArchive.idle();
        assertEquals(24, rows(0));
        // The first broadcast sent must be an APPWIDGET_UPDATE aimed at WidgetNuevo.
        Intent redraw = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
        assertEquals(WidgetNuevo.class.getName(), redraw.getComponent().getClassName());
        assertEquals(ahead(4), alarm(AlarmReceiver.class, 2));
        assertEquals(ahead(20), alarm(AlarmReceiverCara.class, 3));
    }

    // Tomorrow not yet published sets nothing; once published it is stored and 00:15 is set.
    @Test
    public void updateTomorrowStoresTomorrowAndSetsTheNightAlarm() throws Exception {
        new UpdateTomorrow().onReceive(ctx, new Intent(ctx, UpdateTomorrow.class));
        TestArchive.idle();
        assertNull(alarm(UpdateAlarms.class, 8));

        TestArchive.serve(1);
        new UpdateTomorrow().onReceive(ctx, new Intent(ctx, UpdateTomorrow.class));
        TestArchive.idle();
        assertEquals(24, rows(1));
        assertEquals(TestArchive.day(1) + " 00:15:00", alarm(UpdateAlarms.class, 8));
    }

    // After 20:45 with nothing stored, Utils and UpdateInfo each store tomorrow's hours once.
    @Test
    public void tomorrowDownloadedAfterNinePmIsStoredOnce() throws Exception {
        // Moves the clock to 21 h on today's weekday, when tomorrow's prices count as published.
        RulesTest.at(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), 21);
        TestArchive.serve(1);
        // desglose_manana returns the 24 hours and stores them; rows() then confirms 24 rows
        // rather than a doubled count.
        assertEquals(24, new Utils().desglose_manana(ctx, false).size());
        assertEquals(24, rows(1));
        // Emptying the table lets UpdateInfo's own download be counted on its own.
        db().execSQL("DELETE FROM precios");
        new UpdateInfo().onReceive(ctx, new Intent(ctx, UpdateInfo.class));
        TestArchive.idle();
        assertEquals(24, rows(1));
    }

    // The cheapest and dearest hours of today, set only with the notices on.
    @Test
    public void updateAlarmsSetsTodaysCheapestAndDearest() throws Exception {
        TestArchive.serve(0);
        new Utils().desglose_hoy(ctx, false);
        SQLiteDatabase db = db();
        // Forces hour 22 to be today's cheapest and hour 23 the dearest under the general tariff.
        db.execSQL("UPDATE precios SET general = '0.01' WHERE hora = '22'");
        db.execSQL("UPDATE precios SET general = '0.90' WHERE hora = '23'");
        new UpdateAlarms().onReceive(ctx, new Intent(ctx, UpdateAlarms.class));
        // The notices are still off, so neither alarm is set.
        assertNull(alarm(AlarmReceiver.class, 2));
        assertNull(alarm(AlarmReceiverCara.class, 3));

        notices();
        new UpdateAlarms().onReceive(ctx, new Intent(ctx, UpdateAlarms.class));
        assertEquals(ahead(22), alarm(AlarmReceiver.class, 2));
        assertEquals(ahead(23), alarm(AlarmReceiverCara.class, 3));
        if (now < 22) {
            // The cheapest alarm carries the price as a double extra, 0.01 here.
            assertEquals(0.01, shadowOf(scheduled(AlarmReceiver.class, 2).operation).getSavedIntent()
                    .getDoubleExtra("precio", 0), 0);
        }
    }

    // Tomorrow's stored hours get their alarms; the cheapest (04) falls outside 08:00-23:00.
    @Test
    public void updateInfoSetsTomorrowsAlarmsInsideTheWindow() throws Exception {
        TestArchive.serve(1);
        new UpdateTomorrow().onReceive(ctx, new Intent(ctx, UpdateTomorrow.class));
        TestArchive.idle();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("pref_enable_notificaciones", true).putBoolean("pref_cara", true).commit();
        new UpdateInfo().onReceive(ctx, new Intent(ctx, UpdateInfo.class));
        TestArchive.idle();
        // Only the dearest notice is on and no window is stored, so tomorrow's dearest hour, 20,
        // gets an alarm under code 0 while the cheapest gets none.
        assertNull(alarm(AlarmReceiver.class, 0));
        assertEquals(TestArchive.day(1) + " 20:00:00", alarm(AlarmReceiverCara.class, 0));

        notices();
        new UpdateInfo().onReceive(ctx, new Intent(ctx, UpdateInfo.class));
        TestArchive.idle();
        // With the cheapest notice on and the window widened to 00:00-23:59, the cheapest hour,
        // 04:00, is scheduled as well.
        assertEquals(TestArchive.day(1) + " 04:00:00", alarm(AlarmReceiver.class, 0));
    }
}
