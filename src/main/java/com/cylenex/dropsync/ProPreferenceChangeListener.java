/*
 * Gates changes to pro-only preferences: a pro edition accepts the new value at once, while other
 * editions reject it and show a dialog whose buttons lead to the pro screen or close the dialog.
 */
package com.cylenex.dropsync;

import android.app.AlertDialog;
import android.preference.Preference;

/** Refuses a change to a pro-only preference in the free edition, offering the pro key instead. */
class ProPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    ProPreferenceChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The edition is checked on every change, so a pro key added while the screen is open
        // takes effect on the next change.
        if (EditionInfo.getInstance(activity).isPro()) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.message_this_is_pro_feature_please_upgrade)
                .setPositiveButton(R.string.label_get_pro_key, new ProDialogUpgradeListener(activity))
                .setNegativeButton(R.string.label_later, new ProDialogLaterListener(activity))
                .show();
        // Returning false makes the preference keep its old value. The dialog only informs the
        // user and never applies newValue.
        return false;
    }
}
