/*
 * Opens a mail composer addressed to the support address, with the app name as subject. When no
 * app handles mailto, it logs a warning instead of letting the exception escape.
 */
package com.cylenex.dropsync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import c.t.ds.AppLog;

/** Opens a mail to the support address. */
class EmailDevClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsSupportActivity activity;

    EmailDevClickListener(SettingsSupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No mail app to write to support");
        }
        // Returning true marks the click as handled whether or not a mail app opened.
        return true;
    }
}
