/*
 * Shows the pro-version upgrade screen, with HTML text whose links can be tapped. Both buttons
 * record an analytics event and close the screen; the buy handler first opens the pro key
 * purchase.
 */
package com.cylenex.dropsync;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ProVersionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proversion);
		
        TextView text = (TextView)findViewById(R.id.textbox);  
        // LinkMovementMethod is needed for links in the HTML text to respond to taps.
        text.setText(Html.fromHtml(getString(R.string.html_why_upgrade_to_pro_version)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	public void doBuyProKey(View view) {
		FlurryAgent.onEvent("proversion-buy");
		com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("ui_action", "proversion_buy", "button_press", 0L);
		
		// The purchase flow is opened before finish, so this screen does not stay behind it.
		AppUtils.openProKeyPurchase(this);
		finish();
	}

	public void doCancel(View view) {
		FlurryAgent.onEvent("proversion-later");
		com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("ui_action", "proversion_later", "button_press", 0L);
		
		finish();
	}
}
