/*
 * Application subclass that lazily creates one shared analytics tracker, with automatic activity
 * tracking and exception reporting, on the first synchronized getTracker call.
 */
package com.evberel.intelli3g;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Intelli3GApp extends Application {      
    private Tracker tracker;
    
    synchronized Tracker getTracker() {            
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }
    
}
