/*
 * Shows the dashboard for a linked Dropbox account: account usage, the state of the last and next
 * sync, transfer counts, and one message, news or progress pane. onResume decides the path. A
 * damaged-install dialog or a too-old pro key dialog stops it early. An unlinked account goes to
 * the login screen, and a first run goes to first-time setup. Only a fully set-up account fills
 * the views and registers DashboardUpdateReceiver. onPause undoes that registration and clears the
 * static resumed flag. PowerSourceMonitor reads that flag through isDashboardResumed. The options
 * menu holds the Sync Now or Stop toggle, whose title and icon follow SyncService's running and
 * cancel state.
 */
package com.cylenex.dropsync;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;
import c.t.ds.DropboxListing;

public class MainActivity extends BaseActivity {
	
	private SyncSettings settings;
	/**
	 * Non-null only after onResume has finished the full dashboard setup, and set back to null in
	 * onPause.
	 */
	private BroadcastReceiver accountInfoReceiver;
	/**
	 * Null until onCreateOptionsMenu runs, which can happen after the first onResume;
	 * updateSyncStatus checks for that.
	 */
	private MenuItem syncMenuItem;
	
	DropboxAccountManager accountManager;
	DropboxListing dropboxHelper;
    /**
     * Static, so the flag is shared by every instance; it is reached only through the synchronized
     * accessors below so other components see a consistent value.
     */
    private static boolean resumed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = SyncSettings.getInstance(this);
		
		accountManager = DropboxAccountManager.getInstance(this);
		
		setContentView(R.layout.main);
		
