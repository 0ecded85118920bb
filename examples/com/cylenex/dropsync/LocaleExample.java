/*
 * Plays the host app's part for the plug-in under Robolectric. It starts EditActivity with an
 * edit-setting intent that carries a saved bundle, reads the result intent the activity left when
 * finishing, and broadcasts that result's bundle inside a fire-setting intent. After the main
 * looper is drained, it prints whether SyncSettings reports autosync as on.
 */
package com.cylenex.dropsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cylenex.dropsync.locale.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Locale plug-in example: does the Locale host's part. It opens the plug-in's edit screen with the
 * host's extras, takes the saved setting back, then fires it at FireReceiver.
 * Run: mvn -q test -Dtest=LocaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleExample {
    @Test
    public void editAndFire() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle saved = new Bundle();
        // The earlier saved setting that the host hands back to the edit screen: action value 1
        // under the plug-in's own extra key.
        saved.putInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", 1);
        Intent edit = new Intent("com.soldevo.locale.intent.action.EDIT_SETTING")
                .putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", "Situation")
                .putExtra("com.soldevo.locale.intent.extra.BUNDLE", saved);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        System.out.println("Edit screen title: " + activity.getTitle());
        // The result intent is read after finish(), the point at which a real host would receive
        // it.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("Saved blurb: " + result.getStringExtra("com.soldevo.locale.intent.extra.BLURB"));

        Intent fire = new Intent("com.soldevo.locale.intent.action.FIRE_SETTING")
                .putExtra("com.soldevo.locale.intent.extra.BUNDLE", result.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
        // Only the bundle from the edit screen's result is forwarded, under the same bundle key
        // the host used when opening the edit screen.
        app.sendBroadcast(fire);
        // Under Robolectric, sendBroadcast only queues delivery. Idling the main looper runs the
        // receivers before SyncSettings is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Autosync enabled after the fire: " + SyncSettings.getInstance(app).isAutoSyncEnabled());
    }
}
