/*
 * Groups static helpers used across screens and services: checks on external storage and the cache
 * folder, locale switching backed by SyncSettings, starting or stopping the autosync machinery,
 * the lite edition's periodic upgrade notification, simple dialogs and market links. setLanguage
 * stores the setting and then applies it, and applyLanguage reads it back from SyncSettings.
 * updateAutoSync acts on the autosync setting, so that setting must be stored before it runs. The
 * upgrade prompt keeps its sync counter in its own preferences file, apart from the sync state.
 */
package com.cylenex.dropsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import c.t.ds.AppLog;

/**
 * Static helpers shared by the screens and services: storage checks, language and theme, the
 * autosync schedule, small dialogs and the market pages.
 */
public final class AppUtils {
    /** The analytics run on a stand-in, so the key is only a placeholder. */
    public static final String FLURRY_API_KEY = "FLURRY-STANDIN-KEY";

    /** Locales the app ships strings for. */
    private static final List<String> LANGUAGES = Arrays.asList("en");

    /** Every this many syncs the lite edition reminds of the pro key. */
    private static final int UPGRADE_PROMPT_INTERVAL = 20;

    /**
     * Receives the text confirmed with OK in a dialog from createTextInputDialog; Cancel does not
     * call it.
     */
    interface TextInputCallback {
        void onText(String text);
    }

    private AppUtils() {
    }

    static boolean isExternalStorageWritable() {
        // Reports writable only when the state is exactly MEDIA_MOUNTED; a read-only mount reports
        // a different state and fails here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isStorageMounted(Context context) {
        return isExternalStorageWritable();
    }

    static long getFreeSpace(String path) {
        // Usable bytes are what this app may write, which can be less than the free bytes on the
        // volume.
        return new File(path).getUsableSpace();
    }

    static boolean hasFreeSpace() {
        // Compares the usable bytes of the primary external storage with a fixed threshold of
        // 26843545 bytes.
        return getFreeSpace(Environment.getExternalStorageDirectory().getPath()) >= 26843545L;
    }

    static File getCacheDir(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache folder is used instead.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    static boolean isCacheWriteable(Context context) {
        File dir = getCacheDir(context);
        // Creates the folder on demand; a folder that exists but cannot be written still gives
        // false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    static List<String> getSupportedLanguages(Context context) {
        return LANGUAGES;
    }

    static boolean isSupportedLocale(Context context, Locale locale) {
        // Matches either the bare language, such as en for en_GB, or the full locale string.
        return LANGUAGES.contains(locale.getLanguage()) || LANGUAGES.contains(locale.toString());
    }

    static void applyLanguage(Activity activity) {
        applyLocale(activity, SyncSettings.getInstance(activity).getLanguage());
    }

    static void setLanguage(Context context, String language) {
        SyncSettings.getInstance(context).setLanguage(language);
        applyLocale(context, language);
    }

    private static void applyLocale(Context context, String language) {
        Locale locale;
        // An empty or null choice follows the system locale rather than the app's current one.
        if (language == null || language.length() == 0) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            // Accepts both en-GB and en_GB: the part after the first separator becomes the
            // country, and any further parts are dropped.
            String[] parts = language.split("[-_]");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        // Updates the shared Resources in place, so strings loaded after this call use the new
        // locale; views already inflated keep their text.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The theme is read in onCreate, so the screen is created again. */
    static void applyTheme(Activity activity) {
        activity.recreate();
    }

    public static void updateAutoSync(Context context) {
        // With autosync off, both kinds of scheduled sync are cancelled and the two monitoring
        // services are stopped; with it on, the work is handed to PowerSourceMonitor.triggerSync
        // with no broadcast intent.
        if (!SyncSettings.getInstance(context).isAutoSyncEnabled()) {
            SyncService.cancelNormalSync(context);
            SyncService.cancelInstantUpload(context);
            context.stopService(new Intent(context, LocalFsMonitor.class));
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        } else {
            PowerSourceMonitor.triggerSync(context, null);
        }
    }

    static void relaunchServices(Context context) {
        PowerSourceMonitor.triggerSync(context, null);
    }

    /**
     * Counters are zeroed before the transient fields, and nothing is saved here; prepareSyncUi's
     * save stores the result and broadcasts it.
     */
    static void prepareSyncState(Context context) {
        AutoSyncState state = AutoSyncState.getInstance(context);
        state.resetCounters();
        state.clearState();
    }

    /** Saving broadcasts the state, so open screens refresh. */
    static void prepareSyncUi(Context context) {
        AutoSyncState.getInstance(context).save();
    }

    /** Counts the lite edition's syncs and reminds of the pro key every few of them. */
    static void showUpgradePrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dropsync_prompt", 0);
        // The count survives restarts; for example the 20th, 40th and 60th calls post the
        // notification, while the others only store the new count.
        int count = prefs.getInt("syncCount", 0) + 1;
        prefs.edit().putInt("syncCount", count).commit();
        if (count % UPGRADE_PROMPT_INTERVAL != 0) {
            return;
        }
        Intent intent = new Intent(context, ProVersionActivity.class);
        // Tapping the notification opens ProVersionActivity, and auto-cancel removes the
        // notification at that point.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_upgrade_to_pro))
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setAutoCancel(true)
                .setContentIntent(pending);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under id 400 replaces an earlier reminder instead of adding a second one.
        nm.notify(400, nb.getNotification());
    }

    static void handleCorruptedProKey(Context context) {
        // Only logs and records an analytics event; nothing else is done here.
        AppLog.warn("Pro key is installed but its license is corrupted");
        FlurryAgent.onEvent("corrupted-pro-key");
    }

    static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    static AlertDialog createTextInputDialog(Context context, String title, TextInputCallback callback) {
        return createTextInputDialog(context, title, null, callback);
    }

    /** As above, with the field holding the current text. */
    static AlertDialog createTextInputDialog(Context context, String title, String text,
            final TextInputCallback callback) {
        // The field is created for each dialog and captured by the OK listener, which reads its
        // text when the button is clicked.
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        if (text != null) {
            input.setText(text);
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        callback.onText(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Opens the market page for this app's own package.
     */
    static void rateApp(Context context) {
        openMarket(context, context.getPackageName());
    }

    static void openProKeyPurchase(Context context) {
        openMarket(context, EditionInfo.PRO_KEY_PACKAGE);
    }

    private static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets this be called from a context that is not an Activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No market app to open {}", packageName);
        }
    }
}
