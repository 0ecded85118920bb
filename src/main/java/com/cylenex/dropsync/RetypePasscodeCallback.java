package com.cylenex.dropsync;

/**
 * Stores the passcode when the retyped one matches. On a mismatch nothing is stored, and
 * protection is switched off again if it has no passcode yet.
 */
class RetypePasscodeCallback implements AppUtils.TextInputCallback {
    private final SettingsActivity activity;
    private final String passcode;

    RetypePasscodeCallback(SettingsActivity activity, String passcode, boolean userUnderstands) {
        this.activity = activity;
        this.passcode = passcode;
    }

    @Override
    public void onText(String text) {
        SyncSettings settings = SyncSettings.getInstance(activity);
        if (text.equals(passcode)) {
            settings.setSettingsPasscode(passcode);
            return;
        }
        AppUtils.showToast(activity, R.string.message_passcode_mismatch);
        if (settings.getSettingsPasscode() == null) {
            activity.protectSettingsPref.setChecked(false);
        }
    }
}
