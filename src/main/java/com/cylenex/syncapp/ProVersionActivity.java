/*
 * Shows the pro-version upsell text as HTML with clickable links, and offers two handlers that
 * each record a tracking event and close the screen, the buy handler also passing control to
 * AppUtils.buyProKey first.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class ProVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.proversion);

        TextView t = (TextView) findViewById(R.id.textbox);
        t.setText(Html.fromHtml(getString(R.string.html_why_upgrade_to_pro_version)));
        // Without LinkMovementMethod, links in the rendered HTML would display but not respond to
        // taps.
        t.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void doBuyProKey(View view) {
        AppUtils.trackEvent(this, "proversion-buy");
        AppUtils.buyProKey(this);
        // The screen closes right after the purchase call, without waiting on its outcome.
        finish();
    }

    public void doCancel(View view) {
        AppUtils.trackEvent(this, "proversion-later");
        finish();
    }

}
