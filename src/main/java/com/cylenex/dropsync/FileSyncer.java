/*
 * Syncs a local folder tree with a Dropbox folder tree one path at a time, recording each synced
 * path in SyncDatabase. syncFolders and the two instant-upload methods set the method and roots,
 * then call syncDir or syncEntry. syncDir merges a folder's local listing, Dropbox listing and
 * database children into one sorted name set, and syncEntry routes each name to syncFolder or
 * syncFile. Those two decide from the method and from changes against the record whether to
 * upload, download, delete or create. Every transfer or deletion updates the shared AutoSyncState,
 * the progress notification and the LogDatabase history.
 */
package com.cylenex.dropsync;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;
import c.t.ds.DropboxListing;
import c.t.ds.DropboxListing.Entry;

/**
 * Syncs one local folder with one Dropbox folder by a sync method of SyncMethods. A path is new,
 * changed or deleted on a side by comparison with its SyncDatabase record: locally by size and
 * mtime, on Dropbox by rev. Paths are relative to the roots ("a/b.txt").
 */
public class FileSyncer {
    private final Context context;
    private final DropboxListing listing;
    private final SyncDatabase db;
    private final LogDatabase log;
    private final SyncSettings settings;
    private final AutoSyncState state;
    private String localRoot, dropboxRoot;
    private SyncNotificationHelper notifier;
    private int method;

    /**
     * The roots set here serve uploadFile and uploadFolder; syncFolders overwrites them with its
     * own arguments.
     */
    public FileSyncer(Context context, DropboxAccountManager accountManager, SyncDatabase db, LogDatabase logDatabase,
            String localRoot, String dropboxRoot, SyncTrigger trigger) {
        this.context = context;
        this.listing = accountManager.getListing();
        this.db = db;
        this.log = logDatabase;
        this.localRoot = localRoot;
        this.dropboxRoot = dropboxRoot;
        this.settings = SyncSettings.getInstance(context);
        this.state = AutoSyncState.getInstance(context);
    }

    /** One full run; throws IOException("Sync cancelled") when cancelled between two files. */
    public void syncFolders(SyncNotificationHelper notificationHelper, String localRoot, String dropboxRoot, int method) throws IOException {
        this.notifier = notificationHelper;
        this.localRoot = localRoot;
        this.dropboxRoot = dropboxRoot;
        this.method = method;
        // A null result means the Dropbox root is missing; methods below DOWNLOAD_ONLY create it
        // and then sync into it.
        if (listing.getMetadata(dropboxRoot) == null) {
            if (method >= SyncMethods.DOWNLOAD_ONLY)
                return;     // nothing to download; a mirror of a missing folder deletes nothing
            listing.createFolder(dropboxRoot);
        }
        syncDir("", true);
    }

    /** Instant upload of one file: uploaded when new or changed; method 11 then deletes it locally. */
    public void uploadFile(File file, int method) throws IOException {
        // Any method other than UPLOAD_DELETE is treated as UPLOAD_ONLY, so the instant path never
        // downloads; a null remote entry makes the file count as absent on Dropbox.
        this.method = method == SyncMethods.UPLOAD_DELETE ? method : SyncMethods.UPLOAD_ONLY;
        syncEntry(relative(file), file, null);
        // The pending entry is cleared only after syncEntry returns, so an IOException leaves the
        // file pending.
        state.removePendingFile(localRoot, file.getPath());
        state.save();
    }

    /** Instant upload of a folder's new and changed files. */
    public void uploadFolder(File dir, int method) throws IOException {
        this.method = method == SyncMethods.UPLOAD_DELETE ? method : SyncMethods.UPLOAD_ONLY;
        // relative maps the local root itself to "", which syncs the whole tree with a full
        // Dropbox listing.
        String path = relative(dir);
        if (path.length() == 0)
            syncDir("", true);
        else
            syncEntry(path, dir, listing.getMetadata(remote(path)));
        state.removePendingFile(localRoot, dir.getPath());
        state.save();
    }

