// Stand-in for Google Analytics (com.google.android.gms.analytics, not served by a registry):
// does nothing but let the NFC library's analytics calls run. No data is collected or sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Ignored here; the library sets the interval for dispatching queued hits.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}
