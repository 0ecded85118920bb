/*
 * Preference-screen counterpart that forwards menu inflation, creation, options-menu and title
 * callbacks to a per-instance ActionBarDelegate, which getCompat exposes to subclasses.
 */
package android.actionbarcompat;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarPreferenceActivity extends PreferenceActivity {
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
		// Here the delegate is set up before super.onCreate runs, not after it.
		compat.setup();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		compat.onPostCreate();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = compat.onCreateOptionsMenu(menu);
		// The bitwise | evaluates both sides, so the superclass always gets to populate the menu,
		// and a true from either side shows it.
		result = super.onCreateOptionsMenu(menu) | result;
		return result;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		compat.onTitleChanged(title);
		super.onTitleChanged(title, color);
	}
}
