// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, not served by a
// registry): does nothing but let the NFC library's analytics calls run. Hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Ignored; the library would track activity screens automatically.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
