package com.cylenex.dropsync;

import android.os.FileObserver;

import java.io.File;

/**
 * Gets the changes under one synced folder: flags that the watchers work, records new and written
 * files and folders as pending and schedules an instant upload.
 */
class FolderChangeListener {
    private final LocalFsMonitor service;
    private final String folderPath;

    FolderChangeListener(LocalFsMonitor service, String folderPath) {
        this.service = service;
        this.folderPath = folderPath;
    }

    void onEvent(int event, String path) {
        synchronized (LocalFsMonitor.class) {
            LocalFsMonitor.changeDetected = true;
        }
        File file = new File(path);
        String name = file.getName();
        if (name.startsWith(".#") || name.startsWith(".dropsync"))
            return;
        if ((event & (FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) == 0)
            return;
        if (!service.isPathAllowed(folderPath, file.getParentFile()))
            return;
        AutoSyncState state = AutoSyncState.getInstance(service);
        state.addPendingFile(folderPath, path);
        state.save();
        SyncService.scheduleInstantUploadIfPossible(service);
    }
}
