/*
 * Robolectric unit tests of the app's settings and state objects, driven through the default
 * shared preferences and Robolectric shadows of the connectivity, Wi-Fi and package-manager
 * services. Each test writes preferences or shadow state, then asks SyncSettings, AutoSyncState,
 * EditionInfo or DropsyncApp for a decision and checks it. The plug and battery values go through
 * static SyncSettings setters, so they outlive a test, and the @After method puts them back.
 * Private static fields are reached by reflection, either to wait for LocalFsMonitor's background
 * work or to drop the AutoSyncState singleton so it is rebuilt from storage.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * JUnit makes a new ModelTest for each test, so these three are looked up again, each time
     * from that test's Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SyncSettings settings = SyncSettings.getInstance(app);

    @After
    public void restoreBattery() {
        // Plugged in at 100 % passes every power rule checked below, so a later test expecting
        // auto-sync is not refused by battery values left behind here.
        SyncSettings.setPluggedIn(true);
        SyncSettings.setBatteryLevel(100);
    }

    @Test
    public void pairsRoundTripThroughSyncedFolders() {
        // The two-argument constructor gives an enabled TWO_WAY pair, as the asserts on the first
        // pair show; the four-argument form stores a disabled DOWNLOAD_MIRROR pair.
        settings.setSyncPairs(Arrays.asList(new SyncPair("/sdcard/Photos", "/Photos"),
                new SyncPair("/sdcard/Docs", "/Work/Docs", false, SyncMethods.DOWNLOAD_MIRROR)));
        // The pairs are saved as one string under PREF_SYNCED_FOLDERS that opens with '[', and
        // they read back in the order given.
        assertTrue(prefs.getString("PREF_SYNCED_FOLDERS", "").startsWith("["));
        List<SyncPair> pairs = settings.getSyncPairs();
        assertEquals(2, pairs.size());
        assertEquals("/sdcard/Photos", pairs.get(0).getLocalDir());
        assertTrue(pairs.get(0).isEnabled());
        assertEquals(SyncMethods.TWO_WAY, pairs.get(0).getSyncMethod());
        assertEquals("/Work/Docs", pairs.get(1).getDropboxDir());
        assertFalse(pairs.get(1).isEnabled());
        assertEquals(SyncMethods.DOWNLOAD_MIRROR, pairs.get(1).getSyncMethod());
    }

    @Test
    public void excludePatternsMatchNamesWithWildcardsOnly() {
        // Patterns are split at ';' and the spaces around them are dropped, since " cache?" and "
        // a.b" still take effect below.
        settings.setExcludePatterns("*.TMP; cache?; a.b");
        // "*" stands for any run of characters and case is ignored, so "*.TMP" refuses
        // "report.tmp".
        assertFalse(settings.isFileAllowed(new File("/sdcard/x/report.tmp")));
        // Directory names are tested against the same list: "cache?" matches "Cache1", again
        // ignoring case.
        assertFalse(settings.isDirAllowed(new File("/sdcard/Cache1")));
        // "?" takes exactly one character, so "cache12", with two characters after "cache", is not
        // matched.
        assertTrue(settings.isDirAllowed(new File("/sdcard/cache12")));
        // A dot in a pattern is a plain dot, not any character, so "a.b" leaves "axb" allowed.
        assertTrue(settings.isFileAllowed(new File("/sdcard/axb")));
        // Only the last name in the path is tested: the parent "a.tmp" would match "*.TMP", but
        // "kept.txt" is kept.
        assertTrue(settings.isFileAllowed(new File("/sdcard/a.tmp/kept.txt")));
    }

    @Test
    public void autoSyncRefusedByNetworkAndPowerRules() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        assertFalse(settings.isAutoSyncAllowed()); // Wi-Fi only by default
        prefs.edit().putString("PREF_AUTOSYNC_NETWORKS", "any").commit();
        assertTrue(settings.isAutoSyncAllowed());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The blacklist is comma-separated; listing the connected network, here in quotes, refuses
        // the sync, and dropping it allows the sync again.
        prefs.edit().putString("PREF_AUTOSYNC_SSID_BLACKLIST", "Cafe, \"Office\"").commit();
        assertFalse(settings.isAutoSyncAllowed());
        prefs.edit().putString("PREF_AUTOSYNC_SSID_BLACKLIST", "Cafe").commit();
        assertTrue(settings.isAutoSyncAllowed());

        SyncSettings.setPluggedIn(false);
        // Once unplugged, the level counts, and 29 is below the minimum.
        SyncSettings.setBatteryLevel(29);
        assertFalse(settings.isAutoSyncAllowed()); // minimum 30 %
        // 30 equals the minimum and passes, so the limit is inclusive.
        SyncSettings.setBatteryLevel(30);
        assertTrue(settings.isAutoSyncAllowed());
        // With only charging allowed, being unplugged refuses the sync at any level.
        prefs.edit().putString("PREF_AUTOSYNC_POWER_SOURCES", "charging").commit();
        assertFalse(settings.isAutoSyncAllowed());
    }

    /**
     * A connected, available NetworkInfo of the given type with subtype 0, for the
     * ConnectivityManager shadow to report as the active network.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void lastResultFollowsFullSyncResultsAndFolderChanges() throws Exception {
        // The last result starts at -1; each round saves a result and reads it back from a state
        // rebuilt from storage, for 1, 2 and then 0.
        AutoSyncState state = AutoSyncState.getInstance(app);
        assertEquals(-1, state.getLastResult());
        for (int result : new int[] {1, 2, 0}) {
            // dirty is set by hand so save() has a change to write; isDirty() then shows that
            // save() cleared it.
            state.dirty = true;
            state.setLastResult(-1); // as SyncService does when a full sync starts
            assertEquals(-1, state.getLastResult());
            state.setLastResult(result);
            state.save();
            assertFalse(state.isDirty());
            assertEquals(result, reloadedState().getLastResult());
        }

        // The LocalFsMonitor service is running while the pairs change, and the next assert
        // expects that change to put the last result back to -1.
        ServiceController<LocalFsMonitor> monitor = Robolectric.buildService(LocalFsMonitor.class).create();
        settings.setSyncPairs(Arrays.asList(new SyncPair("/sdcard/New", "/New", true, SyncMethods.DOWNLOAD_ONLY)));
        // getInstance returns the object reloadedState() built, so the -1 replaces the 0 saved
        // last.
        assertEquals(-1, AutoSyncState.getInstance(app).getLastResult());
        // The executor is a private static field of LocalFsMonitor; waiting on an empty task
        // submitted to it gives earlier queued work its turn before the service is destroyed.
        Field executor = LocalFsMonitor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(new Runnable() { public void run() { } }).get(); // resync done
        monitor.destroy();
    }

    /** The state as a new process would load it. */
    private AutoSyncState reloadedState() throws Exception {
        // Clearing the static instance makes the next getInstance build a new object from what
        // save() stored; references taken earlier keep the old object.
        Field instance = AutoSyncState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AutoSyncState.getInstance(app);
    }

    @Test
    public void proOnlyWithKeySignedLikeTheApp() {
        assertFalse(EditionInfo.getInstance(app).isPro());
        PackageInfo key = new PackageInfo();
        key.packageName = EditionInfo.PRO_KEY_PACKAGE;
        key.versionCode = 95;
        // The signature bytes are arbitrary; only whether they equal the app's own signature
        // matters.
        key.signatures = new Signature[] {new Signature("0badc0de")};
        shadowOf(app.getPackageManager()).installPackage(key);
        assertFalse(EditionInfo.getInstance(app).isPro()); // signed by someone else

        // Giving the app's own package the same signature as the key is what turns Pro on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0badc0de")};
        EditionInfo edition = EditionInfo.getInstance(app);
        assertTrue(edition.isPro());
        // proKeyVersionCode comes from the installed key package, here 95.
        assertEquals(95, edition.proKeyVersionCode);
    }

    @Test
    public void versionUpgradeIsReportedOnce() {
        // The Robolectric application is the app's own DropsyncApp, so its onCreate and upgrade
        // flag can be called directly.
        DropsyncApp dropsync = (DropsyncApp) app;
        assertFalse(dropsync.consumeVersionUpgraded()); // fresh install
        int current = EditionInfo.getInstance(app).versionCode;
        // Storing one version below the current code in the "dropsync_app" preferences makes the
        // next onCreate see an upgrade.
        app.getSharedPreferences("dropsync_app", 0).edit().putInt("versionCode", current - 1).commit();
        dropsync.onCreate();
        assertTrue(dropsync.consumeVersionUpgraded());
        // Consuming clears the flag, so a second call gives false.
        assertFalse(dropsync.consumeVersionUpgraded());
    }
}
