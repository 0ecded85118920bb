/*
 * Hands a click on its preference to AppUtils.rateApp with the settings activity as context.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Opens the app's market page. */
class RateAppClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    RateAppClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true after this call marks the click as consumed.
        AppUtils.rateApp(activity);
        return true;
    }
}
