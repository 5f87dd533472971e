/*
 * Runs the quiz part of a sync in two separate calls. uploadTestBoxQuizzes submits each
 * quiz_result object in userobjectstore that has no server time. syncQuizResults pushes the quiz
 * logs and then stamps the user's quiz sync time. Both return early once stopRequested is set.
 */
package app.quiz;

import android.database.Cursor;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.db.SqlUtils;
import sync.QuizLogSync;
import sync.SyncHelper;

/**
 * The test-box quiz steps of the background sync: quiz results taken on the device are submitted
 * with their attempt logs, then the remaining quiz logs are sent and the quiz sync time is kept.
 */
public class QuizSync {
    private static final String TAG = "QuizSync";

    /** Submits every quiz result that has no server time yet. */
    public void uploadTestBoxQuizzes() {
        Cursor cursor = null;
        try {
            // A row counts as unsent when server_time is null or empty; only object_id is
            // selected, read below as column 0.
            cursor = SqlUtils.query("userobjectstore", new String[]{"object_id"},
                    "object_type = ? and (server_time is null or server_time = '')", new String[]{"quiz_result"}, null, null, null);
            while (cursor.moveToNext()) {
                // Checked before each row, so a stop request ends the pass between submissions
                // while the finally block still closes the cursor.
                if (Constants.AppEnvFlags.stopRequested) return;
                QuizLogSync.autoSubmitQuizResult(cursor.getString(0));
            }
        } catch (Exception e) {
            // Any exception is logged and ends this pass without being rethrown.
            LogHolder.getLogger().getLogger().logError(TAG + " uploadTestBoxQuizzes " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Sends the quiz logs not yet on the server and records the time for the user. */
    public void syncQuizResults() {
        QuizLogSync.uploadQuizLogs();
        // A stop that arrives during the log upload leaves the quiz sync time unchanged.
        if (Constants.AppEnvFlags.stopRequested) return;
        // Records the current time in milliseconds, as text, under the uid read from preferences.
        SyncHelper.updateQuizLastSyncTime(LogHolder.getLogger().getPreferences().getUid(), String.valueOf(CommonUtils.getCurrentTimeMillis()));
    }
}
