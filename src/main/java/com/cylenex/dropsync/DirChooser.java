/*
 * Lets the user browse folders below a fixed root and return one of them, refusing folders already
 * taken by other pairs. onCreate reads the intent extras and opens the start folder. showDir
 * records currentDir and asks loadFolders for the subfolders, which come back through showFolders;
 * subclasses may override loadFolders to list elsewhere or in the background. showFolders ignores
 * answers for a folder the user has already left, and doChoose checks the used folders before
 * returning the choice with RESULT_OK.
 */
package com.cylenex.dropsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Chooses a local folder. Extras: introText, rootDir (never left upwards), currentDir (start),
 * usedDirs (";"-joined folders of the pairs: they and folders inside them are refused, except the
 * one equal to currentDir, the edited pair's own) and cancelable (default true). Result extras:
 * selectedDir, and selectedLocalDir passed through.
 */
public class DirChooser extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Normalized, so it has no trailing slash except when it is / itself.
     */
    String rootDir;
    /**
     * The folder shown; it is saved across recreation so the user returns to the same place.
     */
    String currentDir;
    private List<String> usedDirs = Collections.emptyList();
    private boolean cancelable;
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dirchooser);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.dirChooserIntro)).setText(intent.getStringExtra("introText"));
        // A missing root extra becomes /, the whole file system.
        rootDir = normalize(intent.getStringExtra("rootDir"));
        String used = intent.getStringExtra("usedDirs");
        // When the extra is missing or empty, no folder is refused.
        if (!TextUtils.isEmpty(used))
            usedDirs = Arrays.asList(used.split(";"));
        cancelable = intent.getBooleanExtra("cancelable", true);
        // A chooser that cannot be cancelled hides Cancel, and doCancel and the back key then do
        // nothing.
        findViewById(R.id.dirChooserCancel).setVisibility(cancelable ? View.VISIBLE : View.GONE);
        pathView = (TextView) findViewById(R.id.dirChooserPath);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.dirChooserList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // After recreation, the saved folder takes precedence over the intent's start folder.
        String start = savedInstanceState != null ? savedInstanceState.getString("currentDir") : null;
        if (start == null)
            start = normalize(intent.getStringExtra("currentDir"));
        // A start folder outside the root falls back to the root; for example /sdcard/Other under
        // root /sdcard/Music opens /sdcard/Music.
        showDir(isInside(start, rootDir) ? start : rootDir);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentDir", currentDir);
    }

    final void showDir(String dir) {
        currentDir = dir;
        pathView.setText(dir);
        adapter.clear();
        // The list is emptied first, so old names never show while a slow loadFolders runs.
        loadFolders(dir);
    }

    /** Lists the subfolders of dir and passes them to showFolders. */
    void loadFolders(String dir) {
        List<String> names = new ArrayList<String>();
        // listFiles returns null for missing or unreadable folders, which then show as an empty
        // list.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    names.add(f.getName());
            }
        }
        showFolders(dir, names);
    }

    final void showFolders(String dir, List<String> names) {
        if (!dir.equals(currentDir))
            return;     // the user has moved on
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        // .. is offered everywhere except at the root (compared without letter case), which keeps
        // navigation from going above it.
        if (!dir.equalsIgnoreCase(rootDir))
            adapter.add("..");
        for (String name : names)
            adapter.add(name);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = adapter.getItem(position);
        if ("..".equals(name)) {
            // Goes to the parent: /sdcard/Music becomes /sdcard, and /sdcard becomes / because its
            // only slash is at index 0.
            int slash = currentDir.lastIndexOf('/');
            showDir(slash <= 0 ? "/" : currentDir.substring(0, slash));
        } else {
            // Avoids a doubled slash when the current folder is /.
            showDir(currentDir.endsWith("/") ? currentDir + name : currentDir + "/" + name);
        }
    }

    public void doChoose(View clicked) {
        // The folder the chooser was opened on is exempt from the used list, so editing a pair may
        // keep its own folder.
        String opened = normalize(getIntent().getStringExtra("currentDir"));
        for (String used : usedDirs) {
            String dir = normalize(used);
            // For example, with /sdcard/Photos in use, choosing /sdcard/Photos/Trips is refused,
            // while /sdcard, which contains it, is accepted.
            if (!dir.equalsIgnoreCase(opened) && isInside(currentDir, dir)) {
                Toast.makeText(this, R.string.dirchooser_dir_used, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent data = new Intent();
        data.putExtra("selectedDir", currentDir);
        // Passed back unchanged, so the caller gets it together with the result.
        data.putExtra("selectedLocalDir", getIntent().getStringExtra("selectedLocalDir"));
        setResult(RESULT_OK, data);
        finish();
    }

    public void doCancel(View clicked) {
        if (cancelable) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        doCancel(null);
    }

    /** True when dir equals parent or lies inside it (paths compared without letter case). */
    private static boolean isInside(String dir, String parent) {
        String d = dir.toLowerCase(Locale.ROOT);
        String p = parent.toLowerCase(Locale.ROOT);
        // Appending a slash keeps /sdcard/Music2 from counting as inside /sdcard/Music; a parent
        // of / already ends in a slash, so every path lies inside it.
        return d.equals(p) || d.startsWith(p.endsWith("/") ? p : p + "/");
    }

    private static String normalize(String dir) {
        if (TextUtils.isEmpty(dir))
            return "/";
        // Strips trailing slashes but keeps / itself; an empty or null value becomes /.
        while (dir.length() > 1 && dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        return dir;
    }
}
