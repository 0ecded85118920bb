/*
 * Finishes the dashboard when a button of the damaged-installation dialog is pressed, whichever
 * button it is.
 */
package com.cylenex.dropsync;

import android.content.DialogInterface;

/** Closes the dashboard after the damaged-installation notice. */
class DamagedInstallDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    DamagedInstallDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
