/*
 * Drains the pending event queue one event at a time, handing each to a SyncProcessor for download
 * and, when the queue yields an empty string, asking FormSync to download all forms. init must run
 * first because it sets the static user id and logger that syncEvents reads. The static
 * backgroundMode flag picks the queue and is passed on to the processor and the form download.
 */
package app.sync2;

import app.config.AppConstants;
import app.config.Constants;
import app.config.Logger;
import app.form.FormSync;
import app.form.PendingEventQueue;
import app.db.DatabaseManager;
import app.LogHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

    private static SyncManager instance = null;
    private final Object lock = new Object();
    public static boolean backgroundMode = false;
    private static Logger logger;
    private SyncProcessor eventProcessor;
    private int processedCount = 0;
    /**
     * Pause in milliseconds after each downloaded event; static, so shared by all callers, and put
     * back to 5000 when a run leaves the loop.
     */
    private static long retryDelay = 5000;
    private static String userId;
    private static final String logTag = "c";

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public static boolean isBackgroundMode() {
        return backgroundMode;
    }

    public static void setBackgroundMode(boolean background) {
        backgroundMode = background;
    }

    /**
     * init.
     */
    public void init() {
        userId = LogHolder.getLogger().getPreferences().getUid();
        logger = LogHolder.getLogger().getLogger();
        if (AppConstants.skipAutoSync)
            return;
        instance.syncEvents();
    }

    /**
     * Gets processed count.
     *
     * @return the processed count
     */
    public int getProcessedCount() {
        return processedCount;
    }

    /**
     * Sync events.
     */
    public void syncEvents() {
        if (eventProcessor == null)
            eventProcessor = new SyncProcessor();
        JSONObject failedEvent = null;
        // Holding the instance monitor keeps two threads from draining the queue through the same
        // instance at once; a second caller waits until the first run ends.
        synchronized (this) {

            boolean isAllFormDownloadStarted = false;
            String evtStr;
            JSONObject evtObj;
            do {
                // The mode is read again on every pass, so changing it mid-run switches queues at
                // the next event.
                if (backgroundMode)
                    evtStr = PendingEventQueue.nextBackgroundEvent();
                else
                    evtStr = PendingEventQueue.nextEvent();

                // These early returns skip the retry-delay reset and the final log below.
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                if (DatabaseManager.getInstance().isCurrentDbPending())
                    return;

                try {
                    if (evtStr.length() > 0) {
                        evtObj = new JSONObject(evtStr);
                        failedEvent = evtObj;
                        String eName = evtObj.getString("name");

                        if (eName.startsWith("sync")) {
                            if (Constants.AppEnvFlags.stopRequested)
                                return;
                            // In a do-while, continue jumps to the loop test, so a sync event is
                            // passed over and the next one fetched.
                            continue;
                        }

                        // Only another user's objectsmodified events are removed here; every
                        // event, including those, is still downloaded.
                        if (eName.contains("objectsmodified") && !eName.equals("objectsmodified-" + userId))
                            PendingEventQueue.removeEvent(evtObj.getString("id"));
                        eventProcessor.download(evtObj, backgroundMode);
                        processedCount += 1;
                        Thread.sleep(retryDelay);
                    } else {
                        isAllFormDownloadStarted = FormSync.downloadAllForms(backgroundMode);
                    }
                    // a stop request ends the loop after the current event
                    if (Constants.AppEnvFlags.stopRequested) {
                        isAllFormDownloadStarted = false;
                        evtStr = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.logError(SyncManager.logTag + " invalid json " + e.getMessage());
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    logger.logError(SyncManager.logTag + " invalid json " + e.getMessage());
                    break;
                }
            }
            while (evtStr != null && evtStr.length() > 0 || isAllFormDownloadStarted);
            setRetryDelay(5000);
        }
        // Logs the last event parsed, after a break or normal end but not after an early return.
        if (failedEvent != null) {
            logger.logError(failedEvent.toString());
        }
    }

    /**
     * Sets retry delay.
     *
     * @param retryDelayNew the retry delay new
     */
    public void setRetryDelay(long retryDelayNew) {
        retryDelay = retryDelayNew;
    }
}
