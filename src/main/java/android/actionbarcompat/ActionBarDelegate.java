package android.actionbarcompat;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Gives ActionBarActivity and ActionBarPreferenceActivity their action bar: the platform one
 * (getActionBar()), which shows the title and the menu by itself.
 */
public class ActionBarDelegate {
    private final Activity activity;

    private ActionBarDelegate(Activity activity) {
        this.activity = activity;
    }

    /** Runs in a field initializer, before onCreate: keeps only the reference. */
    public static ActionBarDelegate create(Activity activity) {
        return new ActionBarDelegate(activity);
    }

    /** The platform action bar comes with the window's theme: nothing to set up. */
    public void setup() {
    }

    public void onPostCreate() {
    }

    /** The platform inflater puts the menu's items into the action bar itself. */
    public MenuInflater wrapMenuInflater(MenuInflater inflater) {
        return inflater;
    }

    /** Returns false: the delegate adds no items of its own. */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /** The platform action bar shows the window's title by itself. */
    public void onTitleChanged(CharSequence title) {
    }

    /** Shows Up on the action bar; the activity handles android.R.id.home. */
    public void enableHomeUp() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
