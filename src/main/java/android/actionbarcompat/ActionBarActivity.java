/*
 * Base activity that hands menu inflation, creation, options-menu and title callbacks to one
 * ActionBarDelegate built for this instance, so subclasses get the compat action bar by extending
 * it.
 */
package android.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarActivity extends Activity {
	final ActionBarDelegate compat = ActionBarDelegate.create(this);

	protected final ActionBarDelegate getCompat() {
		return compat;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return compat.wrapMenuInflater(super.getMenuInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compat.setup();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		compat.onPostCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = compat.onCreateOptionsMenu(menu);
		// The non-short-circuit | runs super.onCreateOptionsMenu even when the delegate already
		// returned true; the menu is shown if either call returns true.
		result = super.onCreateOptionsMenu(menu) | result;
		return result;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		compat.onTitleChanged(title);
		super.onTitleChanged(title, color);
	}

}
