/*
 * Last step of adding or editing a sync pair. It shows the local folder, the Dropbox folder and
 * the sync method passed in the launching intent, and offers an enabled checkbox. OK returns the
 * checkbox state under "enabled" with RESULT_OK, and cancel returns RESULT_CANCELED, both ending
 * the activity; SyncPairsActivity reads this result as its request 4.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/*
   Finalize new sync pair
 */
public class SyncPairEnabledActivity extends BaseActivity {

    private CheckBox enabledCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.syncpair_active);

        TextView localView = (TextView)findViewById(R.id.syncPairLocalFolder);
        TextView remoteView = (TextView)findViewById(R.id.syncPairDropboxFolder);
        TextView syncMethodView = (TextView)findViewById(R.id.syncPairMethod);
        enabledCheckBox = (CheckBox) findViewById(R.id.syncPairEnabled);

        Intent intent = getIntent();

        localView.setText(intent.getStringExtra("localDir"));
        // The dropboxDir extra must be present, because equals is called on it directly; the root
        // "/" is shown as the whole-Dropbox label instead of a bare slash.
        String dropboxDir = intent.getStringExtra("dropboxDir");
        if (dropboxDir.equals("/"))
            dropboxDir = getString(R.string.label_the_whole_dropbox);
        remoteView.setText(dropboxDir);
        // A missing syncMethod extra reaches SyncMethods.getDisplayName as -1.
        syncMethodView.setText(SyncMethods.getDisplayName(this, intent.getIntExtra("syncMethod", -1)));
        // The box starts checked when the caller passes no "enabled" extra.
        enabledCheckBox.setChecked(intent.getBooleanExtra("enabled", true));
    }

    public void doOK(View clicked) {

        Intent data = new Intent();
        data.putExtra("enabled", enabledCheckBox.isChecked());

        setResult(RESULT_OK, data);

        finish();
    }

    public void doCancel(View clicked) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
