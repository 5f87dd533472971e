/*
 * Interface for reading and changing download state per file path. It also has checks for the
 * whole app: global pause, stop, network blocking, and whether any download is still active.
 */
package app.config;

/**
 * Download state management.
 */
public interface DownloadControl {

    boolean isInProgress(String filePath);

    boolean isQueued(String filePath);

    void setDownloadState(String filePath, String state);

    void cancelDownload(String filePath);

    void resumeDownload(String filePath);

    void removeDownload(String filePath);

    /**
     * This is a global pause, unlike the per-file isDownloadPaused; segment downloads stop on
     * either one.
     */
    boolean isPaused();

    boolean isCancelled(String filePath);

    boolean isDownloadPaused(String filePath);

    boolean isStopped();

    boolean isNetworkBlocked(boolean retry);

    boolean hasActiveDownloads();
}
