/*
 * Wraps the default SharedPreferences as a per-application singleton with typed getters and
 * setters. Most setters save with commit, which writes synchronously. isAutoSyncAllowed combines
 * the active network, Wi-Fi SSID lists, roaming, and the battery state held in static fields that
 * PowerSourceMonitor updates. Exclude patterns are glob lists that are compiled lazily and cached
 * until the stored text changes. Sync pairs are kept as one JSON array string.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import c.t.ds.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The user's settings, read from the default preferences (keys as in xml/settings). List
 * preferences of numbers are stored as long by IntegerListPreference.
 */
public class SyncSettings {
    /**
     * Guarded by the class lock in getInstance. It is replaced when a different application
     * context is passed in.
     */
    private static SyncSettings instance;
    // Battery state as last read by PowerSourceMonitor.
    private static boolean pluggedIn = true;
    /**
     * The defaults of plugged in and 100 mean the power check passes until the first real reading
     * arrives.
     */
    private static int batteryLevel = 100;

    private final Context ctx;
    private final SharedPreferences prefs;
    private String excludeSource;
    private List<Pattern> excludes;

    private SyncSettings(Context ctx) {
        this.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static synchronized SyncSettings getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Holding the application context, never an activity, keeps activities from leaking
        // through the singleton.
        if (instance == null || instance.ctx != app) instance = new SyncSettings(app);
        return instance;
    }

    public static synchronized void setPluggedIn(boolean plugged) {
        pluggedIn = plugged;
    }

