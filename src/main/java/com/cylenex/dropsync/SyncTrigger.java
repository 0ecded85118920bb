package com.cylenex.dropsync;

/** What started a sync run; sent to SyncService as a Serializable extra. */
public enum SyncTrigger {
    MANUAL_SYNC, SCHEDULED_SYNC, INSTANT_UPLOAD_SYNC
}
