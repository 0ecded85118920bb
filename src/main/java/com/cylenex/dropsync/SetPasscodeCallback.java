package com.cylenex.dropsync;

/** Takes a new settings passcode, asking for it again when a retype is required. */
class SetPasscodeCallback implements AppUtils.TextInputCallback {
    private final SettingsActivity activity;
    private final boolean requireRetype;

    SetPasscodeCallback(SettingsActivity activity, boolean requireRetype) {
        this.activity = activity;
        this.requireRetype = requireRetype;
    }

    @Override
    public void onText(String text) {
        if (requireRetype) {
            activity.retypePasscode(text, false);
        } else {
            SyncSettings.getInstance(activity).setSettingsPasscode(text);
        }
    }
}
