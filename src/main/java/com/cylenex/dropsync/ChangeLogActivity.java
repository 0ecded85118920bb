package com.cylenex.dropsync;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/** Shows the change log on the translation screen's layout, with the same buttons. */
public class ChangeLogActivity extends TranslationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textbox)).setText(Html.fromHtml(readRawResource(this, R.raw.changelog)));
    }
}
