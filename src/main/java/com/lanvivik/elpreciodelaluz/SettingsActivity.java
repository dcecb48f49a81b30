package com.lanvivik.elpreciodelaluz;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows OpcionesFragment. Back hands the chosen times to the fragment and finishes without a
 * result, so MainActivity gets RESULT_CANCELED and schedules the alarms.
 */
public class SettingsActivity extends Activity {

    OpcionesFragment opciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        opciones = new OpcionesFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, opciones).commit();
    }

    @Override
    public void onBackPressed() {
        opciones.onBackPressed();
        finish();
    }
}
