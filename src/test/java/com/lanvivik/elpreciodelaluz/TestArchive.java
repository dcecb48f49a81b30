package com.lanvivik.elpreciodelaluz;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ree.ArchiveServer;

/**
 * Starts the stand-in archive server on 127.0.0.1 with a data folder of its own, points
 * RemoteFetch at it and runs AsyncTasks on the calling thread, so that each job ends before the
 * test reads its result.
 */
final class TestArchive {

    static final List<String> SAMPLE = read();
    static ArchiveServer server;
    static File folder;

    private static List<String> read() {
        try {
            return Files.readAllLines(Paths.get("stubs/ree/sample-day.txt"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void start() throws IOException {
        folder = Files.createTempDirectory("archive").toFile();
        server = ArchiveServer.start(0, folder);
        RemoteFetch.URL_REE_2 = "http://127.0.0.1:" + server.port() + ArchiveServer.PATH
                + "?date_type=datos&end_date=%sT23:59:59.00:00&locale=es&start_date=%sT00:00:00.00:00";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void stop() {
        server.stop();
    }

    /** The yyyyMMdd of today plus offset days. */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /** Serves the sample day's prices for today plus each offset. */
    static void serve(int... offsets) throws IOException {
        for (int offset : offsets) {
            Files.write(new File(folder, day(offset) + ".txt").toPath(), SAMPLE);
        }
    }

    /** The sample's price of that hour for a tariff (1 general, 2 nocturna, 3 coche_electrico). */
    static String price(int hour, int tarifa) {
        return SAMPLE.get(hour).trim().split("\\s+")[tarifa - 1];
    }

    /** Stores 24 lines of prices (general nocturna coche) in dbprecios.db as today plus offset. */
    static void store(int offset, List<String> lines) {
        BDHelper helper = new BDHelper(RuntimeEnvironment.getApplication(), "dbprecios.db", null, 3);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (int h = 0; h < 24; h++) {
            String[] p = lines.get(h).trim().split("\\s+");
            db.execSQL("INSERT INTO precios (dia, hora, general, nocturna, coche_electrico) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{day(offset), String.format("%02d", h), p[0], p[1], p[2]});
        }
        helper.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
