/*
 * Supplies brand-specific folder names, file names, contact and help links, and the login screen
 * to the base class, and answers its unlock queries through a lazily created, process-wide license
 * checker. Premium status comes only from a recorded premium purchase. Pro status accepts a pro
 * purchase, a stored unlock code matching a pattern built at class load, or an installed paid
 * package signed like this app. Code unlock needs a code purchase or a stored code that passes
 * stricter checks. The checker keeps only the application context and reads preferences and
 * package data afresh on each call.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.cylenex.dropbox.DropboxLoginActivity;

import java.io.UnsupportedEncodingException;

public class AppBrand extends AppBrandBase {
    /**
     * Filled once by the static block; if decoding to ASCII fails, the exception is ignored and
     * this initial value stays.
     */
    private static String unlockCodePattern = "";

    static {
        try {
            unlockCodePattern = new String(com.cylenex.autosync.util.Decoder.decode("lrjxwnd5ivofg6ztpu"), "US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    @Override
    public String getBackupFolder() {
        return "Dropsync/backup";
    }

    @Override
    public String getLogFileName() {
        return "dropsync.log";
    }

    @Override
    public String getSettingsBackupFileName() {
        return "DropsyncSettings.bkp";
    }

    @Override
    public String getFilesFolder() {
        return "DropsyncFiles";
    }

    @Override
    public String getSecondaryFolder() {
        return "";
    }

    @Override
    public String getSupportEmail() {
        return "dropsync@vendor.example";
    }

    @Override
    public String getAppNewsUrl() {
        return "https://vendor.example/appnews/dropsync/app-news";
    }

    @Override
    public String getUserGuideUrl() {
        return "https://vendor.example/userguide/?app=dropsync";
    }

    @Override
    public String getUpgradesUrl() {
        return "https://vendor.example/docs/upgrades/?app=dropsync";
    }

    @Override
    public String getSdcardKitkatUrl() {
        return "https://vendor.example/docs/sdcard-on-kitkat/";
    }

    @Override
    public String getSdcardLollipopUrl() {
        return "https://vendor.example/docs/sdcard-on-lollipop/";
    }

    @Override
    protected boolean isPremiumUnlocked(Context context) {
        return LicenseChecker.getInstance(context).isLicensed();
    }

    @Override
    protected boolean isProUnlocked(Context context) {
        // Either call is enough; a stored code matching the pattern already satisfies the first
        // call, so the second only adds cases backed by a code purchase.
        return LicenseChecker.getInstance(context).isPaidPackageInstalled()
            || LicenseChecker.getInstance(context).hasUnlockCode();
    }

    @Override
    protected boolean isUnlockedByCode(Context context) {
        return LicenseChecker.getInstance(context).hasUnlockCode();
    }

    /**
     * Singleton that answers license questions from purchase state, the unlock-code preference and
     * the package manager.
     */
    private static class LicenseChecker {
        private static LicenseChecker instance;

        private static String paidPackage = "com.cylenex.dropsync.premium";

        private Context appContext;

        private LicenseChecker(Context context) {
            // Keeps the application context so the singleton does not hold on to whichever
            // activity first requested it.
            appContext = context.getApplicationContext();
        }

        /**
         * @param context local or global context
         * @return LicenseChecker instance
         */
        static LicenseChecker getInstance(Context context) {
            LicenseChecker result;
            // Locking on the class makes creation and the package-name change happen once, even
            // with concurrent first calls.
            synchronized (LicenseChecker.class) {
                if (instance == null) {
                    // Replaced before the instance exists, so every later check uses this package
                    // name rather than the field's initial value.
                    paidPackage = "com.cylenex.dropsync.pro";
                    instance = new LicenseChecker(context);
                }
                result = instance;
            }
            return result;
        }

        boolean isLicensed() {
            return PurchaseState.getInstance().hasPremiumPurchase();
        }

        boolean isPaidPackageInstalled() {
            if (PurchaseState.getInstance().hasProPurchase()) {
                return true;
            }

            // String.matches needs the whole stored code to match the pattern, not just part of
            // it.
            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null);
            if (unlockCode != null && unlockCode.matches(unlockCodePattern)) {
                return true;
            }

            PackageManager pm = appContext.getPackageManager();
            try {
                // Only existence matters here; a missing package means there is no paid install.
                pm.getPackageInfo(paidPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            // Check if signatures match
            if (pm.checkSignatures("com.cylenex.dropsync", paidPackage) != PackageManager.SIGNATURE_MATCH) {
                return false;
            }

            // A null installer triggers extra validation; with a known installer the install is
            // accepted directly.
            if (pm.getInstallerPackageName(paidPackage) == null) {
                // installed without a known installer
                ReleaseValidator releaseValidator = new ReleaseValidator(appContext);
                // Only result 2 leads to the action check, and then only the "nuke" action
                // rejects; any other result or a null info object leaves the install accepted.
                if (releaseValidator.validate() == 2) {
                    AppInfo info = AppInfo.getInstance();
                    if (info != null) {
                        return !"nuke".equals(info.action);
                    }
                }
            }

            return true;
        }

        boolean hasUnlockCode() {
            if (PurchaseState.getInstance().hasCodeUnlockPurchase()) {
                return true;
            }

            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null);

            // Stricter than the pattern check alone: the code must also begin and end with fixed
            // text.
            return unlockCode != null &&
                unlockCode.matches(AppBrand.unlockCodePattern) &&
                unlockCode.startsWith("ma") &&
                unlockCode.endsWith("u");
        }
    }

    @Override
    public Class getLoginActivity() {
        return DropboxLoginActivity.class;
    }
}
