package com.cylenex.dropsync;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a sync pair opens the same context menu as a long press.
 */
class PairClickListener implements AdapterView.OnItemClickListener {
    private final SyncPairsActivity activity;

    PairClickListener(SyncPairsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.openContextMenu(view);
    }
}
