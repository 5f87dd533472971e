/*
 * Static steps that SyncManager's background sync runs in turn, each handing its work to another
 * component. Two of the steps check Constants.AppEnvFlags.stopRequested between their calls, so a
 * stop takes effect part-way through them. It also reads quiz results that have not yet been
 * synced straight from the user object table.
 */
package sync;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.cron.CronScheduler;
import app.db.DatabaseManager;
import app.db.SqlUtils;
import app.form.ContentStore;

/**
 * The content steps of SyncManager's background sync: course content from the platform (queued
 * jobs and the pending-event queue), the content database update check, the trial and product
 * limits, the user's notes both ways, FCM notifications kept in preferences, and the sync time.
 */
public abstract class ContentSyncManager {
    private static final String TAG = "ContentSyncManager";

    /** Queues the scheduled downloads (objects modified) and applies the pending events. */
    public static void syncCoreContent() {
        CronScheduler.start();
        // A stop requested while the scheduler starts skips the pending-event work.
        if (Constants.AppEnvFlags.stopRequested) return;
        app.sync2.SyncManager.getInstance().init();
    }

    /** Checks for and fetches an update of the content database. */
    public static void syncCoreMetadata() {
        DatabaseManager.getInstance().isDatabaseUpdateAvailable();
    }

    /** Removes content whose trial or product limits are over. */
    public static void syncContentStatus(boolean isInitial) {
        new TrailExpiryChecker().checkIsTrailExpired();
    }

    /** Sends notes created, changed and deleted on the device. */
    public static void uploadContentChanges() {
        // The notes_sync switch gates all three uploads. Creations go first, then updates, then
        // deletions, with a stop check before each later step.
        if (!SyncManager.isSyncEnabled("notes_sync")) return;
        NotesSync.getInstance().createNotes();
        if (Constants.AppEnvFlags.stopRequested) return;
        NotesSync.getInstance().updateNotes();
        if (Constants.AppEnvFlags.stopRequested) return;
        NotesSync.getInstance().deleteNotes();
    }

    /** Fetches the notes made on the books and resources elsewhere. */
    public static void syncBookContent(boolean isInitial) {
        // Uses the same switch as the upload, so when it is off nothing is fetched.
        if (SyncManager.isSyncEnabled("notes_sync"))
            NotesSync.getInstance().fetchAllNotes();
    }

    /** Stores the notifications that arrived by FCM and were kept in preferences. */
    public static void syncUserContent() {
        NotificationSync.saveFcmNotifications();
    }

    /** Records the end of a sync run. */
    public static void finalizeContentSync() {
        ContentStore.saveSyncTime(CommonUtils.getCurrentTimeMillis());
    }

    /**
     * Quiz results taken on the device and not yet on the server, as {"quiz":[result, ...]}; ""
     * when they can't be read.
     */
    public static String getOfflineQuizData() {
        Cursor cursor = null;
        try {
            JSONArray quiz = new JSONArray();
            cursor = SqlUtils.query("userobjectstore", new String[]{"object_value"},
                    "object_type = ? and (server_time is null or server_time = '')", new String[]{"quiz_result"}, null, null, null);
            // Each stored value must parse as a JSON object. One malformed row aborts the whole
            // read, and the method returns "".
            while (cursor.moveToNext())
                quiz.put(new JSONObject(cursor.getString(0)));
            // With no rows the answer is {"quiz":[]}, not an empty string.
            return new JSONObject().put("quiz", quiz).toString();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " getOfflineQuizData " + e.getMessage());
            return "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
