package com.cylenex.dropsync;

/**
 * Runs on LocalFsMonitor's executor: rebuilds the folder watchers.
 */
class ReloadWatchersTask implements Runnable {
    private final LocalFsMonitor service;

    ReloadWatchersTask(LocalFsMonitor service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reloadWatchers();
    }
}
