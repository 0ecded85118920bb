/*
 * Step of the sync-pair flow where the user picks a sync method. The local and Dropbox folders
 * from the intent are shown for context. A spinner lists the display names, and the explanation
 * text follows the selected position. On OK the chosen position is turned back into a method code
 * through SyncMethods.fromPosition and returned as "syncMethod"; cancel returns RESULT_CANCELED.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/*
 * Pick sync method for new sync pair
 */
public class SyncPairMethodActivity extends BaseActivity {

    private Spinner methodSpinner;
    private TextView explainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.syncpair_method);

        TextView localView = (TextView) findViewById(R.id.syncPairLocalFolder);
        TextView remoteView = (TextView) findViewById(R.id.syncPairDropboxFolder);
        methodSpinner = (Spinner) findViewById(R.id.syncPairMethod);
        explainView = (TextView) findViewById(R.id.explainSyncMethod);

        Intent intent = getIntent();

        localView.setText(intent.getStringExtra("localDir"));
        String dropboxDir = intent.getStringExtra("dropboxDir");
        // Requires the dropboxDir extra; "/" is shown as the whole-Dropbox label.
        if (dropboxDir.equals("/"))
            dropboxDir = getString(R.string.label_the_whole_dropbox);
        remoteView.setText(dropboxDir);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.displaySyncMethods, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        methodSpinner.setAdapter(adapter);
        // Incoming method codes are mapped to spinner positions, and a missing extra is treated as
        // code 0, so the spinner order and the method codes can differ.
        int position = SyncMethods.toPosition(intent.getIntExtra("syncMethod", 0));
        methodSpinner.setSelection(position);
        // The explanation is set here for the initial position, before the selection listener is
        // attached below.
        showExplanation(position);

        methodSpinner.setOnItemSelectedListener(new MethodSelectionListener(this));

    }

    public void doOK(View clicked) {

        // The spinner position is converted back to a method code, so the caller gets a code and
        // not a list index.
        int syncMethod = SyncMethods.fromPosition(methodSpinner.getSelectedItemPosition());

        Intent data = new Intent();
        data.putExtra("syncMethod", syncMethod);
        setResult(RESULT_OK, data);

        finish();
    }

    public void doCancel(View clicked) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Looks up the explanation by spinner position in the explainSyncMethods array. Any position
     * outside the array, such as -1, shows empty text instead of throwing.
     */
    final void showExplanation(int methodPosition) {
        String[] allExplanations = getResources().getStringArray(R.array.explainSyncMethods);
        String explanation = (methodPosition>=0 && methodPosition<allExplanations.length) ?
                allExplanations[methodPosition] : "";
        explainView.setText(explanation);
    }

}
