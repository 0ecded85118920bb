/*
 * Main screen: a tabbed ViewPager for status, sync history, synced folders and, for unpaid users,
 * an upgrade tab, with a floating sync button, an add-pair button and a banner ad. onCreate builds
 * the tabs, wires the buttons and the page listener, and registers for shared-preference and
 * EventBus events, which onDestroy unregisters. onResume picks between a damaged-install dialog,
 * setup, sign-in and the normal path, which runs one-time tasks, refreshes ads and triggers runs.
 * The sync button icon is refreshed whenever a SyncState event arrives on the main thread.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import common.tools.toolkit.AccountManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cylenex.dropsync.R;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.sync.SetupState;
import com.cylenex.sync.SyncState;
import com.cylenex.sync.app.AdTrackingListener;
import com.cylenex.sync.app.AnalyticsLogger;
import com.cylenex.sync.app.AppLinks;
import com.cylenex.sync.app.AppSettings;
import com.cylenex.sync.app.AppStartHelper;
import com.cylenex.sync.app.AppStateHelper;
import com.cylenex.sync.app.BaseActivity;
import com.cylenex.sync.app.FirstRunTasks;
import com.cylenex.sync.app.NewsFeed;
import com.cylenex.sync.app.ReminderHelper;
import com.cylenex.sync.app.StartupTasks;
import com.cylenex.sync.app.StatusFragment;
import com.cylenex.sync.app.SyncLogFragment;
import com.cylenex.sync.app.SyncRunner;
import com.cylenex.sync.app.SyncedFoldersFragment;
import com.cylenex.sync.setup.SetupActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to the default shared preferences so the add-pair button can react when the stored sync
 * pairs change.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by the ad listener once a banner has loaded. Page changes only reveal the ad view when
     * this is true, and onResume uses it to avoid requesting a new ad when one is already loaded.
     */
    private boolean adLoaded = false;

    /**
     * Created in onCreate after the views are set up. It is used by the page listener, the event
     * handlers, onResume and the sync button's prompt callback.
     */
    private SyncRunner syncRunner;
    /**
     * These flags make startup and first-run tasks run at most once per activity instance, even
     * though onResume runs every time the screen returns to the foreground.
     */
    private boolean startupTasksDone = false;
    private boolean firstRunDone = false;

    /**
     * Views bound by ButterKnife.bind in onCreate; they stay null until that call.
     */
    @BindView(R.id.fabSync)
    FloatingActionButton mFabSync;
    @BindView(R.id.fabAddSyncPair)
    FloatingActionButton mFabAddSyncPair;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;

    @BindView(R.id.adView)
    AdView mAdView;

    public MainActivity() {
        super(new BillingHelper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because ButterKnife looks up the annotated views in the
        // inflated layout.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        // The order in which tabs are added defines the page indices 0 to 3 that the page listener
        // below switches on.
        setupViewPager(mViewPager);
        // Sets the sync button icon from the current sync state, so it is correct before any
        // SyncState event arrives.
        updateSyncButton();
        mFabSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSync();
            }
        });
        mFabAddSyncPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button does no work itself; it only posts an AddSyncPairEvent on the
                // default EventBus for subscribers to handle.
                EventBus.getDefault().post(new SyncedFoldersFragment.AddSyncPairEvent());
            }
        });

        // The initial button state matches page 0: the sync button shows and the add-pair button
        // is hidden.
        mFabSync.show();
        mFabAddSyncPair.hide();
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 2 is the synced folders tab, where the add button replaces the sync button,
                // subject to the pair limit. Pages 0 and 1 show the sync button. Any other page,
                // such as the upgrade tab at 3, shows neither button.
                switch (position) {
                    case 2:
                        mFabSync.hide();
                        updateAddPairButton();
                        break;
                    case 0:
                    case 1:
                        mFabSync.show();
                        mFabAddSyncPair.hide();
                        break;
                    default:
                        mFabSync.hide();
                        mFabAddSyncPair.hide();
                        break;

                }

                // Ads appear only on the first three pages and only after a load has succeeded. On
                // the upgrade page, or with ads disabled, the view is removed from the layout with
                // GONE.
                if (AppSettings.getInstance().showAds() && position < 3) {
                    if (adLoaded) {
                        mAdView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAdView.setVisibility(View.GONE);
                }
                // Switching to any of the first three pages triggers a run when the feature is
                // enabled.
                if (AppSettings.getInstance().isFeatureEnabled() && position < 3) {
                    syncRunner.run(null);
                }
            }
        });
        // Registered here and unregistered in onDestroy. onSharedPreferenceChanged reads
        // mViewPager, which is already set up by this point.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Scrollable mode lets up to four tab titles fit without being squeezed.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        final AppSettings appSettings = AppSettings.getInstance();
        // With ads on, the listener sets adLoaded and makes the view visible only once an ad
        // arrives.
        if (appSettings.showAds()) {
            mAdView.setAdListener(new AdTrackingListener(this, "admain") {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        syncRunner = new SyncRunner(this);

        // Runs once at creation when the feature is enabled. onResume, which follows onCreate,
        // runs it again under the same condition.
        if (appSettings.isFeatureEnabled()) {
            syncRunner.run();
        }

        // Registers the @Subscribe methods below; this is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to the stored sync pairs matter here, because the add-pair button's
        // visibility depends on how many pairs exist.
        if (key.equals("PREF_SYNC_PAIRS")) {
            // Only the synced folders tab shows the add button
            if (mViewPager.getCurrentItem() == 2) {
                updateAddPairButton();
            }
        }
    }

    /**
     * Free users may keep at most one sync pair. For example, a free user with 0 pairs sees the
     * button, but with 1 or more it is hidden. Paid users always see it.
     */
    private void updateAddPairButton() {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isPaidUser() && SyncPairStore.getSyncPairs(MainActivity.this).size() >= 1) {
            mFabAddSyncPair.hide();
        } else {
            mFabAddSyncPair.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppStartHelper.handleResume(this);
        SyncState syncState = SyncState.getInstance();
        // Marks the app as running and saves that on every resume, before the branch below decides
        // whether this screen stays open.
        syncState.running = true;
        syncState.save();

        // The checks run in priority order. A damaged install blocks everything with a dialog,
        // then unfinished setup, then an unlinked account. Setup and sign-in each open another
        // screen and finish this one, so the normal path only runs when all three checks pass.
        if (SyncState.getInstance().damagedInstall) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.label_damaged_app_installation);
            builder.setMessage(R.string.message_damaged_app_installation);
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system uninstall screen for this app through ACTION_DELETE with a
                    // package: URI, then closes this activity.
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });
            // The dialog cannot be cancelled, so its only way out is the uninstall action.
            builder.setCancelable(false);
            builder.show();
        } else if (SetupState.getInstance().isSetupNeeded()) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        } else if (!AccountManager.getInstance().getAccount().isLinked()) {
            AppLinks.openSignIn(this);
            finish();
        } else {
            // Runs only on the first normal resume of this instance. A recreated activity starts
            // with both flags false and runs these tasks again.
            if (!startupTasksDone) {
                StartupTasks.runStartupTasks(this);
                startupTasksDone = true;
            }
            if (!firstRunDone) {
                FirstRunTasks.runFirstRun(this);
                firstRunDone = true;
            }
            AppSettings appSettings = AppSettings.getInstance();

            setTitle(appSettings.getAppTitle());

            if (appSettings.showAds()) {
                mAdView.resume();
                // Requests a new ad only when none has loaded and no request is in flight, so
                // returning to the screen does not stack ad requests.
                if (!adLoaded && !mAdView.isLoading()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            }
            if (appSettings.isFeatureEnabled()) {
                syncRunner.run();
            }

            AppStateHelper.updateState(this);

            ReminderHelper.showIfDue(this);

            // The prompt, with no click action, appears only when the state helper is not ready,
            // no reminder was shown, no sync start time is recorded and at least one sync pair
            // exists.
            if (!AppStateHelper.isReady(this) && !ReminderHelper.isReminderShown(this)
                && SyncState.getInstance().startTime <= 0
                && SyncPairStore.getSyncPairs(this).size() > 0) {
                AnalyticsLogger.showPrompt(this, (DialogInterface.OnClickListener) null);
            }
        }

    }

    @Override
    protected void onPause() {
        // Pauses the ad before the superclass handles the pause. onResume resumes it only when ads
        // are enabled.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the register calls in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        // Destroys the ad view before calling the superclass, after both listener registrations
        // have been removed.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Leaves menu creation to the base class and always returns true, so the menu is
        // displayed.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Unknown IDs fall through to the base class, and its result is
        // returned.
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.helpMenu:
                AnalyticsLogger.openUrl(this, AppLinks.getHelpUrl());
                break;
            case R.id.upgrade:
                AppLinks.openUpgrade(this);
                break;
            case R.id.syncMenu:
                toggleSync();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNewsUpdated(NewsFeed.AppNewsEvent event) {
        // A news update triggers another run through the sync runner on the main thread.
        syncRunner.run();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState syncState) {
        // Any published SyncState refreshes the icon: cancel while syncing, sync otherwise.
        updateSyncButton();
    }

    private void updateSyncButton() {
        int resId = SyncState.isSyncing() ? R.drawable.ttx_ic_action_cancel : R.drawable.ttx_ic_action_sync;
        mFabSync.setImageDrawable(ContextCompat.getDrawable(this, resId));
    }

    /**
     * Does nothing while SyncState reports busy. While syncing, it cancels and publishes.
     * Otherwise it records a new start time, clears the end and pending times, and publishes so
     * the icon updates. The run itself starts only from the prompt's click callback.
     */
    private void toggleSync() {
        if (!SyncState.isBusy()) {
            SyncState syncState = SyncState.getInstance();
            if (SyncState.isSyncing()) {
                SyncState.cancelSync();
                syncState.publish();
            } else {
                syncState.running = true;
                syncState.startTime = System.currentTimeMillis();
                syncState.endTime = 0;
                syncState.pendingSince = 0;
                syncState.publish();
                AnalyticsLogger.showPrompt(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncRunner.run(null);
                    }
                });
            }
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // A limit of 4 keeps every page alive off screen, since there are at most four, so
        // switching tabs does not recreate fragments.
        viewPager.setOffscreenPageLimit(4);

        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new StatusFragment(), getString(R.string.label_status));
        adapter.addFragment(new SyncLogFragment(), getString(R.string.label_sync_history));
        adapter.addFragment(new SyncedFoldersFragment(), getString(R.string.label_synced_folders));

        AppSettings appSettings = AppSettings.getInstance();
        // Only unpaid users get the fourth, Upgrade tab, so paid users have pages 0 to 2.
        if (!appSettings.isPaidUser()) {
            adapter.addFragment(new UpgradeFragment(), getString(R.string.label_upgrade));
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills together, so one
     * position indexes both. All fragments are added before setAdapter and none are removed.
     */
    private static class FragmentTabAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        FragmentTabAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter calls this only when it holds no
            // fragment for the position yet.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
