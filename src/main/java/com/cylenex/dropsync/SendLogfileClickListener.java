/*
 * Sends the application's log file by email. It gets the file from DropsyncApp, builds an
 * ACTION_SEND intent addressed to the support address with the app name as subject, and attaches
 * the file as a stream. When there is no file it only shows a toast.
 */
package com.cylenex.dropsync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import java.io.File;

import c.t.ds.AppLog;

/** Sends the log file to support, or says that there is none. */
class SendLogfileClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsSupportActivity activity;

    SendLogfileClickListener(SettingsSupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File logFile = ((DropsyncApp) activity.getApplication()).getLogFile();
        // Null covers an application that has no log file. isFile also rejects a path that is
        // missing or is a directory, so only an existing regular file gets attached.
        if (logFile == null || !logFile.isFile()) {
            AppUtils.showToast(activity, R.string.message_no_logfile);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.support_email) });
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No app to send the log file with");
        }
        return true;
    }
}
