/*
 * Dialog button handler that asks the market app to show the Locale package's page through an
 * ACTION_VIEW market URI, then finishes the activity it holds.
 */
package com.soldevo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * MarketActivity's "install" button: opens Locale's page in the market app and closes the activity.
 */
final class InstallLocaleClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    InstallLocaleClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevo.locale")));
        } catch (ActivityNotFoundException e) {
            Log.w("[Locale]", "No market app to install Locale");
        }
        activity.finish();
    }
}
