/*
 * Handles a Locale fire broadcast by reading the stored action index from the plug-in bundle and
 * either starting a manual sync or turning autosync on or off, all inside one analytics session
 * opened before and closed after the work.
 */
package com.cylenex.dropsync.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import c.t.ds.AppLog;

import com.flurry.android.FlurryAgent;
import com.cylenex.dropsync.SyncService;
import com.cylenex.dropsync.SyncSettings;
import com.cylenex.dropsync.AppUtils;
import com.cylenex.dropsync.SyncTrigger;

public final class FireReceiver extends BroadcastReceiver {

    /**
     * Method invoked upon receiving a Broadcast.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Returns before the analytics session opens, so no end call is needed for unrelated
        // broadcasts.
        if (!"com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }

        FlurryAgent.onStartSession(context, AppUtils.FLURRY_API_KEY);
        final Bundle localeSettings = intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
        if (localeSettings != null) {
            // The index is the spinner position saved by the edit activity; a missing key gives -1
            // and falls to the default case, doing nothing.
            int actionValue = localeSettings.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);

            SyncSettings syncSettings = SyncSettings.getInstance(context);
            switch (actionValue) {
                case 0:
                    AppLog.info("Locale Sync Now");
                    // A new sync starts only when none is already running.
                    if (!SyncService.isSyncRunning()) SyncService.startSync(context, SyncTrigger.MANUAL_SYNC);
                    break;

                case 1:
                    AppLog.info("Locale Enable Autosync");
                    syncSettings.setAutoSync(true);
                    // Applies the autosync value after it has been stored.
                    AppUtils.updateAutoSync(context);
                    break;

                case 2:
                    AppLog.info("Locale Disable Autosync");
                    syncSettings.setAutoSync(false);
                    AppUtils.updateAutoSync(context);
                    break;

                default:
                    break;
            }
        }
        // Reached on every path past the action check, including a null bundle, so the session is
        // always closed.
        FlurryAgent.onEndSession(context);
    }

}
