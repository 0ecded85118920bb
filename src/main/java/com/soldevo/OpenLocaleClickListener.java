/*
 * Dialog button handler that launches whichever of two Locale host packages is installed, then
 * finishes the activity it holds.
 */
package com.soldevo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * MarketActivity's "open" button: opens the Locale host app and closes the dialog's activity.
 */
final class OpenLocaleClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final PackageManager packageManager;

    OpenLocaleClickListener(Activity activity, PackageManager packageManager) {
        this.activity = activity;
        this.packageManager = packageManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = packageManager.getLaunchIntentForPackage("com.soldevo.locale");
        // The second package is used only when the first has no launch intent; HostResources tries
        // the same two packages in the same order.
        if (intent == null)
            intent = packageManager.getLaunchIntentForPackage("edu.mit.locale");
        // When neither is installed nothing starts, but the activity still finishes.
        if (intent != null)
            activity.startActivity(intent);
        activity.finish();
    }
}
