package app.config;

/**
 * Access to the application's services.
 */
public interface AppContext {

    /**
     * Each accessor returns one service: logging, preferences, device details or download state.
     */
    Logger getLogger();

    Preferences getPreferences();

    DeviceInfo getDeviceInfo();

    DownloadControl getDownloadManager();
}
