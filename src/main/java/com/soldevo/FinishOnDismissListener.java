/*
 * Finishes the activity it holds whenever its dialog is dismissed, so dismissing by button, back
 * key or outside touch ends that activity.
 */
package com.soldevo;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes MarketActivity when its dialog goes away.
 */
final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final Activity activity;

    FinishOnDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
