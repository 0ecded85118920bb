package com.cylenex.dropsync;

import android.content.DialogInterface;

/** Keeps the account linked and closes the unlink dialog. */
class UnlinkCancelListener implements DialogInterface.OnClickListener {
    UnlinkCancelListener(SettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
