/*
 * Sets up app-wide services when the process starts: it initialises AdBlocker, keeps the
 * GoogleAnalytics instance, and lazily builds one shared Tracker that activities fetch through
 * getDefaultTracker.
 */
package com.sollavo.games.android;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application for bello game
 */
public class BelloApplication extends Application {

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    @Override
    public void onCreate(){
        super.onCreate();
        AdBlocker.init(this);
        sAnalytics = GoogleAnalytics.getInstance(this);
        Log.i("Application","BelloApplication created");
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker. It relies on onCreate
     * having already set sAnalytics.
     */
    synchronized public Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
            Log.i("Application","sTracker created");
        }
        return sTracker;
    }
}
