/*
 * Keeps at most one sync thread per process, in static fields shared by every service instance.
 * onStartCommand and the thread meet on the BackgroundService class monitor. A start sets
 * wakeRequested and notifies, and the thread sleeps on that monitor for up to SYNC_INTERVAL_MS
 * between rounds. The thread ends when the bootstrap job stops running, a stop is requested, or it
 * is interrupted.
 */
package com.elvonia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.bootstrap.BootstrapManager;
import app.config.Constants;
import sync.SyncHelper;
import sync.SyncManager;

/**
 * The background service the app's ServiceClass hands on to. Each start runs the background sync
 * on one thread named BACKGROUND_THREAD (the cookie store keeps that thread's cookies apart); a
 * start while that thread still runs does not start another, but wakes it from its wait, so that
 * the background sync runs again at once.
 */
public class BackgroundService extends Service {

    /**
     * Static, so a recreated service instance finds the running thread instead of starting a
     * second one.
     */
    private static Thread backgroundThread;
    /**
     * Per process: only the first thread runs the first-time sync, even if that thread ends and a
     * later start creates another.
     */
    private static boolean firstSyncDone = false;
    /**
     * Guarded by the class monitor. The flag is kept besides notifyAll so that a start arriving
     * mid-sync, while nobody is waiting, still skips the next wait.
     */
    private static boolean wakeRequested = false;
    /**
     * 2 × 60 × 1000 = 120000 ms, two minutes.
     */
    private static final long SYNC_INTERVAL_MS = 2 * 60 * 1000;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service is started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (BackgroundService.class) {
            if (backgroundThread != null && backgroundThread.isAlive()) {
                wakeRequested = true;
                BackgroundService.class.notifyAll();
            } else {
                backgroundThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The first run of the process also does the first-time sync; then the
                        // background sync repeats every two minutes (or when a start wakes it) until
                        // a stop is requested or the background job is no longer running.
                        if (!firstSyncDone && BootstrapManager.getInstance().isJobRunning() && !Constants.AppEnvFlags.stopRequested) {
                            firstSyncDone = true;
                            SyncManager.runFirstTimeSync();
                        }
                        while (BootstrapManager.getInstance().isJobRunning() && !Constants.AppEnvFlags.stopRequested) {
                            // Outside the sync window the round is skipped, but the loop still
                            // waits and checks again.
                            if (SyncHelper.isWithinSyncWindow())
                                SyncManager.runBackgroundSync();
                            synchronized (BackgroundService.class) {
                                try {
                                    // The wait is skipped when a wake arrived during the sync
                                    // round.
                                    if (!wakeRequested)
                                        BackgroundService.class.wait(SYNC_INTERVAL_MS);
                                } catch (InterruptedException e) {
                                    // Interruption ends the thread; the next start then creates a
                                    // new one, because isAlive is false.
                                    return;
                                }
                                // Cleared after every wait, timed out or woken, so one wake gives
                                // only one early round.
                                wakeRequested = false;
                            }
                        }
                    }
                }, "BACKGROUND_THREAD");
                backgroundThread.start();
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, which starts the
        // thread again.
        return START_STICKY;
    }
}
