/*
 * Stand-in for Google Analytics, which the reachable registries do not serve: only the members
 * that this app calls. It sends nothing; a hit is written to the Android log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    /**
     * A new object on each call; the real one is a singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
