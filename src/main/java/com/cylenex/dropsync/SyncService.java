/*
 * Runs each queued sync request on the IntentService worker thread, one at a time. onHandleIntent
 * checks storage, power and news state, then cancels pending alarms. runSync then walks the
 * enabled sync pairs, opening a per-folder SyncDatabase and handing it to FileSyncer. FileSyncer
 * either uploads pending files or syncs the whole folder. Three class-wide flags, guarded by the
 * class lock, record whether a sync is requested, running or cancelled, so other threads can query
 * or cancel a sync. Progress and results go into AutoSyncState and are saved at each phase, and
 * static helpers set and cancel the AlarmManager broadcasts for normal syncs and instant uploads.
 */
package com.cylenex.dropsync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;
import c.t.ds.DropboxListing;
import c.t.ds.DropboxListingCache;

public class SyncService extends IntentService {
    private SyncSettings settings;
    private AutoSyncState autoSyncState;

    /**
     * Shared by every caller and read or written only through the synchronized static accessors
     * below, so the three flags change together under one lock.
     */
    static private boolean syncRequested;
    static private boolean syncRunning;
    static private boolean syncCancelled;


    public SyncService() {
	super("SyncService");
    }


    /**
     * Flags a sync as queued but not started. Unless a sync is running, it also clears cancelled,
     * so a cancel made before this point is discarded; a running sync keeps its flags.
     */
    static synchronized private void setSyncRequested(boolean requested) {
	syncRequested = requested;
	if (!syncRunning)
	    syncCancelled = false;
    }


    public synchronized static boolean isSyncRequested() {
	return syncRequested;
    }


    /**
     * Called when a sync starts and when it ends. Both transitions clear requested and cancelled,
     * so a cancel made before the run starts or after it ends does not carry into the next run.
     */
    static synchronized private void setSyncRunning(boolean running) {
	syncRunning = running;
	syncRequested = false;
	syncCancelled = false;
    }


    public synchronized static boolean isSyncRunning() {
	return syncRunning;
    }


    /**
     * Only sets the flag. runSync checks it before starting each sync pair, and it decides whether
     * a failed run is recorded as cancelled (2) rather than failed (1).
     */
    static synchronized void cancelSync() {
	syncCancelled = true;
    }


    public synchronized static boolean isSyncCancelled() {
	return syncCancelled;
    }


    /**
     * Requested is set before the intent is queued, so isSyncRequested reports true while the
     * request waits behind a running sync. The trigger travels as a serializable extra that
     * onHandleIntent reads back.
     */
    public static void startSync(Context context, SyncTrigger mode) {
	SyncService.setSyncRequested(true);
	Intent intent = new Intent(context, SyncService.class);
	intent.putExtra("mode", mode);
	context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
	FlurryAgent.onStartSession(this, AppUtils.FLURRY_API_KEY);
	LocalFsMonitor.start(this);
	LocalFsMonitor.testLocalFolders(this);

	settings = SyncSettings.getInstance(this);
	autoSyncState = AutoSyncState.getInstance(this);

	// The intent must carry the mode extra, as startSync adds it, because mode.toString() is
	// called just below.
	SyncTrigger mode = (SyncTrigger) intent.getSerializableExtra("mode");
	AppLog.info("=== Sync requested: mode = {}", mode);
	com.google.analytics.tracking.android.EasyTracker.getTracker()
		.sendEvent("actions", "sync", mode.toString().toLowerCase(Locale.US), null);
	// Running is set before any early return, so each abort path below must clear the flag and
	// save state again.
	setSyncRunning(true);
	autoSyncState.save();

	if (!AppUtils.isExternalStorageWritable()) {
	    AppLog.error("External storage is not mounted writeable");
	    setSyncRunning(false);
	    autoSyncState.save();
	    AppLog.error("=== Sync aborted: mode = {}", mode);
	    return;
	}

	// Only automatic triggers are gated by power conditions; a manual sync skips this check. On
	// refusal the method still calls triggerSync with null, as it does at the normal end.
	if (mode != SyncTrigger.MANUAL_SYNC) {
	    PowerSourceMonitor.checkPowerSource(this);
	    if (!settings.isSyncEnabled()) {
		AppLog.info("Power conditions are not met, don't autosync/instant upload");
		setSyncRunning(false);
		autoSyncState.save();
		AppLog.info("=== Sync aborted: mode = {}", mode);
		PowerSourceMonitor.triggerSync(this, null);
		return;
	    }
	}

	if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC) {
	    sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_STARTED"));
	}

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	boolean disableUnlockCode = false;
	String unlockCode = prefs.getString("PREF_UNLOCK_CODE", "").trim();
	AppNews appNews = AppNews.getAppNews();
	long now = System.currentTimeMillis();
	DropsyncApp app = (DropsyncApp) getApplication();
	// Acts only after the app process has run for over one hour (3600 * 1000 ms). If the saved
	// unlock code matches the one in the fetched news and the news marks it INVALID, the stored
	// code is removed. For non-pro editions, a notification is then posted after the sync.
	if (now - app.getStartTime() > 3600 * 1000L) {
	    if (appNews != null &&
		    unlockCode.length() > 0 &&
		    unlockCode.equals(appNews.unlockCode)) {
		if ("INVALID".equals(appNews.unlockCodeValidity)) {
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("PREF_UNLOCK_CODE", null);
		    editor.commit();
		    disableUnlockCode = true;
		}
	    }
	}

