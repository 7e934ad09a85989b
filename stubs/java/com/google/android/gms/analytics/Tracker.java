// Stand-in for Google Play services' analytics Tracker (Google Analytics, Google's service): logs
// the hits it is given and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GATracker";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " screen " + screenName + " hit " + hit);
    }
}
