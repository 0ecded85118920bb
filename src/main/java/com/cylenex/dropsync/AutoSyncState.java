/*
 * Holds the progress and outcome of sync runs as a single object per process, which the sync
 * service writes and the screens read. Public instance fields are loaded and saved by reflection,
 * each under its own name in the dropsync_state preferences. The private result flags and the
 * per-root queue of files for instant upload are stored under fixed keys, the queue as a JSON
 * object of arrays. Setters only change memory, so save must follow for the state to persist, and
 * each save broadcasts ACTION_UPDATE_SYNC_STATE so that listening screens refresh.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import c.t.ds.AppLog;

/**
 * The state of the current or last sync run, shared by the service and the screens. One instance
 * per process; every field persists in the "dropsync_state" preferences.
 */
public class AutoSyncState {
    /**
     * Action of the broadcast sent by every save.
     */
    public static final String ACTION_UPDATE_SYNC_STATE = "com.cylenex.dropsync.UPDATE_SYNC_STATE";

    private static AutoSyncState instance;

    public long lastSyncStart, syncEnd, nextSyncTime, lastSyncTime;
    public String statusMessage, errorMessage, lastLocalRoot;
    /** -1 = none; 0..100 while a file moves. */
    public int progress = -1;
    /**
     * Totals for the run, zeroed by resetCounters.
     */
    public long uploadCount, uploadBytes, downloadCount, downloadBytes, localDeleted, remoteDeleted;
    // the file being moved now
    public long uploadTotal, uploadedBytes, uploadElapsed, downloadTotal, downloadedBytes, downloadElapsed;
    public boolean dirty, resetRequested, nukeActive, nukeExpired;

    private final Context ctx;
    /**
     * -1 until a result is set; see getResult and getLastResult for the other values.
     */
    private int result = -1;
    private int lastResult = -1;
    private boolean inProgress, monitoringActive;
    // local root -> paths waiting for an instant upload
    private final Map<String, List<String>> pending = new LinkedHashMap<String, List<String>>();

