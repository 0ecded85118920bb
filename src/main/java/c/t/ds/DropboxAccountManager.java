/*
 * Answers account questions for the app by combining the token and uid in AccountStore with a
 * DropboxListing client whose URLs come from preferences. link writes the token and uid to
 * AccountStore. disconnect drops the user's delta cursor first, then clears and saves the store.
 * The change check walks every delta page from the cursor in DropboxListingCache and saves the
 * final cursor, so the next check starts where this one ended.
 */
package c.t.ds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylenex.dropsync.AccountStore;
import com.cylenex.dropsync.R;

import java.io.IOException;
import java.util.List;

/** The linked Dropbox account: its session, listing client, change check and shared folders. */
public class DropboxAccountManager {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long SHARED_FOLDER_INFO_INTERVAL = 24 * 3600 * 1000L;
    private static DropboxAccountManager instance;

    private final Context ctx;
    /**
     * Time of the last successful shared-folder fetch, with 0 meaning never. It lives only in
     * memory and starts at 0 in each new instance.
     */
    private long sharedFoldersFetched;

    private DropboxAccountManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The instance is keyed to the application context. A different context object replaces the
     * instance and resets sharedFoldersFetched with it.
     */
    public static synchronized DropboxAccountManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (instance == null || instance.ctx != app)
            instance = new DropboxAccountManager(app);
        return instance;
    }

    public boolean isLinked() {
        return AccountStore.getInstance(ctx).session != null;
    }

    public DropboxListing getListing() {
        AccountStore store = AccountStore.getInstance(ctx);
        if (store.session == null)
            return null;
        // Builds a new client on each call. The preference keys let the API and content URLs point
        // at another server.
        return new DropboxListing(pref("PREF_DROPBOX_API_URL", "https://api.dropbox.com/1"),
                pref("PREF_DROPBOX_CONTENT_URL", "https://api-content.dropbox.com/1"), store.session, store.uid);
    }

    /**
     * Counts the changes on Dropbox since the stored cursor that lie under one of the given
     * lower-cased roots ("/" covers all). Without a stored cursor the changes are unknown, so the
     * count is at least 1.
     */
    public long checkRemoteChanges(List<String> roots) throws IOException {
        DropboxListing listing = getListing();
        if (listing == null)
            return 0;
        // The cursor store is chosen by the uid saved in AccountStore.
        DropboxListingCache cache = DropboxListingCache.getInstance(ctx, listing.userId);
        String cursor = cache.getCursor();
        boolean unknown = cursor == null;
        long count = 0;
        DropboxListing.Delta delta;
        do {
            delta = listing.delta(cursor);
            cursor = delta.cursor;
            // A reset on any page makes the stored state unknown, which forces the result to at
            // least 1.
            unknown |= delta.reset;
            for (String path : delta.changedPaths) {
                if (isUnderRoot(path, roots))
                    count++;
            }
        } while (delta.hasMore);
        // The cursor is saved only after every page succeeds. An IOException on any page leaves
        // the old cursor in place.
        cache.setCursor(cursor);
        // For example, no stored cursor and 0 matching paths gives 1, while a stored cursor and 3
        // matching paths gives 3.
        return unknown ? Math.max(count, 1) : count;
    }

    private static boolean isUnderRoot(String path, List<String> roots) {
        for (String root : roots) {
            // A trailing slash is dropped, so root "/docs/" matches "/docs" and "/docs/a" but not
            // "/docsx". "/" becomes empty and matches every path. The comparison is
            // case-sensitive, so the roots must be lower-case to meet the lower-cased delta paths.
            String r = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
            if (r.length() == 0 || path.equals(r) || path.startsWith(r + "/"))
                return true;
        }
        return false;
    }

    public void resetSyncState() {
        AccountStore store = AccountStore.getInstance(ctx);
        // Without a session there is no user whose cursor could be cleared.
        if (store.session != null)
            DropboxListingCache.getInstance(ctx, store.uid).setCursor(null);
    }

    public void disconnect() {
        // Runs before clearAccount because resetSyncState needs the session and uid that
        // clearAccount wipes.
        resetSyncState();
        AccountStore store = AccountStore.getInstance(ctx);
        store.clearAccount();
        store.save();
        sharedFoldersFetched = 0;
    }

    public boolean shouldFetchSharedFolderInfo() {
        // False while no account is linked. After a fetch, it is true again once more than a day
        // has passed.
        return isLinked() && System.currentTimeMillis() - sharedFoldersFetched > SHARED_FOLDER_INFO_INTERVAL;
    }

    public void link(String token, long uid) {
        AccountStore store = AccountStore.getInstance(ctx);
        store.session = token;
        store.uid = uid;
        store.save();
    }

    public void fetchAccountInfo() throws IOException {
        DropboxListing listing = getListing();
        if (listing == null)
            return;
        DropboxListing.AccountInfo info = listing.accountInfo();
        AccountStore store = AccountStore.getInstance(ctx);
        // The server's uid replaces the stored one, which also selects the cursor store that later
        // change checks use.
        store.uid = info.uid;
        store.email = info.email;
        store.quota = info.quota;
        store.used = info.normal;
        store.shared = info.shared;
        store.save();
    }

    public void fetchSharedFolderInfo() throws IOException {
        DropboxListing listing = getListing();
        if (listing == null)
            return;
        listing.sharedFolders();
        // Stamped only after the call succeeds, so a failure leaves the next fetch due.
        sharedFoldersFetched = System.currentTimeMillis();
    }

    public String getAuthorizeUrl() {
        String key = getAppKey();
        // The app key serves as the client id and as the redirect scheme db-<key>, which carries
        // the token back to the app.
        return pref("PREF_DROPBOX_WEB_URL", "https://www.dropbox.com/1") + "/oauth2/authorize?response_type=token&client_id="
                + key + "&redirect_uri=db-" + key + "://2/token";
    }

    public String getAppKey() {
        // A preference value takes precedence over the app key from resources.
        return pref("PREF_DROPBOX_APP_KEY", ctx.getString(R.string.dropbox_app_key));
    }

    private String pref(String key, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(key, def);
    }
}
