/*
 * Runs fetchAccountInfo on the background thread. Only when it throws nothing is
 * UPDATE_ACCOUNT_INFO broadcast, from the main thread. Any exception is logged as a warning and
 * suppresses the broadcast.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;

/** Fetches the Dropbox account info in the background and tells the dashboard. */
class AccountInfoTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    AccountInfoTask(MainActivity activity) {
        // Keeps only the application context, so the task holds no reference to the activity while
        // it runs.
        context = activity.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            fetch(DropboxAccountManager.getInstance(context));
            return true;
        } catch (Exception e) {
            AppLog.warn("Failed to fetch Dropbox account info: {}", e.getMessage());
            return false;
        }
    }

    void fetch(DropboxAccountManager accountManager) throws IOException {
        accountManager.fetchAccountInfo();
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        if (fetched) {
            context.sendBroadcast(new Intent("com.cylenex.dropsync.UPDATE_ACCOUNT_INFO"));
        }
    }
}
