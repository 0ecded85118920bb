/*
 * Robolectric tests that drive MainActivity, SettingsActivity and SyncService together against a
 * DropboxStandIn server rooted in a temp folder. setUp marks external storage as mounted, makes
 * AsyncTask background work run inline, and writes the server's API, content and news URLs into
 * the default preferences. linkedWithPair seeds a linked account with a known email and one
 * download-only pair over a remote file. Tests idle the main looper after each activity build or
 * dialog click so that posted work finishes before the assertions. Every dashboard controller is
 * kept so that tearDown can pause it.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dropbox.standin.DropboxStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import c.t.ds.DropboxAccountManager;

/** The app's screens and its sync service as they join, against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private DropboxStandIn dropbox;
    private File dropboxRoot;
    /**
     * Controllers of every dashboard a test builds; tearDown pauses each one so that no resumed
     * state carries into the next test.
     */
    private final List<ActivityController<MainActivity>> dashboards = new ArrayList<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run runs AsyncTask background work on the calling thread; the results are then
        // posted to the main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dropboxRoot = tmp.newFolder("dropbox");
        dropbox = new DropboxStandIn(dropboxRoot, "tok");
        dropbox.start();
        prefs().edit().putString("PREF_DROPBOX_API_URL", dropbox.getApiUrl())
                .putString("PREF_DROPBOX_CONTENT_URL", dropbox.getContentUrl())
                .putString("PREF_APP_NEWS_URL", dropbox.getAppNewsUrl()).commit();
    }

    @After public void tearDown() {
        for (ActivityController<MainActivity> c : dashboards) {
            c.pause();  // MainActivity.isResumed() is static
        }
        dropbox.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A linked, set-up account whose email is known, with one download-only pair of a file. */
    private File linkedWithPair(String token) throws Exception {
        // The account is linked, given an email and has first-time setup cleared, so the dashboard
        // shows its normal view instead of redirecting, as dashboardAfterLaunch shows.
        DropboxAccountManager.getInstance(app).link(token, 1);
        AccountStore account = AccountStore.getInstance(app);
        account.email = "user@example.com";
        account.save();
        SyncSettings.getInstance(app).setFirstTimeSetup(false);
        // The file under dropboxRoot/photos appears on the server as /photos, the pair's remote
        // folder.
        new File(dropboxRoot, "photos").mkdir();
        Files.write(new File(dropboxRoot, "photos/a.txt").toPath(), "hello".getBytes());
        File local = tmp.newFolder("local");
        SyncSettings.getInstance(app).setSyncPairs(Arrays.asList(
                new SyncPair(local.getPath(), "/photos", true, SyncMethods.DOWNLOAD_ONLY)));
        return local;
    }

    private MainActivity dashboard() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        dashboards.add(controller);
        idle();
        return controller.get();
    }

    private String startedActivity() {
        // getNextStartedActivity removes the oldest unread start, so repeated calls check each
        // launch in turn.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void clickDialog(int button) {
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    @Test public void dashboardAfterLaunch() throws Exception {
        dashboard();
        // With no linked account the dashboard sends the user to DropboxLoginActivity.
        assertEquals(DropboxLoginActivity.class.getName(), startedActivity());

        DropboxAccountManager.getInstance(app).link("tok", 1);
        dashboard();
        // When the account is linked but first-time setup is still pending, the dashboard opens
        // FirstTimeSetupActivity and clears the flag itself.
        assertEquals(FirstTimeSetupActivity.class.getName(), startedActivity());
        assertFalse(SyncSettings.getInstance(app).isFirstTimeSetup());

        AutoSyncState state = AutoSyncState.getInstance(app);
        // Start and end are 61,500 ms apart, and the duration shows as 61 seconds, so the half
        // second is dropped rather than rounded up.
        state.lastSyncStart = 1000000L;
        state.syncEnd = 1061500L;
        state.setResult(0);
        state.save();
        MainActivity activity = dashboard();
        // This test never stores an email, so the one shown was fetched from the server.
        assertEquals("user@example.com", text(activity, R.id.dash_dropboxemail));
        assertEquals(activity.getString(R.string.label_sync_status_completed), text(activity, R.id.syncstate_lastresult));
        assertEquals(String.format(activity.getString(R.string.label_sync_duration_seconds), 61L),
                text(activity, R.id.syncstate_duration));
    }

    @Test public void manualSyncFromMenuAndCancellingIt() throws Exception {
        File local = linkedWithPair("tok");
        final MainActivity activity = dashboard();
        final RoboMenuItem syncItem = new RoboMenuItem(R.id.syncMenu);
        // Selecting the sync item sets the sync-requested flag and starts services; the loop skips
        // other service starts until it reaches the SyncService intent.
        assertTrue(activity.onOptionsItemSelected(syncItem));
        assertTrue(SyncService.isSyncRequested());
        Intent intent = shadowOf(app).getNextStartedService();
        while (!SyncService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // The trigger travels as the Serializable extra "mode".
        assertEquals(SyncTrigger.MANUAL_SYNC, intent.getSerializableExtra("mode"));

        // The user taps the item again once the run has started: the dashboard cancels it. An
        // alarm that fires meanwhile queues a sync, and the run stays running and cancelled.
        SharedPreferences.OnSharedPreferenceChangeListener tap = (p, key) -> {
            // This fires on each write to the dropsync_state preferences during the run; after the
            // first tap isSyncCancelled is true, so the tap and the alarm happen once.
            if (SyncService.isSyncRunning() && !SyncService.isSyncCancelled()) {
                activity.onOptionsItemSelected(syncItem);
                new SyncAlarmReceiver().onReceive(app, new Intent("com.cylenex.dropsync.NORMAL_SYNC"));
            }
        };
        app.getSharedPreferences("dropsync_state", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(tap);
        // onHandleIntent is called directly, so the run happens on the test thread and the
        // listener above fires inside it.
        Robolectric.buildService(SyncService.class).create().get().onHandleIntent(intent);

        // The run got as far as recording the pair's local root before the cancellation took
        // effect.
        assertEquals(local.getPath(), AutoSyncState.getInstance(app).lastLocalRoot);
        // The cancellation comes before the download, so the remote a.txt never arrives locally.
        assertFalse(new File(local, "a.txt").exists());
        // Once the run returns, both flags are clear even though an alarm queued a sync while the
        // run was going.
        assertFalse(SyncService.isSyncRunning() || SyncService.isSyncCancelled());
    }

    @Test public void settingsSummariesAndProOnlyPreferences() throws Exception {
        linkedWithPair("tok");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary is the email followed by the hint text.
        assertEquals("user@example.com" + settings.getString(R.string.hint_dropbox_account),
                settings.findPreference("PREF_DROPBOX_EMAIL").getSummary().toString());
        ListPreference interval = (ListPreference) settings.findPreference("PREF_AUTOSYNC_INTERVAL");
        interval.setValue("180");
        // Setting the value also sets the summary to that value's entry label.
        assertEquals(interval.getEntries()[interval.findIndexOfValue("180")], interval.getSummary());

        Preference uploadMax = settings.findPreference("PREF_UPLOAD_MAX_FILE_SIZE");
        // Without pro, the change listener returns false, which refuses the value, and it shows a
        // dialog whose positive button opens ProVersionActivity.
        assertFalse(uploadMax.getOnPreferenceChangeListener().onPreferenceChange(uploadMax, "1048576"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ProVersionActivity.class.getName(), startedActivity());

        CheckBoxPreference smart = (CheckBoxPreference) settings.findPreference("PREF_SMART_CHANGE_DETECTION");
        smart.setChecked(true);
        // The check on the pro-only box is undone, and nothing is stored under its key.
        assertFalse(smart.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_SMART_CHANGE_DETECTION", false));
    }

    @Test public void backupRestoreAndUnlink() throws Exception {
        linkedWithPair("tok");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListPreference interval = (ListPreference) settings.findPreference("PREF_AUTOSYNC_INTERVAL");
        interval.setValue("180");
        // The backup takes 180; the value is then changed to 30, and the restore, once confirmed
        // in its dialog, brings 180 back.
        click(settings, "PREF_BACKUP_SETTINGS");
        interval.setValue("30");
        click(settings, "PREF_RESTORE_SETTINGS");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        settings = controller.get();
        interval = (ListPreference) settings.findPreference("PREF_AUTOSYNC_INTERVAL");
        assertEquals("180", interval.getValue());
        // The restored value also sets the summary to its entry label.
        assertEquals(interval.getEntry(), interval.getSummary());

        click(settings, "PREF_DROPBOX_EMAIL");
        // The email preference opens the unlink dialog, and its positive button runs
        // UnlinkConfirmListener.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DropboxAccountManager.getInstance(app).isLinked());
        assertEquals(DropboxLoginActivity.class.getName(), startedActivity());
        assertTrue(settings.isFinishing());
    }

    /**
     * Calls the preference's click listener directly, without a view click.
     */
    private static void click(SettingsActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test public void revokedAccessLogsOut() throws Exception {
        linkedWithPair("revoked");
        // Starts the run the same way the dashboard menu does, with the manual trigger in "mode".
        Intent intent = new Intent(app, SyncService.class).putExtra("mode", SyncTrigger.MANUAL_SYNC);
        Robolectric.buildService(SyncService.class).create().get().onHandleIntent(intent);

        // A rejected token logs the user out: the account is unlinked, the stored email cleared,
        // the pair disabled and notification 300 posted.
        assertFalse(DropboxAccountManager.getInstance(app).isLinked());
        assertEquals(null, AccountStore.getInstance(app).email);
        assertFalse(SyncSettings.getInstance(app).getSyncPairs().get(0).isEnabled());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(300));
    }
}
