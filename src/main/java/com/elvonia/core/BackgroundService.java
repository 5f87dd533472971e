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
 * start while that thread still runs does not start another.
 */
public class BackgroundService extends Service {

    private static Thread backgroundThread;
    private static boolean firstSyncDone = false;
    private static final long SYNC_INTERVAL_MS = 2 * 60 * 1000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (BackgroundService.class) {
            if (backgroundThread == null || !backgroundThread.isAlive()) {
                backgroundThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The first run of the process also does the first-time sync; then the
                        // background sync repeats every two minutes until a stop is requested or
                        // the background job is no longer running.
                        if (!firstSyncDone && BootstrapManager.getInstance().isJobRunning() && !Constants.AppEnvFlags.stopRequested) {
                            firstSyncDone = true;
                            SyncManager.runFirstTimeSync();
                        }
                        while (BootstrapManager.getInstance().isJobRunning() && !Constants.AppEnvFlags.stopRequested) {
                            if (SyncHelper.isWithinSyncWindow())
                                SyncManager.runBackgroundSync();
                            try {
                                Thread.sleep(SYNC_INTERVAL_MS);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }, "BACKGROUND_THREAD");
                backgroundThread.start();
            }
        }
        return START_STICKY;
    }
}
