/*
 * Keeps the battery state in SyncSettings up to date and drives auto-sync scheduling. As a started
 * service it keeps a BatteryChangedReceiver registered from onCreate to onDestroy. triggerSync is
 * the entry point used by broadcasts such as NetworkStateMonitor. When auto sync is enabled it
 * starts local file monitoring, stores the plugged-in flag and battery level, schedules syncs, and
 * starts this service if power checking is enabled. When power checking is off, readBatteryState
 * stops the service once auto sync is off or the dashboard is not resumed.
 */
package com.cylenex.dropsync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import c.t.ds.AppLog;

public class PowerSourceMonitor extends Service {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private BroadcastReceiver batteryReceiver;

    @Override
    public void onCreate() {
        batteryReceiver = new BatteryChangedReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system restarts the service after killing it and the battery receiver
        // comes back.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    private static void startMonitoringIfEnabled(Context context) {
        if (SyncSettings.getInstance(context).isPowerCheckEnabled()) {
            AppLog.info("Ensure power source monitoring service is running");
            context.startService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    private static void stopMonitoring(Context context) {
        // Stops when auto sync is off, or when auto sync is on but the dashboard is not resumed.
        if (!SyncSettings.getInstance(context).isAutoSyncEnabled() || !MainActivity.isDashboardResumed()) {
            // stop the monitoring service if auto sync is disabled OR there is no UI active
            AppLog.info("Stop power source monitoring service");
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    static void checkPowerSource(Context context) {
        updatePowerSourceState(context, false);
    }

    /**
     * Does nothing unless auto sync is enabled. The battery state is stored before the two
     * scheduling calls run.
     */
    public static void triggerSync(Context context, Intent intent) {
        SyncSettings settings = SyncSettings.getInstance(context);
        if (settings.isAutoSyncEnabled()) {
            LocalFsMonitor.start(context);

            readBatteryState(context, intent, false);
            SyncService.scheduleNextSync(context);
            SyncService.scheduleInstantUploadIfPossible(context);

            startMonitoringIfEnabled(context);
        }
    }

    public static void updatePowerSourceState(Context context, boolean quiet) {
        readBatteryState(context, null, quiet);
    }

    private static void readBatteryState(Context context, Intent intent, boolean quiet) {
        SyncSettings settings = SyncSettings.getInstance(context);
        if (settings.isPowerCheckEnabled()) {
            boolean pluggedIn = true;
            int batteryLevel = 100;

            if (intent == null) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // A null receiver only returns the current sticky battery broadcast without
                // registering anything; the application context is used for the call.
                intent = context.getApplicationContext().registerReceiver(null, filter);
            }

            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (!quiet) {
                    AppLog.info("Power source: Intent.ACTION_BATTERY_CHANGED EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}",
                            plugged, level, scale);
                }
                // A missing plugged extra reads as -1, which counts as plugged in; only 0 means on
                // battery.
                pluggedIn = (plugged != 0);
                // Level 45 on scale 50 gives 90. A missing or non-positive scale, or a negative
                // level, falls back to 100.
                batteryLevel = scale > 0 && level >= 0 ? level * 100 / scale : 100;
            } else {
                if (!quiet) {
                    AppLog.error("Power source: cannot obtain Intent.ACTION_BATTERY_CHANGED");
                }
            }

            // Defaults of plugged in and 100 percent remain when no battery broadcast could be
            // read.
            SyncSettings.setPluggedIn(pluggedIn);
            SyncSettings.setBatteryLevel(batteryLevel);
        } else {
            if (!quiet) {
                AppLog.info("Power source: user disabled power source check");
            }
            stopMonitoring(context);
        }
    }
}