		DropsyncApp app = (DropsyncApp)getApplication();
		// When the application reports a version upgrade, the change log is opened on top of the
		// dashboard.
		if (app.consumeVersionUpgraded()) {
			startActivity(new Intent(this, ChangeLogActivity.class));
		}
	}
	
	/**
	 * The two-argument AlertDialog.Builder constructor is used only behind the SDK_INT >= 11
	 * checks, so the lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		AutoSyncState autoSyncState = AutoSyncState.getInstance(this);
		// The dialog cannot be cancelled, and the early return skips all dashboard setup, so
		// accountInfoReceiver stays null and onPause has nothing to unregister.
		if (autoSyncState.nukeExpired) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= 11) {
				builder = new AlertDialog.Builder(this, android.R.style.Theme_Black);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.label_damaged_app_installation);
			builder.setMessage(R.string.message_damaged_app_installation);
			builder.setPositiveButton(R.string.label_ok, new DamagedInstallDialogListener(this));
			builder.setCancelable(false);
			builder.show();
			return;
		}
		
		AppNews news = AppNews.getAppNews();
		EditionInfo ei;
		boolean forceUpgrade = false;
		if (news != null) {
			ei = EditionInfo.getInstance(this);
			// A key version code of 0 means no pro key and never forces an update. A key at 5
			// against a minimum of 7 shows the blocking dialog.
			if (ei.proKeyVersionCode > 0 && ei.proKeyVersionCode < news.proVersionCodeMin) {
				forceUpgrade = true;
				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= 11) {
					builder = new AlertDialog.Builder(this, android.R.style.Theme_Black);
				} else {
					builder = new AlertDialog.Builder(this);
				}
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.label_pro_key_too_old);
				builder.setMessage(R.string.message_pro_key_too_old);
				builder.setPositiveButton(getString(R.string.label_update_pro_key), new UpdateProKeyDialogListener(this));
				builder.setCancelable(false);
				builder.show();
			}
		}
    	
        if (!forceUpgrade) {
        	// Each branch below launches another screen or fills the dashboard, never both.
        	if (!accountManager.isLinked()) {
        		AppLog.info("No account linked yet, ask user to authenticate");
        		startActivity(new Intent(this, DropboxLoginActivity.class));
        	} else {
        		AppLog.info("Dropbox account authenticated, good");
    			if (settings.isFirstTimeSetup()) {
    				AppLog.info("First time setup");
    				// The flag is cleared before the setup screen starts, so setup is offered only
    				// once even if the user leaves it.
    				settings.setFirstTimeSetup(false);
    				startActivity(new Intent(this, FirstTimeSetupActivity.class));
    			} else {
		        	// Set before the receivers are registered, so other components see the
		        	// dashboard as active while it receives updates.
		        	setResumed(true);
		            updateAccountView();
		            updateSyncStatus();

		            accountInfoReceiver = new DashboardUpdateReceiver(this);
		            // One receiver is registered under two filters; the single unregisterReceiver
		            // call in onPause removes both registrations.
		            registerReceiver(accountInfoReceiver, new IntentFilter(AutoSyncState.ACTION_UPDATE_SYNC_STATE));
		            registerReceiver(accountInfoReceiver, new IntentFilter("com.cylenex.dropsync.UPDATE_ACCOUNT_INFO"));
		            
		            fetchSharedFolderInfo();
		            // Account info is requested on every full resume, while shared-folder info is
		            // fetched only when the account manager asks for it.
		            fetchAccountInfo();
    	
		            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(200);
		            
		    		autoSyncState.dirty = true;
		    		autoSyncState.save();
		    		
		    		AdView adView = (AdView)findViewById(R.id.adView);
		    		EditionInfo edition = EditionInfo.getInstance(this);
		    		// Pro edition hides the ad view; otherwise the ad view is shown and a new ad
		    		// request is loaded on each resume.
		    		if (edition.isPro()) {
		    			setTitle(R.string.app_name_pro);
		    			adView.setVisibility(View.GONE);
		    		} else {
		    			setTitle(R.string.app_name);

		    			adView.setVisibility(View.VISIBLE);
		    			adView.loadAd(new AdRequest());
		    		}
		    		
					ActivityTracker.register(this);
					
					ActivityTracker.checkSyncNotification(this);
    			}
	        }
        }
	}
	
	private void fetchAccountInfo() {
        new AccountInfoTask(this).execute();
	}
	
	private void fetchSharedFolderInfo() {
		if (accountManager.shouldFetchSharedFolderInfo()) {
	        new SharedFolderInfoTask(this).execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		setResumed(false);
		// onResume can return before registering, so the null check prevents unregistering a
		// receiver that was never registered.
		if (accountInfoReceiver != null) {
			unregisterReceiver(accountInfoReceiver);
			accountInfoReceiver = null;
		}
	}
	
	/**
	 * Read outside this activity, for example by PowerSourceMonitor.stopMonitoring, to tell
	 * whether the dashboard is on screen.
	 */
	static synchronized boolean isDashboardResumed() {
		return resumed;
	}
	
	private synchronized static void setResumed(boolean resumed) {
		MainActivity.resumed = resumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		
		syncMenuItem = menu.findItem(R.id.syncMenu);
		
		// Gives the new menu item its title and icon right away, before any status update arrives.
		updateSyncMenuItem();
		
		return true;
	}
	
	private void updateSyncMenuItem() {
		// Callers must ensure syncMenuItem is non-null. The title and icon both follow
		// isSyncRunning, so one item toggles between starting and stopping a sync.
		syncMenuItem.setTitle(SyncService.isSyncRunning() ? R.string.label_stop_sync : R.string.label_sync_now);
		if (Build.VERSION.SDK_INT >= 11) {
			SyncSettings settings = SyncSettings.getInstance(this);
			int id;
			// The light theme gets the dark icon pair and every other theme gets the light pair;
			// icons are set only on API 11 and above.
			if (settings.getThemeType() == ThemeType.LIGHT_THEME) {
				id = SyncService.isSyncRunning() ? R.drawable.ic_menu_sync_stop_dark : R.drawable.ic_menu_sync_dark;
			} else {
				id = SyncService.isSyncRunning() ? R.drawable.ic_menu_sync_stop_light : R.drawable.ic_menu_sync_light;
			}
			syncMenuItem.setIcon(id);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		EditionInfo ei = EditionInfo.getInstance(this);
		if (ei.isPro()) {
			menu.removeItem(R.id.proversion);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The superclass result is ignored; only the four ids below return true.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			handled = true;
			break;
		case R.id.syncMenu:
			// While a cancel is pending, clicks on the sync item do nothing but are still reported
			// as handled.
			if (!SyncService.isSyncCancelled()) {
				AutoSyncState syncState = AutoSyncState.getInstance(this);
				if (SyncService.isSyncRunning()) {
					SyncService.cancelSync();
					syncState.save();
				} else {
					// Zero end and next-run times make updateSyncStatus show this sync as running,
					// with elapsed time counted from lastSyncStart.
					syncState.dirty = true;
					syncState.lastSyncStart = System.currentTimeMillis();
					syncState.syncEnd = 0;
					syncState.nextSyncTime = 0;
					syncState.save();
					
					// The item stays disabled until updateSyncStatus finds no cancel or request
					// pending.
					syncMenuItem.setEnabled(false);
					
					SyncService.startSync(this, SyncTrigger.MANUAL_SYNC);
				}
			}
			handled = true;
			break;
		case R.id.proversion:
			startActivity(new Intent(this, ProVersionActivity.class));
			handled = true;
			break;
		case R.id.syncHistory:
			// Sync history needs mounted storage with free space; otherwise the request is only
			// logged.
			if (!AppUtils.isStorageMounted(this) || !AppUtils.hasFreeSpace()) {
				AppLog.error("SD card is not writeable or full, don't open sync history");
			} else {
				try {
					LogDatabase db = LogDatabase.getInstance(this);
					// The log database is opened before the history screen starts; if opening
					// throws, the screen is not launched.
					db.open(settings.getLogDatabasePath());
					startActivity(new Intent(this, SyncLogActivity.class));
				} catch (Exception e) {
					AppLog.error("User wants to see sync history but we cannot open the db", e);
				}
			}
			handled = true;
			break;
		}
		
		return handled;
	}
	
	final void updateAccountView() {
		AccountStore accountInfo = AccountStore.getInstance(this);
		TextView emailView = (TextView)findViewById(R.id.dash_dropboxemail);
		emailView.setText(accountInfo.email);
		// A zero quota leaves the quota, used, shared and available fields unchanged, which also
		// keeps the percentage divisions below from dividing by zero.
		if (accountInfo.quota > 0) {
			TextView tv;
			
			tv = (TextView)findViewById(R.id.dash_dropboxquota);
			tv.setText(AutoSyncState.formatSize(accountInfo.quota));
			
			// Integer percent, truncated: used 3,500 of quota 10,000 gives 35.
			long percent = accountInfo.used * 100 / accountInfo.quota;
			tv = (TextView)findViewById(R.id.dash_dropboxused);
			tv.setText(AutoSyncState.formatSize(accountInfo.used) + " (" + percent + "%)");
			
			long sharedPercent = accountInfo.shared * 100 / accountInfo.quota;
			tv = (TextView)findViewById(R.id.dash_dropboxshared);
			tv.setText(AutoSyncState.formatSize(accountInfo.shared) + " (" + sharedPercent + "%)");
			
			tv = (TextView)findViewById(R.id.dash_dropboxavail);
			// The available percent is the remainder, so the three percents always add to 100.
			// Used 333 and shared 333 of 1,000 show 33%, 33% and 34%.
			tv.setText(AutoSyncState.formatSize(accountInfo.quota - accountInfo.used - accountInfo.shared) + 
					" (" + (100 - percent - sharedPercent) + "%)");
		}
	}
	
	/**
	 * Redraws every sync field from AutoSyncState and SyncService on each call, so it can be
	 * called repeatedly to refresh the screen.
	 */
	final void updateSyncStatus() {
		if (syncMenuItem != null) {
			// The sync item is disabled while a cancel or a sync request is pending.
			syncMenuItem.setEnabled(!(SyncService.isSyncCancelled() || SyncService.isSyncRequested()));
			updateSyncMenuItem();
		}
		
		String s;
		// Fixed pattern with the US locale, so timestamps look the same whatever the device
		// language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		AutoSyncState syncState = AutoSyncState.getInstance(this);
		
		String messageTitle = syncState.statusMessage;
		String messageText = syncState.errorMessage;

		long now = System.currentTimeMillis();
		
		// Start time
		TextView tv = (TextView)findViewById(R.id.syncstate_starttime);
		tv.setText(syncState.lastSyncStart > 0 ? dateFormat.format(new Date(syncState.lastSyncStart)) : getString(R.string.label_no_sync_has_been_run));
		
		// End time
		if (syncState.syncEnd <= 0) {
			if (syncState.lastSyncStart > 0) { // show sync elapsed time so far
				tv = (TextView)findViewById(R.id.syncstate_endtime);
				tv.setText(R.string.dash);
				tv = (TextView)findViewById(R.id.syncstate_duration);
				s = getString(R.string.label_sync_duration_seconds_so_far);
				// Whole seconds, truncated: a start 90,500 ms ago shows 90.
				tv.setText(String.format(s, (now - syncState.lastSyncStart) / 1000));
			} else { // no sync has been run yet
				tv = (TextView)findViewById(R.id.syncstate_endtime);
				tv.setText(R.string.dash);
				
				tv = (TextView)findViewById(R.id.syncstate_duration);
				tv.setText(R.string.dash);
			}
		} else {
			tv = (TextView)findViewById(R.id.syncstate_endtime);
			tv.setText(dateFormat.format(new Date(syncState.syncEnd)));
			
			tv = (TextView)findViewById(R.id.syncstate_duration);
			
			s = getString(R.string.label_sync_duration_seconds);
			tv.setText(String.format(s, (syncState.syncEnd - syncState.lastSyncStart) / 1000));
		}
		
		// Sync state
		tv = (TextView)findViewById(R.id.syncstate_lastresult);
		// While no end time is set, a pending cancel shows "stopping" ahead of "running".
		if (syncState.syncEnd <= 0) {
			if (SyncService.isSyncCancelled()) {
				tv.setText(R.string.label_sync_status_stopping);
			} else if (syncState.lastSyncStart > 0) {
				tv.setText(R.string.label_sync_status_running);
			} else {
				tv.setText(R.string.dash);
			}
		} else {
			s = getString(R.string.dash);
			// Result 0 means completed, 1 error and 2 canceled; any other value keeps the dash.
			switch(syncState.getResult()) {
			case 0:
				s = getString(R.string.label_sync_status_completed);
				break;
			case 1:
				s = getString(R.string.label_sync_status_error);
				break;
			case 2:
				s = getString(R.string.label_sync_status_canceled);
				break;
			default:
				break;
			}
			tv.setText(s);
		}
		
		// Next scheduled run
		tv = (TextView)findViewById(R.id.syncstate_nextrun);
		// A non-positive next-run time shows a dash during a sync; otherwise it says whether auto
		// sync is turned off or not allowed.
		if (syncState.nextSyncTime <= 0) {
			if (SyncService.isSyncRunning()) {
				tv.setText(R.string.dash);
			} else {
				SyncSettings settings = SyncSettings.getInstance(this);
				if (!settings.isAutoSyncEnabled()) {
					tv.setText(R.string.message_autosync_disabled);
				} else if (!settings.isAutoSyncAllowed()) {
					tv.setText(R.string.message_autosync_unallowed);
				} else {
					tv.setText(R.string.dash);
				}
			}
		} else {
			tv.setText(dateFormat.format(new Date(syncState.nextSyncTime)));
		}
		
		// Statistics
		if (syncState.uploadCount == 1) {
			s = getString(R.string.message_one_file);
		} else {
			s = Long.toString(syncState.uploadCount) + getString(R.string.message_files);
		}
		if (syncState.uploadBytes > 0) {
			s += " / ";
			s += AutoSyncState.formatSize(syncState.uploadBytes);
		}
		tv = (TextView)findViewById(R.id.syncstate_upload);
		tv.setText(s);
		
		if (syncState.downloadCount == 1) {
			s = getString(R.string.message_one_file);
		} else {
			s = Long.toString(syncState.downloadCount) + getString(R.string.message_files);
		}
		if (syncState.downloadBytes > 0) {
			s += " / ";
			s += AutoSyncState.formatSize(syncState.downloadBytes);
		}
		tv = (TextView)findViewById(R.id.syncstate_download);
		tv.setText(s);

		tv = (TextView)findViewById(R.id.syncstate_localdeleted);
		// Deletion counts have no byte totals, so only the file count is shown.
		if (syncState.localDeleted == 1) {
			s = getString(R.string.message_one_file);
		} else {
			s = Long.toString(syncState.localDeleted) + getString(R.string.message_files);
		}
		tv.setText(s);
		
		tv = (TextView)findViewById(R.id.syncstate_remotedeleted);
		if (syncState.remoteDeleted == 1) {
			s = getString(R.string.message_one_file);
		} else {
			s = Long.toString(syncState.remoteDeleted) + getString(R.string.message_files);
		}
		tv.setText(s);
		
		// messages and app news
		View messagePane, autoSyncDisabledPane, appNewsPane, progressPane; 
		messagePane = findViewById(R.id.syncstate_messagepane);
		autoSyncDisabledPane = findViewById(R.id.autosync_disabled_messagepane);
		appNewsPane = findViewById(R.id.app_news_pane);
		progressPane = findViewById(R.id.syncstate_progress_pane);
		
		// A null status title means no sync activity, so the idle panes are chosen. A negative
		// progress shows the plain message pane. Any other progress shows the progress bar pane.
		if (messageTitle == null) {
			messagePane.setVisibility(View.GONE);
			progressPane.setVisibility(View.GONE);

			// A storage warning takes priority over all other notices and reuses the news text
			// view, with its click listener cleared.
			if (!AppUtils.isStorageMounted(this) || !AppUtils.hasFreeSpace()) {
				s = String.format(getString(R.string.message_sdcard_not_writeable_or_full), Environment.getExternalStorageDirectory().getAbsolutePath());
				autoSyncDisabledPane.setVisibility(View.GONE);
				appNewsPane.setVisibility(View.VISIBLE);
				
				TextView textView = (TextView)findViewById(R.id.appNews);
				textView.setOnClickListener(null);
				textView.setText(s);
			} else if (settings.isAutoSyncEnabled() && !settings.isAutoSyncAllowed()) {
				autoSyncDisabledPane.setVisibility(View.VISIBLE);
				appNewsPane.setVisibility(View.GONE);
			} else {
				autoSyncDisabledPane.setVisibility(View.GONE);
				appNewsPane.setVisibility(View.GONE);

				AppNews news = AppNews.getAppNews();
				if (news != null) {
					EditionInfo ei = EditionInfo.getInstance(this);
					TextView textView = (TextView)findViewById(R.id.appNews);
					// The listener is cleared each time because the same view is reused across
					// calls, and a listener set by an earlier call would otherwise remain.
					textView.setOnClickListener(null);
					// Notices are checked in order: corrupted key, newer app version, newer key
					// version, then the timed message. Only the first match is shown.
					if (!ei.isPro() && ei.proKeyVersionCode >= 88 && 
							ei.licenseKey == null && 
							ei.licenseStatus == 2) {
						appNewsPane.setVisibility(View.VISIBLE);
						
						textView.setText(getString(R.string.message_corrupted_pro_key));
						setTitle(R.string.app_name);
						
						AppUtils.handleCorruptedProKey(this);
					} else if (ei.versionCode < news.versionCode) {
						appNewsPane.setVisibility(View.VISIBLE);
						
						s = String.format(getString(R.string.message_new_version_available_please_update), news.versionName);
						textView.setText(s);
						
						textView.setOnClickListener(new UpdateAppClickListener(this));
					} else if (ei.proKeyVersionCode > 0 && ei.proKeyVersionCode < news.proVersionCode) {
						appNewsPane.setVisibility(View.VISIBLE);

						textView.setText(getString(R.string.message_new_pro_key_version_available_please_update));
						textView.setOnClickListener(new UpdateProKeyClickListener(this));
					} else if (news.message != null) {
						long dt = System.currentTimeMillis();
						// The message shows only after showAfter; a showUntil of 0 or less leaves
						// the window open-ended, and lite-only messages are hidden in the pro
						// edition.
						if (dt > news.showAfter && 
								(news.showUntil <= 0 || dt < news.showUntil) &&
								!(news.onlyLiteVersion && ei.isPro())) {
							appNewsPane.setVisibility(View.VISIBLE);
							
							s = news.message;
							textView.setText(s);

							if (news.messageClickable) {
								textView.setOnClickListener(new AppNewsClickListener(this));
							}
						}
					}
				}
			}
		} else if (syncState.progress < 0) {
			messagePane.setVisibility(View.VISIBLE);
			autoSyncDisabledPane.setVisibility(View.GONE);
			appNewsPane.setVisibility(View.GONE);
			progressPane.setVisibility(View.GONE);
			
			tv = (TextView)findViewById(R.id.syncstate_messageline1);
			if (syncState.progress < 0) {
				tv.setText(messageTitle, BufferType.NORMAL);
			} else {
				tv.setText(messageTitle + ":", BufferType.NORMAL);
			}
			
			tv = (TextView)findViewById(R.id.syncstate_messageline2);
			// A null detail text becomes an empty string.
			tv.setText(messageText != null ? messageText : "", BufferType.NORMAL);
		} else {
			messagePane.setVisibility(View.GONE);
			autoSyncDisabledPane.setVisibility(View.GONE);
			appNewsPane.setVisibility(View.GONE);
			progressPane.setVisibility(View.VISIBLE);
			
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressbar);
			pb.setProgress(syncState.progress);
			
			tv = (TextView)findViewById(R.id.syncstate_progress_message1);
			tv.setText(messageTitle, BufferType.NORMAL);
			
			tv = (TextView)findViewById(R.id.syncstate_progress_message2);
			tv.setText(messageText == null ? "" : messageText, BufferType.NORMAL);
			
			String progressText = "  ";
			// Upload speed is preferred whenever an upload total exists; if uploadElapsed is still
			// 0, no speed is shown even during a download. 2,000,000 uploaded bytes over 4,000
			// elapsed give 500,000 passed to formatSpeed.
			if (syncState.progress >= 0 && syncState.uploadTotal > 0) {
				if (syncState.uploadElapsed > 0) {
					progressText += AutoSyncState.formatSpeed(syncState.uploadedBytes * 1000 / syncState.uploadElapsed);
				}
			} else if (syncState.progress >= 0 && syncState.downloadTotal > 0 && syncState.downloadElapsed > 0) {
				progressText += AutoSyncState.formatSpeed(syncState.downloadedBytes * 1000 / syncState.downloadElapsed);
			}
			tv = (TextView)findViewById(R.id.syncstate_progress_message3);
			// Percentage first, then the two-space gap and the speed if one was computed; with no
			// speed only the percentage and trailing spaces show.
			tv.setText(syncState.progress + "%" + progressText, BufferType.NORMAL);
		}
	}
}
