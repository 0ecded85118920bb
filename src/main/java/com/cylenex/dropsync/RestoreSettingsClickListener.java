/*
 * Routes a click on its preference to SettingsActivity.restoreSettings and reports the click as
 * handled.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Reads the settings back from the backup file. */
class RestoreSettingsClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    RestoreSettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Any outcome of the restore, including failures, is left to restoreSettings. This
        // listener returns true whatever happens.
        activity.restoreSettings();
        return true;
    }
}
