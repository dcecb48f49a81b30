// Stand-in for Google Analytics' GoogleAnalytics, which can't be had here: hands out
// trackers that send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    // configResId: an xml resource, not read.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