    public static synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public List<SyncPair> getSyncPairs() {
        List<SyncPair> pairs = new ArrayList<SyncPair>();
        String json = prefs.getString("PREF_SYNCED_FOLDERS", "");
        // A missing or empty preference gives an empty list without any parsing.
        if (json.length() == 0) return pairs;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing "enabled" becomes true and a missing "method" becomes TWO_WAY. A
                // missing "local" or "dropbox" throws, which ends the loop.
                pairs.add(new SyncPair(o.getString("local"), o.getString("dropbox"),
                        o.optBoolean("enabled", true), o.optInt("method", SyncMethods.TWO_WAY)));
            }
        } catch (JSONException e) {
            // On a parse error the pairs read before the bad entry are still returned, so a
            // corrupt entry drops itself and every entry after it.
            AppLog.error("Cannot read the synced folders", e);
        }
        return pairs;
    }

    public void setSyncPairs(List<SyncPair> pairs) {
        JSONArray a = new JSONArray();
        try {
            for (SyncPair p : pairs) {
                a.put(new JSONObject().put("local", p.getLocalDir()).put("dropbox", p.getDropboxDir())
                        .put("enabled", p.isEnabled()).put("method", p.getSyncMethod()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The whole list is rewritten in order, so the stored order is the list order, and an
        // empty list stores "[]".
        prefs.edit().putString("PREF_SYNCED_FOLDERS", a.toString()).commit();
    }

    public boolean isAutoSyncEnabled() {
        return prefs.getBoolean("PREF_AUTOSYNC_ENABLED", false);
    }

    public void setAutoSync(boolean enabled) {
        prefs.edit().putBoolean("PREF_AUTOSYNC_ENABLED", enabled).commit();
    }

    public boolean isInstantUploadEnabled() {
        return prefs.getBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", false);
    }

    public boolean isLocalFsMonitorForeground() {
        return prefs.getBoolean("PREF_LOCAL_FS_MONITOR_FOREGROUND", false);
    }

    /** Whether the current network and power source meet the auto sync conditions. */
    public boolean isAutoSyncAllowed() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, blocks auto sync before any other
        // condition is checked.
        if (ni == null || !ni.isConnected()) return false;
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wi = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Quotes are removed because Wi-Fi reports the SSID as "Home" with quotes. An unknown
            // SSID becomes "", which a non-empty whitelist rejects.
            String ssid = wi == null || wi.getSSID() == null ? "" : wi.getSSID().replace("\"", "");
            List<String> white = ssids("PREF_AUTOSYNC_SSID_WHITELIST");
            // The whitelist applies only when it is non-empty. The blacklist is then checked as
            // well, so an SSID on both lists is refused.
            if (!white.isEmpty() && !white.contains(ssid)) return false;
            if (ssids("PREF_AUTOSYNC_SSID_BLACKLIST").contains(ssid)) return false;
        } else if (ni.getType() != ConnectivityManager.TYPE_MOBILE
                || !"any".equals(prefs.getString("PREF_AUTOSYNC_NETWORKS", "wifi"))
                || ni.isRoaming() && !prefs.getBoolean("PREF_AUTOSYNC_ROAMING_3G", false)) {
            // A connection that is neither Wi-Fi nor mobile is always refused. Mobile passes only
            // when the networks setting is "any", whose default is "wifi", and when roaming also
            // has the roaming option enabled.
            return false;
        }
        boolean chargingOnly = "charging".equals(prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any"));
        synchronized (SyncSettings.class) {
            // Being plugged in always passes. Otherwise the battery must be at or above the
            // minimum, default 30, and charging-only must be off. For example, unplugged at 25%
            // with a minimum of 30 gives false.
            return pluggedIn || !chargingOnly && batteryLevel >= prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 30);
        }
    }

    private List<String> ssids(String key) {
        List<String> list = new ArrayList<String>();
        // Example: Home, "Office", becomes [Home, Office]. Quotes are stripped and blank items are
        // dropped, so an empty setting gives an empty list.
        for (String s : prefs.getString(key, "").split(",")) {
            s = s.replace("\"", "").trim();
            if (s.length() > 0) list.add(s);
        }
        return list;
    }

    public boolean isSyncEnabled() {
        return isAutoSyncEnabled() && isAutoSyncAllowed();
    }

    public boolean isPowerCheckEnabled() {
        // With the defaults ("any" and a minimum of 30) this is true. It is false only when any
        // source is allowed and the minimum is 0.
        return "charging".equals(prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any"))
                || prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 30) > 0;
    }

    public long getNormalInterval() {
        // The stored value is in minutes and is returned in milliseconds. The default 60 gives
        // 3,600,000.
        return prefs.getLong("PREF_AUTOSYNC_INTERVAL", 60) * 60000L;
    }

    public long getShortInterval() {
        // The retry interval is also stored in minutes. The default 15 gives 900,000 ms.
        return prefs.getLong("PREF_AUTOSYNC_RETRY_INTERVAL", 15) * 60000L;
    }

    public boolean isDirAllowed(File dir) {
        // Only the last path element is matched, so a pattern never matches across folders.
        return !isExcluded(dir.getName());
    }

    public boolean isFileAllowed(File f) {
        return !isExcluded(f.getName());
    }

    /**
     * Synchronized because the compiled list and its source string are shared and rebuilt
     * together.
     */
    private synchronized boolean isExcluded(String name) {
        String source = getExcludePatterns();
        // The patterns are recompiled only when the stored text differs from the text last
        // compiled. excludeSource starts null, so the first call always compiles.
        if (!source.equals(excludeSource)) {
            excludes = new ArrayList<Pattern>();
            // Patterns are separated by ";". Blank entries, such as the one after a trailing ";",
            // are skipped.
            for (String glob : source.split(";")) {
                glob = glob.trim();
                if (glob.length() == 0) continue;
                StringBuilder re = new StringBuilder();
                // The split keeps each * and ? as its own part. For example, "*.tmp" splits into
                // ["*", ".tmp"] and becomes .* followed by the quoted ".tmp". Every other
                // character is literal.
                for (String part : glob.split("(?=[*?])|(?<=[*?])")) {
                    re.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
                }
                // Matching is case-insensitive, including non-ASCII letters, and matches()
                // requires the whole name to match the pattern.
                excludes.add(Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
            excludeSource = source;
        }
        for (Pattern p : excludes) {
            if (p.matcher(name).matches()) return true;
        }
        return false;
    }

    public String getExcludePatterns() {
        return prefs.getString("PREF_EXCLUDE_PATTERNS", "");
    }

    public void setExcludePatterns(String patterns) {
        prefs.edit().putString("PREF_EXCLUDE_PATTERNS", patterns).commit();
    }

    public long getUploadMaxFileSize() {
        // 0 is the default. Its meaning is left to the caller.
        return prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE", 0);
    }

    public long getDownloadMaxFileSize() {
        return prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE", 0);
    }

    public int getLogLevel() {
        return prefs.getInt("PREF_SYNC_LOG_LEVEL", 1);
    }

    public String getLogDatabasePath() {
        // The log database lives in the app's standard database folder, not in a preference.
        return ctx.getDatabasePath("dropsync_log.db").getPath();
    }

    public int getSyncLogHintCount() {
        return prefs.getInt("PREF_SYNC_LOG_HINT_COUNT", 0);
    }

    public void setSyncLogHintCount(int count) {
        prefs.edit().putInt("PREF_SYNC_LOG_HINT_COUNT", count).commit();
    }

    public boolean isFileExclusionsHidden() {
        return prefs.getBoolean("PREF_SYNC_LOG_HIDE_EXCLUSIONS", true);
    }

    public void setFileExclusionsHidden(boolean hidden) {
        prefs.edit().putBoolean("PREF_SYNC_LOG_HIDE_EXCLUSIONS", hidden).commit();
    }

    public long getSyncLogMaxAge() {
        return prefs.getLong("PREF_SYNC_LOG_MAX_AGE", 30);
    }

    public String getLanguage() {
        return prefs.getString("PREF_LANGUAGE", "");
    }

    public void setLanguage(String language) {
        prefs.edit().putString("PREF_LANGUAGE", language).commit();
    }

    public ThemeType getThemeType() {
        // Any value other than "light", including a missing one, selects the dark theme.
        return "light".equals(prefs.getString("PREF_UI_THEME", "dark")) ? ThemeType.LIGHT_THEME : ThemeType.DARK_THEME;
    }

    public void setSmartChangeDetection(boolean enabled) {
        prefs.edit().putBoolean("PREF_SMART_CHANGE_DETECTION", enabled).commit();
    }

    public void setProtectSettings(boolean enabled) {
        prefs.edit().putBoolean("PREF_PROTECT_SETTINGS", enabled).commit();
    }

    public String getSettingsPasscode() {
        // Returns null when no passcode has been stored. Callers check for null to tell that no
        // passcode is set.
        return prefs.getString("PREF_SETTINGS_PASSCODE", null);
    }

    public void setSettingsPasscode(String passcode) {
        prefs.edit().putString("PREF_SETTINGS_PASSCODE", passcode).commit();
    }

    public boolean isFirstTimeSetup() {
        // Defaults to true, so a fresh install counts as first-time setup until
        // setFirstTimeSetup(false) is stored.
        return prefs.getBoolean("PREF_FIRST_TIME_SETUP", true);
    }

    public void setFirstTimeSetup(boolean firstTime) {
        prefs.edit().putBoolean("PREF_FIRST_TIME_SETUP", firstTime).commit();
    }
}
