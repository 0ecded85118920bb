/*
 * Extends MonitoringService: the constructor passes one extra value to d(), and each start command
 * runs the parent's handling first, then sets a flag and returns the parent's result unchanged.
 */
package com.cylenex.autosync.monitor;

import android.content.Intent;

import tt.bd;
import tt.d32;
import tt.ib2;

/**
 * Variant of MonitoringService for WiFi name access.
 */
@d32
public final class MonitoringServiceWithWifiNameAccess extends MonitoringService {

    public MonitoringServiceWithWifiNameAccess() {
        super();
        d().b(bd.a.b());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final int startResult = super.onStartCommand(intent, flags, startId);
        // Runs only after the parent has handled the intent.
        v.b().set(true);
        ib2.a_4.b(213);
        return startResult;
    }
}
