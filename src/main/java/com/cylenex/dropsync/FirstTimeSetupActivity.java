/*
 * Runs the first-time setup as a chain of screens, each started for a result with request codes 1
 * to 5: an intro screen, a local folder chooser, a Dropbox folder chooser, a sync method screen
 * and a done screen. Each result handler stores what was chosen in fields and starts the next
 * screen. The fields are written to the instance-state bundle so the chain survives recreation of
 * this activity. The last step saves one sync pair, clears the first-time flag, starts a manual
 * sync and opens the main screen.
 */
package com.cylenex.dropsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.util.Collections;
import java.util.List;

public class FirstTimeSetupActivity extends Activity {
    private SyncSettings settings;
    /**
     * onResume runs again each time a child screen returns, so this flag keeps the intro screen
     * from being launched more than once, including after recreation.
     */
    private boolean firstStepStarted;
    private String selectedLocalDir;
    private String selectedDropboxDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing key reads back as null, matching the null checks in onSaveInstanceState.
        if (savedInstanceState != null) {
            firstStepStarted = savedInstanceState.getBoolean("firstStepStarted");
            selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
            selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
        }
        settings = SyncSettings.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("firstStepStarted", firstStepStarted);
        // The folder keys are written only when set, so a null folder is restored as null.
        if (selectedLocalDir != null)
            outState.putString("selectedLocalDir", selectedLocalDir);
        if (selectedDropboxDir != null)
            outState.putString("selectedDropboxDir", selectedDropboxDir);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set right after launching, so the intro is started once per setup, not on every resume.
        if (!firstStepStarted) {
            startActivityForResult(new Intent(this, FirstTimeActivity.class), 1);
            firstStepStarted = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case acts only on RESULT_OK; any other result starts no further screen and leaves
        // this activity in front.
        switch (requestCode) {
            case 1: { // FirstTimeActivity
                if (resultCode == Activity.RESULT_OK) {
                    // Both choices are cleared before a fresh pass through the choosers.
                    selectedLocalDir = "";
                    selectedDropboxDir = "";
                    // choose local dir
                    Intent intent = new Intent(this, DirChooser.class);
                    intent.putExtra("introText", getString(R.string.dirchooser_intro_local));
                    intent.putExtra("rootDir", "/");
                    // Browsing starts at the external storage path, while "/" is passed as the
                    // root.
                    intent.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());
                    intent.putExtra("cancelable", false);
                    startActivityForResult(intent, 2);
                }
                break;
            }
            case 2: { // DirChooser
                if (resultCode == Activity.RESULT_OK) {
                    selectedLocalDir = data.getStringExtra("selectedDir");
                    // choose Dropbox dir
                    final Intent intent = new Intent(this, DropboxDirChooser.class);
                    // The chosen local folder is inserted into the intro text through the format
                    // string.
                    intent.putExtra("introText", String.format(getString(R.string.dirchooser_intro_dropbox), selectedLocalDir));
                    intent.putExtra("rootDir", "/");
                    intent.putExtra("currentDir", "/");
                    intent.putExtra("cancelable", false);
                    intent.putExtra("selectedLocalDir", selectedLocalDir);
                    startActivityForResult(intent, 3);
                }
                break;
            }
            case 3: { // DropboxDirChooser
                if (resultCode == Activity.RESULT_OK) {
                    selectedDropboxDir = data.getStringExtra("selectedDir");
                    // select sync method
                    Intent intent = new Intent(this, SyncPairMethodActivity.class);
                    intent.putExtra("localDir", selectedLocalDir);
                    intent.putExtra("dropboxDir", selectedDropboxDir);
                    // Two-way is passed in as the method the screen starts with.
                    intent.putExtra("syncMethod", SyncMethods.TWO_WAY);
                    startActivityForResult(intent, 4);
                }
                break;
            }
            case 4: { // SyncPairMethodActivity
                if (resultCode == Activity.RESULT_OK) {
                    // Falls back to -1 if the result carries no method.
                    int syncMethod = data.getIntExtra("syncMethod", -1);
                    // The setup stores exactly one pair, replacing the whole list of sync pairs.
                    List<SyncPair> syncPairs = Collections.singletonList(new SyncPair(selectedLocalDir, selectedDropboxDir, true, syncMethod));
                    settings.setSyncPairs(syncPairs);
                    Intent intent = new Intent(this, FirstTimeDoneActivity.class);
                    intent.putExtra("localDir", selectedLocalDir);
                    intent.putExtra("dropboxDir", selectedDropboxDir);
                    intent.putExtra("syncMethod", syncMethod);
                    startActivityForResult(intent, 5);
                }
                break;
            }
            case 5: { // FirstTimeDoneActivity
                if (resultCode == Activity.RESULT_OK) {
                    // The first-time flag is cleared before the first sync is started.
                    settings.setFirstTimeSetup(false);
                    SyncService.startSync(this, SyncTrigger.MANUAL_SYNC);

                    Intent intent =  new Intent(this, MainActivity.class);
                    // With CLEAR_TOP and finish, the setup activity is gone once the main screen
                    // is shown.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            }
        }
    }
}
