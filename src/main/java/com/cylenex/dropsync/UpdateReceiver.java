/*
 * Broadcast receiver that, whenever it receives its intent, logs the event and asks AppUtils to
 * relaunch the app's background services.
 */
package com.cylenex.dropsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.t.ds.AppLog;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	// relaunch services in case a version update happened
	AppLog.info("Dropsync app updated, we need to relaunch monitoring services and scheduler");
	AppUtils.relaunchServices(context);
    }
}
