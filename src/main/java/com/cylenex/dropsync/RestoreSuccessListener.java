package com.cylenex.dropsync;

import android.content.DialogInterface;

/** After a restore, reschedules with the restored settings and shows them on a new screen. */
class RestoreSuccessListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    RestoreSuccessListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.relaunchServices(activity);
        activity.recreate();
    }
}
