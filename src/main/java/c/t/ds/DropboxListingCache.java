/*
 * Keeps one key-value table in a SQLite file per user and stores the delta cursor in a single row
 * under the key "cursor". One instance is held at a time. Asking for another user's file, or
 * asking after close, opens the requested file and replaces the held instance. The cursor is read
 * and written through synchronized methods on the instance.
 */
package c.t.ds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Per-user SQLite store of the Dropbox delta cursor (dropbox_cache_&lt;uid&gt;.db). */
public class DropboxListingCache {

    private static DropboxListingCache instance;

    private final String path;
    private final SQLiteDatabase db;

    private DropboxListingCache(File file) {
        // Makes sure the parent directory exists before the database file is opened.
        file.getParentFile().mkdirs();
        path = file.getPath();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT)");
    }

    /** The open cache of this user, opened anew after close() or for another user. */
    public static synchronized DropboxListingCache getInstance(Context ctx, long userId) {
        File file = ctx.getDatabasePath("dropbox_cache_" + userId + ".db");
        // The path comparison is what switches users: same uid and an open database reuse the
        // instance.
        if (instance == null || !instance.path.equals(file.getPath()) || !instance.db.isOpen())
            instance = new DropboxListingCache(file);
        return instance;
    }

    public synchronized void close() {
        db.close();
    }

    public synchronized String getCursor() {
        Cursor c = db.rawQuery("SELECT v FROM kv WHERE k = ?", new String[] { "cursor" });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void setCursor(String cursor) {
        // null removes the row, so getCursor returns null again and the next change check runs
        // without a cursor.
        if (cursor == null) {
            db.delete("kv", "k = ?", new String[] { "cursor" });
        } else {
            ContentValues cv = new ContentValues();
            cv.put("k", "cursor");
            cv.put("v", cursor);
            // The primary key on k together with CONFLICT_REPLACE keeps at most one cursor row.
            db.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
