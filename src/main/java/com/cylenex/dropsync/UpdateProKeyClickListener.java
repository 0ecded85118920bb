package com.cylenex.dropsync;

import android.view.View;

/** Opens the pro key's market page from the new-pro-key notice. */
class UpdateProKeyClickListener implements View.OnClickListener {
    private final MainActivity activity;

    UpdateProKeyClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openProKeyPurchase(activity);
    }
}
