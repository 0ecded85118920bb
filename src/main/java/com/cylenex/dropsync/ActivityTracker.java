package com.cylenex.dropsync;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Notes that a screen of the app is in use, and clears the notifications that the screen now
 * shows in place.
 */
final class ActivityTracker {
    private ActivityTracker() {
    }

    static void register(Activity activity) {
        ((DropsyncApp) activity.getApplication()).setSyncTimestamp(System.currentTimeMillis());
    }

    /** Cancels the finished-sync (200) and logged-out (300) notifications. */
    static void checkSyncNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(200);
        nm.cancel(300);
    }
}
