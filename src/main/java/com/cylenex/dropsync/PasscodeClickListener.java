/*
 * Forwards a click on its preference to SettingsActivity.setPasscode with true and reports the
 * click as handled, so the framework does nothing more with it.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Asks for a new settings passcode, typed twice. */
class PasscodeClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    PasscodeClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.setPasscode(true);
        return true;
    }
}
