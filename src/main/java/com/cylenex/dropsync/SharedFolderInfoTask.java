package com.cylenex.dropsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;

/** Fetches the shared folders in the background and tells the dashboard. */
class SharedFolderInfoTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    SharedFolderInfoTask(MainActivity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            DropboxAccountManager.getInstance(context).fetchSharedFolderInfo();
            return true;
        } catch (Exception e) {
            AppLog.warn("Failed to fetch Dropbox shared folder info: {}", e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        if (fetched) {
            context.sendBroadcast(new Intent("com.cylenex.dropsync.UPDATE_ACCOUNT_INFO"));
        }
    }
}
