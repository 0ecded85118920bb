package com.cylenex.dropsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one synced local folder, kept in a hidden file inside it (FileSyncer never syncs
 * it): the account and roots it was synced with, and per relative path ("a/b.txt") the size,
 * mtime and Dropbox rev seen at the last sync. Folders are recorded with size -1.
 */
public class SyncDatabase {
    static final String FILE_NAME = ".dropsync.db";

    /** The last-synced state of one path. */
    static class Record {
        long size, mtime;
        String rev;
    }

    private final File file;
    private SQLiteDatabase db;

    public SyncDatabase(String localRoot) {
        file = new File(localRoot, FILE_NAME);
    }

    public void open() {
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS file (path TEXT PRIMARY KEY, parent TEXT, size INTEGER, mtime INTEGER, rev TEXT)");
    }

    public void close() {
        if (db != null)
            db.close();
        db = null;
    }

    /** Closes and removes the file, so the next open starts empty. */
    public void delete() {
        close();
        SQLiteDatabase.deleteDatabase(file);
    }

    public long getUserId() {
        String v = getMeta("userId");
        return v == null ? 0 : Long.parseLong(v);
    }

    public void setUserId(long userId) {
        setMeta("userId", String.valueOf(userId));
    }

    public String getDropboxRoot() {
        return getMeta("dropboxRoot");
    }

    public void setDropboxRoot(String root) {
        setMeta("dropboxRoot", root);
    }

    public String getLocalRoot() {
        return getMeta("localRoot");
    }

    public void setLocalRoot(String root) {
        setMeta("localRoot", root);
    }

    private String getMeta(String key) {
        Cursor c = db.query("meta", new String[] {"value"}, "key = ?", new String[] {key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void setMeta(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        db.insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    Record getRecord(String path) {
        Cursor c = db.query("file", new String[] {"size", "mtime", "rev"}, "path = ?", new String[] {path}, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            Record r = new Record();
            r.size = c.getLong(0);
            r.mtime = c.getLong(1);
            r.rev = c.getString(2);
            return r;
        } finally {
            c.close();
        }
    }

    void putRecord(String path, long size, long mtime, String rev) {
        ContentValues v = new ContentValues();
        v.put("path", path);
        v.put("parent", parentOf(path));
        v.put("size", size);
        v.put("mtime", mtime);
        v.put("rev", rev);
        db.insertWithOnConflict("file", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Removes the record of path and of everything below it. */
    void removeRecord(String path) {
        db.delete("file", "path = ? OR substr(path, 1, ?) = ?", new String[] {path, String.valueOf(path.length() + 1), path + "/"});
    }

    /** Names of the recorded entries directly inside the folder dir ("" for the root). */
    List<String> getChildren(String dir) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.query("file", new String[] {"path"}, "parent = ?", new String[] {dir}, null, null, null);
        try {
            while (c.moveToNext())
                names.add(c.getString(0).substring(dir.length() == 0 ? 0 : dir.length() + 1));
        } finally {
            c.close();
        }
        return names;
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }
}
