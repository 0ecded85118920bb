/*
 * Robolectric tests of the number preferences on SettingsActivity's screen. IntegerListPreference
 * and IntegerEditTextPreference show text but keep a long or an int in the default shared
 * preferences, and the list preference returns its summary as it was set.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void numericPreferencesStoreAndReadNumbers() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored as a long before the screen is built, so the list must read a long to show "180".
        prefs.edit().putLong("PREF_AUTOSYNC_INTERVAL", 180).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();

        IntegerListPreference interval = (IntegerListPreference) screen.findPreference("PREF_AUTOSYNC_INTERVAL");
        assertEquals("180", interval.getValue());
        interval.setValue("30");
        assertEquals(30L, prefs.getLong("PREF_AUTOSYNC_INTERVAL", -1));
        // The interval is kept in minutes and given out in milliseconds: 30 × 60,000 = 1,800,000.
        assertEquals(30 * 60000L, SyncSettings.getInstance(activity).getNormalInterval());

        prefs.edit().putInt("TEST_NUMBER", 7).commit();
        // Built in code and added to the screen, so its key binds to the same default preferences
        // that hold the 7.
        IntegerEditTextPreference number = new IntegerEditTextPreference(activity);
        number.setKey("TEST_NUMBER");
        screen.addPreference(number);
        assertEquals("7", number.getText());
        number.setText("42");
        assertEquals(42, prefs.getInt("TEST_NUMBER", 0));
        assertEquals("42", number.getText());
        number.setText("");     // a cleared field keeps the stored number
        assertEquals(42, prefs.getInt("TEST_NUMBER", 0));
    }

    @Test
    public void listSummaryIsKeptAsGiven() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        IntegerListPreference age = (IntegerListPreference) activity.getPreferenceScreen().findPreference("PREF_SYNC_LOG_MAX_AGE");
        age.setSummary("Delete after a week");
        assertEquals("Delete after a week", age.getSummary());
        // A resource id is resolved to its string, and null then clears the summary.
        age.setSummary(R.string.app_name);
        assertEquals(activity.getString(R.string.app_name), age.getSummary());
        age.setSummary((CharSequence) null);
        assertNull(age.getSummary());
    }
}
