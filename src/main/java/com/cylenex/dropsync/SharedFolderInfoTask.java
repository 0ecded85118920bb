package com.cylenex.dropsync;

import java.io.IOException;

import c.t.ds.DropboxAccountManager;

/** Fetches the shared folders in the background and tells the dashboard. */
class SharedFolderInfoTask extends AccountInfoTask {

    SharedFolderInfoTask(MainActivity activity) {
        super(activity);
    }

    @Override
    void fetch(DropboxAccountManager accountManager) throws IOException {
        accountManager.fetchSharedFolderInfo();
    }
}
