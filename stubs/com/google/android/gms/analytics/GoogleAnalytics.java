/*
 * Stand-in for the analytics service, which no registry serves and which is a remote service:
 * it creates trackers that keep each hit on this device and send nothing. Only the members the
 * app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource names the tracker; nothing is read from it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
