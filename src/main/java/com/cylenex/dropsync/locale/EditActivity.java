package com.cylenex.dropsync.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import common.tools.ds.HostResources;

import com.cylenex.dropsync.R;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 * <p>
 * This Activity can be started in one of two states:
 * <ul>
 * <li>New plug-in instance creation</li>
 * <li>Plug-in instance editing</li>
 * </ul>
 */
public final class EditActivity extends Activity {

	/**
	 * Set only by the "don't save" menu item; when true, finish() reports RESULT_CANCELED instead
	 * of building a result bundle.
	 */
	private boolean discardChanges = false;


	/**
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.locale_autosync_settings);

        // When the host passes a breadcrumb, the title reads "<breadcrumb> > <app name>".
        final String breadcrumb = getIntent().getStringExtra("com.soldevo.locale.intent.extra.BREADCRUMB");
        if (breadcrumb != null) {
            setTitle(String.format("%s%s%s", breadcrumb, " > ", getString(R.string.app_name)));
        }

        // Border drawable looked up by name
        findViewById(R.id.frame).setBackgroundDrawable(HostResources.getIcon(getPackageManager(), "locale_border"));

        Spinner actionSpinner = (Spinner) findViewById(R.id.locale_action);
        ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(this, R.array.tasker_actions, android.R.layout.simple_spinner_item);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(actionAdapter);

        // Only a fresh start seeds the spinner from the saved bundle; on recreation the spinner
        // restores its own selection.
        if (savedInstanceState == null) {
            Bundle localeSettings = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
            if (localeSettings != null) {
                // The stored value is a spinner position into tasker_actions; -1 means nothing was
                // saved.
                int selectedAction = localeSettings.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);
                // A saved index beyond the current array is ignored, leaving the default
                // selection.
                if (selectedAction >= 0 && selectedAction < actionAdapter.getCount()) actionSpinner.setSelection(selectedAction);
            }
        }
    }

	/**
	 * <p>
	 * This method is called right before this Activity finishes.
	 * </p>
	 * <p>
	 * In this method, the plugin will query all of its UI elements, pack them into a Bundle and
	 * notify Locale of the result.
	 * </p>
	 */
	@Override
    public void finish() {
        if (discardChanges) {
            setResult(RESULT_CANCELED);
        } else {
            Spinner actionSpinner = (Spinner) findViewById(R.id.locale_action);
		    // This position is what FireReceiver switches on (0, 1, 2), so the order of
		    // tasker_actions must match its cases.
		    int selectedAction = actionSpinner.getSelectedItemPosition();
            Intent resultIntent = new Intent();

            Bundle localeSettings = new Bundle();
            localeSettings.putInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", selectedAction);
            resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", localeSettings);

            /*
             * This extra is a String representing the blurb to display for this plug-in instance in
             * Locale's UI.
             */
            String[] actionArray = getResources().getStringArray(R.array.tasker_actions);
            // An out-of-range position, such as -1 when nothing is selected, yields an empty blurb
            // rather than an exception.
            resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", selectedAction >= 0 && selectedAction < actionArray.length ? actionArray[selectedAction] : "");

            setResult(RESULT_OK, resultIntent);
        }

		// The result must be set before the superclass finishes, or the host never sees it.
		super.finish();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final PackageManager pm = getPackageManager();
        menu.add(0, MENU_ID_DONTSAVE, 0, HostResources.getLabel(pm, "dontsave"))
                .setIcon(HostResources.getIcon(pm, "icon_dontsave"));
        menu.add(0, MENU_ID_SAVE, 0, HostResources.getLabel(pm, "save"))
                .setIcon(HostResources.getIcon(pm, "icon_save"));
        return true;
    }

    private final int MENU_ID_SAVE = 1;
    private final int MENU_ID_DONTSAVE = 2;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_SAVE:
                finish();
                return true;
            case MENU_ID_DONTSAVE:
                // Must be set before finish() so the cancel branch is taken.
                discardChanges = true;
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
