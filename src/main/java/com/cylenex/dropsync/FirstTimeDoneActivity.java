/*
 * Shows the local folder, Dropbox folder and sync method chosen during first-time setup, read from
 * the launching intent's extras, and returns RESULT_OK when the user confirms.
 */
package com.cylenex.dropsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Last step of the first-time setup: shows the chosen pair (extras localDir, dropboxDir, syncMethod).
 */
public class FirstTimeDoneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firsttime_done);
        // A missing syncMethod extra is shown as the display name of method 0.
        Intent intent = getIntent();
        String dropboxDir = intent.getStringExtra("dropboxDir");
        // The Dropbox root "/" is shown as a readable label instead of a bare slash.
        if ("/".equals(dropboxDir))
            dropboxDir = getString(R.string.label_the_whole_dropbox);
        ((TextView) findViewById(R.id.syncPairLocalFolder)).setText(intent.getStringExtra("localDir"));
        ((TextView) findViewById(R.id.syncPairDropboxFolder)).setText(dropboxDir);
        ((TextView) findViewById(R.id.syncPairMethod)).setText(
                SyncMethods.getDisplayName(this, intent.getIntExtra("syncMethod", 0)));
    }

    public void doOK(View clicked) {
        setResult(RESULT_OK);
        finish();
    }
}
