package com.cylenex.dropsync;

/**
 * Runs on LocalFsMonitor's executor after the synced folders changed: rebuilds the watchers and
 * schedules the next sync (at the retry interval, as the last result was reset).
 */
class ResyncTask implements Runnable {
    private final LocalFsMonitor service;

    ResyncTask(LocalFsMonitor service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reloadWatchers();
        SyncService.scheduleNextSync(service);
    }
}
