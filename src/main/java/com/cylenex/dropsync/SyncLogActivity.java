/*
 * Lists sync history records from LogDatabase in a ListView through SyncLogAdapter, with item
 * colours read from the current theme. Each resume marks the auto-sync state dirty, requeries the
 * database, shows or hides the ad banner by edition, and may show a first-use hint. The options
 * menu opens settings, toggles hiding of file-exclusion records and purges the log. Each list
 * change hands a fresh query to the adapter with changeCursor.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

import c.t.ds.AppLog;

public class SyncLogActivity extends BaseActivity {

    /**
     * Obtained once in onCreate and queried again whenever the list has to change.
     */
    private LogDatabase logDatabase;
    private SyncLogAdapter syncLogAdapter;

    int itemTitleColor;
    int itemSubtitleColor;
    int itemErrorColor;
    int itemSuccessColor;
    int itemBackgroundColor;
    int itemDividerColor;
    private int itemSecondaryColor;
    int itemHighlightColor;
    int itemIconColor;
    int itemWarningColor;
    int itemMutedColor;
    int itemLinkColor;
    int itemAccentColor;

    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synclog);

        try {
            logDatabase = LogDatabase.getInstance(this);
        } catch (IOException ex) {
            AppLog.error("Exception: ", ex);
        }

        ListView syncLogListView = (ListView) this.findViewById(R.id.syncLogListView);

        // The first query supplies the initial cursor; later queries replace it through
        // changeCursor.
        syncLogAdapter = new SyncLogAdapter(
                this, this, logDatabase.query());
        syncLogListView.setAdapter(syncLogAdapter);

        // Index i reads the i-th attribute of SyncLogStyleable.SyncLogItem, so the order of these
        // calls must match that array; an attribute the theme does not set falls back to black for
        // the first four and to white for the rest.
        TypedArray a = obtainStyledAttributes(SyncLogStyleable.SyncLogItem);
        itemTitleColor = a.getColor(0, Color.BLACK);
        itemSubtitleColor = a.getColor(1, Color.BLACK);
        itemErrorColor = a.getColor(2, Color.BLACK);
        itemSuccessColor = a.getColor(3, Color.BLACK);
        itemBackgroundColor = a.getColor(4, Color.WHITE);
        itemDividerColor = a.getColor(5, Color.WHITE);
        itemSecondaryColor = a.getColor(6, Color.WHITE);
        itemHighlightColor = a.getColor(7, Color.WHITE);
        itemIconColor = a.getColor(8, Color.WHITE);
        itemWarningColor = a.getColor(9, Color.WHITE);
        itemMutedColor = a.getColor(10, Color.WHITE);
        itemLinkColor = a.getColor(11, Color.WHITE);
        itemAccentColor = a.getColor(12, Color.WHITE);
        // recycle hands the TypedArray back for reuse, so it must not be read after this.
        a.recycle();
    }

    @Override protected void onResume() {
        super.onResume();

        AutoSyncState autoSyncState = AutoSyncState.getInstance(this);
        // The auto-sync state is marked dirty and saved at once whenever the log is shown.
        autoSyncState.dirty = true;
        autoSyncState.save();

        // Requeries on every resume, so records written while the screen was away are shown.
        syncLogAdapter.changeCursor(logDatabase.query());

        AdView adView = (AdView) findViewById(R.id.adView);
        EditionInfo info = EditionInfo.getInstance(this);
        if (info.isPro()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest());
        }

        SyncSettings syncSettings = SyncSettings.getInstance(this);
        int hint = syncSettings.getSyncLogHintCount();
        // The hint shows on the first three resumes: counts 0, 1 and 2 are raised and saved with a
        // toast, and once the count reaches 3 it stops.
        if (hint < 3) {
            hint++;
            syncSettings.setSyncLogHintCount(hint);
            Toast.makeText(this, R.string.sync_history_first_time_hint, Toast.LENGTH_LONG).show();
        }

        ActivityTracker.register(this);
        ActivityTracker.checkSyncNotification(this);
    }

    @Override protected void onDestroy() {
        // closes the adapter's last cursor
        syncLogAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.synclog_menu, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two toggle items is visible: with exclusions hidden, only show all is
        // offered; otherwise only hide is offered.
        boolean hide = SyncSettings.getInstance(this).isFileExclusionsHidden();
        menu.findItem(R.id.sync_log_show_all_logs).setVisible(hide);
        menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!hide);

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle the selection on the menu */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Superclass handling runs first, but its result is discarded; only the items below report
        // handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            }

            case R.id.sync_log_show_all_logs:
            case R.id.sync_log_hide_file_exclusions: {
                // Both toggle items share this branch; the item id decides the new hidden state,
                // and then the list is requeried.
                boolean hide = (item.getItemId() == R.id.sync_log_hide_file_exclusions);
                SyncSettings.getInstance(this).setFileExclusionsHidden(hide);
                syncLogAdapter.changeCursor(logDatabase.query());
                handled = true;
                break;
            }

            case R.id.purgeSyncLog: {
                // purge is given -1L, and the list is then requeried to show the result.
                logDatabase.purge(-1L);
                syncLogAdapter.changeCursor(logDatabase.query());
                handled = true;
                break;
            }
        }

        return handled;
    }

}
