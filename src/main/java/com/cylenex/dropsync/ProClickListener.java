/*
 * Starts ProVersionActivity from a click on its preference, using the settings activity as the
 * launching context.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.preference.Preference;

/** Opens the pro version screen. */
class ProClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    ProClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The explicit Intent names the screen class directly. Returning true marks the click as
        // consumed.
        activity.startActivity(new Intent(activity, ProVersionActivity.class));
        return true;
    }
}
