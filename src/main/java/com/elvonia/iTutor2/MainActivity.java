/*
 * Launcher activity that sets up shared application state before and after the base activity's own
 * setup. onCreate hands resource ids and the database version to CoreApplication, then runs the
 * base onCreate. It then resolves an SD card document root and, if the platform initializes,
 * attaches a JavaScript bridge and writes config values. onNewIntent processes dynamic links and
 * passes https links for the two known hosts to the share handler.
 */
package com.elvonia.iTutor2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.CoreActivity;
import com.elvonia.core.activity.DynamicLinkHandler;

import java.io.File;
import java.util.Map;

import app.storage.StorageUtils;
import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.FileManager;

public class MainActivity extends CoreActivity {

    private static final String PRODUCTION_URL = "https://learn.lessons.example";
    private static final String STAGING_URL = "https://staging.learn.lessons.example";
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Reported to CoreApplication through getDBVersion and written into config as the string "10"
     * under database_version.
     */
    static final int DATABASE_VERSION = 10;

    protected static int getDBVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Writes fixed entries into the AppConfig singleton. onCreate calls it only after
     * initializePlatform succeeds, and ServiceClass calls it without a running activity.
     */
    protected static void initializeconfig() {
        AppConfig.getInstance().putValue("mail_db_password", "<MAIL_DB_PASSWORD>");
        AppConfig.getInstance().putValue("dump_db_password", "<DUMP_DB_PASSWORD>");
        AppConfig.getInstance().putValue("PATH_ENCODE", "true");
        AppConfig.getInstance().putValue("package", "com.elvonia.iTutor2");
        AppConfig.getInstance().putValue("database_version", String.valueOf(getDBVersion()));
        AppConfig.getInstance().putValue("regexternaldrive", "false");
    }

    /*Retrieve sdcard path*/
    private void setSDcardPath() {
        Map<String, File> externalLocations = StorageUtils.getExternalStorageVolumes();
        if(externalLocations.containsKey("externalSdCard")) {
            // Builds volume/package name/Application; for example, a volume at /storage/card gives
            // /storage/card/<package>/Application.
            String sdcardpath = externalLocations.get("externalSdCard").getAbsolutePath() + File.separator + CoreApplication.getAppContext().getPackageName() + File.separator + "Application";
            AppConfig.getInstance().putValue("sdcarddocumentroot", sdcardpath);
            LogHolder.getLogger().getLogger().logError("sdcarddocumentroot in default function" + sdcardpath);
        }
        // This check runs after the volume check, so a non-empty saved preference replaces the
        // detected volume path under the same key.
        if(LogHolder.getLogger().getPreferences().getString("sdcarddocumentroot").length() > 0) {
            String sdcardpathpref = LogHolder.getLogger().getPreferences().getString("sdcarddocumentroot") + File.separator + CoreApplication.getAppContext().getPackageName() + File.separator + "Application";
            AppConfig.getInstance().putValue("sdcarddocumentroot", sdcardpathpref);
            LogHolder.getLogger().getLogger().logError("sdcarddocumentroot pref " + sdcardpathpref);
        }
    }
    /**
     onCreate will be invoked when APP_NAME is clicked on Launcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resource ids, loader, icons and theme are all set before super.onCreate, so they are in
        // place when the base class's onCreate runs; setTheme has to come before any views are
        // created.
        CoreApplication.setDatabaseVersion(getDBVersion());
        splashScreen = R.layout.splash_screen;
        report_btn = R.id.reportBtn;
        splash_tag = R.string.splash_tag;
        loaderResourceDrawable = R.raw.loader;
        CoreApplication.setLoader(loaderResourceDrawable);
        setTheme(android.R.style.Theme_NoTitleBar);
        CoreApplication.setNotifIcon(R.drawable.ic_stat_notification);
        CoreApplication.setlauncherIcon(R.drawable.ic_launcher);
        super.onCreate(savedInstanceState);
        setSDcardPath();

        try {
            // The bridge and config are applied only when platform initialization returns true;
            // any exception is logged by its message and onCreate goes on.
            if(super.initializePlatform()) {
                // Page scripts reach the WebBridge object under the global name Client.
                getWebview().addJavascriptInterface(new WebBridge(), "Client");
                MainActivity.initializeconfig();
                super.doPostPlatformInitActions();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(e.getMessage());
        }

        try {
            String SDK_INT = LogHolder.getLogger().getDeviceInfo().getVersion();
            // Runs only while the delete_documentroot preference is null or empty and the reported
            // version equals "95". Storing "false" afterwards makes the preference non-empty, so
            // later launches skip the deletion.
            if(CommonUtils.isNullOrEmptyValue(LogHolder.getLogger().getPreferences().getString("delete_documentroot")) && SDK_INT.equalsIgnoreCase("95")) {
                FileManager.deleteFile(AppConfig.getInstance().getValue("documentroot"));
                LogHolder.getLogger().getPreferences().putString("delete_documentroot", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        try {
            DynamicLinkHandler dynamicLinkHandler = new DynamicLinkHandler();
            // The dynamic link lookup runs first. If it or the share handling throws,
            // super.onNewIntent is skipped and only the error is logged.
            dynamicLinkHandler.retrieveDynamicLink(intent);

            String intentPath = intent.getDataString();
            if(intentPath != null && isAppLink(intentPath)) {
               handleShareIntent(intentPath);
            }
            super.onNewIntent(intent);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " onNewIntent " + e.getMessage());
        }
    }

    private static boolean isAppLink(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(PRODUCTION_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(STAGING_URL).getHost());
    }

}
