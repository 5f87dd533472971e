/*
 * Fills its static fields in onCreate. A lifecycle callback keeps activity up to date: it records
 * each created BrowserShell and clears it when that same one is destroyed. The other fields are
 * plain static holders written by setters and read by getters. Nothing ties them to the
 * Application instance, so they last as long as the process and start as 0 or null until set.
 */
package com.elvonia.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elvonia.core.webshell.BrowserShell;

import org.json.JSONObject;

/**
 * The app's Application. Holds, statically, what the rest of the tree reads before or outside
 * any activity: the application context, the main BrowserShell activity, and the numbers the
 * launcher activity hands in (database version, loader GIF, notification icons) before its base
 * onCreate runs.
 */
public class CoreApplication extends Application {

    private static CoreApplication instance;
    /**
     * getAppContext falls back to instance until onCreate or setAppContext fills this.
     */
    private static Context appContext;
    /**
     * The main BrowserShell activity, not the top one. It is set as soon as that activity is
     * created, so it is already there while BrowserShell builds its UI.
     */
    private static Activity activity;
    private static int databaseVersion;
    private static int loader;
    private static int notifIcon;
    private static int launcherIcon;
    private static int notificationColor;
    private static JSONObject localCodes;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                // Only BrowserShell instances are recorded; a BrowserShell created later replaces
                // an earlier one.
                if (created instanceof BrowserShell)
                    activity = created;
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Compared by identity. Destroying any other activity, including an earlier
                // BrowserShell that was already replaced, leaves the field alone.
                if (destroyed == activity)
                    activity = null;
            }
        });
    }

    public static CoreApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Returns null only while neither onCreate nor setAppContext has run.
        return appContext != null ? appContext : instance;
    }

    public static void setAppContext(Context context) {
        // The application context is kept when there is one, so storing it does not keep an
        // activity alive; a null context throws here.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static int getDatabaseVersion() {
        return databaseVersion;
    }

    public static void setDatabaseVersion(int version) {
        databaseVersion = version;
    }

    /**
     * 0 means no loader GIF; LoaderDialogManager then shows a plain progress dialog.
     */
    public static int getLoaderResourceDrawable() {
        return loader;
    }

    public static void setLoader(int resourceId) {
        loader = resourceId;
    }

    /**
     * 0 means the default notification icon.
     */
    public static int getNotifIcon() {
        return notifIcon;
    }

    public static void setNotifIcon(int resourceId) {
        notifIcon = resourceId;
    }

    public static void setlauncherIcon(int resourceId) {
        launcherIcon = resourceId;
    }

    /**
     * A colour resource id; 0 leaves the notification colour unset.
     */
    public static int getNotificationColor() {
        return notificationColor;
    }

    /**
     * Stored locale code to language code, as read from the content database.
     */
    public static JSONObject getLocalCodes() {
        return localCodes;
    }

    public static void setLocaleCodes(JSONObject codes) {
        // Stored as given, so later changes to the same JSONObject show through getLocalCodes.
        localCodes = codes;
    }
}
