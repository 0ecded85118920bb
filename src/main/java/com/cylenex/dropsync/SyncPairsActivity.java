/*
 * Shows the configured sync pairs and lets the user add, edit, enable or disable, delete and
 * reorder them. The list is saved to SyncSettings in onPause. Adding and editing run a chain of
 * four activities through request codes 1 to 4: local folder, Dropbox folder, sync method, then
 * enabled confirmation. Each result starts the next step, and the values chosen so far are held in
 * the selected fields and in selectedPair, which onSaveInstanceState keeps if the process is
 * killed. It also listens to the "dropsync_account" preferences and moves to the login screen once
 * the session is gone; without the Pro edition only one pair can be added.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SyncPairsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Same list object the adapter shows and that onPause saves; each change to it is followed by
     * notifyDataSetChanged.
     */
    private List<SyncPair> pairs;
    /**
     * Pair being added, edited or targeted by the context menu; a new pair joins pairs only at
     * step 4.
     */
    private SyncPair selectedPair;
    private ListView listView;
    private ArrayAdapter<SyncPair> adapter;

    /*
    * State used by activity flow:
    * - local and remote directory
    * - sync method
    */
    private String selectedLocalDir;
    private String selectedDropboxDir;
    private int selectedSyncMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncpairs);

        SyncSettings settings = SyncSettings.getInstance(this);
        pairs = settings.getSyncPairs();

        // Four strings written by onSaveInstanceState: local dir, Dropbox dir, method code and
        // "true" or "false".
        String[] savedPair = null;
        if (savedInstanceState != null) {
            selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
            selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
            selectedSyncMethod = savedInstanceState.getInt("selectedSyncMethod", 0);
            savedPair = savedInstanceState.getStringArray("selectedPair");

            if (savedPair != null && savedPair.length==4) {
                String localDir = savedPair[0];

                String dropboxDir = savedPair[1];

                int syncMethod = 0;
                try {
                    // A non-numeric method string leaves the method at 0.
                    syncMethod = Integer.valueOf(savedPair[2]);
                } catch (NumberFormatException e) {
                    // ignored
                }

                // Boolean.valueOf yields true only for "true" (case-insensitive); anything else
                // restores as disabled.
                boolean enabled = Boolean.valueOf(savedPair[3]);

                selectedPair = new SyncPair(localDir, dropboxDir);
                selectedPair.setSyncMethod(syncMethod);
                selectedPair.setEnabled(enabled);
                // A pair being edited is the list's own object again, so step 4 changes it in place.
                int index = savedInstanceState.getInt("selectedPairIndex", -1);
                if (index >= 0) selectedPair = pairs.get(index);
            }
        }

        // Mode 0 is private access; the listener is removed again in onDestroy.
        SharedPreferences prefs = getSharedPreferences("dropsync_account", 0);
        prefs.registerOnSharedPreferenceChangeListener(this);

        adapter = new SyncPairAdapter(this, this, R.layout.syncpair_details, pairs);

        listView = (ListView) findViewById(R.id.syncPairs);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new PairClickListener(this));

        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Just in case Android kills our app while completing the add sync pair workflow
        if (selectedLocalDir!=null) savedInstanceState.putString("selectedLocalDir", selectedLocalDir);
        if (selectedDropboxDir!=null) savedInstanceState.putString("selectedDropboxDir", selectedDropboxDir);
        savedInstanceState.putInt("selectedSyncMethod", selectedSyncMethod);
        // Stored as -1 when selectedPair is null or not in the list (a pair still being added), so
        // restore keeps the rebuilt copy.
        savedInstanceState.putInt("selectedPairIndex", pairs.indexOf(selectedPair));
        if (selectedPair!=null)
            savedInstanceState.putStringArray("selectedPair",
                    new String[]{selectedPair.getLocalDir(),
                            selectedPair.getDropboxDir(),
                            Integer.toString(selectedPair.getSyncMethod()),
                            selectedPair.isEnabled() ? "true" : "false" });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // update the "Add synced folders" button depending on the Pro version and the number of sync pairs
        updateAddButton();
    }

    /**
     * With Pro, the explanation is hidden and the button enabled. Otherwise, once at least one
     * pair exists, the button is relabelled to the Pro version and the explanation shown, and
     * doAddSyncPair then opens ProVersionActivity instead of the flow. The free branch never
     * changes the enabled state.
     */
    private void updateAddButton() {
        EditionInfo edition = EditionInfo.getInstance(this);
        TextView addButtonExplain = (TextView) findViewById(R.id.addSyncPairProExplain);
        Button addButton = (Button) findViewById(R.id.addSyncPair);
        if (edition.isPro()) {
            addButtonExplain.setVisibility(View.GONE);
            addButton.setText(R.string.label_add_synced_folders);
            addButton.setEnabled(true);
        } else {
            if (pairs.size() >= 1) {
                addButtonExplain.setVisibility(View.VISIBLE);
                addButton.setText(R.string.label_pro_version);
            } else {
                addButtonExplain.setVisibility(View.GONE);
                addButton.setText(R.string.label_add_synced_folders);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes are the flow steps: 1 local folder, 2 Dropbox folder, 3 method, 4
        // confirmation. Steps 1 to 3 use selectedPair, so it must already be set by doAddSyncPair
        // or the edit menu item.
        switch (requestCode) {
            case 1: // Local dir chooser
                if (resultCode == RESULT_OK) {
                    selectedLocalDir = intent.getStringExtra("selectedDir");

                    // Now choose Dropbox dir
                    Intent dirintent = new Intent(this, DropboxDirChooser.class);
                    dirintent.putExtra("introText", String.format(getString(R.string.dirchooser_intro_dropbox), selectedLocalDir));
                    dirintent.putExtra("rootDir", "/");
                    // "/" for a new pair, the existing folder when editing.
                    String defaultDir = selectedPair.getDropboxDir();
                    dirintent.putExtra("currentDir", defaultDir);
                    dirintent.putExtra("selectedLocalDir", selectedLocalDir);
                    // Folders already used are joined with ";" (for example "/A;/B") and sent only
                    // when at least one exists.
                    List<String> usedDirs = getDropboxDirs();
                    if (usedDirs.size() > 0)
                        dirintent.putExtra("usedDirs", TextUtils.join(";", usedDirs));

                    startActivityForResult(dirintent, 2);
                }
                break;
            case 2: // Dropbox directory chooser
                if (resultCode == RESULT_OK) {
                    selectedDropboxDir = intent.getStringExtra("selectedDir");
                    // the Dropbox dir chooser may return a changed local dir
                    String newLocalDir = intent.getStringExtra("selectedLocalDir");
                    // Kept unchanged when the chooser returns no local dir.
                    if (newLocalDir != null)
                        selectedLocalDir = newLocalDir;

                    Intent methodintent = new Intent(this, SyncPairMethodActivity.class);
                    methodintent.putExtra("localDir", selectedLocalDir);
                    methodintent.putExtra("dropboxDir", selectedDropboxDir);
                    // The method picker starts on the pair's current method.
                    methodintent.putExtra("syncMethod", selectedPair.getSyncMethod());
                    startActivityForResult(methodintent, 3);
                }
                break;
            case 3: // Selecting the sync method
                if (resultCode == RESULT_OK) {
                    // -1 if the picker returned no code.
                    selectedSyncMethod = intent.getIntExtra("syncMethod", -1);

                    Intent enabledintent = new Intent(this, SyncPairEnabledActivity.class);
                    enabledintent.putExtra("localDir", selectedLocalDir);
                    enabledintent.putExtra("dropboxDir", selectedDropboxDir);
                    enabledintent.putExtra("syncMethod", selectedSyncMethod);
                    // Preselects the checkbox from the pair being edited or created.
                    enabledintent.putExtra("enabled", selectedPair.isEnabled());
                    startActivityForResult(enabledintent, 4);
                }
                break;
            case 4: // Accepted the new pair!
                if (resultCode == RESULT_OK) {
                    selectedPair.setLocalDir(selectedLocalDir);
                    selectedPair.setDropboxDir(selectedDropboxDir);
                    selectedPair.setSyncMethod(selectedSyncMethod);
                    // Defaults to disabled when the extra is missing.
                    selectedPair.setEnabled(intent.getBooleanExtra("enabled", false));

                    // An edited pair is already in the list and was changed in place above; only a
                    // new pair is appended, and only then can the count-based add button change.
                    if (!pairs.contains(selectedPair)) {
                        pairs.add(selectedPair);
                        updateAddButton();
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        SharedPreferences prefs = getSharedPreferences("dropsync_account", 0);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

    }

    /*
    * If Dropbox account information changed, like the user logging out,
    * then navigate to DropboxLoginActivity
    */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs on any key change in the watched preferences; only a missing session leads to the
        // login screen, which replaces this activity.
        AccountStore accountStore = AccountStore.getInstance(this);

        if (accountStore.session == null) {
            startActivity(new Intent(this, DropboxLoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // save updated values before going to the background
        SyncSettings settings = SyncSettings.getInstance(this);
        // Runs each time a flow step opens another activity, so the saved list includes a new pair
        // only after step 4 has added it.
        settings.setSyncPairs(pairs);
    }

    public void doAddSyncPair(View clicked) {
        // if it is the free version, only 1 sync pair is allowed
        if (EditionInfo.getInstance(this).isPro() || pairs.size() < 1) {
            // Create a new empty SyncPair
            selectedPair = new SyncPair("/", "/");

            // Start here with local dir chooser!
            Intent intent = new Intent(this, DirChooser.class);
            intent.putExtra("introText", getString(R.string.dirchooser_intro_local));
            intent.putExtra("rootDir", "/");
            // The local chooser opens at the external storage directory.
            String defaultDir = Environment.getExternalStorageDirectory().getPath();
            intent.putExtra("currentDir", defaultDir);
            List<String> usedDirs = getLocalDirs();
            if (usedDirs.size() > 0)
                intent.putExtra("usedDirs", TextUtils.join(";", usedDirs));

            startActivityForResult(intent, 1);
        } else {
            startActivity(new Intent(this, ProVersionActivity.class));
        }
    }



    /*
     * Context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int positionInList = info.position;
            // Records the long-pressed pair for the menu items. Move up is offered only when the
            // pair is not first, and move down only when it is not last; with three pairs,
            // position 2 gets move up but no move down.
            selectedPair = (SyncPair) listView.getItemAtPosition(info.position);
            menu.add(0, 1, 0, R.string.label_edit);
            menu.add(0, 2, 0, selectedPair.isEnabled() ? R.string.label_disable : R.string.label_enable);
            menu.add(0, 3, 0, R.string.label_delete);
            if (positionInList > 0)
                menu.add(0, 4, 0, R.string.label_move_up);
            if (positionInList < pairs.size() - 1)
                menu.add(0, 5, 0, R.string.label_move_down);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The superclass result is ignored; the return value is decided below.
        super.onContextItemSelected(item);

        // Do nothing if this is not an Adapter menu
        if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo()))
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int positionInList = info.position;

        // Taken again from the menu info, because selectedPair may have been replaced since the
        // menu was built.
        selectedPair = (SyncPair) listView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            // Edit restarts the flow at step 1 with selectedPair being the list's own object, so
            // step 4 updates it in place. usedDirs is sent even when empty, as an empty string.
            case 1:
                String oldDir = selectedPair.getLocalDir();
                Intent i = new Intent(this, DirChooser.class);
                i.putExtra("introText", getString(R.string.dirchooser_intro_local));
                i.putExtra("rootDir", "/");
                i.putExtra("currentDir", oldDir);
                List<String> usedDirs = getLocalDirs();

                i.putExtra("usedDirs", TextUtils.join(";", usedDirs));

                startActivityForResult(i, 1);
                break;
            case 2:
                selectedPair.setEnabled(!selectedPair.isEnabled());
                adapter.notifyDataSetChanged();
                break;
            case 3:
                // Removing a pair can let the free edition add again, hence the button refresh.
                pairs.remove(selectedPair);
                adapter.notifyDataSetChanged();

                updateAddButton();
                break;
            case 4:
                if (positionInList > 0) {
                    // Remove, then insert one slot earlier: [A,B,C] at position 2 becomes [A,C,B].
                    pairs.add(positionInList - 1, pairs.remove(positionInList));
                    adapter.notifyDataSetChanged();
                }
                break;
            case 5:
                if (positionInList < pairs.size() - 1) {
                    // Remove, then insert at the next index of the shortened list: [A,B,C] at
                    // position 0 becomes [B,A,C].
                    pairs.add(positionInList + 1, pairs.remove(positionInList));
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                // Unknown item ids report false so other handlers can take them.
                processed = false;
        }
        return processed;
    }

    /*
     * Return list of local dirs defined for sync pairs
     */
    private List<String> getLocalDirs() {
        // Follows list order and keeps duplicates; used as the usedDirs hint for the local
        // chooser.
        List<String> dirs = new ArrayList<String>();
        for (SyncPair pair : pairs)
            dirs.add(pair.getLocalDir());
        return dirs;
    }

    /*
     * Return list of Dropbox dirs defined for sync pairs
     */
    private List<String> getDropboxDirs() {
        // Same as getLocalDirs but collects Dropbox folders for the step 2 chooser.
        List<String> dirs = new ArrayList<String>();
        for (SyncPair pair : pairs)
            dirs.add(pair.getDropboxDir());
        return dirs;
    }
}
