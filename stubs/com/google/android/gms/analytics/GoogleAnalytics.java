// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics, not served here).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Unlike the library, the tracking ID is ignored.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
