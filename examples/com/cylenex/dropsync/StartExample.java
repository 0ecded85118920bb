/*
 * Drives the app end to end against a local HTTP server that serves a temp folder. Preferences
 * point every Dropbox URL at that server, and the launcher activity is resolved and started. Each
 * screen the app starts is then built from the shadow's record of started activities. Sign-in
 * finishes through a redirect intent. Each setup page is built from a start-for-result record, and
 * its result is fed back to setup. The sync service's intent is then run on the test thread. The
 * helpers share the screenshot counter and poll the main looper for work posted from background
 * threads. The final asserts check that each side received the other's file.
 */
package com.cylenex.dropsync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dropbox.standin.DropboxStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Start example: runs the Dropbox stand-in with a small folder, launches the app from its launcher
 * intent, does the browser's part of the sign-in, goes through first-time setup to the dashboard and
 * a finished manual sync, and writes a screenshot of each screen it passes to target/.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Numbers the screenshots so their file names sort in the order taken: start-1-sign-in.png,
     * then start-2-setup-intro.png, and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted before the local folder under it is created and used
        // by the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Dropbox side holds Docs/hello.txt and the phone side holds Docs/notes.txt. The last
        // asserts expect each file to reach the other side.
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        new File(dropbox, "Docs").mkdirs();
        Files.write(new File(dropbox, "Docs/hello.txt").toPath(), "Hello from Dropbox\n".getBytes());
        File local = new File(Environment.getExternalStorageDirectory(), "Docs");
        local.mkdirs();
        Files.write(new File(local, "notes.txt").toPath(), "Notes from the phone\n".getBytes());
        DropboxStandIn server = new DropboxStandIn(dropbox, "example-token");
        server.start();
        // DropboxAccountManager reads these keys instead of its public defaults. commit() writes
        // synchronously, so the first activity already sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_DROPBOX_API_URL", server.getApiUrl())
                .putString("PREF_DROPBOX_CONTENT_URL", server.getContentUrl())
                .putString("PREF_DROPBOX_WEB_URL", server.getWebUrl())
                .putString("PREF_APP_NEWS_URL", server.getAppNewsUrl()).commit();
        // The finally block stops the server even when a wait or an assertion fails.
        try {
            // As the home screen does: the MAIN/LAUNCHER activity that the package manager resolves.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ActivityInfo home = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(home.packageName, home.name);
            // The class name comes from the manifest, so the example follows whichever activity is
            // declared as launcher; the class is narrowed to Activity so it can be built.
            ActivityController<? extends Activity> main = Robolectric.buildActivity(Class.forName(home.name).asSubclass(Activity.class), launch).setup();

            // Not linked yet: the dashboard sends the user to the sign-in screen.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Robolectric only records activity starts. The recorded intent is built here as a
            // real activity so its screen runs.
            ActivityController<DropboxLoginActivity> login = Robolectric.buildActivity(DropboxLoginActivity.class, next).setup();
            screenshot(login.get(), "sign-in");
            // Calls the button handler directly, with no view. The next recorded start is the
            // browser intent, whose data is the authorize URL.
            login.get().doLogin(null);
            System.out.println("Browser opens " + shadowOf(app).getNextStartedActivity().getData());
            // The browser's part: Dropbox redirects back to the app with the token.
            login.newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("db-dropsync://2/token#access_token=example-token&token_type=bearer&uid=1")));
            // Waits at most 100 × 50 ms = 5 s for the sign-in screen to finish. The main looper is
            // idled each round so work posted back from background threads runs.
            for (int i = 0; i < 100 && !login.get().isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Linked, first run: the dashboard starts the first-time setup.
            main.pause().resume();
            next = shadowOf(app).getNextStartedActivity();
            FirstTimeSetupActivity setup = Robolectric.buildActivity(FirstTimeSetupActivity.class, next).setup().get();
            // Each setup page follows the same cycle. step builds the page from setup's latest
            // start-for-result, the page's doOK or doChoose sets its result, and answer hands that
            // result to setup, which then starts the next page.
            FirstTimeActivity intro = step(setup, FirstTimeActivity.class, "setup-intro");
            intro.doOK(null);
            answer(setup, intro);
            DirChooser localChooser = step(setup, DirChooser.class, "setup-local-folder");
            // Moves the chooser into the local Docs folder so that doChoose picks that folder.
            localChooser.showDir(local.getPath());
            localChooser.doChoose(null);
            answer(setup, localChooser);
            // No screenshot is taken yet, because the Dropbox folder list loads in the background.
            // The shot is taken once waitForList sees rows.
            DropboxDirChooser dropboxChooser = step(setup, DropboxDirChooser.class, null);
            waitForList(dropboxChooser);
            screenshot(dropboxChooser, "setup-dropbox-folder");
            // "/Docs" is the folder created in the temp directory the server serves.
            dropboxChooser.showDir("/Docs");
            dropboxChooser.doChoose(null);
            answer(setup, dropboxChooser);
            SyncPairMethodActivity method = step(setup, SyncPairMethodActivity.class, "setup-sync-method");
            method.doOK(null);
            answer(setup, method);
            FirstTimeDoneActivity done = step(setup, FirstTimeDoneActivity.class, "setup-done");
            done.doOK(null);
            answer(setup, done);

            // Setup starts a manual sync; the service runs it as Android would.
            Intent sync = shadowOf(app).getNextStartedService();
            // The service is created from the recorded intent, and onHandleIntent is called
            // directly on the test thread, so the sync has finished when it returns.
            SyncService service = Robolectric.buildService(SyncService.class, sync).create().get();
            service.onHandleIntent(sync);
            // The dashboard is cycled and the looper drained again so the screenshot shows the
            // state after the sync.
            main.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(main.get(), "dashboard-after-sync");
            assertTrue(main.get() instanceof MainActivity);
            // hello.txt came down from Dropbox into the chosen local folder, and notes.txt went up
            // into /Docs.
            assertTrue(new File(local, "hello.txt").isFile());
            assertTrue(new File(dropbox, "Docs/notes.txt").isFile());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds the activity that setup last started for result, from that very intent, and
     * screenshots it unless name is null.
     */
    private <T extends Activity> T step(Activity setup, Class<T> type, String name) throws Exception {
        Intent next = shadowOf(setup).getNextStartedActivityForResult().intent;
        T activity = Robolectric.buildActivity(type, next).setup().get();
        if (name != null)
            screenshot(activity, name);
        return activity;
    }

    /**
     * Delivers the child's result code and data to setup's onActivityResult, matched by the
     * child's own start intent, as the framework does when a child finishes.
     */
    private void answer(Activity setup, Activity child) {
        shadowOf(setup).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Polls at most 100 times at 50 ms, draining the main looper each time, until the chooser's
     * list has a row. On timeout it returns without failing.
     */
    private void waitForList(DirChooser chooser) throws InterruptedException {
        android.widget.ListView list = (android.widget.ListView) chooser.findViewById(R.id.dirChooserList);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lays out the window's decor view at a fixed 480 × 800 px, draws it into an ARGB bitmap and
     * writes it as a PNG. FileOutputStream does not create directories, so target/ must already
     * exist.
     */
    private void screenshot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        File file = new File("target", "start-" + (++shot) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file);
    }
}
