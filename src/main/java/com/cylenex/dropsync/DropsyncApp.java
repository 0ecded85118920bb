package com.cylenex.dropsync;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import c.t.ds.AppLog;

/**
 * The application: notes its start time, whether this run follows a version upgrade, and sets up
 * logging.
 */
public class DropsyncApp extends Application {
    private long startTime;
    private boolean versionUpgraded;
    private long syncTimestamp;

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        int current = EditionInfo.getInstance(this).versionCode;
        SharedPreferences p = getSharedPreferences("dropsync_app", 0);
        int stored = p.getInt("versionCode", -1);
        // a fresh install is no upgrade
        versionUpgraded = stored >= 0 && stored != current;
        p.edit().putInt("versionCode", current).commit();
        configureLogging(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_LOGFILE_ENABLED", false));
        AppNews.load(this);
    }

    public long getStartTime() {
        return startTime;
    }

    /** True once after the app's versionCode changed since the last run. */
    public synchronized boolean consumeVersionUpgraded() {
        boolean upgraded = versionUpgraded;
        versionUpgraded = false;
        return upgraded;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(long timestamp) {
        syncTimestamp = timestamp;
    }

    public void configureLogging(boolean fileEnabled) {
        AppLog.setLogFile(fileEnabled ? getLogFile() : null);
    }

    public File getLogFile() {
        File dir = getExternalFilesDir(null);
        return new File(dir != null ? dir : getFilesDir(), "dropsync.log");
    }
}
