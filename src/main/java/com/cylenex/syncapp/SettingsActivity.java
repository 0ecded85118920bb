/*
 * Settings screen whose creation adds nothing beyond SettingsBaseActivity's own setup.
 */
package com.cylenex.syncapp;

import android.os.Bundle;

public class SettingsActivity extends SettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
