/*
 * Handles connectivity-change broadcasts by triggering a sync check through
 * PowerSourceMonitor.triggerSync. When debug logging is on, it first logs the broadcast's extras
 * and the current active network. The intent passed on is null, so the battery state is then read
 * from the system rather than from this broadcast.
 */
package com.cylenex.dropsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import c.t.ds.AppLog;

public class NetworkStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras and the network lookup are read only for logging, so they are skipped unless
        // debug output is enabled.
        if (AppLog.isDebugEnabled()) {
            String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            AppLog.debug("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}",
                    extraInfo, reason, noConnectivity, isFailover);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);

            // Null when the device has no active network.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                String state = stateName(activeNetworkInfo.getState());
                AppLog.debug("Active network: type: {} state: {} ({})", activeNetworkInfo.getTypeName(), state,
                        activeNetworkInfo.toString());
            } else {
                AppLog.debug("Active network: none");
            }
        }

        // Runs for every broadcast, whether or not debug logging is on.
        PowerSourceMonitor.triggerSync(context, null);
    }

    /**
     * Turns a network state into a readable label for the log; any state not listed becomes
     * "Unknown".
     */
    private String stateName(NetworkInfo.State state) {
        String result;
        switch (state) {
            case CONNECTED:
                result = "Connected";
                break;
            case CONNECTING:
                result = "Connecting";
                break;
            case DISCONNECTED:
                result = "Disconnected";
                break;
            case DISCONNECTING:
                result = "Disconnecting";
                break;
            case SUSPENDED:
                result = "Suspended";
                break;
            default:
                result = "Unknown";
        }
        return result;
    }
}
