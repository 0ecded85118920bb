/*
 * Holds this install's version, pro status, license fields and a persistent install id.
 * getInstance keeps one instance per application context and calls refresh on every call, so the
 * public fields always reflect the current state. refresh reads this package's version and takes
 * the pro key package's versionCode only when its signature matches this app's. It then loads the
 * stored license key and status, and creates and commits a random UUID id the first time.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * This install's version and edition. The pro edition needs the pro key package, installed with a
 * signature that matches this app's.
 */
public class EditionInfo {
    public static final String PRO_KEY_PACKAGE = "com.cylenex.dropsync.pro";

    private static EditionInfo instance;

    public int versionCode;
    public String versionName;
    public int proKeyVersionCode;
    public String id;
    public String licenseKey;
    public int licenseStatus;

    private final Context ctx;

    private EditionInfo(Context ctx) {
        this.ctx = ctx;
    }

    /** Re-reads the package manager each time, so a pro key installed meanwhile is seen. */
    public static synchronized EditionInfo getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The same object is reused while the application context is unchanged, and its public
        // fields are overwritten by refresh.
        if (instance == null || instance.ctx != app) instance = new EditionInfo(app);
        instance.refresh();
        return instance;
    }

    public void refresh() {
        PackageManager pm = ctx.getPackageManager();
        String own = ctx.getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(own, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        int keyVersion = 0;
        try {
            PackageInfo key = pm.getPackageInfo(PRO_KEY_PACKAGE, 0);
            // A key package signed differently leaves keyVersion at 0, so isPro stays false.
            if (pm.checkSignatures(own, PRO_KEY_PACKAGE) == PackageManager.SIGNATURE_MATCH) keyVersion = key.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // no pro key installed
        }
        proKeyVersionCode = keyVersion;
        SharedPreferences p = ctx.getSharedPreferences("dropsync_edition", 0);
        licenseKey = p.getString("licenseKey", null);
        licenseStatus = p.getInt("licenseStatus", 0);
        id = p.getString("id", null);
        // The id is made once and committed, so later refreshes read the same value back.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("id", id).commit();
        }
    }

    public boolean isPro() {
        return proKeyVersionCode > 0;
    }
}