	EditionInfo editionInfo = EditionInfo.getInstance(this);
	// Uses the same one-hour gate. When the news names this edition's id (case-insensitive) with
	// the nuke action, AutoSyncState's nukeActive flag is set.
	if (now - app.getStartTime() > 3600 * 1000L) {
	    if (appNews != null &&
		    appNews.nukeId != null &&
		    appNews.nukeId.equalsIgnoreCase(editionInfo.id)) {
		if ("nuke".equals(appNews.nukeIt)) {
		    AutoSyncState.getInstance(this).nukeActive = true;
		}
	    }
	}

	cancelNormalSync(this);		// cancel the pending normal sync alarm, instant upload can still be scheduled
	if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC)
	    cancelInstantUpload(this);	// cancel instant upload scheduled when not performing instant upload

	runSync(mode);

	// Cleared before the scheduling calls that follow, because helpers such as scheduleNextSync do
	// nothing while isSyncRunning is true.
	setSyncRunning(false);
	autoSyncState.save();

	if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC) {
	    sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_FINISHED"));
	}

	AppLog.info("=== Sync ended: mode = {}", mode);
	PowerSourceMonitor.triggerSync(this, null);

	EditionInfo editionInfo2 = EditionInfo.getInstance(this);
	if (!editionInfo2.isPro()) {
	    AppUtils.showUpgradePrompt(this);
	}
	FlurryAgent.onEndSession(this);

	if (disableUnlockCode && !editionInfo2.isPro()) {
	    showNotification(300 + 1, getString(R.string.notification_invalid_unlock_code), ProVersionActivity.class);
	}

	EditionInfo editionInfo3 = EditionInfo.getInstance(this);
	// This gate is 90 minutes (90 * 60 * 1000 ms), not one hour. With between one and 1.5 hours of
	// uptime only nukeActive can be set, and after that nukeExpired can be set too.
	if (now - app.getStartTime() > 90 * 60 * 1000L) {
	    if (appNews != null &&
		    appNews.nukeId != null &&
		    appNews.nukeId.equalsIgnoreCase(editionInfo3.id)) {
		if ("nuke".equals(appNews.nukeIt)) {
		    AutoSyncState.getInstance(this).nukeExpired = true;
		}
	    }
	}
    }


    /**
     * Returns false without syncing when an instant-upload trigger arrives with instant upload
     * off, or when no account is linked. Otherwise it records a result code in AutoSyncState: 0
     * for success, 1 for failure, 2 for cancel. It returns whether no exception escaped the pair
     * loop.
     */
    private boolean runSync(SyncTrigger mode) {
	boolean syncSuccess = true;
	if ((mode != SyncTrigger.INSTANT_UPLOAD_SYNC) || autoSyncState.isInstantUploadEnabled()) {
	    DropboxAccountManager accountManager = DropboxAccountManager.getInstance(this);
	    if (accountManager.isLinked()) {
		long lastSyncTime = autoSyncState.lastSyncStart;    // start time of the previous sync

		if (autoSyncState.resetRequested) {
		    autoSyncState.reset();
		}

		SyncNotificationHelper notificationHelper = new SyncNotificationHelper(this);

		// Prepare the notification that will be set when this service goes to foreground mode
		Notification syncNotification = notificationHelper.buildNotification();
		// Foreground mode is entered only when the helper builds a notification; otherwise the
		// service stays in the background.
		if (syncNotification != null) {
		    startForeground(SyncNotificationHelper.NOTIFICATION_ID, syncNotification);
		}

		AppUtils.prepareSyncState(this);
		AppUtils.prepareSyncUi(this);

		long now = System.currentTimeMillis();
		// Starts a new timing window if the previous sync ended or began over 15 s ago. Example:
		// previous start 100000, syncEnd 0, now 110000 gives 10 s, so 100000 is kept and the
		// duration covers the interrupted run.
		if ((autoSyncState.syncEnd > 0L) || (now - lastSyncTime > 15 * 1000L)) {
		    autoSyncState.lastSyncStart = now;
		} else {
		    autoSyncState.lastSyncStart = lastSyncTime;	// keep the previous sync start time
		}
		autoSyncState.syncEnd = 0L;
		autoSyncState.nextSyncTime = 0L;

		autoSyncState.statusMessage = (mode == SyncTrigger.INSTANT_UPLOAD_SYNC) ? getString(R.string.message_instant_uploading_starts) : getString(R.string.message_sync_starts);
		autoSyncState.save();

		// The high-performance constant is looked up by reflection so the code still runs where it
		// does not exist. On any failure, plain full mode stays.
		int wifiLockMode = WifiManager.WIFI_MODE_FULL;
		try {
		    // Get WIFI_MODE_FULL_HIGH_PERF if possible
		    Field f = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
		    wifiLockMode = f.getInt(null);
		    AppLog.info("Device supports WIFI_MODE_FULL_HIGH_PERF ({})", wifiLockMode);
		} catch (Exception ignored) {
		}
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wlock = wifiManager.createWifiLock(wifiLockMode, "DropsyncWifiLock");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DropsyncWakeLock");

		boolean authFailed = false;
		String errorNotification = null;
		long userId = -1;
		LogDatabase logDatabase = null;
		// Both locks are released in the finally block below, whatever the outcome.
		try {
		    wlock.acquire();
		    wakelock.acquire();

		    DropboxListing listing = accountManager.getListing();
		    // -1 stands for no listing. While userId stays -1, closing the listing cache at the
		    // end is skipped.
		    userId = listing == null ? -1 : listing.userId;

		    if (!AppUtils.isCacheWriteable(this))
			throw new IOException("Cache dir on SD card is not writeable");

		    // Checks free space in the cache directory against a fixed threshold. Either failure
		    // throws into the catch below, so the run is recorded as failed before any pair is
		    // touched.
		    if (AppUtils.getFreeSpace(AppUtils.getCacheDir(this).getAbsolutePath()) < 26843545L)
			throw new IOException("SD card is full");

		    logDatabase = LogDatabase.getInstance(this);
		    logDatabase.setLogLevel(settings.getLogLevel());
		    int type;
		    switch (mode) {
			case MANUAL_SYNC:
			    type = LogDatabase.MANUAL_SYNC_STARTED;
			    break;
			case INSTANT_UPLOAD_SYNC:
			    type = LogDatabase.INSTANT_UPLOAD_STARTED;
			    break;
			default:
			    type = LogDatabase.SCHEDULED_SYNC_STARTED;
			    break;
		    }
		    logDatabase.updateProgress(type, null, null, -1, null);

		    // open the Dropbox listing cache db for this user
		    if (settings.isAutoSyncEnabled()) {
			//noinspection ResultOfMethodCallIgnored
			DropboxListingCache.getInstance(this, userId);
		    }

		    List<SyncPair> syncPairs = settings.getSyncPairs();

		    List<String> enabledRoots = new ArrayList<String>();
		    for (SyncPair pair : syncPairs) {
			if (pair.isEnabled())
			    enabledRoots.add(pair.getDropboxDir().toLowerCase(Locale.getDefault()));
		    }
		    // Starts nonzero so that, with auto change detection off, the no-changes shortcut
		    // below can never empty the pair list.
		    long changes = 9999;
		    if (settings.isAutoSyncEnabled()) {
			changes = accountManager.checkRemoteChanges(enabledRoots);
		    } else {
			accountManager.resetSyncState();
		    }

		    if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC) {
			// After a failed sync (1), resume from the pair that was running when it stopped.
			if (autoSyncState.getLastResult() == 1) {
			    syncPairs = rotateSyncPairs(syncPairs);
			}

			// Each pair's local root is stored here as it starts and cleared once its full sync
			// finishes. After a failure it therefore names the interrupted pair, which
			// rotateSyncPairs resumes from next time.
			autoSyncState.lastLocalRoot = null;

			// if auto change detection, only sync if there are changes
			if (settings.isAutoSyncEnabled() &&
				settings.isSyncEnabled() &&
				settings.isInstantUploadEnabled() &&
				(changes == 0) &&
				(autoSyncState.getLastResult() == 0) &&
				!autoSyncState.isDirty()) {
			    // Every condition must hold: no remote changes, a successful last full sync and no
			    // marked local changes. The run then does no pair work but still records a result.
			    syncPairs = Collections.emptyList();
			}

			autoSyncState.setInProgress(false);
			// -1 marks the result as unknown until the end of this run sets it.
			autoSyncState.setLastResult(-1);
			autoSyncState.clearState();
		    }

		    for (SyncPair sp : syncPairs) {
			if (!sp.isEnabled())
			    continue;

			String localRoot = sp.getLocalDir();
			String dropboxRoot = sp.getDropboxDir();
			int syncMode = sp.getSyncMethod();
			if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC) {
			    autoSyncState.lastLocalRoot = localRoot;
			}

			if (isSyncCancelled()) {
			    break;
			}

			// Instant upload skips a pair when this list is empty or the pair's method does not
			// upload.
			List<String> pendingFiles = autoSyncState.getPendingFiles(sp.getLocalDir());
			boolean skip;
			switch (mode) {
			    case INSTANT_UPLOAD_SYNC:
				// Instant upload handles only two-way and the upload methods, and only pairs with
				// pending files.
				skip = ((syncMode != SyncMethods.TWO_WAY) && (syncMode != SyncMethods.UPLOAD_ONLY) && (syncMode != SyncMethods.UPLOAD_DELETE) && (syncMode != SyncMethods.UPLOAD_MIRROR)) || pendingFiles.isEmpty();
				break;
			    default:
				skip = false;
			}
			if (skip) {
			    continue;
			}

			SyncDatabase db = null;
			try {
			    db = new SyncDatabase(localRoot);
			    db.open();
			    long dbUserId = db.getUserId();
			    String dbDropboxRoot = db.getDropboxRoot();
			    String dbLocalRoot = db.getLocalRoot();
			    // A zero or negative stored user id, or an empty stored root, means a fresh
			    // database, so the current values are written in. A mismatch after that means the
			    // folder was synced for another account or path, and its database is deleted and
			    // rebuilt.
			    if (dbUserId <= 0) {
				db.setUserId(userId);
				dbUserId = userId;
			    }
			    if ((dbDropboxRoot == null) || (dbDropboxRoot.length() == 0)) {
				db.setDropboxRoot(dropboxRoot);
				dbDropboxRoot = dropboxRoot;
			    }
			    if ((dbLocalRoot == null) || (dbLocalRoot.length() == 0)) {
				db.setLocalRoot(localRoot);
				dbLocalRoot = localRoot;
			    }
			    if ((dbUserId != userId) || !dropboxRoot.equals(dbDropboxRoot) || !localRoot.equals(dbLocalRoot)) {
				AppLog.warn("Dropbox userId or dropboxRoot or localRoot changed {} => {}, {} => {}, {} => {}, recreating db for {}", dbUserId, userId, dbDropboxRoot, dropboxRoot, dbLocalRoot, localRoot, localRoot);
				db.delete();
				db.open();
				db.setUserId(userId);
				db.setDropboxRoot(dropboxRoot);
			    }
			    FileSyncer syncer = new FileSyncer(this, accountManager, db, logDatabase, localRoot, dropboxRoot, mode);
			    if (mode == SyncTrigger.INSTANT_UPLOAD_SYNC) {
				for (String pfile : pendingFiles) {
				    File f = new File(pfile);
				    if (f.isFile())
					syncer.uploadFile(f, syncMode);
				    else if (f.isDirectory())
					syncer.uploadFolder(f, syncMode);
				}
			    } else {
				syncer.syncFolders(notificationHelper, localRoot, dropboxRoot, syncMode);
				autoSyncState.lastLocalRoot = null;
			    }
			} catch (SQLiteDiskIOException sqlException) {
			    Map<String, String> parameters = new HashMap<String, String>();
			    parameters.put("localRoot", sp.getLocalDir());
			    parameters.put("remoteRoot", sp.getDropboxDir());
			    parameters.put("exception", Log.getStackTraceString(sqlException));
			    FlurryAgent.onEvent("sqlite-io-exc", parameters);

			    // recreate database
			    db.delete();
			    db.open();
			    throw sqlException;
			} finally {
			    if (db != null) {
				if (mode != SyncTrigger.INSTANT_UPLOAD_SYNC) {
				    autoSyncState.saveDatabase(db);
				}
				db.close();
			    }
			}
		    }
		} catch (Exception e) {
		    AppLog.warn("Sync failed with exception:", e);
		    String emsg = e.getMessage();
		    // A message ending in 401 is treated as an authorization failure. handleRevokedAuth
		    // then runs after the results are saved.
		    if ((emsg != null) && (emsg.endsWith("401"))) {
			authFailed = true;
		    }
		    syncSuccess = false;
		    // Only these network errors attach a message, which is passed to the final progress
		    // entry in the log database.
		    if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SSLException || e instanceof ConnectTimeoutException) {
			errorNotification = getString(R.string.message_network_connection_error);
		    }
		} finally {
		    wlock.release();
		    wakelock.release();
		}

		autoSyncState.syncEnd = System.currentTimeMillis();
		AppNews.checkAppNews(this);

		// Example: an exception while cancelled gives 2, an exception without cancel gives 1, and
		// no exception gives 0 even if the loop stopped early on a cancel.
		int result = 1;
		if (syncSuccess) {
		    result = 0;
		} else {
		    if (isSyncCancelled())
			result = 2;
		}

		autoSyncState.setResult(result);
		autoSyncState.statusMessage = null;
		autoSyncState.errorMessage = null;

		// Instant uploads leave lastSyncTime and the last full-sync result alone, so the normal
		// schedule in scheduleNextSync is not shifted by them.
		if (mode == SyncTrigger.INSTANT_UPLOAD_SYNC) {
		    if (isSyncCancelled()) {
			autoSyncState.markInstantUploadDone();
		    } else {
			autoSyncState.markSyncFinished(this);
		    }
		} else {
		    autoSyncState.lastSyncTime = autoSyncState.syncEnd;
		    autoSyncState.setLastResult(result);
		}

		autoSyncState.save();
		autoSyncState.clearState();
		notificationHelper.dismiss();

		if (logDatabase != null) {
		    int type = LogDatabase.SYNC_COMPLETED;
		    if (!syncSuccess) {
			type = isSyncCancelled() ? LogDatabase.SYNC_CANCELLED : LogDatabase.SYNC_FAILED;
		    }
		    logDatabase.updateProgress(type, null, null, -1, errorNotification);
		}

		// Integer division to seconds. Example: start 100000 and end 160500 ms give 60.
		long duration = (autoSyncState.syncEnd - autoSyncState.lastSyncStart) / 1000;
		AppLog.info("--- Sync {}, duration {} seconds", syncSuccess ? "completed" : (isSyncCancelled() ? "was cancelled by user" : "failed"), duration);

		if (userId > 0) {
		    try {
			DropboxListingCache.getInstance(this, userId).close();
		    } catch (Exception e) {
			AppLog.error("Failed to close Dropbox listing cache db at the end of sync session", e);
		    }
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("startTime", Long.toString(autoSyncState.lastSyncStart));
		parameters.put("endTime", Long.toString(autoSyncState.syncEnd));
		parameters.put("duration", Long.toString(autoSyncState.syncEnd - autoSyncState.lastSyncStart));
		parameters.put("status", Integer.toString(autoSyncState.getLastResult()));
		FlurryAgent.onEvent("sync", parameters);

		if (authFailed) {
		    handleRevokedAuth();
		}
	    } else {
		syncSuccess = false;
		AppLog.warn("Device not linked with Dropbox account");
	    }
	} else {
	    syncSuccess = false;
	}
	return syncSuccess;
    }


    // start from lastLocalRoot and wrap around to the pairs before it
    private List<SyncPair> rotateSyncPairs(List<SyncPair> syncPairs) {
	if (autoSyncState.lastLocalRoot != null) {
	    int rootIndex = -1;
	    ListIterator<SyncPair> iterator = syncPairs.listIterator();
	    while (iterator.hasNext()) {
		rootIndex = iterator.nextIndex();
		SyncPair pair = iterator.next();
		if (autoSyncState.lastLocalRoot.equals(pair.getLocalDir()))
		    break;
	    }
	    if ((rootIndex >= 0) && (rootIndex < syncPairs.size())) {
		List<SyncPair> newPairs = new ArrayList<SyncPair>();
		for (int i = rootIndex; i < syncPairs.size(); i++)
		    newPairs.add(syncPairs.get(i));
		for (int i = 0; i < rootIndex; i++)
		    newPairs.add(syncPairs.get(i));
		syncPairs = newPairs;
	    }
	    return syncPairs;
	}
	return syncPairs;
    }


    /**
     * Unlinks the account, clears stored credentials and disables every sync pair, so no pair
     * syncs until the user logs in and re-enables it. It then opens the login screen if the
     * dashboard is showing; otherwise it posts notification 300.
     */
    private void handleRevokedAuth() {
	AppLog.error("User probably revoked OAuth permission via dropbox web interface");

	DropboxAccountManager.getInstance(this).disconnect();
	AccountStore accountStore = AccountStore.getInstance(this);
	accountStore.clearAccount();
	accountStore.save();
	List<SyncPair> syncPairs = settings.getSyncPairs();
	for (SyncPair sp : syncPairs)
	    sp.setEnabled(false);
	settings.setSyncPairs(syncPairs);

	// if mainActivity is in the foreground
	if (MainActivity.isDashboardResumed()) {
	    Intent intent = new Intent(SyncService.this, DropboxLoginActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	} else {
	    showNotification(300 + 0, getString(R.string.notification_you_were_logged_out_of_dropbox_account), DropboxLoginActivity.class);
	}
    }


    /**
     * Callers use id 300 for logout and 301 for an invalid unlock code. Posting again with the
     * same id replaces the earlier notification.
     */
    private void showNotification(int id, String msg, Class<?> activity) {
	Intent notificationIntent = new Intent(SyncService.this, activity);
	PendingIntent contentIntent = PendingIntent.getActivity(SyncService.this, 0, notificationIntent, 0);
	NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.notification_title))
		.setContentText(msg)
		.setSmallIcon(R.drawable.ic_stat_sync)
		.setAutoCancel(true)
		.setContentIntent(contentIntent);

	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	nm.notify(id, nb.getNotification());
    }


    /**
     * Uses an RTC alarm, which does not wake a sleeping device. The target time is saved as
     * nextSyncTime so scheduleNextSync can see an existing nearby alarm.
     */
    static void scheduleNormalSync(Context context, long delay) {
	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// Built with the same action, request code and flags as in cancelNormalSync, which is what
	// lets that cancel match this alarm.
	PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent("com.cylenex.dropsync.NORMAL_SYNC"), 0);
	long t = System.currentTimeMillis() + delay;
	mgr.set(AlarmManager.RTC, t, pending);
	AutoSyncState autoSyncState = AutoSyncState.getInstance(context);
	autoSyncState.nextSyncTime = t;
	autoSyncState.save();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	AppLog.info("Next sync cycle scheduled to run at {}", sdf.format(t));
    }


    static void cancelNormalSync(Context context) {
	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent("com.cylenex.dropsync.NORMAL_SYNC"), 0);
	try {
	    mgr.cancel(pending);
	} catch (NullPointerException exception) {
	    AppLog.error("Unexpected NPE while canceling pending syncs", exception);
	}
	AutoSyncState autoSyncState = AutoSyncState.getInstance(context);
	autoSyncState.nextSyncTime = 0L;
	autoSyncState.save();
    }


    /**
     * Example: the interval is 3600000, the last sync was 4000000 ms ago and an alarm is set 60 s
     * ahead. Then t is -400000, it becomes 120000, and the alarm lies within ±120 s of now, so it
     * is kept and true is returned. The method returns false while a sync runs.
     */
    public static boolean scheduleNextSync(Context context) {
	boolean result = false;
	if (!isSyncRunning()) {
	    SyncSettings settings = SyncSettings.getInstance(context);
	    AutoSyncState autoSyncState = AutoSyncState.getInstance(context);
	    DropboxAccountManager accountManager = DropboxAccountManager.getInstance(context);
	    if (settings.isSyncEnabled() && accountManager.isLinked()) {
		long lastSyncTime = autoSyncState.lastSyncTime;
		// Success (0) or cancel (2) waits the normal interval; failure or an unknown result waits
		// the short interval, to retry sooner.
		boolean longInterval = (autoSyncState.getLastResult() == 0) || (autoSyncState.getLastResult() == 2);
		long t = lastSyncTime +
			(longInterval ? settings.getNormalInterval() : settings.getShortInterval()) -
			System.currentTimeMillis();
		if (t <= 0) {
		    t = 120 * 1000;
		    long now = System.currentTimeMillis();
		    long nextScheduleTime = autoSyncState.nextSyncTime;
		    if ((nextScheduleTime >= now - t) && (nextScheduleTime < now + t)) {
			return true;
		    }
		}
		cancelNormalSync(context);
		scheduleNormalSync(context, t);
		result = true;
	    } else {
		cancelNormalSync(context);
	    }
	}
	return result;
    }


    /**
     * Fires five seconds from now on the wall clock. Because the PendingIntent is the same each
     * time, a new alarm replaces an older one.
     */
    private static void scheduleInstantUpload(Context context) {
	AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent("com.cylenex.dropsync.INSTANT_UPLOAD"), 0);
	long t = System.currentTimeMillis() + 5000L;
	manager.set(AlarmManager.RTC, t, pending);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	AppLog.info("Instant upload scheduled to run at {}", sdf.format(t));
    }


    static void cancelInstantUpload(Context context) {
	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent("com.cylenex.dropsync.INSTANT_UPLOAD"), 0);
	mgr.cancel(pending);
    }


    /**
     * Cancels any pending instant upload first, so each call pushes the alarm back to 5 seconds
     * from now. A new alarm is set only when no sync runs, settings and state allow instant
     * uploads, and an account is linked.
     */
    static boolean scheduleInstantUploadIfPossible(Context context) {
	boolean result = false;
	cancelInstantUpload(context);
	if (!isSyncRunning()) {
	    SyncSettings settings = SyncSettings.getInstance(context);
	    AutoSyncState autoSyncState = AutoSyncState.getInstance(context);
	    DropboxAccountManager accountManager = DropboxAccountManager.getInstance(context);
	    if (settings.isSyncEnabled() && settings.isInstantUploadEnabled() && autoSyncState.isInstantUploadEnabled() && accountManager.isLinked()) {
		scheduleInstantUpload(context);
		result = true;
	    }
	}
	return result;
    }
}
