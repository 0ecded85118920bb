/*
 * Receives network-change broadcasts and, when logging is enabled, logs the intent's connectivity
 * extras and the active network's type, subtype, roaming flag and state. After that it always
 * hands off to PowerSourceMonitor.handleStateChange, whether or not anything was logged.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.tools.toolkit.ErrorLogger;

public class NetworkStateMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The whole diagnostic block, including the ConnectivityManager lookup, is skipped when
        // logging is off, so the only work left is the final hand-off.
        if (ErrorLogger.isLoggable()) {
            String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            ErrorLogger.log("Network changed: extraInfo={}; reason={}; noConnectivity={}, isFailover={}",
                extraInfo, reason, intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false), isFailover);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, and that case is logged
            // as none instead of being dereferenced.
            if (networkInfo != null) {
                String networkState = describeState(networkInfo.getState());

                ErrorLogger.logDetails("Active network: type={}({}), subType={}({}), isRoaming={}, state={}",
                    networkInfo.getTypeName(), networkInfo.getType(),
                    networkInfo.getSubtypeName(), networkInfo.getSubtype(), networkInfo.isRoaming(), networkState);

            } else {
                ErrorLogger.log("Active network: none");
            }
        }
        // This call sits outside the logging check, so it runs for every broadcast even when
        // logging is disabled.
        PowerSourceMonitor.handleStateChange(context, null);
    }

    /**
     * Maps a NetworkInfo.State to a readable label. Any state not listed, such as UNKNOWN, falls
     * to the default and becomes Unknown.
     */
    private String describeState(NetworkInfo.State state) {
        String networkState;
        switch (state) {
            case CONNECTED:
                networkState = "Connected";
                break;
            case CONNECTING:
                networkState = "Connecting";
                break;
            case DISCONNECTED:
                networkState = "Disconnected";
                break;
            case DISCONNECTING:
                networkState = "Disconnecting";
                break;
            case SUSPENDED:
                networkState = "Suspended";
                break;
            default:
                networkState = "Unknown";
        }
        return networkState;
    }
}
