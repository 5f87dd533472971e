/*
 * Keeps one long-lived thread that wakes every POLL_INTERVAL and reads the queue. When rows are
 * pending, it downloads them through a fresh fixed pool before sleeping again. A round ends only
 * when every row in it is done, so the next queue read never overlaps the previous round.
 */
package app.common;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants;
import app.config.DownloadControl;
import app.config.FileManager;

/**
 * Runs the "filedownload" queue in the background. One queue thread polls the table every few
 * seconds and hands each pending row to a pool of downloadmaxthread threads, which fetch it through
 * FileManager.downloadFile. Nothing runs while the stop flag or the global pause is set; paused
 * rows are left out by getAllFilesToBeDownloaded, and rows removed by a cancel are skipped.
 */
public class BackgroundDownloader {

    private static final String TAG = "BackgroundDownloader";

    /**
     * Pause between two looks at the queue.
     */
    private static final long POLL_INTERVAL = 5000L;

    /**
     * Created lazily; getInstance is synchronized, so concurrent callers get the same object.
     */
    private static BackgroundDownloader instance;
    private Thread queueThread;

    public static synchronized BackgroundDownloader getInstance() {
        if (instance == null) {
            instance = new BackgroundDownloader();
        }
        return instance;
    }

    /**
     * Starts the queue thread once; later calls find it running. The worker needs no context of
     * its own.
     */
    public synchronized void init(Context context) {
        // A queue thread that has died is replaced by a new one on the next init.
        if (queueThread != null && queueThread.isAlive()) {
            return;
        }
        queueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runQueue();
            }
        });
        queueThread.setName(TAG);
        queueThread.setDaemon(true);
        queueThread.start();
    }

    private void runQueue() {
        while (true) {
            try {
                if (!Constants.AppEnvFlags.stopRequested && !LogHolder.getLogger().getDownloadManager().isPaused()) {
                    downloadPendingFiles();
                }
            } catch (Exception e) {
                // An exception from a round is only logged; the loop still sleeps and polls again.
                LogHolder.getLogger().getLogger().logError(TAG + " runQueue " + e.getMessage());
            }
            try {
                // An interrupt during the sleep is the only exit from this loop.
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Downloads the rows pending now, downloadmaxthread at a time, and returns when all are done.
     */
    private void downloadPendingFiles() throws Exception {
        JSONArray files = FileManager.getAllFilesToBeDownloaded();
        if (files.length() == 0) {
            return;
        }
        // The pool size is read each round, so a change to downloadmaxthread applies from the next
        // poll. For example, 3 threads and 10 rows run 3 at a time.
        ExecutorService pool = Executors.newFixedThreadPool(getThreadCount());
        for (int i = 0; i < files.length(); i++) {
            final JSONObject file = files.getJSONObject(i);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    downloadFile(file);
                }
            });
        }
        // shutdown still lets queued rows run; awaitTermination then blocks until all of them
        // finish.
        pool.shutdown();
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    private void downloadFile(JSONObject file) {
        try {
            String localUrl = file.getString("local_url");
            DownloadControl state = LogHolder.getLogger().getDownloadManager();
            // State is read again here, as it may have changed since the queue was read. A
            // cancelled file no longer has its row ("-1").
            if (Constants.AppEnvFlags.stopRequested || state.isPaused() || state.isDownloadPaused(localUrl)
                    || FileManager.getDownloadStatus(localUrl).equals("-1")) {
                return;
            }
            // Failures of one file are logged here and do not affect the other rows of the round.
            FileManager.downloadFile(file.getString("server_url"), localUrl, file.getString("id"));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " downloadFile " + e.getMessage());
        }
    }

    /**
     * downloadmaxthread from config, 1 when it is not a positive number.
     */
    private static int getThreadCount() {
        try {
            int count = Integer.parseInt(AppConfig.getInstance().getValue("downloadmaxthread").trim());
            // "0" or "-2" gives 1, and text that is not a number throws and also gives 1.
            return count > 0 ? count : 1;
        } catch (Exception e) {
            return 1;
        }
    }
}
