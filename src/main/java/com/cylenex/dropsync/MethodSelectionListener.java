/*
 * Passes each spinner selection's position to the activity, which shows the matching method
 * explanation.
 */
package com.cylenex.dropsync;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the explanation of the sync method picked in the spinner.
 */
class MethodSelectionListener implements AdapterView.OnItemSelectedListener {
    private final SyncPairMethodActivity activity;

    MethodSelectionListener(SyncPairMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.showExplanation(position);
    }

    /**
     * An empty selection leaves the last explanation shown.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
