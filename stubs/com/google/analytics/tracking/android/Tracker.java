// Stand-in for Google Analytics' Tracker (com.google.analytics.tracking.android): there is no
// analytics service here, so each event is only written to Android's log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i("EasyTracker", "event: " + category + "/" + action + "/" + label + "/" + value);
    }
}
