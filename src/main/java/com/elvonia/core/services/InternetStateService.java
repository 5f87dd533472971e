/*
 * Keeps a static offline flag that a DNS lookup refreshes every minute, and runs a user session
 * check every five minutes when that sync is enabled. Both tasks share one single-thread
 * scheduler, created in onCreate and shut down in onDestroy, so a slow lookup delays the session
 * task. Other code reads the flag through isInternetAvailable or forces an immediate recheck with
 * refreshInternetState.
 */
package com.elvonia.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sync.SyncManager;
import sync.UserSessionSync;

import app.config.CommonUtils;

public class InternetStateService extends Service {
    /**
     * Starts as false, so isInternetAvailable reports true until the first check has run.
     */
    private static boolean offline;
    private ScheduledExecutorService scheduler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Executor for scheduling background tasks
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // background task - every 1 minute
            scheduler.scheduleAtFixedRate(() -> runInternetCheck(), 0, 1, TimeUnit.MINUTES);
            // background task - every 5 minutes
            scheduler.scheduleAtFixedRate(() -> runSessionSync(), 0, 5, TimeUnit.MINUTES);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdown lets a task that is already running finish but cancels all future periodic
            // runs.
            scheduler.shutdown();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public static boolean isInternetAvailable() {
        return !offline;
    }

    /**
     * Any exception during lookup sets the state to offline.
     */
    public static boolean refreshInternetState() {
        try {
            // A failed lookup throws, for example UnknownHostException, and the catch marks the
            // state offline. The resolved host name is then checked again through CommonUtils.
            InetAddress address = InetAddress.getByName("www.google.com");
            String hostName = address.getHostName();
            boolean canResolve = CommonUtils.isHostResolvable(hostName);
            if (!canResolve) {
                offline = true;
            } else {
                offline = false;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            offline = true;
        }
        // The return value is the offline flag, so true means no connection, the opposite of
        // isInternetAvailable.
        return offline;
    }

    private static void runInternetCheck() {
        // A periodic task that throws is never scheduled again, so each run catches everything to
        // keep the schedule alive.
        try {
            refreshInternetState();
        } catch (Exception exc) {
            // Internet check failed
        }
    }

    private static void runSessionSync() {
        // The same catch keeps the five-minute schedule running when a session check throws.
        try {
            if(SyncManager.isSyncEnabled("user_session_sync")) {
                UserSessionSync.checkUserSession();
            }
        } catch (Exception exc) {
            // Session sync failed
        }
    }

}
