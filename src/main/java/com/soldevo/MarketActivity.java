/*
 * Activity that has no visible content of its own and only shows a dialog. If either of two Locale
 * package names is installed, the dialog fills its message, help text and open button with labels
 * from HostResources. Otherwise it loads install-prompt text from this app's own string resources
 * and offers an install button.
 */
package com.soldevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.tools.ds.HostResources;

public final class MarketActivity extends Activity {
    private static final String logTag =  MarketActivity.class.getSimpleName(); 
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        final LinearLayout rootView = new LinearLayout(this.getApplicationContext());
        this.setContentView(rootView);
        // The content view is hidden, so only the dialog is visible over the translucent theme.
        rootView.setVisibility(View.GONE);

        // This triggers onCreateDialog, which builds the same dialog whatever the id.
        showDialog(0);
    }

    /**
     * Looks up a string by name in this package when the code runs. For an unknown name
     * getIdentifier returns 0, and getText then throws Resources.NotFoundException.
     */
    final CharSequence getTextResource(final String name) {
    	if (TextUtils.isEmpty(name)) throw new IllegalArgumentException(String.format("%s.getTextResource(): name param was null or empty",logTag));
        final Resources resources = this.getResources();
        final int resourceId = resources.getIdentifier(name, "string", this.getPackageName());

        return resources.getText(resourceId);
    }

    @Override
    protected final Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(this.getTextResource("plugin_dialog_title"));

        final TextView messageTextView = new TextView(this.getApplicationContext());
        // Padding is in pixels, while setTextSize takes scaled (sp) units.
        messageTextView.setPadding(10, 10, 10, 10);
        messageTextView.setTextSize(17);
        messageTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        messageTextView.setTextColor(Color.WHITE);

        final TextView helpTextView = new TextView(this.getApplicationContext());
        helpTextView.setPadding(10, 10, 10, 10);
        helpTextView.setTextSize(15);
        helpTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        helpTextView.setTextColor(Color.WHITE);

        // One params object is shared by both text views, so each wraps its content.
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout rootLayout = new LinearLayout(this.getApplicationContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.addView(messageTextView, textParams);
        rootLayout.addView(helpTextView, textParams);

        builder.setView(rootLayout);

        try {
            final PackageManager packageManager = this.getPackageManager();
            // The com.soldevo.locale package is tried first, then edu.mit.locale. If the
            // second lookup also fails, its NameNotFoundException reaches the outer catch and the
            // install prompt is shown.
            try {
                packageManager.getPackageInfo("com.soldevo.locale", 0);
            } catch (final PackageManager.NameNotFoundException e) {
                packageManager.getPackageInfo("edu.mit.locale", 0);
            }
            // Reached only when one of the two package lookups succeeded.
            Log.i("[Locale]","Locale is installed");

            final OpenLocaleClickListener onClickOpenListener = new OpenLocaleClickListener(this, packageManager);

            messageTextView.setText(HostResources.getLabel(packageManager, "plugin_dialog_message"));
            helpTextView.setText(HostResources.getLabel(packageManager, "plugin_dialog_informative_setting"));

            builder.setPositiveButton(HostResources.getLabel(packageManager, "plugin_open"), onClickOpenListener);
        
        } catch (final PackageManager.NameNotFoundException e) {
            Log.i("[Locale]","Locale is not installed");
        	
            messageTextView.setText(this.getTextResource("plugin_dialog_need_locale_message"));
            helpTextView.setText(this.getTextResource("plugin_dialog_need_locale_informative"));

            final InstallLocaleClickListener onClickInstallListener = new InstallLocaleClickListener(this);

            builder.setPositiveButton(this.getTextResource("plugin_dialog_install"), onClickInstallListener);
        }

        // A null listener means the cancel button only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        final Dialog dialog = builder.create();
        // Dismissal, whether by a button or by back, is handled by FinishOnDismissListener.
        dialog.setOnDismissListener(new FinishOnDismissListener(this));

        return dialog;
    }
}
