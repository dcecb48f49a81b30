package com.lanvivik.elpreciodelaluz;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivity() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvivik.elpreciodelaluz");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.pager));
    }
}
