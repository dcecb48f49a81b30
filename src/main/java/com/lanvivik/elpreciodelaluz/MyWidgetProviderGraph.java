/*
 * Refreshes the graph home-screen widget: each update broadcast runs the base handling and then
 * starts ServiceUpdateWidgetGraph, which does the redrawing, so nothing is drawn here.
 */
package com.lanvivik.elpreciodelaluz;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The graph widget: each update starts ServiceUpdateWidgetGraph, which redraws it.
 */
public class MyWidgetProviderGraph extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        context.startService(new Intent(context, ServiceUpdateWidgetGraph.class));
    }
}
