/*
 * Starts the Dropbox OAuth2 sign-in in the browser and completes it when the redirect comes back.
 * doLogin opens the authorize URL. The redirect arrives through onCreate or, if the activity is
 * already running, through onNewIntent, and both hand it to handleRedirect. handleRedirect splits
 * the URL fragment into decoded key/value pairs and links the account with the access token and
 * uid. It then fetches account info on a background thread and closes the activity on the UI
 * thread, while a missing token or bad uid shows a failure message and leaves the activity open.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import c.t.ds.AppLog;
import c.t.ds.DropboxAccountManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Explains the Dropbox sign-in and opens Dropbox's OAuth2 page in the browser. The browser's
 * redirect (db-KEY://2/token#access_token=...&uid=...) comes back here and links the account.
 */
public class DropboxLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_login);
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this redirect instead of the intent that
        // first started the activity.
        setIntent(intent);
        handleRedirect(intent);
    }

    public void doLogin(View view) {
        String url = DropboxAccountManager.getInstance(this).getAuthorizeUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void handleRedirect(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // A plain launch with no data URI or no fragment only shows the explanation screen.
        if (uri == null || uri.getEncodedFragment() == null)
            return;
        Map<String, String> params = new HashMap<String, String>();
        try {
            for (String pair : uri.getEncodedFragment().split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs with no '=' or an empty key; for "access_token=a%2Bb" the
                // stored value is decoded to "a+b".
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String token = params.get("access_token");
            if (token == null)
                throw new IllegalArgumentException(params.get("error"));
            DropboxAccountManager.getInstance(this).link(token, Long.parseLong(params.get("uid")));
        } catch (Exception e) {
            AppLog.warn("Dropbox sign-in not completed: {}", e.toString());
            ((TextView) findViewById(R.id.loginMessage)).setText(R.string.message_dropbox_login_failed);
            Toast.makeText(this, R.string.message_dropbox_login_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Account info is fetched off the UI thread; a failure there is only logged, so the
        // activity finishes either way.
        new Thread() {
            @Override
            public void run() {
                try {
                    DropboxAccountManager.getInstance(DropboxLoginActivity.this).fetchAccountInfo();
                } catch (Exception e) {
                    AppLog.warn("Failed to fetch Dropbox account info", e);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }.start();
    }
}
