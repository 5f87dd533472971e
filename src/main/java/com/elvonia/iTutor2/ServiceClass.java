/*
 * Start handler that prepares the same database version and configuration that MainActivity uses.
 * It runs bootstrap initialization and applies the encryption key between the config writes, then
 * delegates to BackgroundService.
 */
package com.elvonia.iTutor2;

import android.content.Intent;

import com.elvonia.core.BackgroundService;
import com.elvonia.core.CoreApplication;

import app.bootstrap.BootstrapManager;

public class ServiceClass extends BackgroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MainActivity mainActivity = new MainActivity();
        CoreApplication.setDatabaseVersion(mainActivity.getDBVersion());
        BootstrapManager.getInstance().initialize(getApplicationContext());
        mainActivity.initializeconfig();
        BootstrapManager.getInstance().applyEncryptionKey();
        mainActivity = null;
        MainActivity mainActivity1 = new MainActivity();
        mainActivity1.initializeconfig();
        mainActivity1 = null;
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks Android to restart the service after the system kills it.
        return START_STICKY;
    }
}
