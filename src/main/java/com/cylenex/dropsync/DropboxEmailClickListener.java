package com.cylenex.dropsync;

import android.preference.Preference;

/** Asks whether to unlink this device from the Dropbox account. */
class DropboxEmailClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    DropboxEmailClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showUnlinkDialog();
        return true;
    }
}
