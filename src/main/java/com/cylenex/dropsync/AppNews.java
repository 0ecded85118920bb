/*
 * Keeps one app-wide news object built from a JSON document. checkAppNews downloads the document,
 * parses it, writes the raw text to private preferences and only then publishes it, while load
 * restores the stored text. Both paths go through parse and the synchronized set, so getAppNews
 * readers get either the old object or the new one, never one being filled. Any failure leaves the
 * previously published news in place.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.preference.PreferenceManager;

import c.t.ds.AppLog;
import c.t.ds.DropboxListing;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** The news document fetched from the app's site; the last one fetched is kept in prefs dropsync_appnews. */
public class AppNews {

    private static final String PREFS = "dropsync_appnews";
    /**
     * Replaced as a whole by set; readers get it through getAppNews.
     */
    private static AppNews appNews;

    public String unlockCode, unlockCodeValidity, nukeId, nukeIt, versionName, message, messageUrl;
    public int versionCode, proVersionCode, proVersionCodeMin;
    public long showAfter, showUntil;
    public boolean onlyLiteVersion, messageClickable;

    /** The last known news, null before any was loaded or fetched. */
    public static synchronized AppNews getAppNews() {
        return appNews;
    }

    /** Loads the news stored by the last successful fetch. */
    public static void load(Context ctx) {
        // The raw JSON is stored rather than the fields, so a stored document is parsed again by
        // the same rules as a fresh one.
        String json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", null);
        if (json == null)
            return;
        try {
            set(parse(json));
        } catch (JSONException e) {
            AppLog.warn("Stored app news unreadable: {}", e.toString());
        }
    }

    /** Fetches, parses and stores the news; on any failure the last news stays. */
    public static void checkAppNews(Context ctx) {
        // The source address can be overridden through the default preferences key
        // PREF_APP_NEWS_URL.
        String url = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("PREF_APP_NEWS_URL", "https://www.cylenex.com/dropsync/appnews.json");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10000 ms, so a stalled server ends in the catch
            // below instead of blocking the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String json = DropboxListing.text(conn.getInputStream());
            AppNews news = parse(json);
            // Stored only after parse has succeeded, so unparseable text never replaces a good
            // document; commit writes synchronously before the news is published.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("json", json).commit();
            set(news);
        } catch (Exception e) {
            AppLog.warn("App news check failed: {}", e.toString());
        }
    }

    private static synchronized void set(AppNews news) {
        appNews = news;
    }

    private static AppNews parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AppNews n = new AppNews();
        // optString with a null fallback leaves absent text keys null, which callers such as the
        // click listener test for; absent numbers and flags below become 0 and false.
        n.unlockCode = o.optString("unlockCode", null);
        n.unlockCodeValidity = o.optString("unlockCodeValidity", null);
        n.nukeId = o.optString("nukeId", null);
        n.nukeIt = o.optString("nukeIt", null);
        n.versionName = o.optString("versionName", null);
        n.message = o.optString("message", null);
        n.messageUrl = o.optString("messageUrl", null);
        n.versionCode = o.optInt("versionCode");
        n.proVersionCode = o.optInt("proVersionCode");
        n.proVersionCodeMin = o.optInt("proVersionCodeMin");
        n.showAfter = o.optLong("showAfter");
        n.showUntil = o.optLong("showUntil");
        n.onlyLiteVersion = o.optBoolean("onlyLiteVersion");
        n.messageClickable = o.optBoolean("messageClickable");
        return n;
    }
}
