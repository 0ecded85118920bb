/*
 * Shows the support settings screen: a version entry titled by edition and two action entries
 * whose clicks go to listener classes. It shares the theme, home-up, analytics and sync-timestamp
 * handling of the main settings screen. While resumed, it listens to the default preferences only,
 * so that toggling file logging reconfigures the app's logging at once.
 */
package com.cylenex.dropsync;

import android.actionbarcompat.ActionBarPreferenceActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsSupportActivity extends ActionBarPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the views inflated afterwards use it; a
        // light theme type gives the light style, and any other gives the dark one.
        ThemeType themeType = SyncSettings.getInstance(this).getThemeType();
        setTheme(themeType == ThemeType.LIGHT_THEME ?
                R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);
        super.onCreate(savedInstanceState);

        getCompat().enableHomeUp();
        setContentView(R.layout.settings);
        addPreferencesFromResource(R.xml.settings_support);
        PreferenceScreen root = getPreferenceScreen();

        Preference versionPref = root.findPreference("PREF_VERSION");
        EditionInfo info = EditionInfo.getInstance(this);
        if (info.isPro()) {
            versionPref.setTitle(R.string.app_name_pro);
        } else {
            versionPref.setTitle(R.string.app_name);
        }

        // The version name comes from EditionInfo in both editions; only the title above differs.
        versionPref.setSummary(String.format(getString(R.string.label_version),
                        info.versionName)
        );

        root.findPreference("PREF_EMAIL_DEV").
                setOnPreferenceClickListener(new EmailDevClickListener(this));
        root.findPreference("PREF_SEND_LOGFILE").
                setOnPreferenceClickListener(new SendLogfileClickListener(this));
    }

    @Override public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, AppUtils.FLURRY_API_KEY);
        EasyTracker.getInstance().activityStart(this);
    }

    @Override public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }

    @Override protected void onResume() {
        AppUtils.applyLanguage(this);
        ((DropsyncApp) getApplication()).setSyncTimestamp(System.currentTimeMillis());
        super.onResume();
        // Registered here and unregistered in onPause, so only changes made while this screen is
        // in front reach the listener.
        PreferenceManager.getDefaultSharedPreferences(this).
                registerOnSharedPreferenceChangeListener(this);
        FlurryAgent.onPageView();
    }

    @Override protected void onPause() {
        super.onPause();

        DropsyncApp dropsyncApp = (DropsyncApp) getApplication();
        if (dropsyncApp.getSyncTimestamp() > 0L) {
            dropsyncApp.setSyncTimestamp(System.currentTimeMillis());
        }
        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Home returns to MainActivity, clearing the activities above an existing instance
            // instead of adding a new one.
            case android.R.id.home: {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the file logging switch is handled; its new value, or false when the key is absent,
        // is passed straight to configureLogging, and all other keys are ignored.
        if ("PREF_LOGFILE_ENABLED".equals(key)) {
            boolean fileEnabled = prefs.getBoolean(key, false);
            ((DropsyncApp) getApplication()).configureLogging(fileEnabled);
        }
    }
}
