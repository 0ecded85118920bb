/*
 * Builds the main settings screen from a preference XML, wires click listeners to its action
 * entries, and keeps summaries and enabled states in step with stored values. onCreate looks up
 * and caches the preferences and fills the language list. onResume refreshes the edition-dependent
 * entries, registers for changes on both the default preferences and the account preferences, and
 * redraws summaries; onPause unregisters both. Each change runs onSharedPreferenceChanged, which
 * redraws summaries, reapplies theme or language, requests a sync for autosync changes and reverts
 * pro-only switches. Settings can be copied to a file on external storage and read back from it
 * into the default preferences.
 */
package com.cylenex.dropsync;

import android.actionbarcompat.ActionBarPreferenceActivity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import c.t.ds.AppLog;

/**
 * Acts as its own listener for both preference files, so every key written to either while resumed
 * comes back through onSharedPreferenceChanged, including writes this class makes itself.
 */
public class SettingsActivity extends ActionBarPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Default shared preferences, set in onCreate; onResume and onPause register and unregister on
     * this same instance, while the account file is fetched by name each time.
     */
    private SharedPreferences prefs;

    /**
     * Preference handles are found by key in onCreate and used by updateSummaries and the change
     * handler, so none of them may be used before onCreate has run.
     */
    private Preference dropboxEmailPref;
    private CheckBoxPreference smartChangeDetectionPref;
    private ListPreference uploadMaxFileSizePref;
    private ListPreference downloadMaxFileSizePref;
    private CheckBoxPreference autosyncEnabledPref;
    private ListPreference autosyncIntervalPref;
    /**
     * Declared as Preference, but updateSummaries casts this one and the networks, power-source
     * and battery entries to ListPreference, so in the XML they must be list preferences or a
     * ClassCastException follows.
     */
    private Preference autosyncRetryIntervalPref;
    private CheckBoxPreference autosyncInstantUploadPref;
    private CheckBoxPreference localFsMonitorForegroundPref;
    private Preference autosyncNetworksPref;
    private EditTextPreference ssidWhitelistPref;
    private EditTextPreference ssidBlacklistPref;
    private Preference roaming3gPref;
    private Preference powerSourcesPref;
    private Preference batteryMinPref;
    private ListPreference syncLogMaxAgePref;
    private ListPreference uiThemePref;
    private ListPreference languagePref;
    /**
     * Unlike its neighbours this field is not private; onSharedPreferenceChanged unticks it when
     * an edition without pro tries to turn protection on.
     */
    CheckBoxPreference protectSettingsPref;
    private Preference settingsPasscodePref;
    private ListPreference settingsPasscodeTimeoutPref;

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and the views inflated
        // afterwards use it; a light theme type picks the light style, and any other type picks
        // the dark one.
        ThemeType themeType = SyncSettings.getInstance(this).getThemeType();
        setTheme(themeType == ThemeType.LIGHT_THEME ?
                R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);
        super.onCreate(savedInstanceState);

        getCompat().enableHomeUp();
        setContentView(R.layout.settings);
        // This deprecated PreferenceActivity call is why the warning is suppressed; every
        // findPreference below needs its key to exist in that XML, or the listener calls on the
        // result throw NullPointerException.
        addPreferencesFromResource(R.xml.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        PreferenceScreen root = getPreferenceScreen();

        dropboxEmailPref = root.findPreference("PREF_DROPBOX_EMAIL");
        dropboxEmailPref.setOnPreferenceClickListener(new DropboxEmailClickListener(this));
        root.findPreference("PREF_SYNCED_FOLDERS").setOnPreferenceClickListener(new SyncedFoldersClickListener(this));
        root.findPreference("PREF_EXCLUDE_PATTERNS").setOnPreferenceClickListener(new ExcludePatternsClickListener(this));
        root.findPreference("PREF_TRANSLATE").setOnPreferenceClickListener(new TranslateClickListener(this));
        root.findPreference("PREF_CHANGE_LOG").setOnPreferenceClickListener(new ChangeLogClickListener(this));
        root.findPreference("PREF_RATE_APP").setOnPreferenceClickListener(new RateAppClickListener(this));
        root.findPreference("PREF_BACKUP_SETTINGS").setOnPreferenceClickListener(new BackupSettingsClickListener(this));
        root.findPreference("PREF_RESTORE_SETTINGS").setOnPreferenceClickListener(new RestoreSettingsClickListener(this));
        protectSettingsPref = (CheckBoxPreference) root.findPreference("PREF_PROTECT_SETTINGS");
        settingsPasscodePref = root.findPreference("PREF_SETTINGS_PASSCODE");
        settingsPasscodePref.setOnPreferenceClickListener(new PasscodeClickListener(this));
        settingsPasscodeTimeoutPref = (ListPreference) root.findPreference("PREF_SETTINGS_PASSCODE_TIMEOUT");

        // Entry values are the supported language ids, preceded by an empty id when the device
        // locale is itself supported; that empty id means following the system language, and the
        // list is sized one larger to hold it.
        List<String> locales = AppUtils.getSupportedLanguages(this);
        List<String> localeValues = new ArrayList<String>(locales.size() + 1);
        Locale deviceLocale = Locale.getDefault();
        if (AppUtils.isSupportedLocale(this, deviceLocale)) {
            localeValues.add("");
        }
        localeValues.addAll(locales);

        List<String> localeNames = new ArrayList<String>(localeValues.size());
        for (String localeId : localeValues) {
            // Splits an id such as pt-BR or pt_BR into language and country; the empty id splits
            // into one empty part and so gets the system-default label. Example: fr gives Locale
            // fr with no country, whose display name in its own language is français, which
            // becomes Français.
            String[] parts = localeId.split("[-_]");
            String lang = parts[0];
            if (lang.equals("")) {
                localeNames.add(getString(R.string.language_system_default));
            } else {
                String country = parts.length > 1 ? parts[1] : "";
                Locale locale = new Locale(lang, country);
                String languageName = locale.getDisplayName(locale);
                if (languageName.length() > 0) {
                    // Only the first character is upper-cased, using the locale's own casing
                    // rules; the length check keeps substring from failing on an empty name.
                    languageName = languageName.substring(0, 1).toUpperCase(locale) +
                            languageName.substring(1);
                }
                localeNames.add(languageName);
            }
        }
        languagePref = (ListPreference) root.findPreference("PREF_LANGUAGE");
        // Values and names come from the same ordered list, so index i of one matches index i of
        // the other; if the stored language is not among the values, getEntry later returns null
        // for it.
        languagePref.setEntryValues(localeValues.toArray(new String[localeValues.size()]));
        languagePref.setEntries(localeNames.toArray(new String[localeNames.size()]));
        languagePref.setValue(SyncSettings.getInstance(this).getLanguage());

        smartChangeDetectionPref = (CheckBoxPreference) root.findPreference(
                "PREF_SMART_CHANGE_DETECTION");
        uploadMaxFileSizePref = (ListPreference) root.findPreference(
                "PREF_UPLOAD_MAX_FILE_SIZE");
        downloadMaxFileSizePref = (ListPreference) root.findPreference(
                "PREF_DOWNLOAD_MAX_FILE_SIZE");
        autosyncEnabledPref = (CheckBoxPreference) root.findPreference(
                "PREF_AUTOSYNC_ENABLED");
        autosyncIntervalPref = (ListPreference) root.findPreference(
                "PREF_AUTOSYNC_INTERVAL");
        autosyncRetryIntervalPref = root.findPreference("PREF_AUTOSYNC_RETRY_INTERVAL");
        autosyncInstantUploadPref = (CheckBoxPreference) root.findPreference(
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED");
        localFsMonitorForegroundPref = (CheckBoxPreference) root.findPreference(
                "PREF_LOCAL_FS_MONITOR_FOREGROUND");
        autosyncNetworksPref = root.findPreference("PREF_AUTOSYNC_NETWORKS");
        ssidWhitelistPref = (EditTextPreference) root.findPreference(
                "PREF_AUTOSYNC_SSID_WHITELIST");
        ssidBlacklistPref = (EditTextPreference) root.findPreference(
                "PREF_AUTOSYNC_SSID_BLACKLIST");
        roaming3gPref = root.findPreference("PREF_AUTOSYNC_ROAMING_3G");
        powerSourcesPref = root.findPreference("PREF_AUTOSYNC_POWER_SOURCES");
        batteryMinPref = root.findPreference("PREF_AUTOSYNC_BATTERY_MIN");
        syncLogMaxAgePref = (ListPreference) root.findPreference("PREF_SYNC_LOG_MAX_AGE");
        uiThemePref = (ListPreference) root.findPreference("PREF_UI_THEME");
    }

    @Override public void onStart() {
        super.onStart();
        // Analytics sessions are opened here and closed in onStop, so they match the started
        // period of the activity.
        FlurryAgent.onStartSession(this, AppUtils.FLURRY_API_KEY);
        EasyTracker.getInstance().activityStart(this);
    }

    @Override public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }

    @Override protected void onResume() {
        // The language is applied first, then the app-wide sync timestamp is set to the current
        // time; onPause refreshes it only while it is still above zero.
        AppUtils.applyLanguage(this);
        ((DropsyncApp) getApplication()).setSyncTimestamp(System.currentTimeMillis());
        super.onResume();
        // Edition-dependent entries are refreshed on every resume rather than once in onCreate, so
        // the current edition is read each time the screen returns to the front.
        refreshProPreferences();
        // Both files are registered, so account changes also reach the email check and the summary
        // refresh; onPause removes the same pair, keeping registration and removal balanced.
        prefs.registerOnSharedPreferenceChangeListener(this);
        getSharedPreferences("dropsync_account", 0).registerOnSharedPreferenceChangeListener(this);

        // Summaries are redrawn after registration, so any value written from here on also
        // triggers a redraw through the listener.
        updateSummaries();
        FlurryAgent.onPageView();
    }

    /**
     * In the pro edition, this removes the unlock-code entry when no unlock code is stored, offers
     * the full upload size list and turns the pro entry into a plain version label. Otherwise, the
     * pro entry and upload size changes get listeners from the pro flow. Example: pro with
     * PREF_UNLOCK_CODE unset hides that entry; with it set, the entry stays.
     */
    private void refreshProPreferences() {
        PreferenceScreen root = getPreferenceScreen();
        Preference proVersionPref = root.findPreference("PREF_PRO_VERSION");

        EditionInfo info = EditionInfo.getInstance(this);
        if (info.isPro()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getString("PREF_UNLOCK_CODE", null) == null) {
                PreferenceGroup parent = (PreferenceGroup) root.findPreference(
                        "PREF_ABOUT_GROUP");
                Preference pref = root.findPreference("PREF_UNLOCK_CODE");
                // The null check lets this run on every resume: after the first removal,
                // findPreference returns null and nothing more is done.
                if (pref != null) {
                    parent.removePreference(pref);
                }
            }

            // The entries and values arrays must have the same length and order for getEntry to
            // map a stored value to its label.
            uploadMaxFileSizePref.setEntries(R.array.displayFileSizes);
            uploadMaxFileSizePref.setEntryValues(R.array.fileSizes);

            // Clearing the click listener turns the entry into a plain label whose summary shows
            // the version name from EditionInfo.
            proVersionPref.setOnPreferenceClickListener(null);
            proVersionPref.setTitle(R.string.app_name_pro);
            proVersionPref.setSummary(String.format(getString(R.string.label_version),
                    info.versionName));

        } else {
            proVersionPref.setOnPreferenceClickListener(new ProClickListener(this));
            uploadMaxFileSizePref.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));
        }
    }

    @Override protected void onPause() {
        super.onPause();

        // The timestamp is refreshed on pause only if it is above zero, so a zero value set
        // elsewhere stays zero.
        DropsyncApp dropsyncApp = (DropsyncApp) getApplication();
        if (dropsyncApp.getSyncTimestamp() > 0L) {
            dropsyncApp.setSyncTimestamp(System.currentTimeMillis());
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        getSharedPreferences("dropsync_account", 0).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Home goes up to MainActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity
        // and finishes the activities above it instead of stacking a new one. Other items go to
        // the superclass.
        switch (item.getItemId()) {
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
        AccountStore accountStore = AccountStore.getInstance(this);
        if (accountStore.email == null) {
            startActivity(new Intent(this, DropboxLoginActivity.class));
            finish();
        }

        // Summaries are redrawn for any key, since one value can change the labels or enabled
        // states of other entries, such as the autosync switch greying out its dependents.
        updateSummaries();

        if ("PREF_UI_THEME".equals(key)) {
            AppUtils.applyTheme(this);
        }
        if ("PREF_LANGUAGE".equals(key)) {
            AppUtils.setLanguage(this, SyncSettings.getInstance(this).getLanguage());
            AppUtils.applyTheme(this);
        }
        if ("PREF_AUTOSYNC_ENABLED".equals(key)) {
            AppUtils.updateAutoSync(this);
        }
        // A sync is requested when autosync is switched on, or when any of its network, SSID,
        // roaming, power or battery conditions change. Switching autosync off only goes through
        // updateAutoSync above. Example: PREF_AUTOSYNC_ENABLED becoming false fails the first
        // test, and none of the other keys match.
        if (("PREF_AUTOSYNC_ENABLED".equals(key) &&
                prefs.getBoolean(key, false)) ||
                "PREF_AUTOSYNC_POWER_SOURCES".equals(key) ||
                "PREF_AUTOSYNC_BATTERY_MIN".equals(key) ||
                "PREF_AUTOSYNC_NETWORKS".equals(key) ||
                "PREF_AUTOSYNC_ROAMING_3G".equals(key) ||
                "PREF_AUTOSYNC_SSID_WHITELIST".equals(key) ||
                "PREF_AUTOSYNC_SSID_BLACKLIST".equals(key)) {
            PowerSourceMonitor.triggerSync(this, null);

        } else if ("PREF_SMART_CHANGE_DETECTION".equals(key) ||
                "PREF_PROTECT_SETTINGS".equals(key)) {
            EditionInfo info = EditionInfo.getInstance(this);
            SyncSettings syncSettings = SyncSettings.getInstance(this);

            // Reverting writes false back through the checkbox, which fires this method again with
            // the box unticked; that second call matches the key but not isChecked, so it stops
            // without showing another dialog.
            if ("PREF_SMART_CHANGE_DETECTION".equals(key) && smartChangeDetectionPref.isChecked()) {
                if (!info.isPro()) {
                    smartChangeDetectionPref.setChecked(false);
                    syncSettings.setSmartChangeDetection(false);
                    showProFeatureDialog();
                }
            } else if ("PREF_PROTECT_SETTINGS".equals(key) && protectSettingsPref.isChecked()) {
                if (!info.isPro()) {
                    protectSettingsPref.setChecked(false);
                    // For protection, the passcode entry is disabled at once; in the pro edition,
                    // ticking the box goes straight to the passcode prompt with requireRetype set
                    // to true.
                    settingsPasscodePref.setEnabled(false);
                    syncSettings.setProtectSettings(false);
                    showProFeatureDialog();
                } else {
                    setPasscode(true);
                }
            }
        }
    }

    private void showProFeatureDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.message_this_is_pro_feature_please_upgrade);
        alertDialog.setPositiveButton(R.string.label_get_pro_key, new ProDialogUpgradeListener(this));
        alertDialog.setNegativeButton(R.string.label_later, new ProDialogLaterListener(this));
        alertDialog.show();
    }

    /**
     * Reads only the cached preferences and the account store, so repeated calls give the same
     * result for the same stored values.
     */
    final void updateSummaries() {
        AccountStore accountStore = AccountStore.getInstance(this);
        // The account email is joined directly to the hint text, with no separator added here.
        dropboxEmailPref.setSummary(accountStore.email + getString(R.string.hint_dropbox_account));

        // getEntry returns the label matching the current value, or null when the value is not
        // among the entry values, which leaves the summary empty.
        CharSequence summary = uploadMaxFileSizePref.getEntry();
        uploadMaxFileSizePref.setSummary(summary);

        summary = downloadMaxFileSizePref.getEntry();
        downloadMaxFileSizePref.setSummary(summary);

        summary = autosyncIntervalPref.getEntry();
        autosyncIntervalPref.setSummary(summary);

        summary = ((ListPreference) autosyncRetryIntervalPref).getEntry();
        autosyncRetryIntervalPref.setSummary(summary);

        summary = ((ListPreference) powerSourcesPref).getEntry();
        powerSourcesPref.setSummary(summary);

        summary = ((ListPreference) batteryMinPref).getEntry();
        batteryMinPref.setSummary(summary);

        summary = ((ListPreference) autosyncNetworksPref).getEntry();
        autosyncNetworksPref.setSummary(summary);

        // The sync log age, theme, language and passcode timeout summaries wrap their labels in
        // format strings; the other list entries show the bare label.
        String text = String.format(getString(R.string.hint_delete_records_older_than),
                syncLogMaxAgePref.getEntry());
        syncLogMaxAgePref.setSummary(text);

        CharSequence uiTheme = uiThemePref.getEntry();
        uiThemePref.setSummary(String.format(getString(R.string.hint_ui_theme), uiTheme));

        CharSequence language = languagePref.getEntry();
        languagePref.setSummary(String.format(getString(R.string.hint_language), language));

        // The passcode and its timeout can be used only while protection is ticked.
        boolean protectSettings = protectSettingsPref.isChecked();
        settingsPasscodePref.setEnabled(protectSettings);
        settingsPasscodeTimeoutPref.setEnabled(protectSettings);
        CharSequence passcodeTimeout = settingsPasscodeTimeoutPref.getEntry();
        settingsPasscodeTimeoutPref.setSummary(String.format(
                getString(R.string.hint_settings_passcode_timeout), passcodeTimeout));


        // Every autosync option follows the master switch, and the foreground monitor option also
        // needs instant upload ticked. Example: autosync on with instant upload off leaves that
        // option disabled.
        boolean autosyncEnabled = autosyncEnabledPref.isChecked();
        autosyncIntervalPref.setEnabled(autosyncEnabled);
        autosyncRetryIntervalPref.setEnabled(autosyncEnabled);
        autosyncInstantUploadPref.setEnabled(autosyncEnabled);
        powerSourcesPref.setEnabled(autosyncEnabled);
        batteryMinPref.setEnabled(autosyncEnabled);
        autosyncNetworksPref.setEnabled(autosyncEnabled);
        ssidWhitelistPref.setEnabled(autosyncEnabled);
        ssidBlacklistPref.setEnabled(autosyncEnabled);
        roaming3gPref.setEnabled(autosyncEnabled);
        localFsMonitorForegroundPref.setEnabled(autosyncEnabled && autosyncInstantUploadPref.isChecked());

        // Overrides two states set just above: roaming needs the networks value any, and the
        // battery minimum needs the power-sources value any; any other value disables them even
        // with autosync on.
        if (autosyncEnabled) {
            boolean roaming3GEnabled = "any".equals(((ListPreference)autosyncNetworksPref).getValue());
            roaming3gPref.setEnabled(roaming3GEnabled);

            boolean batteryLevelEnabled = "any".equals(((ListPreference)powerSourcesPref).getValue());
            batteryMinPref.setEnabled(batteryLevelEnabled);
        }
    }

    /**
     * Builds a yes/no warning dialog; both button listeners are given this activity.
     */
    final void showUnlinkDialog() {
        AlertDialog.Builder unlinkDialog = new AlertDialog.Builder(this);
        unlinkDialog.setIcon(android.R.drawable.ic_dialog_alert);
        unlinkDialog.setTitle(R.string.label_unlink_dialog_title);
        unlinkDialog.setMessage(R.string.message_unlink_this_device_warning);
        unlinkDialog.setPositiveButton(R.string.label_yes,
                new UnlinkConfirmListener(this));
        unlinkDialog.setNegativeButton(R.string.label_no,
                new UnlinkCancelListener(this));
        unlinkDialog.show();
    }

    /**
     * Each opener logs a named analytics event before starting its screen.
     */
    final void openTranslation() {
        FlurryAgent.onEvent("translation-from-settings");
        startActivity(new Intent(this, TranslationActivity.class));
    }

    final void openChangeLog() {
        FlurryAgent.onEvent("changelog-from-settings");
        startActivity(new Intent(this, ChangeLogActivity.class));
    }

    /**
     * Backup and restore both get the path from here, so they always agree on it:
     * Dropsync/backup/DropsyncSettings.bkp under the external storage root.
     */
    private File getBackupFile() {
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, "Dropsync/backup");
        return new File(dir, "DropsyncSettings.bkp");
    }

    /**
     * Copies the default preferences file byte for byte to the backup path and reports success
     * with that path; on failure it logs the error and shows a toast.
     */
    final void backupSettings() {
        FlurryAgent.onEvent("backup-settings");

        // getFilesDir is the files folder inside the app data directory, so ../shared_prefs
        // reaches its sibling folder, where the default preferences file is named after the
        // package plus _preferences.xml.
        File srcFile = new File(getFilesDir(), "../shared_prefs/" +
                getPackageName() + "_preferences.xml");
        File destFile = getBackupFile();
        File dir = destFile.getParentFile();
        // The mkdirs result is not checked; if the folder still cannot be made, opening the output
        // stream throws and the catch reports the failure.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(srcFile);
             FileOutputStream fos = new FileOutputStream(destFile)) {
            FileChannel inChannel = fis.getChannel();

            FileChannel outChannel = fos.getChannel();
            // transferFrom copies from position 0 up to the source size in one call; a missing
            // source file already fails earlier, when the input stream is opened.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            // Closing a channel also closes its stream, so the automatic close of the streams
            // afterwards does nothing more.
            inChannel.close();
            outChannel.close();

            AppUtils.showMessage(this,
                    String.format(getString(R.string.message_settings_backup_success),
                            destFile.getPath()));

        } catch (IOException ex) {
            AppLog.error("Failed to backup settings: {} => {}", srcFile.getPath(),
                    destFile.getPath(), ex);
            AppUtils.showToast(this, R.string.message_settings_backup_fail);
        }
    }

    /**
     * Reads the backup written by backupSettings, writes its entries into the default preferences
     * in a single commit, and then shows a dialog whose OK button goes to RestoreSuccessListener.
     */
    final void restoreSettings() {
        FlurryAgent.onEvent("restore-settings");

        File src = getBackupFile();
        // A backup that is missing, is not a file or cannot be read ends here with a toast and no
        // change.
        if (!src.isFile() || !src.canRead()) {
            AppUtils.showToast(this, R.string.message_cannot_find_settings_backup);
            return;
        }

        try {
            // The editor is not cleared first, so keys absent from the backup keep their current
            // values; only keys present in it are overwritten.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            FileInputStream fis = new FileInputStream(src);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the parser does not support this feature
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc;
            // The input stream is closed whether parsing succeeds or throws.
            try {
                doc = docBuilder.parse(fis);
            } finally {
                fis.close();
            }
            Element rootElem = doc.getDocumentElement();

            // Walks only the direct children of the root element; text and comment nodes between
            // them are skipped by the type check.
            Node node = rootElem.getFirstChild();
            while (node != null) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) node;
                    String tag = elem.getNodeName();
                    String name = elem.getAttribute("name");
                    // A string element carries its value as text, and an empty one has no child,
                    // so it is stored as the empty string. Boolean, long and int elements carry
                    // theirs in a value attribute; any other tag, such as float or set, is
                    // ignored.
                    if (tag.equals("string")) {
                        Node textNode = elem.getFirstChild();
                        String value = (textNode == null ? "" : textNode.getNodeValue());
                        editor.putString(name, value);

                    } else if (tag.equals("boolean")) {
                        // Anything other than exactly true, including a missing attribute, becomes
                        // false.
                        boolean value = elem.getAttribute("value").equals("true");
                        editor.putBoolean(name, value);

                    } else if (tag.equals("long")) {
                        // A missing or malformed number throws NumberFormatException, which jumps
                        // to the catch before commit, so nothing from the backup is applied.
                        long value = Long.valueOf(elem.getAttribute("value"));
                        editor.putLong(name, value);

                    } else if (tag.equals("int")) {
                        int value = Integer.valueOf(elem.getAttribute("value"));
                        editor.putInt(name, value);
                    }
                }
                node = node.getNextSibling();
            }

            // commit writes synchronously; while the listeners are registered, each changed key
            // then reaches onSharedPreferenceChanged.
            editor.commit();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setMessage(R.string.message_settings_restore_success);
            alert.setPositiveButton(R.string.label_ok, new RestoreSuccessListener(this));
            alert.show();

        } catch (Exception ex) {
            // Any failure, from opening the file through parsing to a bad number, is logged and
            // reported with a toast; pending puts are dropped because commit was never reached.
            AppLog.error("Failed to restore settings from backup", ex);
            AppUtils.showToast(this, R.string.message_settings_restore_fail);
        }
    }

    /**
     * Opens a text input dialog whose result goes to SetPasscodeCallback along with requireRetype;
     * onSharedPreferenceChanged calls this with true when pro protection is switched on.
     */
    final void setPasscode(boolean requireRetype) {
        AppUtils.createTextInputDialog(this, getString(R.string.title_set_passcode), new SetPasscodeCallback(this, requireRetype)).show();
    }

    /**
     * A second prompt that hands the first passcode and the userUnderstands flag to
     * RetypePasscodeCallback together with the new entry.
     */
    final void retypePasscode(String passcode, boolean userUnderstands) {
        AppUtils.createTextInputDialog(this, getString(R.string.title_retype_passcode), new RetypePasscodeCallback(this, passcode, userUnderstands)).show();
    }

}
