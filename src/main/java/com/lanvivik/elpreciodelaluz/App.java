/*
 * Lazily builds and caches Google Analytics trackers: one per TrackerName key, plus a separate
 * default tracker. Both accessors are synchronized, so concurrent first calls create a single
 * instance.
 */
package com.lanvivik.elpreciodelaluz;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class App extends Application {

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private Tracker mTracker;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // APP_TRACKER is configured from the property id string, and GLOBAL_TRACKER from the
            // ecommerce_tracker XML.
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(PROPERTY_ID)
                    : analytics.newTracker(R.xml.ecommerce_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Cached apart from mTrackers, so this instance is never one that getTracker returns.
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

}
