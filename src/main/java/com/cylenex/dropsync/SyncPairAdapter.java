/*
 * Renders each SyncPair as a row showing its local folder, its Dropbox folder and the display name
 * of its sync method. The Dropbox root is shown as a label, and disabled pairs are drawn
 * translucent. Rows are recycled through convertView.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the sync pairs list: local folder, Dropbox folder and sync method; disabled pairs are dimmed.
 */
class SyncPairAdapter extends ArrayAdapter<SyncPair> {
    private final int layoutRes;

    SyncPairAdapter(Context context, SyncPairsActivity activity, int layoutRes, List<SyncPair> pairs) {
        super(context, layoutRes, pairs);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field and the alpha are set again below, so no
        // state from its previous pair remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        SyncPair pair = getItem(position);
        String dropboxDir = pair.getDropboxDir();
        // The Dropbox root "/" is shown with a readable label instead of a bare slash. Other paths
        // are shown unchanged.
        if ("/".equals(dropboxDir))
            dropboxDir = getContext().getString(R.string.label_the_whole_dropbox);
        ((TextView) row.findViewById(R.id.syncPairLocalFolder)).setText(pair.getLocalDir());
        ((TextView) row.findViewById(R.id.syncPairDropboxFolder)).setText(dropboxDir);
        ((TextView) row.findViewById(R.id.syncPairMethod)).setText(
                SyncMethods.getDisplayName(getContext(), pair.getSyncMethod()));
        // Alpha is set in both branches because a recycled row may have been dimmed for a disabled
        // pair before.
        row.setAlpha(pair.isEnabled() ? 1f : 0.4f);
        return row;
    }
}
