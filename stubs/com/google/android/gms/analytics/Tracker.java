/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): a sent hit is written to the
 * Android log under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Nothing is tracked automatically on this host. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** Nothing is reported on this host. */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", mTrackingId + " " + params);
    }
}
