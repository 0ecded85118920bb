/*
 * Positive-button handler of the unlink dialog: it disconnects the Dropbox account, updates
 * auto-sync, opens DropboxLoginActivity and finishes SettingsActivity.
 */
package com.cylenex.dropsync;

import android.content.DialogInterface;
import android.content.Intent;

import c.t.ds.DropboxAccountManager;

/** Unlinks this device from the Dropbox account and goes to the sign-in screen. */
class UnlinkConfirmListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    UnlinkConfirmListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DropboxAccountManager.getInstance(activity).disconnect();
        AppUtils.updateAutoSync(activity);
        activity.startActivity(new Intent(activity, DropboxLoginActivity.class));
        // Finishing takes the settings screen off the back stack; AppFlowTest checks isFinishing
        // after the confirm.
        activity.finish();
    }
}
