package app.config;

import java.io.File;

/**
 * Device information and operations.
 */
public interface DeviceInfo {

    /**
     * HttpHelper sends this value as both macaddress and deviceid.
     */
    String getDeviceId();

    String getRequestedUrl();

    String getVersion();

    String getDeviceName();

    String getBasePath();

    boolean hasPermission(String permission);

    /**
     * HttpHelper stores this in AppConfig as useragentdetail on every URL it builds.
     */
    String getUserAgent();

    boolean isNetworkAvailable();

    boolean isConnected();

    String getAppVersion();

    String getOsVersion();

    String getPrivateIp();

    boolean isOnline();

    String getLocalPath(String contentFolder);

    void showMessage(String path);

    File getStorageDir();

    String getLocale();

    void saveDownloadInfo(String url, String state, String filePath, String title);

    /**
     * HttpHelper calls this just before each range download.
     */
    void clearDownloads();

    void showNotification(String message, String url, String title);

    void setRequestedUrl(String url);

    void removeFile(String filePath);

    boolean isLoggedIn();

    boolean isRooted();

    /**
     * True when the user has turned off notifications for the app.
     */
    boolean isNotificationDisabled();

    /**
     * True when the current user was blocked (ContentStore "blocked_users").
     */
    boolean isUserBlocked();

    /**
     * The licence key from config (license_key), or "".
     */
    String getLicenseKey();
}
