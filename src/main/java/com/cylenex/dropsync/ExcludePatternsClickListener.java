/*
 * Opens a text dialog prefilled with the stored exclude patterns and, through the onText callback,
 * saves the edited text with surrounding whitespace trimmed.
 */
package com.cylenex.dropsync;

import android.preference.Preference;

/** Edits the exclude patterns in a text dialog holding the current ones. */
class ExcludePatternsClickListener implements Preference.OnPreferenceClickListener, AppUtils.TextInputCallback {
    private final SettingsActivity activity;

    ExcludePatternsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String patterns = SyncSettings.getInstance(activity).getExcludePatterns();
        AppUtils.createTextInputDialog(activity, String.valueOf(preference.getTitle()), patterns, this).show();
        // True tells the preference framework that the click was handled here.
        return true;
    }

    @Override
    public void onText(String text) {
        SyncSettings.getInstance(activity).setExcludePatterns(text.trim());
    }
}
