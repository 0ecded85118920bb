/*
 * Routes the two broadcasts the dashboard listens for to its two refresh methods; any other action
 * is ignored.
 */
package com.cylenex.dropsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Refreshes the dashboard when the sync state or the account info changes. */
class DashboardUpdateReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    DashboardUpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Sent by AutoSyncState on every save.
        if (AutoSyncState.ACTION_UPDATE_SYNC_STATE.equals(action)) {
            activity.updateSyncStatus();
        } else if ("com.cylenex.dropsync.UPDATE_ACCOUNT_INFO".equals(action)) {
            activity.updateAccountView();
        }
    }
}
