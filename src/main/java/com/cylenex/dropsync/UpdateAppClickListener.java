package com.cylenex.dropsync;

import android.view.View;

/** Opens the app's market page from the new-version notice. */
class UpdateAppClickListener implements View.OnClickListener {
    private final MainActivity activity;

    UpdateAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppUtils.rateApp(activity);
    }
}
