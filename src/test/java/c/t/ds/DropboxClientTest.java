/*
 * Robolectric tests of DropboxListing and DropboxAccountManager against a DropboxStandIn server
 * built over a temp folder with the token "tok". Each test gets a fresh server, and setUp writes
 * the server's API and content URLs into the default preferences before it gets the account
 * manager. The tests cover a full file round trip, counting remote changes under chosen root
 * folders, and the error message when the token is rejected.
 */
package c.t.ds;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dropbox.standin.DropboxStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropboxClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxStandIn server;
    private DropboxListing listing;
    private DropboxAccountManager accounts;

    @Before
    public void setUp() throws IOException {
        server = new DropboxStandIn(tmp.newFolder("dropbox"), "tok");
        server.start();
        listing = new DropboxListing(server.getApiUrl(), server.getContentUrl(), "tok", 1);
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_DROPBOX_API_URL", server.getApiUrl())
                .putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl()).commit();
        accounts = DropboxAccountManager.getInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File file(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void listUploadDownloadDeleteAndCreateFolder() throws IOException {
        DropboxListing.Entry up = listing.upload(file("hello"), "/Docs/a b.txt");
        // upload returns the stored file's Entry: the path keeps its case and its space, and bytes
        // is 5, the length of "hello".
        assertEquals("/Docs/a b.txt", up.path);
        assertEquals(5, up.bytes);
        List<DropboxListing.Entry> list = listing.listFolder("/Docs");
        assertEquals(1, list.size());
        assertEquals(up.rev, list.get(0).rev);
        // Uploading new content to the same path replaces the file and gives a different rev.
        assertNotEquals(up.rev, listing.upload(file("hello again"), "/Docs/a b.txt").rev);

        File dest = new File(tmp.getRoot(), "copy.txt");
        listing.download("/Docs/a b.txt", dest);
        assertEquals("hello again", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // download sets the local file's modification time to the remote modified time, so the two
        // compare equal.
        assertEquals(listing.getMetadata("/Docs/a b.txt").modified, dest.lastModified());

        assertTrue(listing.createFolder("/Docs/Sub").isDir);
        // The folder now holds the file and Sub, so two entries.
        assertEquals(2, listing.listFolder("/Docs").size());
        listing.delete("/Docs/a b.txt");
        assertNull(listing.getMetadata("/Docs/a b.txt"));
        // Deleting the file leaves the sibling folder in place.
        assertTrue(listing.getMetadata("/Docs/Sub").isDir);
        try {
            listing.listFolder("/Missing");
            fail();
        } catch (IOException e) {
            // A missing folder surfaces as an IOException whose message ends in the HTTP status
            // 404.
            assertTrue(e.getMessage().endsWith("404"));
        }
    }

    @Test
    public void remoteChangesCountOnlyUnderEnabledRoots() throws IOException {
        listing.createFolder("/Photos");
        listing.createFolder("/Photos2");
        accounts.link("tok", 1);
        // The root is written in lower case while the folder was created as /Photos, so root
        // matching ignores case here.
        List<String> roots = Arrays.asList("/photos");
        // With no saved cursor the count is positive even though nothing changed; the second call
        // starts from the cursor the first one saved and finds nothing.
        assertTrue("unknown before the first cursor", accounts.checkRemoteChanges(roots) > 0);
        assertEquals(0, accounts.checkRemoteChanges(roots));

        listing.upload(file("x"), "/Photos/a.jpg");
        listing.upload(file("y"), "/Photos2/b.jpg");
        // Only the upload under /Photos counts; /Photos2 starts with the same letters but lies
        // outside the root.
        assertEquals(1, accounts.checkRemoteChanges(roots));
        assertEquals(0, accounts.checkRemoteChanges(roots));

        // resetSyncState drops the cursor, so the next check is back to the positive unknown-state
        // count.
        accounts.resetSyncState();
        assertTrue(accounts.checkRemoteChanges(roots) > 0);
    }

    @Test
    public void wrongTokenGives401() {
        // A token the server was not built with makes the change check fail.
        accounts.link("revoked", 1);
        try {
            accounts.checkRemoteChanges(Arrays.asList("/"));
            fail();
        } catch (IOException e) {
            // The message is passed as the assertion text, so a failure shows what the error
            // actually said.
            assertTrue(e.getMessage(), e.getMessage().endsWith("401"));
        }
    }
}
