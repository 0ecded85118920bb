/*
 * Watches the local folders of sync pairs with one FolderWatcher each, for instant upload.
 * onStartCommand sets the foreground state from three settings and queues ReloadWatchersTask on a
 * static single-thread executor, so reloads and resyncs run one at a time in the order queued.
 * Preference changes re-check the foreground state and queue ResyncTask. The static running flag
 * stops start from launching the service twice. The static changeDetected flag is shared with
 * testLocalFolders, which writes a test file and restarts the service if no change was seen.
 */
package com.cylenex.dropsync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import c.t.ds.AppLog;

public class LocalFsMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so every service instance queues onto the same single thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read and written only through the static synchronized methods, under the class lock.
     */
    private static boolean running = false;

    SyncSettings settings;
    AutoSyncState autoSync;
    private List<FolderWatcher> watchers;
    /**
     * testLocalFolders reads and writes this under the class lock, the same lock used by the
     * static synchronized methods.
     */
    static boolean changeDetected;

    @Override
    public void onCreate() {
        AppLog.debug("LocalFsMonitor.onCreate");
        Context context = getApplicationContext();
        settings = SyncSettings.getInstance(context);
        autoSync = AutoSyncState.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so changes are only tracked while the
        // service exists.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.debug("LocalFsMonitor.onDestroy");
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // Each watcher is stopped before the list is cleared and the running flag is reset.
        for (FolderWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        setWatchers(null);
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground only when auto sync, instant upload and the foreground option are all
        // enabled.
        runInForeground(settings.isAutoSyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        executor.execute(new ReloadWatchersTask(this));
        setRunning(true);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void start(Context context) {
        // running is set in onStartCommand and cleared in onDestroy, so calls made while the
        // service runs start nothing.
        if (!isRunning()) {
            context.getApplicationContext().startService(new Intent(context, LocalFsMonitor.class));
        }
    }

    static synchronized private void setRunning(boolean running) {
        LocalFsMonitor.running = running;
    }

    static synchronized private boolean isRunning() {
        return running;
    }

    synchronized private List<FolderWatcher> getWatchers() {
        // Returns a copy, so callers can iterate outside the lock while the list is replaced.
        return watchers == null ? Collections.<FolderWatcher>emptyList() : new ArrayList<FolderWatcher>(watchers);
    }

    synchronized private void setWatchers(List<FolderWatcher> watchers) {
        // A null argument is stored as an empty list, so getWatchers never sees null.
        this.watchers = watchers == null ? Collections.<FolderWatcher>emptyList() : new ArrayList<FolderWatcher>(watchers);
    }

    /**
     * Called when the value for a key in Shared Preferences has been changed or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The auto sync and instant upload keys match both checks, so they trigger a foreground
        // update and a resync.
        if ("PREF_AUTOSYNC_ENABLED".equals(key)
                || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key)
                || "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            runInForeground(settings.isAutoSyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        }
        if ("PREF_SYNCED_FOLDERS".equals(key)
                || "PREF_AUTOSYNC_ENABLED".equals(key)
                || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key)) {
            // A change of the synced folders, auto sync or instant upload resets the auto sync
            // status and queues a resync on the shared executor.
            autoSync.setLastResult(-1);
            executor.execute(new ResyncTask(this));
        }
    }

    private void runInForeground(boolean foreground) {
        AppLog.debug("LocalFsMonitor.runInForeground: {}", foreground);
        if (foreground) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(getString(R.string.notification_monitoring_local_folders))
                    .setSmallIcon(R.drawable.ic_stat_sync)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.getNotification();
            // A fixed notification id of 150 is used, so repeated calls update the same
            // notification.
            startForeground(150, notification);
        } else {
            // true also removes the notification shown by startForeground.
            stopForeground(true);
        }
    }

    /*
     * Checks that "dir" and each parent directory up to the synced folder are allowed by the settings.
     */
    final boolean isPathAllowed(String syncedFolderPath, File dir) {
        // Walks up from dir, checking each folder except the synced folder itself, compared
        // case-insensitively; for "/sdcard/A" and "/sdcard/A/b/c" it checks c, then b. If dir is
        // not under the synced folder, the walk runs to the root and returns true only if every
        // folder on the way is allowed.
        while (dir != null && !dir.getPath().equalsIgnoreCase(syncedFolderPath)) {
            if (!settings.isDirAllowed(dir)) return false;
            dir = dir.getParentFile();
        }
        return true;
    }

    static void testLocalFolders(Context context) {
        List<SyncPair> syncPairs = SyncSettings.getInstance(context).getSyncPairs();
        for (SyncPair pair : syncPairs) {
            if (!isWatchable(pair))
                continue;

            // The test file is created in the local folder of the first watchable pair.
            File testFile = new File(pair.getLocalDir(), ".#dropsync_test.dat");
            try {
                synchronized (LocalFsMonitor.class) {
                    // Cleared before the file is created, so only a change seen during this test
                    // counts.
                    changeDetected = false;
                }
                testFile.createNewFile();
                // Gives the watchers 2 seconds to report the new file.
                Thread.sleep(2000);
                testFile.delete();
                synchronized (LocalFsMonitor.class) {
                    // The first watchable pair ends the method either way: it returns here or
                    // restarts the service and breaks, so at most one pair is tested.
                    if (changeDetected)
                        return;
                }
            } catch (Exception ignored) {
            }
            // reached when no change was detected or the test failed: restart the service
            context.getApplicationContext().stopService(new Intent(context, LocalFsMonitor.class));
            // The stop comes first, so the start creates a fresh service whose watchers are loaded
            // again.
            context.getApplicationContext().startService(new Intent(context, LocalFsMonitor.class));
            break;
        }
    }

    /*
     * Stops all watchers and, if auto sync is enabled, starts one for each watchable sync pair.
     */
    final void reloadWatchers() {
        // Watchers are always stopped, but new ones are created only when auto sync and instant
        // upload are both enabled.
        boolean startWatchers = settings.isAutoSyncEnabled() && settings.isInstantUploadEnabled();
        for (FolderWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        if (!startWatchers) {
            setWatchers(null);
            return;
        }

        List<FolderWatcher> watchersList = new ArrayList<>();
        List<SyncPair> syncPairs = settings.getSyncPairs();
        for (SyncPair pair : syncPairs) {
            if (isWatchable(pair)) {
                String folderPath = pair.getLocalDir();
                FolderWatcher watcher = new FolderWatcher(LocalFsMonitor.this, folderPath, new FolderChangeListener(this, folderPath));
                // Each watcher is started before it is stored, so the list holds only started
                // watchers.
                watcher.startWatching();
                watchersList.add(watcher);
            }
        }
        setWatchers(watchersList);
        // Set only on the path that starts watchers; the disabled path leaves this state
        // unchanged.
        autoSync.setMonitoringActive(true);
    }

    private static boolean isWatchable(SyncPair pair) {
        // Only enabled pairs that sync two-way, upload, or mirror Dropbox locally are watched or tested.
        return pair.isEnabled() && (pair.getSyncMethod() == SyncMethods.TWO_WAY
                || pair.getSyncMethod() == SyncMethods.UPLOAD_ONLY
                || pair.getSyncMethod() == SyncMethods.UPLOAD_DELETE
                || pair.getSyncMethod() == SyncMethods.UPLOAD_MIRROR
                || pair.getSyncMethod() == SyncMethods.DOWNLOAD_MIRROR);
    }
}
