/*
 * Checks the app's price rules on a Robolectric runtime: the database upgrade from schema versions
 * 1 and 2, the weekday bands and the weekend period, the colour chosen for a price, the cheapest
 * hour and the daily mean, the preference time strings, and parsing of the PVPC breakdown XML.
 * Utils methods that read the clock are steered by at(), which shifts the JVM-wide default time
 * zone, so tearDown must restore the saved zone before the next test runs. prices() and series()
 * build the inputs the rules read, one entry per hour in index order.
 */
package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.XML;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final Utils utils = new Utils();
    /**
     * Saved before any test moves it, because at() changes the default for the whole process.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Makes Calendar.getInstance() read that weekday at hour:30 by moving the default time zone, as
     * getHorario and getColor read only the current time.
     */
    static void at(int dayOfWeek, int hour) {
        // The target instant is built in UTC from the current one. Setting DAY_OF_WEEK stays
        // within the current week, so the shift is under a week (604,800,000 ms), which fits the
        // int a zone offset takes.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        // The zone's offset is the target minus now, so local time reads the target: going from
        // Monday 10:00 UTC to Wednesday 12:30 gives 181,800,000 ms. Seconds are left as they were,
        // so the clock reads hour:30 plus the current seconds.
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
    }

    static List<Elementos> prices(String... precios) {
        List<Elementos> list = new ArrayList<>();
        for (int i = 0; i < precios.length; i++) {
            // Index i becomes the two-digit hour, so prices("0.12", "0") yields hours "00" and
            // "01"; every other field is the same for all rows.
            list.add(new Elementos(0, i, "20240101", String.format("%02d", i), precios[i], 0, 0));
        }
        return list;
    }

    int color(int id) {
        return ctx.getResources().getColor(id);
    }

    @Test
    public void upgradeFromVersionsOneAndTwoKeepsRows() {
        for (int version = 1; version <= 2; version++) {
            // Each version gets its own file, so the second pass never opens the database the
            // first pass already upgraded.
            File file = ctx.getDatabasePath("v" + version + ".db");
            // openOrCreateDatabase with a File needs the databases directory to exist first.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Version 2's schema adds customalarm and custom_mensaje; version 1 lacks both.
            old.execSQL("CREATE TABLE precios (_id INTEGER PRIMARY KEY, dia TEXT, hora TEXT, general TEXT, nocturna TEXT, coche_electrico TEXT"
                    + (version == 2 ? ", customalarm INTEGER, custom_mensaje TEXT)" : ")"));
            old.execSQL("INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES ('20150301', '07', '0.1', '0.2', '0.3')");
            if (version == 2) old.execSQL("UPDATE precios SET customalarm = 1, custom_mensaje = 'Hola'");
            // The stored user_version is what makes BDHelper, built for version 3, upgrade from 1
            // or 2 when it opens the file.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new BDHelper(ctx, file.getName(), null, 3).getReadableDatabase();
            assertEquals(BDHelper.DATABASE_VERSION, db.getVersion());
            Cursor c = db.rawQuery("SELECT dia, hora, general, nocturna, coche_electrico, customalarm, custom_mensaje, customalarm_tarifa FROM precios", null);
            assertTrue(c.moveToFirst());
            assertEquals("20150301 07 0.1 0.2 0.3", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
            // Version 1 had no customalarm column, so its upgraded row reads 0, while version 2
            // keeps its 1.
            assertEquals(version == 2 ? 1 : 0, c.getInt(5));
            if (version == 2) assertEquals("Hola", c.getString(6)); else assertNull(c.getString(6));
            // customalarm_tarifa exists in neither old schema, so the upgrade must add it, and the
            // old row reads 0.
            assertEquals(0, c.getInt(7));
            c.close();
            db.close();
        }
    }

    @Test
    public void weekdayBandsAndWeekendPeriod() {
        // Expected weekday band by hour: 0–7 are VALLE; 8–9, 14–17 and 22–23 are LLANO; 10–13 and
        // 18–21 are PUNTA.
        String[] bands = {"VALLE", "VALLE", "VALLE", "VALLE", "VALLE", "VALLE", "VALLE", "VALLE", "LLANO", "LLANO",
                "PUNTA", "PUNTA", "PUNTA", "PUNTA", "LLANO", "LLANO", "LLANO", "LLANO",
                "PUNTA", "PUNTA", "PUNTA", "PUNTA", "LLANO", "LLANO"};
        for (int hour = 0; hour < 24; hour++) {
            at(Calendar.WEDNESDAY, hour);
            assertEquals("Periodo: " + bands[hour], utils.getHorario());
            int band = bands[hour].equals("VALLE") ? R.color.Verde : bands[hour].equals("LLANO") ? R.color.Amarillo : R.color.Rojo;
            // On weekdays the colour is the band's, whatever the price.
            assertEquals("hour " + hour, color(band), utils.getColor(ctx, 0.12, 0.5));
        }
        // Saturday 12:30 and Sunday 19:30 fall in weekday PUNTA hours, yet the weekend is VALLE
        // all day.
        at(Calendar.SATURDAY, 12);
        assertEquals("Periodo: VALLE", utils.getHorario());
        at(Calendar.SUNDAY, 19);
        assertEquals("Periodo: VALLE", utils.getHorario());
    }

    @Test
    public void weekendColourComparesThePriceWithTheTariffsThresholds() {
        // On weekends the price is compared with the mean, 0.12. Under tariff 1, 0.0035 above is
        // red and 0.0035 below is green, while 0.0001 above is still yellow, so this tariff's band
        // around the mean is wider than 0.0001.
        at(Calendar.SATURDAY, 12);
        utils.setTarifa(ctx, "1");
        assertEquals(color(R.color.Rojo), utils.getColor(ctx, 0.12, 0.1235));
        assertEquals(color(R.color.Verde), utils.getColor(ctx, 0.12, 0.1165));
        assertEquals(color(R.color.Amarillo), utils.getColor(ctx, 0.12, 0.1201));
        at(Calendar.SUNDAY, 12);
        // Tariff 3 turns red at 0.0001 above the mean and stays yellow at 0.00001 above, so its
        // band is far narrower than tariff 1's.
        utils.setTarifa(ctx, "3");
        assertEquals(color(R.color.Rojo), utils.getColor(ctx, 0.12, 0.1201));
        assertEquals(color(R.color.Verde), utils.getColor(ctx, 0.12, 0.1199));
        assertEquals(color(R.color.Amarillo), utils.getColor(ctx, 0.12, 0.12001));
        // Tariff 2 also counts 0.0035 below the mean as green.
        utils.setTarifa(ctx, "2");
        assertEquals(color(R.color.Verde), utils.getColor(ctx, 0.12, 0.1165));
    }

    @Test
    public void cheapestHourSkipsZeroPricesAndMeanIsOverTheDay() {
        // The zeros at hours 01 and 03 are skipped. Hours 02 and 04 tie at 0.09, and the first
        // entry must be 02.
        HoraValor barata = utils.getHoraBarata(prices("0.12", "0", "0.09", "0", "0.09", "0.10")).get(0);
        assertEquals("02", barata.getHora());
        assertEquals("0.09", barata.getPrecio());

        String[] day = new String[24];
        // Twelve hours at 0.10 and twelve at 0.20 sum to 3.6, and 3.6 / 24 = 0.15. In the next
        // assert, twelve rows at 0.24 sum to 2.88, and 2.88 / 24 = 0.12.
        for (int i = 0; i < 24; i++) day[i] = i < 12 ? "0.10" : "0.20";
        assertEquals(0.15, utils.getMedia(prices(day)), 1e-9);
        // The sum is always divided by 24 hours.
        assertEquals(0.12, utils.getMedia(prices("0.24", "0.24", "0.24", "0.24", "0.24", "0.24",
                "0.24", "0.24", "0.24", "0.24", "0.24", "0.24")), 1e-9);
    }

    @Test
    public void preferenceTimesAreFormattedAndCompared() {
        // Only the minute is padded to two digits; the hour keeps one digit, as in "8:05".
        assertEquals("8:05", utils.getHoraPref(new String[]{"8", "5"}));
        assertEquals("23:30", utils.getHoraPref(new String[]{"23", "30"}));
        // checkTime is expected to be true when the first time is after the second, and false when
        // it is earlier or the same.
        assertTrue(utils.checkTime(new String[]{"23:00", "8:05"}));
        assertFalse(utils.checkTime(new String[]{"8:05", "23:00"}));
        assertFalse(utils.checkTime(new String[]{"8:05", "8:05"}));
    }

    static String series(String id, int hours) {
        // Builds one SeriesTemporales with positions 1 to hours. Each Ctd is "0.1" followed by h +
        // 10, so position 1 reads 0.111 and position 2 reads 0.112.
        StringBuilder s = new StringBuilder("<SeriesTemporales><IdentificacionSeriesTemporales v=\"" + id + "\"/><Periodo>");
        for (int h = 1; h <= hours; h++) {
            s.append("<Intervalo><Pos v=\"").append(h).append("\"/><Ctd v=\"0.1").append(h + 10).append("\"/></Intervalo>");
        }
        return s.append("</Periodo></SeriesTemporales>").toString();
    }

    @Test
    public void dayWithAMissingOrShortSeriesIsNotParsedPastIt() throws Exception {
        // IST11 is absent, so no hour is returned even though IST10 and IST12 are complete.
        String missing = "<PVPCDesgloseHorario>" + series("IST10", 24) + series("IST12", 24) + "</PVPCDesgloseHorario>";
        assertEquals(0, utils.desgloseHistorico(ctx, XML.toJSONObject(missing)).size());

        // IST11 has only two intervals, so the result stops after two rows; the second row is hour
        // "01" with position 2's value, 0.112.
        String shortSeries = "<PVPCDesgloseHorario>" + series("IST10", 24) + series("IST11", 2) + series("IST12", 24) + "</PVPCDesgloseHorario>";
        List<Elementos> hours = utils.desgloseHistorico(ctx, XML.toJSONObject(shortSeries));
        assertEquals(2, hours.size());
        assertEquals("01", hours.get(1).getHora());
        assertEquals("0.112", hours.get(1).getPrecio());
    }
}
