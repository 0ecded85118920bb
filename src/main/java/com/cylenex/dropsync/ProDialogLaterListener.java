/*
 * Closes the dialog it is attached to when its button is pressed and does nothing else.
 */
package com.cylenex.dropsync;

import android.content.DialogInterface;

/** Closes the pro-feature dialog. */
class ProDialogLaterListener implements DialogInterface.OnClickListener {
    ProDialogLaterListener(SettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
