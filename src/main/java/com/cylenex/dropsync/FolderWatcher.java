/*
 * Extends FileObserver, which watches a single directory, to a whole tree by giving each folder
 * its own FolderWatcher, with all of them sharing one path-to-watcher map. startWatching registers
 * a folder and recursively starts watchers for subfolders not yet in the map. onEvent starts
 * watchers for folders created or moved in, stops those for folders deleted or moved out, and
 * forwards every event with its full path to the shared FolderChangeListener. stopWatching on any
 * watcher stops it and every watcher beneath it.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Watches a folder and all its subfolders (one observer per folder, added and dropped as folders
 * come and go) and hands each change with its full path to the listener.
 */
class FolderWatcher extends FileObserver {
    private static final int EVENTS = CREATE | CLOSE_WRITE | MOVED_TO | DELETE | MOVED_FROM;

    private final String path;
    private final FolderChangeListener listener;
    /** Observers of the whole tree by folder path, shared by the root watcher and its subfolders' ones. */
    private final Map<String, FolderWatcher> tree;

    FolderWatcher(Context context, String path, FolderChangeListener listener) {
        // The root watcher creates the map that all its descendants share.
        this(path, listener, new HashMap<String, FolderWatcher>());
    }

    private FolderWatcher(String path, FolderChangeListener listener, Map<String, FolderWatcher> tree) {
        super(path, EVENTS);
        this.path = path;
        this.listener = listener;
        this.tree = tree;
    }

    @Override
    public void startWatching() {
        synchronized (tree) {
            tree.put(path, this);
            super.startWatching();
            File[] children = new File(path).listFiles();
            if (children == null)
                return;
            for (File child : children) {
                if (child.isDirectory() && !tree.containsKey(child.getPath()))
                    new FolderWatcher(child.getPath(), listener, tree).startWatching();
            }
        }
    }

    @Override
    public void stopWatching() {
        synchronized (tree) {
            for (Iterator<Map.Entry<String, FolderWatcher>> it = tree.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, FolderWatcher> e = it.next();
                // Matching on path + "/" keeps a sibling such as /a/bc running when /a/b stops.
                if (e.getKey().equals(path) || e.getKey().startsWith(path + "/")) {
                    e.getValue().stopSelf();
                    it.remove();
                }
            }
        }
    }

    private void stopSelf() {
        // Calls FileObserver's own stopWatching, bypassing the tree walk in the override.
        super.stopWatching();
    }

    @Override
    public void onEvent(int event, String name) {
        // Masks off flag bits outside ALL_EVENTS before the event is tested.
        event &= ALL_EVENTS;
        if (name == null || (event & EVENTS) == 0)
            return;
        String full = new File(path, name).getPath();
        if ((event & (CREATE | MOVED_TO)) != 0 && new File(full).isDirectory()) {
            synchronized (tree) {
                // The containsKey(path) check ignores events arriving after this watcher was
                // removed from the tree.
                if (tree.containsKey(path) && !tree.containsKey(full))
                    new FolderWatcher(full, listener, tree).startWatching();
            }
        } else if ((event & (DELETE | MOVED_FROM)) != 0) {
            FolderWatcher gone;
            synchronized (tree) {
                gone = tree.get(full);
            }
            // The watcher is looked up under the lock but stopped outside it, because stopWatching
            // takes the lock itself.
            if (gone != null)
                gone.stopWatching();
        }
        listener.onEvent(event, full);
    }
}
