/*
 * Opens SyncPairsActivity from the SettingsActivity given at construction, using that activity
 * both to build the intent and to start it.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.preference.Preference;

/** Opens the list of synced folder pairs. */
class SyncedFoldersClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    SyncedFoldersClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(activity, SyncPairsActivity.class));
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
