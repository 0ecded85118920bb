/*
 * Forwards a tap on the backup preference to the settings screen's backupSettings.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Writes the settings to the backup file. */
class BackupSettingsClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    BackupSettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.backupSettings();
        // Returning true marks the click as handled.
        return true;
    }
}