    private void syncDir(String dir, boolean listRemote) throws IOException {
        Map<String, File> locals = new HashMap<String, File>();
        // listFiles returns null for a missing or unreadable folder, and the loop guard then
        // leaves locals empty.
        File[] files = local(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            locals.put(files[i].getName(), files[i]);
        Map<String, Entry> remotes = new HashMap<String, Entry>();
        if (listRemote) {
            // Names are the last segment of each Dropbox path, so they line up with local file
            // names; a folder just created on Dropbox passes listRemote false and skips this
            // listing.
            for (Entry e : listing.listFolder(remote(dir)))
                remotes.put(e.path.substring(e.path.lastIndexOf('/') + 1), e);
        }
        TreeSet<String> names = new TreeSet<String>(locals.keySet());
        names.addAll(remotes.keySet());
        // The database's children add names gone from both sides, so syncEntry can drop their
        // stale records; the TreeSet also handles names in sorted order.
        names.addAll(db.getChildren(dir));
        for (String name : names)
            syncEntry(dir.length() == 0 ? name : dir + "/" + name, locals.get(name), remotes.get(name));
    }

    private void syncEntry(String path, File lf, Entry re) throws IOException {
        File target = local(path);
        // Names starting with .dropsync or .# are never synced, the same filter that
        // FolderChangeListener applies.
        if (target.getName().startsWith(".dropsync") || target.getName().startsWith(".#"))
            return;
        // Cancellation is checked once per path, so a transfer already running completes before
        // the IOException ends the run.
        if (SyncService.isSyncCancelled())
            throw new IOException("Sync cancelled");
        SyncDatabase.Record r = db.getRecord(path);
        // Gone from both sides: only the record is left to remove.
        if (lf == null && re == null) {
            db.removeRecord(path);
            return;
        }
        boolean isDir = lf != null ? lf.isDirectory() : re.isDir;
        // A file on one side facing a folder of the same name on the other is skipped, and its
        // record is left as it is.
        if (lf != null && re != null && isDir != re.isDir) {
            AppLog.warn("Skipping {}: a file on one side, a folder on the other", path);
        } else if (isDir ? !settings.isDirAllowed(target) : !settings.isFileAllowed(target)) {
            // The exclusion is logged with size -1 for a folder, otherwise with the local size
            // when the file exists locally, else with the Dropbox size.
            exclude(target, path, isDir ? -1 : lf != null ? lf.length() : re.bytes);
        } else if (isDir) {
            syncFolder(path, lf, re, r);
        } else {
            syncFile(path, lf, re, r);
        }
    }

    /**
     * A folder on one side only was deleted on the other when it has a record: a two-way sync then
     * deletes it with all its contents. Otherwise the methods that copy that way create it there.
     */
    private void syncFolder(String path, File lf, Entry re, SyncDatabase.Record r) throws IOException {
        // The record of size -1 with no rev marks the folder as synced, so its later disappearance
        // from one side is treated as a deletion.
        if (lf != null && re != null) {
            db.putRecord(path, -1, 0, null);
            syncDir(path, true);
        } else if (lf != null) {
            // Because && binds tighter than ||, this is a download mirror, or a two-way sync of a
            // folder that was synced before and is now gone from Dropbox.
            if (method == SyncMethods.DOWNLOAD_MIRROR || method == SyncMethods.TWO_WAY && r != null) {
                deleteLocal(path, lf);
            } else if (method < SyncMethods.DOWNLOAD_ONLY) {
                listing.createFolder(remote(path));
                log.updateProgress(LogDatabase.FOLDER_CREATED, lf.getPath(), remote(path), -1, null);
                db.putRecord(path, -1, 0, null);
                // The new Dropbox folder is empty, so its contents are synced without listing it.
                syncDir(path, false);
            }
        } else if (method == SyncMethods.UPLOAD_MIRROR || method == SyncMethods.TWO_WAY && r != null) {
            deleteRemote(path);
        } else if (method == SyncMethods.TWO_WAY || method >= SyncMethods.DOWNLOAD_ONLY) {
            File dir = local(path);
            dir.mkdirs();
            log.updateProgress(LogDatabase.FOLDER_CREATED, dir.getPath(), remote(path), -1, null);
            db.putRecord(path, -1, 0, null);
            syncDir(path, true);
        }
    }

    /**
     * Plain upload only (10) and download only (20) transfer unchanged files that the target side
     * lost only when they were never synced; the other one-way methods always restore them.
     */
    private void syncFile(String path, File lf, Entry re, SyncDatabase.Record r) throws IOException {
        // A file counts as changed locally when it has no record or its size or mtime differs from
        // the record. For example, a record of 100 bytes at mtime 5000 and a local file of 100
        // bytes at mtime 6000 counts as changed. On Dropbox, it counts as changed when there is no
        // record or the rev differs.
        boolean localChanged = lf != null && (r == null || r.size != lf.length() || r.mtime != lf.lastModified());
        boolean remoteChanged = re != null && (r == null || !re.rev.equals(r.rev));
        if (method == SyncMethods.TWO_WAY) {
            // If neither side changed, nothing happens; if one side changed, that side wins. If
            // both changed, the newer modification time wins, and a tie goes to the upload.
            if (lf != null && re != null) {
                // Changed on both sides (or new on both): the newer modification time wins.
                if (localChanged && remoteChanged ? lf.lastModified() >= re.modified : localChanged)
                    upload(path, lf);
                else if (remoteChanged)
                    download(path, re);
            } else if (lf != null) {
                // Local only: an unchanged file with a record was deleted on Dropbox, so it is
                // deleted here; a new or edited one is uploaded.
                if (r != null && !localChanged)
                    deleteLocal(path, lf);
                else
                    upload(path, lf);
            } else if (r != null && !remoteChanged) {
                // Dropbox only and unchanged since the last sync: the local copy was deleted, so
                // the deletion is carried to Dropbox.
                deleteRemote(path);
            } else {
                // Dropbox only and new or changed there: the file is downloaded, even if its local
                // copy was deleted.
                download(path, re);
            }
        } else if (method < SyncMethods.DOWNLOAD_ONLY) {
            if (lf == null) {
                // The local file is gone: an upload mirror deletes it on Dropbox, and the other
                // upload methods only forget the record.
                if (method == SyncMethods.UPLOAD_MIRROR)
                    deleteRemote(path);
                else
                    db.removeRecord(path);
            } else {
                // Example: UPLOAD_ONLY does not upload an unchanged local file whose Dropbox copy
                // vanished. The other upload methods do upload it, because re is null, and they
                // also overwrite a Dropbox copy that changed.
                boolean needed = localChanged || method != SyncMethods.UPLOAD_ONLY && (remoteChanged || re == null);
                // When no upload is needed or the upload succeeds, UPLOAD_DELETE removes the local
                // file; a file over the size limit makes upload return false and is kept.
                if ((!needed || upload(path, lf)) && method == SyncMethods.UPLOAD_DELETE)
                    deleteLocal(path, lf);
            }
        } else if (re == null) {
            if (method == SyncMethods.DOWNLOAD_MIRROR)
                deleteLocal(path, lf);
            else
                db.removeRecord(path);
        } else {
            // This mirrors the upload case. DOWNLOAD_ONLY fetches only changed Dropbox files,
            // while the other download methods also restore lost or locally changed ones.
            // DOWNLOAD_DELETE then removes the Dropbox copy.
            boolean needed = remoteChanged || method != SyncMethods.DOWNLOAD_ONLY && (localChanged || lf == null);
            if ((!needed || download(path, re)) && method == SyncMethods.DOWNLOAD_DELETE)
                deleteRemote(path);
        }
    }

    /** Returns false when the file is over the upload size limit (recorded as excluded). */
    private boolean upload(String path, File f) throws IOException {
        long max = settings.getUploadMaxFileSize();
        // A limit of 0 or less means no limit; an oversized file is logged as excluded, and the
        // false result is returned.
        if (max > 0 && f.length() > max)
            return exclude(f, path, f.length());
        startFile(R.string.message_uploading, path, f.length(), 0);
        long start = System.currentTimeMillis();
        Entry e = listing.upload(f, remote(path));
        // The state holds the last file's transfer time and size alongside running counts and byte
        // totals.
        state.uploadElapsed = System.currentTimeMillis() - start;
        state.uploadedBytes = f.length();
        state.uploadCount++;
        state.uploadBytes += f.length();
        // The record takes the local size and mtime together with the rev Dropbox returned, so the
        // next run sees both sides as unchanged.
        db.putRecord(path, f.length(), f.lastModified(), e.rev);
        endFile(LogDatabase.FILE_UPLOADED, path, f.length());
        return true;
    }

    /** Returns false when the file is over the download size limit (recorded as excluded). */
    private boolean download(String path, Entry e) throws IOException {
        File f = local(path);
        long max = settings.getDownloadMaxFileSize();
        if (max > 0 && e.bytes > max)
            return exclude(f, path, e.bytes);
        startFile(R.string.message_downloading, path, 0, e.bytes);
        long start = System.currentTimeMillis();
        listing.download(remote(path), f);
        state.downloadElapsed = System.currentTimeMillis() - start;
        state.downloadedBytes = f.length();
        state.downloadCount++;
        state.downloadBytes += f.length();
        // The record takes the size and mtime of the file as written, so this local write does not
        // count as a local change on the next run.
        db.putRecord(path, f.length(), f.lastModified(), e.rev);
        endFile(LogDatabase.FILE_DOWNLOADED, path, f.length());
        return true;
    }

    private void deleteLocal(String path, File f) throws IOException {
        startFile(R.string.message_deleting, path, 0, 0);
        // deleteTree removes a folder together with its contents before the path's record is
        // dropped.
        deleteTree(f);
        state.localDeleted++;
        db.removeRecord(path);
        endFile(LogDatabase.LOCAL_FILE_DELETED, path, -1);
    }

    private void deleteRemote(String path) throws IOException {
        startFile(R.string.message_deleting, path, 0, 0);
        listing.delete(remote(path));
        state.remoteDeleted++;
        db.removeRecord(path);
        endFile(LogDatabase.REMOTE_FILE_DELETED, path, -1);
    }

    /**
     * Always returns false, so upload and download can return its result directly as "not
     * transferred".
     */
    private boolean exclude(File f, String path, long size) {
        log.updateProgress(LogDatabase.FILE_EXCLUDED, f.getPath(), remote(path), size, null);
        return false;
    }

    private void startFile(int message, String path, long uploadTotal, long downloadTotal) {
        state.statusMessage = context.getString(message);
        state.errorMessage = path;
        state.progress = 0;
        state.uploadTotal = uploadTotal;
        state.uploadedBytes = 0;
        state.uploadElapsed = 0;
        state.downloadTotal = downloadTotal;
        state.downloadedBytes = 0;
        state.downloadElapsed = 0;
        // Progress fields are reset and saved before each file, so readers of AutoSyncState see
        // the new path at 0 percent.
        state.save();
        if (notifier != null)
            notifier.update(0, state.statusMessage + ": " + path);
    }

    private void endFile(int type, String path, long size) {
        state.progress = 100;
        state.save();
        log.updateProgress(type, local(path).getPath(), remote(path), size, null);
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        // A failed delete is an error only while the file still exists, so a path removed
        // meanwhile passes.
        if (!f.delete() && f.exists())
            throw new IOException("Cannot delete " + f.getPath());
    }

    private File local(String path) {
        return path.length() == 0 ? new File(localRoot) : new File(localRoot, path);
    }

    private String remote(String path) {
        if (path.length() == 0)
            return dropboxRoot;
        // Example: root "/Photos" with path "a/b.jpg" gives "/Photos/a/b.jpg", and root "/" gives
        // "/a/b.jpg".
        return (dropboxRoot.endsWith("/") ? dropboxRoot : dropboxRoot + "/") + path;
    }

    private String relative(File f) {
        String root = new File(localRoot).getAbsolutePath();
        String p = f.getAbsolutePath();
        // Example: root /sdcard/Sync and file /sdcard/Sync/a/b.txt give "a/b.txt"; the substring
        // expects the file to lie under the root, with a separator right after it.
        return p.equals(root) ? "" : p.substring(root.length() + 1).replace(File.separatorChar, '/');
    }
}
