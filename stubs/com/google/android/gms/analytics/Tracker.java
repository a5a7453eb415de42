// Stand-in for the analytics service's Tracker: send writes each hit's category and action to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", mTrackingId + " event: " + params.get(HitBuilders.CATEGORY) + " / " + params.get(HitBuilders.ACTION));
    }
}
