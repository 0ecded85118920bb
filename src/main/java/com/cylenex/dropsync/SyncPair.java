/*
 * Mutable value holder for one folder pairing: the local path, the Dropbox path, an enabled flag
 * and a sync method code from SyncMethods. It has no equals or hashCode, so lists and comparisons
 * match pairs by reference.
 */
package com.cylenex.dropsync;

/**
 * A local folder kept in sync with a Dropbox folder. Plain object: pairs are told apart by identity.
 */
public class SyncPair {
    private String localDir;
    private String dropboxDir;
    private boolean enabled;
    private int syncMethod;

    /**
     * A new pair from this constructor starts enabled and set to two-way sync.
     */
    public SyncPair(String localDir, String dropboxDir) {
        this(localDir, dropboxDir, true, SyncMethods.TWO_WAY);
    }

    /**
     * syncMethod is stored unchecked. Codes outside SyncMethods are shown as two-way by
     * SyncMethods.toPosition.
     */
    public SyncPair(String localDir, String dropboxDir, boolean enabled, int syncMethod) {
        this.localDir = localDir;
        this.dropboxDir = dropboxDir;
        this.enabled = enabled;
        this.syncMethod = syncMethod;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getDropboxDir() {
        return dropboxDir;
    }

    public void setDropboxDir(String dropboxDir) {
        this.dropboxDir = dropboxDir;
    }

    public int getSyncMethod() {
        return syncMethod;
    }

    public void setSyncMethod(int syncMethod) {
        this.syncMethod = syncMethod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
