/*
 * Handles incoming push messages and token refreshes: a message's "action" value either makes sure
 * monitoring is running and runs the sync watchdog check, or starts a manual sync, and each new
 * token is logged, saved and persisted.
 */
package com.cylenex.autosync.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cylenex.autosync.app.AppGlobals
import com.cylenex.autosync.app.SyncService
import com.cylenex.autosync.monitor.MonitoringService
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.SyncWatchdog
import tt.AppLog

class FirebaseMessageService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        AppLog.log("FirebaseMessageService.onMessageReceived: {}", data)
        // Messages with no action key, and any action other than the two below, are only logged.
        val action = data["action"] ?: return
        if (action == "check_services") {
            MonitoringService.ensureRunning()
            SyncWatchdog.check()
        } else if (action == "sync") {
            // Trigger an immediate sync if none is already running
            val state = SyncState.current()
            if (!state.isRunning && !state.isQueued) {
                SyncService.start(SyncMode.MANUAL_SYNC, 999)
            }
        }
    }

    override fun onNewToken(token: String) {
        // The superclass call runs before the token is logged and stored.
        super.onNewToken(token)
        AppLog.log("FirebaseMessageService.onNewToken: {}", token)
        AppGlobals.save(token)
        AppGlobals.persist()
    }

    companion object
}
