/*
 * Forwards a tap on the change-log preference to the settings screen, which opens the log.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Opens the change log. */
class ChangeLogClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    ChangeLogClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.openChangeLog();
        return true;
    }
}
