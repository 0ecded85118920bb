/*
 * Turns broadcast alarms into syncs. The NORMAL_SYNC action starts a scheduled sync and
 * INSTANT_UPLOAD starts an instant upload sync, both through SyncService.startSync.
 */
package com.cylenex.dropsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by SyncService and starts the matching sync.
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The comparison is written with the constant first, so a null action does not throw. An
        // intent with any other action, or none, starts nothing.
        if ("com.cylenex.dropsync.NORMAL_SYNC".equals(action)) {
            SyncService.startSync(context, SyncTrigger.SCHEDULED_SYNC);
        } else if ("com.cylenex.dropsync.INSTANT_UPLOAD".equals(action)) {
            SyncService.startSync(context, SyncTrigger.INSTANT_UPLOAD_SYNC);
        }
    }
}
