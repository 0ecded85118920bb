/*
 * Used as a dialog button listener: pressing the button launches ProVersionActivity from the
 * settings activity.
 */
package com.cylenex.dropsync;

import android.content.DialogInterface;
import android.content.Intent;

/** Opens the pro version screen from the pro-feature dialog. */
class ProDialogUpgradeListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    ProDialogUpgradeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is not dismissed here, so closing it is left to the dialog's own button
        // handling.
        activity.startActivity(new Intent(activity, ProVersionActivity.class));
    }
}
