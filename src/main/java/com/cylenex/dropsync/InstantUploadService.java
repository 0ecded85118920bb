/*
 * Background service that watches the local folders of enabled sync folders, for selected sync
 * modes, so new files can be uploaded at once. Startup and changes to the synced-folder preference
 * are queued as tasks on one shared single-thread executor, so they run one at a time in
 * submission order. restartWatchers and onDestroy both lock on the service while they replace or
 * clear the watcher list, so a teardown cannot overlap a rebuild. A receiver listens for the
 * full-sync started and finished broadcasts.
 */
package com.cylenex.dropsync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstantUploadService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so one worker thread is shared by every instance of the service.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    SyncSettings syncSettings;

    private BroadcastReceiver receiver;
    private List<FolderWatcher> watchers;

    // Checks every folder from file up to rootPath against the sync settings
    static boolean isIncludedUpTo(InstantUploadService service, String rootPath, File file) {
        // Starting at file itself, it climbs through parents until the path equals rootPath,
        // ignoring case, and returns false at the first excluded folder. rootPath itself is never
        // checked. For rootPath "/sdcard/Pics" and file "/sdcard/Pics/a/b.jpg", it checks b.jpg
        // and a. If rootPath is never reached, every ancestor up to the filesystem root is
        // checked.
        for (; file != null && !file.getPath().equalsIgnoreCase(rootPath); file = file.getParentFile()) {
            if (!service.syncSettings.isIncluded(file)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        syncSettings = SyncSettings.getInstance(getApplicationContext());

        executor.execute(new StartupTask(this));

        receiver = new SyncStateReceiver(this);
        registerReceiver(receiver, new IntentFilter("com.cylenex.dropsync.FULL_SYNC_STARTED"));
        registerReceiver(receiver, new IntentFilter("com.cylenex.dropsync.FULL_SYNC_FINISHED"));

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // The service registered itself as a preference listener in onCreate, so it must
        // unregister here.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        synchronized (this) {
            if (watchers != null) {
                for (FolderWatcher watcher : watchers) {
                    watcher.stopWatching();
                }
                watchers = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the synced-folder list starts a rebuild; all other keys are ignored.
        if ("PREF_SYNCED_FOLDERS".equals(key)) {
            executor.execute(new PrefChangeTask(this));
        }
    }

    final synchronized void restartWatchers() {
        // Watchers run only while auto-sync and instant upload are both enabled and no full sync
        // is running.
        boolean start = syncSettings.isAutoSyncEnabled() && syncSettings.isInstantUploadEnabled() && !SyncService.isRunning();

        // Old watchers are always stopped first, so if start is false no watchers are left
        // running.
        if (watchers != null) {
            for (FolderWatcher watcher : watchers) {
                watcher.stopWatching();
            }
            watchers = null;
        }

        if (start) {
            watchers = new ArrayList<FolderWatcher>();

            for (SyncFolder syncFolder : syncSettings.getSyncFolders()) {
                if (syncFolder.isEnabled()) {
                    // only these sync modes are watched for instant upload
                    int syncMode = syncFolder.getSyncMode();
                    if (syncMode == 0 || syncMode == 10 || syncMode == 11 || syncMode == 12) {
                        String path = syncFolder.getLocalPath();
                        FolderWatcher watcher = new FolderWatcher(this, path, new WatcherListener(this, path));
                        watcher.startWatching();
                        watchers.add(watcher);
                    }
                }
            }
        }
    }
}
