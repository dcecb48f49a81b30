package com.lanvivik.elpreciodelaluz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): serves the sample day as yesterday, today and tomorrow from the
 * stand-in archive, launches the app from its launcher intent, prints what the main screen shows
 * and saves a screenshot of it to target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        TestArchive.start();
        TestArchive.serve(-1, 0, 1);
        System.out.println("Archive stand-in on 127.0.0.1:" + TestArchive.server.port());
        MainActivity a = StartTest.launch();

        TabLayout tabs = a.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i > 0 ? " | " : "").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs:          " + titles);
        System.out.println("Precio actual: " + StartTest.text(a, R.id.graph_hoy_actual));
        System.out.println("Precio medio:  " + StartTest.text(a, R.id.txt_precio_medio));
        System.out.println("Hora barata:   " + StartTest.text(a, R.id.txt_hora_barata));
        System.out.println("Hora cara:     " + StartTest.text(a, R.id.txt_hora_cara));

        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:    target/screenshot.png");
        TestArchive.stop();
    }
}
