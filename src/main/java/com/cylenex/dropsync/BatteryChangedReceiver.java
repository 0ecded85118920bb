package com.cylenex.dropsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by PowerSourceMonitor for ACTION_BATTERY_CHANGED: a power change may allow or stop autosync.
 */
class BatteryChangedReceiver extends BroadcastReceiver {

    BatteryChangedReceiver(PowerSourceMonitor monitor) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerSourceMonitor.triggerSync(context, intent);
    }
}
