/*
 * A lazily created singleton that sends the version request once per process and caches the reply
 * for every later caller.
 */
package app.update;

import app.config.AppConfig;
import app.config.HttpHelper;

/**
 * The app-version check against config version_url. Its answer also carries the texts the sync
 * dialog shows (localized_text.getting_ready.<lang>).
 */
public class AppUpdater {

    private static AppUpdater instance;
    private String updateResponse;

    public static synchronized AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    /**
     * The version check's answer, fetched on the first call; "" when no version_url is set.
     */
    public synchronized String getUpdateResponse() {
        // Null marks "not fetched yet". The empty reply for a missing URL is cached too, so the
        // config is read only once.
        if (updateResponse == null) {
            String versionUrl = AppConfig.getInstance().getValue("version_url");
            // The request runs while holding the instance lock, so concurrent callers wait for the
            // one fetch instead of sending their own.
            updateResponse = versionUrl == null || versionUrl.length() == 0 ? "" : new HttpHelper().getRequest(versionUrl).getMessage();
        }
        return updateResponse;
    }
}
