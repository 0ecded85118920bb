/*
 * Reuses the folder chooser for the Dropbox side by replacing only the listing step. Folder names
 * come from the account's listing on an AsyncTask and are handed back on the main thread. On
 * failure the user sees an error toast and an empty list, which below the root still offers .. so
 * the user can move away.
 */
package com.cylenex.dropsync;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;
import c.t.ds.DropboxListing;

/**
 * DirChooser over the Dropbox folders; the listing is fetched on a background thread.
 */
public class DropboxDirChooser extends DirChooser {

    @Override
    void loadFolders(final String dir) {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                try {
                    List<String> names = new ArrayList<String>();
                    // Entries carry full paths, so the text after the last slash is the folder
                    // name.
                    for (DropboxListing.Entry entry : DropboxAccountManager.getInstance(DropboxDirChooser.this).getListing().listFolder(dir)) {
                        if (entry.isDir)
                            names.add(entry.path.substring(entry.path.lastIndexOf('/') + 1));
                    }
                    return names;
                } catch (Exception e) {
                    AppLog.warn("Cannot list Dropbox folder {}", dir, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String> names) {
                if (names == null)
                    Toast.makeText(DropboxDirChooser.this, R.string.dirchooser_dropbox_error, Toast.LENGTH_LONG).show();
                // Reports for dir rather than currentDir, so showFolders can drop a listing for a
                // folder the user has already left.
                showFolders(dir, names == null ? new ArrayList<String>() : names);
            }
        }.execute();
    }
}
