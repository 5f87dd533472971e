/*
 * Schedules the recurring sync downloads. start queues every job stored in the cron table through
 * FormSync, and creates the session user's objects-modified job from the saved cursor when none
 * exists. schedule and scheduleModifiedSync save the URL and cursor before they queue the
 * download, so a restart finds them again. runSync and afterSync wrap a manual run of SyncManager
 * and check the shared stopRequested flag before and after it.
 */
package app.cron;

import android.content.ContentValues;
import android.database.Cursor;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants;
import app.db.SqlUtils;
import app.form.FormSync;
import app.net.query.UrlQueryBuilder;
import sync.SyncManager;

/**
 * Keeps the scheduled form downloads in the cron table (cron_id, url, frequency) and queues them
 * through FormSync, where the pending-event sync (app.sync2.SyncManager) fetches and applies them.
 * The objects-modified job of a user carries the "changed" cursor of the last batch applied in
 * its ts parameter; that cursor is also kept as the user's cron_last_sync_time (syncsettings),
 * and the adaptive one as adaptive_last_sync_time (metasyncsettings).
 */
public abstract class CronScheduler {
    private static final String TAG = "CronScheduler";

    /**
     * Makes sure the current user has an objects-modified job, then queues every stored job.
     */
    public static void start() {
        Cursor cursor = null;
        try {
            String uid = LogHolder.getLogger().getPreferences().getUid();
            String id = "objectsmodified-" + uid;
            // Every stored row is queued, including the current user's own job, which is sent
            // again with the URL that was stored and the ts it carries.
            cursor = SqlUtils.query("cron", new String[]{"cron_id", "url"}, null, null, null, null, null);
            boolean found = false;
            while (cursor.moveToNext()) {
                // For uid "42" the wanted id is "objectsmodified-42". found stays false only when
                // no row has that id, and only then is a new job built.
                found |= cursor.getString(0).equals(id);
                FormSync.downloadForm(cursor.getString(1), cursor.getString(0));
            }
            if (!found) {
                // Before the first applied batch this is "0". Long.valueOf throws on text that is
                // not a number; the catch below then only logs it, and no job is created.
                String ts = getLastSyncTimestamp(uid);
                schedule(new CronJob(id, new UrlQueryBuilder(Constants.ApiEndpoints.SYNC_MODIFIED_URL + "&ts=" + ts
                        + "&version=" + AppConfig.getInstance().getValue("API_VERSION")), Long.valueOf(ts)));
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " start " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stores the job under its id (one row per id), keeps its timestamp for the user the id names
     * ("objectsmodified-<uid>") and queues its download.
     */
    public static void schedule(CronJob job) {
        String url = job.getUrl().getUrlString();
        ContentValues values = new ContentValues();
        values.put("cron_id", job.getId());
        values.put("url", url);
        values.put("frequency", 0);
        // updateSafe returns the number of rows changed. Insert runs only when no row has this
        // cron_id, which keeps one row per job.
        if (SqlUtils.updateSafe("cron", values, "cron_id = ?", new String[]{job.getId()}) == 0)
            SqlUtils.insertSafe("cron", null, values);
        // The text after the first '-' is taken as the uid: "objectsmodified-42" has '-' at index
        // 15, so substring(16) gives "42". An id without '-' gives indexOf -1 and the whole id.
        saveSyncTime("syncsettings", "cron_last_sync_time", job.getId().substring(job.getId().indexOf('-') + 1), String.valueOf(job.getLastSyncTime()));
        FormSync.downloadForm(url, job.getId());
    }

    /**
     * Queues the next adaptive objects-modified batch of a user from the cursor ts, for the given
     * groups (all of the user's when null).
     */
    public static void scheduleModifiedSync(String ts, String uid, String groups) {
        // The endpoint is switched by text replacement inside SYNC_MODIFIED_URL. The groups
        // parameter is added only when it is non-null.
        String url = Constants.ApiEndpoints.SYNC_MODIFIED_URL.replace("getobjectsmodified", "getadaptiveobjectsmodified")
                + "&ts=" + ts + "&version=" + AppConfig.getInstance().getValue("API_VERSION")
                + (groups == null ? "" : "&groups=" + groups);
        // uid is null, so saveSyncTime updates every metasyncsettings row, or inserts the first
        // one. The table holds one cursor for all users.
        saveSyncTime("metasyncsettings", "adaptive_last_sync_time", null, ts);
        FormSync.downloadFormWithAdaptive(url, "objectsmodified-" + uid, true);
    }

    /**
     * The cursor of the user's last applied objects-modified batch, "0" before the first one.
     */
    public static String getLastSyncTimestamp(String uid) {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.query("syncsettings", new String[]{"cron_last_sync_time"}, "uid = ?", new String[]{uid}, null, null, null);
            // A missing row, a NULL or empty value, and a query failure all fall through to "0".
            if (cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0)
                return cursor.getString(0);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " getLastSyncTimestamp " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return "0";
    }

    /**
     * A sync asked for from the app (settings, sync dialog): the same run as the background sync.
     * False when a stop was requested before or during it.
     */
    public static boolean runSync(Constants.SyncTrigger trigger) {
        // A stop requested before the run skips it. A stop raised during the run makes the result
        // false even though the run returned.
        if (Constants.AppEnvFlags.stopRequested) return false;
        SyncManager.runBackgroundSync();
        return !Constants.AppEnvFlags.stopRequested;
    }

    /**
     * A manual sync runs the event queue without the pause between events; this puts the pause
     * back, also after a run that a stop request ended early.
     */
    public static void afterSync(Constants.SyncTrigger trigger) {
        app.sync2.SyncManager.getInstance().setRetryDelay(5000);
    }

    /**
     * With a uid the row is matched on uid = ? and created with that uid. With null there is no
     * WHERE, so every row of the table is updated, and a row is inserted only when the table is
     * empty.
     */
    private static void saveSyncTime(String table, String column, String uid, String ts) {
        ContentValues values = new ContentValues();
        values.put(column, ts);
        if (uid != null) values.put("uid", uid);
        String where = uid == null ? null : "uid = ?";
        if (SqlUtils.updateSafe(table, values, where, uid == null ? null : new String[]{uid}) == 0)
            SqlUtils.insertSafe(table, null, values);
    }
}
