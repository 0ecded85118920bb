/*
 * Manages the sync notification. buildNotification creates the builder and returns an ongoing
 * notification with the start message. update changes its text and posts it under id 100, and
 * dismiss cancels that id. The builder is kept between calls so each update changes only the text.
 */
package com.cylenex.dropsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/** The ongoing notification (id 100) shown while a sync runs; tapping it opens the dashboard. */
public class SyncNotificationHelper {
    static final int NOTIFICATION_ID = 100;

    private final Context context;
    /**
     * Null until buildNotification runs. update creates it on demand, so update may be called
     * first.
     */
    private NotificationCompat.Builder builder;

    public SyncNotificationHelper(Context context) {
        this.context = context;
    }

    public Notification buildNotification() {
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.message_sync_starts))
                .setOngoing(true)
                .setContentIntent(contentIntent);
        return builder.getNotification();
    }

    /** Shows text, followed by the current file's progress (0..100) when it is not negative. */
    public void update(int progress, String text) {
        // Builds the notification lazily so that an update before any build still has a builder to
        // change.
        if (builder == null)
            buildNotification();
        // Example: progress 42 with the text "Uploading a.txt" shows "Uploading a.txt 42%". A
        // negative progress shows the text alone, and a null text is passed through without a
        // percentage.
        builder.setContentText(progress < 0 || text == null ? text : text + " " + progress + "%");
        manager().notify(NOTIFICATION_ID, builder.getNotification());
    }

    public void dismiss() {
        // Cancels by the same id used by update, so the notification is removed whichever call
        // last posted it.
        manager().cancel(NOTIFICATION_ID);
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
