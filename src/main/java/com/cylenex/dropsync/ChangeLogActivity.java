package com.cylenex.dropsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Shows the change log, with the same buttons as the translation screen. */
public class ChangeLogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog);

        TextView textBox = (TextView) findViewById(R.id.textbox);
        textBox.setText(Html.fromHtml(readRawResource(this, R.raw.changelog)));
        textBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button proButton = (Button) findViewById(R.id.proButton);
        if (proButton != null && EditionInfo.getInstance(this).isPro()) {
            proButton.setVisibility(View.GONE);
        }
    }

    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        AppUtils.rateApp(this);
        finish();
    }

    public void doProVersion(View view) {
        startActivity(new Intent(this, ProVersionActivity.class));
        finish();
    }
}
