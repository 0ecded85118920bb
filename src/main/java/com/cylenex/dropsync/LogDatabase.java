package com.cylenex.dropsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;

/** The sync history: one row per session event and per file that a sync handled. */
public class LogDatabase {
    public static final int SCHEDULED_SYNC_STARTED = 40;
    public static final int MANUAL_SYNC_STARTED = 50;
    public static final int INSTANT_UPLOAD_STARTED = 70;
    public static final int SYNC_COMPLETED = 80;
    public static final int SYNC_CANCELLED = 90;
    public static final int SYNC_FAILED = 100;
    public static final int FILE_UPLOADED = 200;
    public static final int FILE_DOWNLOADED = 210;
    public static final int LOCAL_FILE_DELETED = 220;
    public static final int REMOTE_FILE_DELETED = 230;
    public static final int FILE_EXCLUDED = 240;
    public static final int FOLDER_CREATED = 250;

    private static LogDatabase instance;

    private final SyncSettings settings;
    private SQLiteDatabase db;
    private String path;
    private int logLevel = 1;

    private LogDatabase(SyncSettings settings) {
        this.settings = settings;
    }

    /** The shared instance, open at the settings' log database path. */
    public static synchronized LogDatabase getInstance(Context context) throws IOException {
        SyncSettings settings = SyncSettings.getInstance(context);
        if (instance == null || instance.settings != settings)
            instance = new LogDatabase(settings);
        instance.open(settings.getLogDatabasePath());
        return instance;
    }

    /** Opens the history at path, closing one open elsewhere; nothing happens when it is open there already. */
    public synchronized void open(String path) throws IOException {
        if (db != null && db.isOpen() && path.equals(this.path))
            return;
        if (db != null)
            db.close();
        db = null;
        try {
            new File(path).getParentFile().mkdirs();
            SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(path, null);
            d.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type INTEGER, "
                    + "local_path TEXT, remote_path TEXT, size INTEGER, message TEXT)");
            db = d;
            this.path = path;
        } catch (SQLiteException e) {
            throw new IOException("Cannot open sync history " + path + ": " + e.getMessage());
        }
    }

    /** Level 0 keeps only the session events; higher levels keep the file records too. */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    public synchronized void updateProgress(int type, String localPath, String remotePath, long size, String message) {
        if (logLevel == 0 && type >= FILE_UPLOADED)
            return;
        if (type == SCHEDULED_SYNC_STARTED || type == MANUAL_SYNC_STARTED)
            purge(settings.getSyncLogMaxAge());
        ContentValues v = new ContentValues();
        v.put("time", System.currentTimeMillis());
        v.put("type", type);
        v.put("local_path", localPath);
        v.put("remote_path", remotePath);
        v.put("size", size);
        v.put("message", message);
        db.insert("log", null, v);
    }

    /** Newest first; file exclusions left out while the settings hide them. */
    public synchronized Cursor query() {
        boolean hide = settings.isFileExclusionsHidden();
        return db.query("log", null, hide ? "type <> ?" : null, hide ? new String[] {String.valueOf(FILE_EXCLUDED)} : null,
                null, null, "time DESC, _id DESC");
    }

    /** Deletes the rows older than maxAgeDays, or all rows for -1. */
    public synchronized void purge(long maxAgeDays) {
        if (maxAgeDays < 0)
            db.delete("log", null, null);
        else
            db.delete("log", "time < ?", new String[] {String.valueOf(System.currentTimeMillis() - maxAgeDays * 24 * 3600 * 1000L)});
    }
}
