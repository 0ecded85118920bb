/*
 * Robolectric tests of FileSyncer.syncFolders between a local temp folder and the server folder
 * /Photos, whose files live in tmp/dropbox/Photos so a test can write and check both sides as
 * plain files. setUp links the account to a DropboxStandIn server and opens a SyncDatabase for the
 * local root. Tests judge results by the files present and by LogDatabase row counts. tearDown
 * closes the database, stops the server and ends the run through endRun, because a cancellation
 * made through the static SyncService.cancelSync stays in force until then.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import c.t.ds.DropboxAccountManager;

import com.dropbox.standin.DropboxStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileSyncer's sync methods against the Dropbox stand-in, local folder and Dropbox "/Photos" in temp folders. */
@RunWith(RobolectricTestRunner.class)
public class FileSyncerTest {
    private Context ctx;
    private DropboxStandIn server;
    private File local, remote;
    private SyncDatabase db;
    private LogDatabase log;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        File tmp = Files.createTempDirectory("filesyncer").toFile();
        local = new File(tmp, "local");
        remote = new File(tmp, "dropbox/Photos");
        remote.mkdirs();
        server = new DropboxStandIn(new File(tmp, "dropbox"), "token");
        server.start();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_DROPBOX_API_URL", server.getApiUrl())
                .putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl()).commit();
        DropboxAccountManager.getInstance(ctx).link("token", 1);
        log = LogDatabase.getInstance(ctx);
        db = new SyncDatabase(local.getPath());
        db.open();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        server.stop();
        endRun();
    }

    /** What SyncService does when a run ends: it clears a cancellation. */
    private static void endRun() throws Exception {
        // setSyncRunning is private, so reflection is used to call it with false, the call that
        // ends a run.
        Method end = SyncService.class.getDeclaredMethod("setSyncRunning", boolean.class);
        end.setAccessible(true);
        end.invoke(null, false);
    }

    private FileSyncer syncer() {
        // Every syncer uses the same local root, /Photos and a manual trigger; only the sync
        // method varies.
        return new FileSyncer(ctx, DropboxAccountManager.getInstance(ctx), db, log, local.getPath(), "/Photos", SyncTrigger.MANUAL_SYNC);
    }

    private void sync(int method, SyncNotificationHelper helper) throws IOException {
        syncer().syncFolders(helper, local.getPath(), "/Photos", method);
    }

    private void sync(int method) throws IOException {
        sync(method, null);
    }

    private static File write(File dir, String path, int size) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        // Files hold size zero bytes, so tests tell versions apart by length, for example b.txt
        // going from 4 to 6 bytes.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private int count(int type) {
        Cursor c = log.query();
        int n = 0;
        while (c.moveToNext())
            n += c.getInt(c.getColumnIndex("type")) == type ? 1 : 0;
        c.close();
        return n;
    }

    @Test
    public void twoWayPropagatesNewChangedAndDeletedFilesBothWays() throws Exception {
        write(local, "a.txt", 3);
        write(local, "sub/b.txt", 4);
        write(remote, "c.txt", 5);
        // The first two-way run copies each side's new files to the other, including those in the
        // subfolder sub, and keeps the sync database file local.
        sync(SyncMethods.TWO_WAY);
        assertTrue(new File(remote, "a.txt").isFile());
        assertEquals(4, new File(remote, "sub/b.txt").length());
        assertEquals(5, new File(local, "c.txt").length());
        assertFalse(new File(remote, SyncDatabase.FILE_NAME).exists());

        new File(local, "a.txt").delete();
        new File(remote, "c.txt").delete();
        write(remote, "sub/b.txt", 6);
        // The second run sees a.txt gone locally and c.txt gone remotely and deletes the other
        // copies; b.txt grew remotely from 4 to 6 bytes, so it comes down.
        sync(SyncMethods.TWO_WAY);
        assertFalse(new File(remote, "a.txt").exists());
        assertFalse(new File(local, "c.txt").exists());
        assertEquals(6, new File(local, "sub/b.txt").length());
    }

    @Test
    public void uploadOnlyKeepsMirrorDeletesUploadThenDeleteEmptiesLocal() throws Exception {
        write(local, "x.txt", 3);
        write(remote, "extra.txt", 2);
        // UPLOAD_ONLY adds files but leaves remote extras alone, UPLOAD_MIRROR removes them, and
        // UPLOAD_DELETE removes local files after upload, leaving only names starting with
        // .dropsync.
        sync(SyncMethods.UPLOAD_ONLY);
        assertTrue(new File(remote, "x.txt").isFile());
        assertTrue(new File(remote, "extra.txt").exists());
        sync(SyncMethods.UPLOAD_MIRROR);
        assertFalse(new File(remote, "extra.txt").exists());
        sync(SyncMethods.UPLOAD_DELETE);
        assertTrue(new File(remote, "x.txt").isFile());
        for (String name : local.list())
            assertTrue(name, name.startsWith(".dropsync"));
    }

    @Test
    public void downloadOnlyKeepsMirrorDeletesDownloadThenDeleteEmptiesDropbox() throws Exception {
        write(remote, "y.txt", 3);
        write(local, "extra.txt", 2);
        // The download methods mirror the upload ones: DOWNLOAD_MIRROR removes local extras and
        // DOWNLOAD_DELETE empties the remote folder once its files are down.
        sync(SyncMethods.DOWNLOAD_ONLY);
        assertEquals(3, new File(local, "y.txt").length());
        assertTrue(new File(local, "extra.txt").exists());
        sync(SyncMethods.DOWNLOAD_MIRROR);
        assertFalse(new File(local, "extra.txt").exists());
        sync(SyncMethods.DOWNLOAD_DELETE);
        assertTrue(new File(local, "y.txt").isFile());
        assertEquals(0, remote.list().length);
    }

    @Test
    public void excludedAndOversizeFilesAreSkippedAndRecordedHistoryHidesAndPurges() throws Exception {
        SyncSettings settings = SyncSettings.getInstance(ctx);
        settings.setExcludePatterns("*.tmp");
        // The upload limit is 100 bytes, so big.bin at 200 bytes is skipped while ok.txt at 10
        // bytes goes up.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("PREF_UPLOAD_MAX_FILE_SIZE", 100L).commit();
        write(local, "ok.txt", 10);
        write(local, "skip.tmp", 10);
        write(local, "big.bin", 200);
        sync(SyncMethods.UPLOAD_ONLY);
        assertTrue(new File(remote, "ok.txt").exists());
        assertFalse(new File(remote, "skip.tmp").exists());
        assertFalse(new File(remote, "big.bin").exists());
        assertEquals(1, count(LogDatabase.FILE_UPLOADED));
        // The two skipped files are logged as FILE_EXCLUDED but hidden until hiding is turned off;
        // after that, both skip.tmp and big.bin show.
        assertEquals(0, count(LogDatabase.FILE_EXCLUDED));
        settings.setFileExclusionsHidden(false);
        assertEquals(2, count(LogDatabase.FILE_EXCLUDED));
        // purge(-1) removes every row, as the zero count after it shows.
        log.purge(-1);
        assertEquals(0, log.query().getCount());
    }

    @Test
    public void cancelledRunLeavesTheRestForTheNextRun() throws Exception {
        write(local, "1.txt", 1);
        write(local, "2.txt", 2);
        write(local, "3.txt", 3);
        try {
            // The helper cancels on its first progress update; the run then stops with an
            // IOException saying "Sync cancelled", after 1.txt and before 2.txt.
            sync(SyncMethods.UPLOAD_ONLY, new SyncNotificationHelper(ctx) {
                @Override public void update(int progress, String text) {
                    SyncService.cancelSync();
                }
            });
            fail("not cancelled");
        } catch (IOException e) {
            assertEquals("Sync cancelled", e.getMessage());
        }
        assertTrue(new File(remote, "1.txt").exists());
        assertFalse(new File(remote, "2.txt").exists());
        // With the cancellation cleared, the next run uploads the rest; three FILE_UPLOADED rows
        // in all mean 1.txt was not uploaded twice.
        endRun();
        sync(SyncMethods.UPLOAD_ONLY);
        assertTrue(new File(remote, "3.txt").exists());
        assertEquals(3, count(LogDatabase.FILE_UPLOADED));
    }

    @Test
    public void instantUploadSendsThePendingFileAndClearsIt() throws Exception {
        File f = write(local, "new/p.txt", 4);
        AutoSyncState state = AutoSyncState.getInstance(ctx);
        state.addPendingFile(local.getPath(), f.getPath());
        // uploadFile sends one pending file under its path relative to the local root,
        // UPLOAD_DELETE removes the local copy, and the pending entry for that root is cleared.
        syncer().uploadFile(f, SyncMethods.UPLOAD_DELETE);
        assertEquals(4, new File(remote, "new/p.txt").length());
        assertFalse(f.exists());
        assertTrue(state.getPendingFiles(local.getPath()).isEmpty());
    }
}
