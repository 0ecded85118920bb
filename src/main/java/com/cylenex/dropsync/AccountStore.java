package com.cylenex.dropsync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The linked Dropbox account, kept in the "dropsync_account" preferences. session is the access
 * token; null when no account is linked.
 */
public class AccountStore {
    private static AccountStore instance;

    public String session;
    public long uid;
    public String email;
    public long quota, used, shared;

    private final Context ctx;

    private AccountStore(Context ctx) {
        this.ctx = ctx;
        SharedPreferences p = prefs();
        session = p.getString("session", null);
        uid = p.getLong("uid", 0);
        email = p.getString("email", null);
        quota = p.getLong("quota", 0);
        used = p.getLong("used", 0);
        shared = p.getLong("shared", 0);
    }

    public static synchronized AccountStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.ctx != app) instance = new AccountStore(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("dropsync_account", 0);
    }

    /** Writes every field, so the listeners of the account preferences see each change. */
    public void save() {
        prefs().edit().putString("session", session).putLong("uid", uid).putString("email", email)
                .putLong("quota", quota).putLong("used", used)
                .putLong("shared", shared).commit();
    }

    public void clearAccount() {
        session = email = null;
        uid = quota = used = shared = 0;
    }
}
