/*
 * Stand-in for a Google Analytics tracker, which no registry here serves: each hit is logged with
 * the tracking id and the current screen instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " [" + screenName + "] " + hit);
    }
}
