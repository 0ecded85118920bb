package com.cylenex.dropsync;

import android.content.DialogInterface;

/** Opens the pro key's market page when the installed key is too old, and closes the dashboard. */
class UpdateProKeyDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    UpdateProKeyDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.openProKeyPurchase(activity);
        activity.finish();
    }
}
