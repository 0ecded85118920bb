/*
 * Sends a preference click on to SettingsActivity.openTranslation of the activity given at
 * construction, and reports the click as handled by returning true.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Opens the translation screen. */
class TranslateClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    TranslateClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.openTranslation();
        return true;
    }
}