    private AutoSyncState(Context ctx) {
        this.ctx = ctx;
        SharedPreferences p = prefs();
        try {
            for (Field f : publicFields()) {
                String k = f.getName();
                // Keys that were never saved leave the field defaults in place, so progress stays
                // -1 on a first run.
                if (!p.contains(k)) continue;
                Class<?> t = f.getType();
                // The field type picks the getter; anything that is not long, int or boolean is
                // read as a string, which matches the String fields declared here.
                if (t == long.class) f.setLong(this, p.getLong(k, 0));
                else if (t == int.class) f.setInt(this, p.getInt(k, 0));
                else if (t == boolean.class) f.setBoolean(this, p.getBoolean(k, false));
                else f.set(this, p.getString(k, null));
            }
            // The queue is stored as an object that maps each local root to an array of paths; {}
            // stands for an empty queue.
            JSONObject o = new JSONObject(p.getString("pendingFiles", "{}"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String root = it.next();
                JSONArray a = o.getJSONArray(root);
                List<String> files = new ArrayList<String>();
                for (int i = 0; i < a.length(); i++) files.add(a.getString(i));
                pending.put(root, files);
            }
        } catch (Exception e) {
            // A load failure is logged and keeps whatever was read before it; the result flags
            // below are read either way.
            AppLog.error("Cannot load the sync state", e);
        }
        result = p.getInt("result", -1);
        lastResult = p.getInt("lastResult", -1);
        inProgress = p.getBoolean("inProgress", false);
        monitoringActive = p.getBoolean("monitoringActive", false);
    }

    public static synchronized AutoSyncState getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Built on the application context so it outlives screens; a different application context
        // gets a fresh instance loaded from the stored values.
        if (instance == null || instance.ctx != app) instance = new AutoSyncState(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("dropsync_state", 0);
    }

    private static List<Field> publicFields() {
        List<Field> fields = new ArrayList<Field>();
        // getFields returns only public fields, inherited ones included; static constants such as
        // the broadcast action are filtered out.
        for (Field f : AutoSyncState.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
        }
        return fields;
    }

    /** Stores every field and tells the screens that the state changed. */
    public synchronized void save() {
        SharedPreferences.Editor e = prefs().edit();
        try {
            for (Field f : publicFields()) {
                String k = f.getName();
                Class<?> t = f.getType();
                if (t == long.class) e.putLong(k, f.getLong(this));
                else if (t == int.class) e.putInt(k, f.getInt(this));
                else if (t == boolean.class) e.putBoolean(k, f.getBoolean(this));
                else e.putString(k, (String) f.get(this));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> en : pending.entrySet()) o.put(en.getKey(), new JSONArray(en.getValue()));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the broadcast that follows never runs ahead of the new values.
        e.putString("pendingFiles", o.toString()).putInt("result", result).putInt("lastResult", lastResult)
                .putBoolean("inProgress", inProgress).putBoolean("monitoringActive", monitoringActive).apply();
        ctx.sendBroadcast(new Intent(ACTION_UPDATE_SYNC_STATE));
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The latest run's result (also instant uploads): 0 ok, 1 failed, 2 cancelled, -1 none. */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * -1 before or during a full sync and after the synced folders change, else the last full
     * sync's result (0 ok, 1 failed, 2 cancelled).
     */
    public int getLastResult() {
        return lastResult;
    }

    public void setLastResult(int lastResult) {
        this.lastResult = lastResult;
        // a finished full sync has covered the changes made while a screen was open
        if (lastResult >= 0) dirty = false;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void clearState() {
        progress = -1;
        statusMessage = null;
        errorMessage = null;
        // Clears only the messages and the figures for the file being moved; the run totals
        // survive until resetCounters.
        uploadTotal = uploadedBytes = uploadElapsed = 0;
        downloadTotal = downloadedBytes = downloadElapsed = 0;
    }

    public void resetCounters() {
        uploadCount = uploadBytes = downloadCount = downloadBytes = localDeleted = remoteDeleted = 0;
    }

    public void reset() {
        clearState();
        resetCounters();
        lastLocalRoot = null;
        // Unlike clearState and resetCounters, reset also forgets the last root and the full-sync
        // result; none of the three saves.
        lastResult = -1;
        resetRequested = false;
    }

    public synchronized List<String> getPendingFiles(String localRoot) {
        List<String> files = pending.get(localRoot);
        // Returns a copy, so callers can iterate while the service adds or removes paths; an
        // unknown root gives an empty list.
        return files == null ? new ArrayList<String>() : new ArrayList<String>(files);
    }

    public synchronized void addPendingFile(String localRoot, String path) {
        List<String> files = pending.get(localRoot);
        if (files == null) pending.put(localRoot, files = new ArrayList<String>());
        // Queuing the same path twice keeps a single entry.
        if (!files.contains(path)) files.add(path);
    }

    public synchronized void removePendingFile(String localRoot, String path) {
        List<String> files = pending.get(localRoot);
        // A root whose last path is removed is dropped, so isInstantUploadEnabled sees an empty
        // map once every queue has drained.
        if (files != null && files.remove(path) && files.isEmpty()) pending.remove(localRoot);
    }

    public synchronized void markInstantUploadDone() {
        pending.clear();
    }

    public void markSyncFinished(Context context) {
        // Clears the queue of every root, then saves and broadcasts.
        markInstantUploadDone();
        save();
    }

    /** A full sync of the database's local root has covered the files pending there. */
    public synchronized void saveDatabase(SyncDatabase db) {
        // Only the queue changes here; nothing is stored until save runs.
        pending.remove(db.getLocalRoot());
    }

    public void setMonitoringActive(boolean active) {
        monitoringActive = active;
    }

    public synchronized boolean isInstantUploadEnabled() {
        // True only while monitoring is on and at least one path is queued.
        return monitoringActive && !pending.isEmpty();
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double v = bytes;
        int unit = 0;
        // Divides by 1024 up to four times; for example 1536 gives 1.5 KB and 5000000 gives 4.8
        // MB.
        while (v >= 1024 && unit < 4) {
            v /= 1024;
            unit++;
        }
        // Locale.US keeps a decimal point whatever the device language; index 0 of the unit
        // letters is never used, because values under 1024 return earlier.
        return String.format(Locale.US, "%.1f %cB", v, " KMGT".charAt(unit));
    }

    public static String formatSpeed(long bytesPerSec) {
        return formatSize(bytesPerSec) + "/s";
    }
}
