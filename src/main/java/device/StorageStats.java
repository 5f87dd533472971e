/*
 * Reads the total and free bytes of the data partition through StatFs and formats them as whole
 * megabytes.
 */
package device;

import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the device's internal storage (the data partition), for the device details in crash
 * and support reports, in megabytes, e.g. "1024 MB".
 */
public abstract class StorageStats {

    public static String getTotalInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Integer division truncates, so 1,572,863 bytes gives "1 MB".
        return (stat.getTotalBytes() / (1024 * 1024)) + " MB";
    }

    public static String getAvailableInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (stat.getAvailableBytes() / (1024 * 1024)) + " MB";
    }
}
