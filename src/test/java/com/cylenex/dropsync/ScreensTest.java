/*
 * Robolectric tests that drive the app's receivers, services and screens end to end and check what
 * they start, schedule and store. setUp gives the account a session token and turns auto-sync on
 * for any network. Screens chained through startActivityForResult are walked with open(), which
 * pops the next started activity and builds it, and forward(), which hands the child's result back
 * to the parent; pairChain() and the recreate case answer requests with prepared result intents
 * instead. Two tests run a DropboxStandIn server on a temporary folder and point the app's URL
 * preferences at it, so real syncs run against local files.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.*;

import com.cylenex.dropsync.locale.EditActivity;
import com.cylenex.dropsync.locale.FireReceiver;
import com.dropbox.standin.DropboxStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Alarm actions as alarmSet() reads them from scheduled PendingIntents; the receiver maps
     * NORMAL to a scheduled sync and INSTANT to an instant-upload sync.
     */
    private static final String NORMAL = "com.cylenex.dropsync.NORMAL_SYNC", INSTANT = "com.cylenex.dropsync.INSTANT_UPLOAD";
    /**
     * Extra keys of the Locale plug-in intents, used to build and read the action bundle.
     */
    private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
    private static final String ACTION = "com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION";

    /**
     * A new folder for each test, removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private SyncSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = SyncSettings.getInstance(app);
        SyncSettings.setPluggedIn(true);
        // The session matches the token the DropboxStandIn servers below are started with, so
        // their bearer check accepts the app's calls.
        AccountStore.getInstance(app).session = "token";
        AccountStore.getInstance(app).save();
        // Robolectric's active network is mobile data: allow it
        prefs().putBoolean("PREF_AUTOSYNC_ENABLED", true).putString("PREF_AUTOSYNC_NETWORKS", "any").commit();
    }

    @Test
    public void alarmStartsScheduledSyncAndSchedulingFollowsNetworkRules() {
        // Each startedMode() call pops the next started service, so the two checks read the two
        // starts in order.
        new SyncAlarmReceiver().onReceive(app, new Intent(NORMAL));
        assertEquals(SyncTrigger.SCHEDULED_SYNC, startedMode());
        new SyncAlarmReceiver().onReceive(app, new Intent(INSTANT));
        assertEquals(SyncTrigger.INSTANT_UPLOAD_SYNC, startedMode());

        assertTrue(SyncService.scheduleNextSync(app));
        assertTrue(alarmSet(NORMAL));
        // On mobile data, Wi-Fi only refuses: scheduleNextSync returns false and the NORMAL alarm
        // is taken away again.
        prefs().putString("PREF_AUTOSYNC_NETWORKS", "wifi").commit();
        assertFalse(SyncService.scheduleNextSync(app));
        assertFalse(alarmSet(NORMAL));
    }

    @Test
    public void newFilesInWatchedFolderAreRecordedForInstantUpload() throws Exception {
        File folder = tmp.newFolder("Camera");
        settings.setSyncPairs(Arrays.asList(new SyncPair(folder.getPath(), "/Camera")));
        LocalFsMonitor monitor = Robolectric.buildService(LocalFsMonitor.class).create().get();
        prefs().putBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", true).commit();  // switching it on starts the watchers
        Field executor = LocalFsMonitor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        AutoSyncState state = AutoSyncState.getInstance(app);
        // The static flag is cleared so the next assert sees only changes made from here on.
        LocalFsMonitor.changeDetected = false;
        // A name starting ".#" is not recorded: the pending list checked below holds only the
        // subfolder and the photo.
        new File(folder, ".#dropsync_test.dat").createNewFile();
        File sub = new File(folder, "sub");
        sub.mkdir();
        // The path may show up after a delay, so await() polls for it.
        await(() -> state.getPendingFiles(folder.getPath()).contains(sub.getPath()));
        assertTrue(LocalFsMonitor.changeDetected);
        File photo = new File(sub, "a.jpg");     // in the new subfolder, watched since it came
        photo.createNewFile();
        await(() -> state.getPendingFiles(folder.getPath()).contains(photo.getPath()));
        // Pending paths are kept per pair in the order found, the new subfolder before the file
        // inside it.
        assertEquals(Arrays.asList(sub.getPath(), photo.getPath()), state.getPendingFiles(folder.getPath()));
        await(() -> alarmSet(INSTANT));

        // the alarm's run uploads them, and no empty run is scheduled after it
        File remote = tmp.newFolder("dropbox");
        // Robolectric's external storage state is set to mounted before the sync service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DropboxStandIn server = new DropboxStandIn(remote, "token");
        server.start();
        prefs().putString("PREF_DROPBOX_API_URL", server.getApiUrl()).putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl())
                .putString("PREF_APP_NEWS_URL", server.getAppNewsUrl()).commit();
        try {
            // onHandleIntent is called directly, so the whole instant-upload run happens on the
            // test thread before the asserts.
            Robolectric.buildService(SyncService.class).create().get()
                    .onHandleIntent(new Intent(app, SyncService.class).putExtra("mode", SyncTrigger.INSTANT_UPLOAD_SYNC));
        } finally {
            // Server and monitor are stopped even if the sync throws.
            server.stop();
            monitor.onDestroy();
        }
        // The file lands under the pair's Dropbox folder with the same relative path it had
        // locally.
        assertTrue(new File(remote, "Camera/sub/a.jpg").exists());
        // Once the pending files are uploaded, no INSTANT alarm is left.
        assertFalse(alarmSet(INSTANT));
    }

    @Test
    public void firstTimeSetupSavesOnePairAndStartsSync() throws Exception {
        File remote = tmp.newFolder("dropbox");
        // The Dropbox side needs a Photos folder for the second chooser to enter.
        new File(remote, "Photos").mkdir();
        DropboxStandIn server = new DropboxStandIn(remote, "token");
        server.start();
        prefs().putString("PREF_DROPBOX_API_URL", server.getApiUrl()).putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl()).commit();
        // The local folder sits in Robolectric's external storage, which the first chooser lists.
        File local = new File(Environment.getExternalStorageDirectory(), "Camera");
        local.mkdirs();
        try {
            FirstTimeSetupActivity setup = Robolectric.buildActivity(FirstTimeSetupActivity.class).setup().get();
            FirstTimeActivity intro = open(setup, FirstTimeActivity.class);
            // Button handlers are called directly with no view; each screen then finishes with a
            // result for forward() to deliver.
            intro.doOK(null);
            forward(setup, intro);

            DirChooser chooser = open(setup, DirChooser.class);
            chooser.onBackPressed();    // not cancelable here
            assertFalse(chooser.isFinishing());
            // Clicking "Camera" enters the folder, and doChoose then picks the folder shown.
            click(chooser, "Camera");
            chooser.doChoose(null);
            forward(setup, chooser);
            DropboxDirChooser dropbox = open(setup, DropboxDirChooser.class);
            click(dropbox, "Photos");
            listed(dropbox, "..");
            dropbox.doChoose(null);
            forward(setup, dropbox);

            // The method spinner is set by position through SyncMethods.toPosition; the saved pair
            // below shows UPLOAD_ONLY stored as 10.
            SyncPairMethodActivity method = open(setup, SyncPairMethodActivity.class);
            ((Spinner) method.findViewById(R.id.syncPairMethod)).setSelection(SyncMethods.toPosition(SyncMethods.UPLOAD_ONLY));
            method.doOK(null);
            forward(setup, method);
            // describe() gives "local dropbox method enabled", and exactly one pair is saved.
            assertEquals(Arrays.asList(local.getPath() + " /Photos 10 true"), describe(settings.getSyncPairs()));

            FirstTimeDoneActivity done = open(setup, FirstTimeDoneActivity.class);
            // The done screen shows the display name of the method just chosen.
            assertEquals(SyncMethods.getDisplayName(app, 10), text(done.getWindow().getDecorView(), R.id.syncPairMethod));
            done.doOK(null);
            forward(setup, done);
            // Finishing the flow ends first-time setup, starts a manual sync and opens
            // MainActivity.
            assertFalse(settings.isFirstTimeSetup());
            assertEquals(SyncTrigger.MANUAL_SYNC, startedMode());
            assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
            assertTrue(setup.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void syncPairsEditDisableMoveDeleteAddAndFreeLimit() {
        // A covers the whole Dropbox with "/"; B is built with method 20.
        settings.setSyncPairs(Arrays.asList(new SyncPair("/sdcard/A", "/"), new SyncPair("/sdcard/B", "/B", true, 20)));
        ActivityController<SyncPairsActivity> controller = Robolectric.buildActivity(SyncPairsActivity.class).setup();
        SyncPairsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.syncPairs);
        // A pair on "/" shows the whole-Dropbox label, not the path.
        assertEquals(app.getString(R.string.label_the_whole_dropbox), text(list.getAdapter().getView(0, null, list), R.id.syncPairDropboxFolder));

        // menu() takes a context-menu item id and a list position; after the move, B is at
        // position 0 and A at 1.
        menu(activity, 5, 0);   // move A down: B, A
        menu(activity, 2, 0);   // disable B
        // A disabled pair's row is drawn partly transparent.
        assertTrue(list.getAdapter().getView(0, null, list).getAlpha() < 1f);
        menu(activity, 1, 1);   // edit A
        // A becomes /sdcard/C with /C and method 22.
        pairChain(activity, "/sdcard/C", "/C", 22);
        menu(activity, 1, 0);   // edit B keeping its folders: only the method changes
        DirChooser local = open(activity, DirChooser.class);
        // /sdcard/C now belongs to the other pair, so choosing it shows a toast and keeps the
        // chooser open.
        local.showDir("/sdcard/C");     // another pair's folder is refused
        local.doChoose(null);
        assertFalse(local.isFinishing());
        assertEquals(app.getString(R.string.dirchooser_dir_used), ShadowToast.getTextOfLatestToast());
        local.showDir("/sdcard/B");
        local.doChoose(null);
        forward(activity, local);
        // The rebuilt activity keeps which pair is being edited; the three screens left (Dropbox
        // folder, method, enabled) are answered on the new instance.
        activity = controller.recreate().get();     // e.g. rotated mid-flow: B is still the pair edited
        Intent[] results = { new Intent().putExtra("selectedDir", "/B"), new Intent().putExtra("syncMethod", 10), new Intent().putExtra("enabled", true) };
        for (Intent result : results)
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        // Settings are read after a pause, where the activity's edits are expected to be stored.
        controller.pause().resume();
        // B keeps its folders, takes method 10 and is enabled again; the moved order B, C stays.
        assertEquals(Arrays.asList("/sdcard/B /B 10 true", "/sdcard/C /C 22 true"), describe(settings.getSyncPairs()));
        menu(activity, 3, 0);   // delete B
        controller.pause().resume();
        assertEquals(Arrays.asList("/sdcard/C /C 22 true"), describe(settings.getSyncPairs()));

        // the free edition keeps one pair: the button leads to the Pro screen
        Button add = (Button) activity.findViewById(R.id.addSyncPair);
        // With one pair saved, the free edition offers no second one: the add button reads as Pro
        // and opens ProVersionActivity.
        assertEquals(app.getString(R.string.label_pro_version), add.getText().toString());
        activity.doAddSyncPair(add);
        assertEquals(ProVersionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Deleting the last pair brings back the add label, and the add flow then saves a new pair
        // with method 0.
        menu(activity, 3, 0);
        assertEquals(app.getString(R.string.label_add_synced_folders), add.getText().toString());
        activity.doAddSyncPair(add);
        pairChain(activity, "/sdcard/D", "/D", 0);
        controller.pause();
        assertEquals(Arrays.asList("/sdcard/D /D 0 true"), describe(settings.getSyncPairs()));
    }

    @Test
    public void syncHistoryShowsAllHidesExclusionsAndPurges() throws Exception {
        LogDatabase log = LogDatabase.getInstance(app);
        // Four events are logged: a start, an exclusion, an upload and a failure with a message.
        log.updateProgress(LogDatabase.MANUAL_SYNC_STARTED, null, null, -1, null);
        log.updateProgress(LogDatabase.FILE_EXCLUDED, "/sdcard/A/x.tmp", null, 0, null);
        log.updateProgress(LogDatabase.FILE_UPLOADED, "/sdcard/A/a.txt", "/a.txt", 10, null);
        log.updateProgress(LogDatabase.SYNC_FAILED, null, null, -1, "Dropbox error 500");
        prefs().putString("PREF_UI_THEME", "light").commit();
        SyncLogActivity activity = Robolectric.buildActivity(SyncLogActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.syncLogListView);
        // The default view hides the exclusion, leaving three rows, with the failure first.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.synclog_sync_failed), text(row, R.id.syncLogEvent));
        assertEquals("Dropbox error 500", text(row, R.id.syncLogMessage));
        // Under the light theme, a failure is drawn in opaque red, 0xFFCC0000.
        assertEquals(0xFFCC0000, ((TextView) row.findViewById(R.id.syncLogEvent)).getCurrentTextColor());

        // Show all brings the exclusion back (4), hiding exclusions gives 3 again, and purging
        // empties the list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_show_all_logs));
        assertEquals(4, list.getAdapter().getCount());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sync_log_hide_file_exclusions));
        assertEquals(3, list.getAdapter().getCount());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.purgeSyncLog));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void networkPowerAndUpdateEventsReschedule() {
        // Only charging is allowed; setUp left the static plug state plugged in, so the
        // connectivity change schedules a sync.
        prefs().putString("PREF_AUTOSYNC_POWER_SOURCES", "charging").commit();
        new NetworkStateMonitor().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(alarmSet(NORMAL));
        BatteryChangedReceiver battery = new BatteryChangedReceiver(null);
        // Plugged value 0 means on battery, so the alarm is cancelled; plugging into AC brings it
        // back.
        battery.onReceive(app, battery(0));
        assertFalse(alarmSet(NORMAL));
        battery.onReceive(app, battery(BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(alarmSet(NORMAL));
        // With the alarm cancelled by hand, the package-replaced broadcast alone must set it
        // again.
        SyncService.cancelNormalSync(app);
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(alarmSet(NORMAL));
    }

    @Test
    public void localeEditResultAndFiredActions() {
        // Opening the editor with action 2 and finishing it at once returns that action and its
        // blurb from the tasker_actions array.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra(BUNDLE, bundle(2))).setup().get();
        edit.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(2, result.getBundleExtra(BUNDLE).getInt(ACTION));
        assertEquals(app.getResources().getStringArray(R.array.tasker_actions)[2], result.getStringExtra("com.soldevo.locale.intent.extra.BLURB"));

        // Fired action 0 starts a manual sync, 1 turns auto-sync on and schedules it, and 2 turns
        // it off and cancels the alarm.
        fire(0);
        assertEquals(SyncTrigger.MANUAL_SYNC, startedMode());
        settings.setAutoSync(false);
        fire(1);
        assertTrue(settings.isAutoSyncEnabled() && alarmSet(NORMAL));
        fire(2);
        assertFalse(settings.isAutoSyncEnabled() || alarmSet(NORMAL));
    }

    private Object startedMode() {
        // getNextStartedService removes the intent it returns, so each call reads a newer start;
        // with no start left, the null intent makes this throw.
        return shadowOf(app).getNextStartedService().getSerializableExtra("mode");
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private boolean alarmSet(String action) {
        // Scans every scheduled alarm for one whose PendingIntent carries the given action,
        // whatever its time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return true;
        }
        return false;
    }

    private static Intent battery(int plugged) {
        // Level 80 of 100 is above the 30 % minimum ModelTest checks, so only the plug value
        // decides.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static Bundle bundle(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt(ACTION, action);
        return bundle;
    }

    private void fire(int action) {
        new FireReceiver().onReceive(app, new Intent("com.soldevo.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle(action)));
    }

    /**
     * E.g. "/sdcard/C /C 22 true" for local folder, Dropbox folder, method and enabled.
     */
    private static List<String> describe(List<SyncPair> pairs) {
        List<String> list = new ArrayList<String>();
        for (SyncPair p : pairs)
            list.add(p.getLocalDir() + " " + p.getDropboxDir() + " " + p.getSyncMethod() + " " + p.isEnabled());
        return list;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so
        // posted work runs; the last assertTrue fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static <T extends Activity> T open(Activity parent, Class<T> screen) {
        // Pops the next activity started for result, checks that it is the expected screen, and
        // builds it with that intent so it sees the extras the parent sent.
        Intent next = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void forward(Activity parent, Activity child) {
        // The child's own intent is the request to match, and its result code and data go back to
        // the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static int listed(DirChooser chooser, String folder) throws Exception {
        // Waits until the chooser's adapter holds the folder name, then returns its position.
        ArrayAdapter<String> items = (ArrayAdapter<String>) ((ListView) chooser.findViewById(R.id.dirChooserList)).getAdapter();
        await(() -> items.getPosition(folder) >= 0);
        return items.getPosition(folder);
    }

    private static void click(DirChooser chooser, String folder) throws Exception {
        ((ListView) chooser.findViewById(R.id.dirChooserList)).performItemClick(null, listed(chooser, folder), 0);
    }

    private static void menu(SyncPairsActivity activity, int id, int position) {
        // The position serves as both position and id, carried by a RoboMenuItem whose getMenuInfo
        // is overridden; the handler must report the item as handled.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
    }

    /** Answers the four screens of the add/edit flow: local dir, Dropbox dir, method, enabled. */
    private static void pairChain(SyncPairsActivity activity, String local, String dropbox, int method) {
        Intent[] results = { new Intent().putExtra("selectedDir", local), new Intent().putExtra("selectedDir", dropbox),
                new Intent().putExtra("syncMethod", method), new Intent().putExtra("enabled", true) };
        // Each result answers the next screen started for result, so the four must come in the
        // order the activity starts them.
        for (Intent result : results)
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
