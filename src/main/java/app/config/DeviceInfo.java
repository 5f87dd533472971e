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

    String getManufacturer();

    String getDeviceModel();

    String getDeviceName();

    String getMacAddress();

    boolean hasPermission(String permission);

    /**
     * HttpHelper stores this in AppConfig as useragentdetail on every URL it builds.
     */
    String getUserAgent();

    boolean isNetworkAvailable();

    boolean isTablet();

    String getAppVersion();

    String getOsVersion();

    String getOsName();

    boolean isOnline();

    String getLocalPath(String contentFolder);

    void setStoragePath(String path);

    File getStorageDir();

    String getLocale();

    void saveDownloadInfo(String url, String state, String filePath, String title);

    /**
     * HttpHelper calls this just before each range download.
     */
    void clearDownloads();

    void showNotification(String message, String url, String title);

    void setLastUrl(String url);

    void removeFile(String filePath);

    boolean isLoggedIn();

    boolean isRooted();
}
