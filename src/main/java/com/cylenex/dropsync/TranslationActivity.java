/*
 * Shows the translation credits screen: a string resource joined with the raw translators file,
 * rendered as HTML with tappable links. The screen also offers buttons to close, rate the app or
 * open the pro screen, and each of them finishes this activity.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TranslationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.changelog);

	TextView textBox = (TextView) findViewById(R.id.textbox);
	String text = getString(R.string.html_translation) + readRawResource(this, R.raw.translators);
	textBox.setText(Html.fromHtml(text));
	textBox.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    protected void onResume() {
	super.onResume();
	EditionInfo editionInfo = EditionInfo.getInstance(this);
	// Checked on every resume so the pro button hides once the edition becomes pro; the layout may
	// lack the button, hence the null check.
	if (editionInfo.isPro()) {
	    /*
	     * Hide the Unlock pro button in pro version
	     */
	    Button proButton = (Button) findViewById(R.id.proButton);
	    if (proButton != null) {
		proButton.setVisibility(View.GONE);
	    }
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
	Intent intent = new Intent(this, ProVersionActivity.class);
	startActivity(intent);
	finish();
    }
}
