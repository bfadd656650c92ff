package com.norvizo.whitemerakcomic.lib;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application that holds the one analytics tracker all screens share.
 */
public class GATrackerApp extends Application {
    private Tracker tracker;

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        return tracker;
    }
}
