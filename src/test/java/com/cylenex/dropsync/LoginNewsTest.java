/*
 * Robolectric tests of the Dropbox sign-in redirect handled by DropboxLoginActivity and of AppNews
 * fetching. Both run against a DropboxStandIn server whose API, content and news URLs setUp writes
 * into the default preferences. A redirect is simulated by starting the activity with an
 * ACTION_VIEW intent whose URI fragment carries the sign-in result.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import c.t.ds.DropboxAccountManager;
import com.dropbox.standin.DropboxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginNewsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxStandIn server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new DropboxStandIn(tmp.newFolder(), "tok");
        server.start();
        ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_DROPBOX_API_URL", server.getApiUrl())
                .putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl())
                .putString("PREF_APP_NEWS_URL", server.getAppNewsUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DropboxLoginActivity redirect(String fragment) {
        // The result goes after the #, either as access_token, token_type and uid parameters or as
        // an error.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("db-dropsync://2/token#" + fragment));
        return Robolectric.buildActivity(DropboxLoginActivity.class, intent).create().get();
    }

    @Test
    public void signInRedirectLinksAccount() throws Exception {
        DropboxLoginActivity activity = redirect("access_token=tok&token_type=bearer&uid=1");
        // Linking finishes off the main thread, so the test polls up to 200 times, 25 ms apart
        // (about 5 seconds), idling the main looper so that posted results run.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        assertTrue(DropboxAccountManager.getInstance(ctx).isLinked());
        // The redirect carried no email, so it was fetched from the server after linking.
        assertEquals("user@example.com", AccountStore.getInstance(ctx).email);
    }

    @Test
    public void refusedSignInStaysUnlinked() {
        DropboxLoginActivity activity = redirect("error=access_denied");
        // An error fragment leaves the account unlinked, keeps the activity open and shows the
        // login-failed toast.
        assertFalse(DropboxAccountManager.getInstance(ctx).isLinked());
        assertFalse(activity.isFinishing());
        assertEquals(ctx.getString(R.string.message_dropbox_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appNewsParsedAndKeptWhenFetchFails() throws Exception {
        server.setAppNews("{\"versionCode\": 300, \"message\": \"Hello\", \"messageClickable\": true}");
        // checkAppNews fetches the news JSON, and its versionCode, message and messageClickable
        // fields come through as the fields checked below.
        AppNews.checkAppNews(ctx);
        AppNews news = AppNews.getAppNews();
        assertEquals(300, news.versionCode);
        assertEquals("Hello", news.message);
        assertTrue(news.messageClickable);

        server.setAppNews("not json");
        AppNews.checkAppNews(ctx);
        server.stop();
        AppNews.checkAppNews(ctx);
        // Neither bad JSON nor a stopped server replaces the last good news: the very same object
        // is still returned.
        assertSame(news, AppNews.getAppNews());
        server.start();

        // load brings back news with versionCode 300, so the last good result outlives the failed
        // fetches.
        AppNews.load(ctx);
        assertEquals(300, AppNews.getAppNews().versionCode);
    }
}
