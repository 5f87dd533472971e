/*
 * Syncs quiz_log records between the local userobjectstore table and the server's quiz attempt
 * endpoint. Local records keyed "temp_quiz_log_<uid>_<qid>_<resultId>" are found with
 * loadObjectsByPrefix plus exactObjectValue, then have their attempt_log extended or their ids
 * rewritten and are written back. The upload methods post each record's attempt_log to
 * quizAttemptUrl. On an OK status they call updateQuizLog, which renames the row and stamps
 * server_time, so getQuizResultsToUpload, which selects only rows with an empty server_time, stops
 * returning it. Upload loops check Constants.AppEnvFlags.stopRequested before and after each
 * request, and failures are logged or dropped rather than thrown to the caller.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.db.SqlUtils;
import app.form.ContentStore;

/**
 * Syncs quiz_log data (completed quiz results) with the server.
 */
public abstract class QuizLogSync {
    /**
     * Prefix for every log message written by this class.
     */
    private static String tag = "SyncQuizLog";

    /**
     * Build the attempt_log string by appending time-up system message.
     */
    private static String buildAttemptLog(JSONObject quizLogObj, String resultId) {
        // Stays empty when attempt_log is missing, null or empty; JSONObject.get throws on a
        // missing key, and the catch below returns this empty string.
        String attemptlog = "";
        try {
            Object attempt = quizLogObj.get("attempt_log");
            if (attempt != null && !attempt.toString().isEmpty()) {
                List<String> logcomp = new ArrayList<String>();
                logcomp.add("ip-address");
                logcomp.add("source-Android App");
                logcomp.add("uid-" + quizLogObj.get("userid"));
                logcomp.add("resultid-" + resultId);
                logcomp.add("quiznid-" + quizLogObj.get("quizid"));
                // Wall-clock milliseconds at the moment the message is built, not the time the
                // quiz ended.
                logcomp.add("dateandtime-" + System.currentTimeMillis());
                logcomp.add("message-The quiz results are being automatically submitted by the system as the allotted time for attempting the quiz has been exceeded.");
                // The pieces are comma-joined and appended straight after the existing log with no
                // separator, e.g. "A" becomes "Aip-address,source-Android
                // App,uid-5,resultid-9,...".
                String logs = String.join(",", logcomp);
                attemptlog = attempt.toString() + logs;
            }
        } catch (Exception e) {}
        return attemptlog;
    }

    /**
     * Query userobjectstore by object_id LIKE prefix and return results as a JSON array string.
     */
    private static String loadObjectsByPrefix(String idPrefix) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            // The prefix is bound as a parameter, but in LIKE any "_" in it still matches one
            // arbitrary character and the trailing "%" matches any suffix, so results can include
            // ids beyond the exact key.
            cursor = SqlUtils.rawQuery("select object_id, object_value from userobjectstore where object_id like ?",
                    new String[]{idPrefix + "%"});
            if (cursor.moveToFirst()) {
                do {
                    // A row that cannot be copied into JSON is skipped, and the rest are still
                    // collected.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("object_id", cursor.getString(0));
                        obj.put("object_value", cursor.getString(1));
                        jsonArray.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " getReviewsToBeSynced " + e.getMessage());
            // On a query failure callers receive "[]" and treat it as no matching rows.
            return new JSONArray().toString();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return jsonArray.toString();
    }

    /**
     * Return the object_value of the entry whose object_id equals objectId, or null if none.
     */
    private static String exactObjectValue(JSONArray arr, String objectId) {
        // Linear scan that returns the first entry whose id matches exactly; optString with a null
        // default yields null when object_value is absent.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null && objectId.equals(obj.optString("object_id")))
                return obj.optString("object_value", null);
        }
        return null;
    }

    /**
     * Get quiz results to upload
     *
     * @return JSON string of quiz results
     */
    public static String getQuizResultsToUpload() {
        // Builds {"quizlogs":[...]} from every quiz_log row not yet stamped with server_time; on
        // any failure it returns "{}" without the quizlogs key.
        Cursor objectCursor = null;
        JSONArray jsonArray = new JSONArray();
        JSONObject finalObj = new JSONObject();

        try {
            objectCursor = SqlUtils.query(
                    "userobjectstore",
                    new String[]{"object_value", "object_id"},
                    " object_type = 'quiz_log' and (server_time is null or server_time = '') ",
                    null, null, null, null);

            if (objectCursor.moveToFirst()) {
                do {
                    String object_value = objectCursor.getString(0);
                    // A row whose value is not valid JSON throws here, which ends the loop before
                    // the put below, so the whole result becomes "{}".
                    JSONObject o1 = new JSONObject(object_value);
                    jsonArray.put(o1);
                } while (objectCursor.moveToNext());
            }

            finalObj.put("quizlogs", jsonArray);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logDebug(tag + "\n getQuizResultstoUpload = "
                    + e.getLocalizedMessage());
        } finally {
            if (objectCursor != null && !objectCursor.isClosed())
                objectCursor.close();
        }
        return finalObj.toString();
    }

    /**
     * Appends the auto-submit system message to the attempt_log of the temp quiz log for the uid,
     * nid and result_id in jsonObject, with gen_result_id written as the message's resultid; it
     * returns without change when gen_result_id is empty or no exact row exists.
     */
    public static void updateAutoSubmitQuizLog(JSONObject jsonObject) {
        Cursor cursor = null;
        try {
            String uid = CommonUtils.optNonEmptyString(jsonObject, "uid");
            String qid = CommonUtils.optNonEmptyString(jsonObject, "nid");
            String resultID = CommonUtils.optNonEmptyString(jsonObject, "result_id");
            String quizId = CommonUtils.optNonEmptyString(jsonObject, "gen_result_id");

            // Example: uid "5", nid "12", result_id "3" give "temp_quiz_log_5_12_3".
            String tempLogId = "temp_quiz_log_" + uid + "_" + qid + "_" + resultID;
            if(CommonUtils.isNullOrEmptyValue(quizId))
                return;

            // The prefix match can also return rows such as "temp_quiz_log_5_12_30", which is why
            // the exact id is picked out below.
            String reviewStr = loadObjectsByPrefix(tempLogId);
            JSONArray reviewJsonArr = new JSONArray(reviewStr);
            if (reviewJsonArr.length() <= 0)
                return;

            String exactValue = exactObjectValue(reviewJsonArr, tempLogId);
            if (exactValue == null)
                return;
            JSONObject reviewObj = new JSONObject(exactValue);
            reviewObj.put("attempt_log", buildAttemptLog(reviewObj, quizId));
            // The row is re-checked by exact id before updating so the update runs only if the row
            // still exists.
            cursor = SqlUtils.query("userobjectstore", new String[]{"object_id"}, "object_id = ?",
                    new String[]{tempLogId}, null, null, null);
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("object_value", reviewObj.toString());
                // Only object_value changes here; object_id stays the temp key and server_time is
                // left as it was, so the row is still picked up for upload.
                SqlUtils.updateSafe("userobjectstore", values, "object_id = ?",
                        new String[]{tempLogId});
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logDebug(tag + " updateAutoSubmitQuizLog " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Renames the temp log keyed by resultID to the key built from quizId and records that key and
     * quizId inside the stored JSON.
     */
    public static void updateReviews(String uid, String qid, String resultID, String quizId) {
        Cursor cursor = null;
        try {
            String tempLogId = "temp_quiz_log_" + uid + "_" + qid + "_" + resultID;
            // Example: uid "5", qid "12", quizId "77" give "temp_quiz_log_5_12_77"; the new key
            // still carries the temp prefix, so uploadTempQuizLogs will find it.
            String logId = "temp_quiz_log_" + uid + "_" + qid + "_" + quizId;

            String reviewStr = loadObjectsByPrefix(tempLogId);
            JSONArray reviewJsonArr = new JSONArray(reviewStr);
            if (reviewJsonArr.length() <= 0)
                return;

            String exactValue = exactObjectValue(reviewJsonArr, tempLogId);
            if (exactValue == null)
                return;
            JSONObject reviewObj = new JSONObject(exactValue);
            reviewObj.put("logid", logId);
            reviewObj.put("resultid", quizId);
            cursor = SqlUtils.query("userobjectstore", new String[]{"object_id"}, "object_id = ?",
                    new String[]{tempLogId}, null, null, null);
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                // This rename changes only object_id; the updated JSON is written by the
                // saveContent call below under the new key.
                values.put("object_id", logId);
                SqlUtils.updateSafe("userobjectstore", values, "object_id = ?",
                        new String[]{tempLogId});
            }
            // Runs whenever an exact row was found, even if the re-query above found nothing to
            // rename.
            ContentStore.saveContent("quiz_log", logId, "content", reviewObj.toString(), false, "");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logDebug(tag + " updateReviews " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the row by obj_type and its current object_id, then overwrites its id with
     * result_id along with its name, value and both timestamps; returns true only when updateSafe
     * reports more than zero rows.
     */
    public static boolean updateQuizLog(String obj_type, String result_id, String obj_name, String value, String object_id) {
        long quiz_log_id = 0;

        Cursor quizlogCursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put("object_type", obj_type);
            // The row's id becomes result_id, while object_id is used only to find the row.
            values.put("object_id", result_id);
            values.put("object_name", obj_name);
            values.put("object_value", value);
            values.put("timestamp", CommonUtils.getCurrentTimeMillis());
            // Setting server_time is what marks the row synced, since getQuizResultsToUpload
            // selects only rows where it is null or empty.
            values.put("server_time", CommonUtils.getCurrentTimeMillis());

            // Which row to update, based on the ID
            String selection = "object_type = ? and object_id =? ";
            String[] selectionArgs = {obj_type, object_id};

            quizlogCursor = SqlUtils.query(
                    "userobjectstore",  // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            boolean isUpdated = quizlogCursor.moveToFirst();
            if (isUpdated) {
                quizlogCursor.close();
                // No matching row leaves quiz_log_id at 0, so the method returns false; the
                // finally block checks isClosed because the cursor may already be closed here.
                quiz_log_id = SqlUtils.updateSafe("userobjectstore",
                        values, selection, selectionArgs);
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + "\n updateQuizLog = " + e.getLocalizedMessage());
            return false;
        } finally {
            if (quizlogCursor != null && !quizlogCursor.isClosed()) {
                quizlogCursor.close();
            }
        }
        return (quiz_log_id > 0);
    }

    /**
     * Repoints every userobjectrelation row whose relation_object_id equals result_ID to
     * quiz_log_uptdated_id; returns false when no row matched or an exception occurred.
     */
    public static boolean updateQuizRelation(String quiz_log_uptdated_id, String result_ID) {
        long quiz_log_id = 0;
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            // Example from autoSubmitQuizResult: updateQuizRelation(genResultId, quizId) makes
            // relations that pointed at quizId point at genResultId.
            values.put("relation_object_id", quiz_log_uptdated_id);

            // Which row to update, based on the ID
            String selection1 = "relation_object_id = ? ";
            String[] selectionArgs1 = {result_ID};

            cursor = SqlUtils.query(
                    "userobjectrelation",  // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection1,              // The columns for the WHERE clause
                    selectionArgs1,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            boolean isUpdated = cursor.moveToFirst();
            if (isUpdated) {
                cursor.close();
                String where = "relation_object_id = ?  ";
                String[] whereArgs = {result_ID};
                quiz_log_id = SqlUtils.updateSafe("userobjectrelation", values, where, whereArgs);
            }

            // Closes the cursor when no row matched, since the branch above closes it only on a
            // match.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + "\n updateQuizRelation = " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return (quiz_log_id > 0);
    }

    public static void uploadTempQuizLogs() {
        try {
            // Covers every row whose id starts with the temp_quiz_log prefix, whether or not it
            // has been synced before.
            String reviewStr = loadObjectsByPrefix("temp_quiz_log");
            JSONArray reviewJsonArr = new JSONArray(reviewStr);

            for (int i = 0; i < reviewJsonArr.length(); i++) {
                if(Constants.AppEnvFlags.stopRequested)
                    return;
                try {
                    // Get the object values
                    JSONObject reviewObj = reviewJsonArr.getJSONObject(i);
                    String object_id = reviewObj.getString("object_id");
                    // reviewObj now holds the parsed record; the raw array entry is read again
                    // when saving after a successful upload.
                    reviewObj = new JSONObject(reviewObj.getString("object_value"));

                    String uid = reviewObj.getString("userid");
                    String qid = reviewObj.getString("quizid");
                    String resultId = reviewObj.getString("resultid");
                    String path = Constants.ApiEndpoints.quizAttemptUrl
                            + "?user_id=" + uid
                            + "&quiz_id=" + qid
                            + "&result_id=" + resultId + "&type=attempt_log&requestfrom=syncservice";
                    String attemptlog = reviewObj.getString("attempt_log");

                    // The attempt_log string is the POST body, and user, quiz and result ids
                    // travel in the query string.
                    HttpResult result = new HttpHelper().postRequest(path, attemptlog);
                    if(Constants.AppEnvFlags.stopRequested)
                        return;
                    // On success the row is renamed from its temp key to resultId, its value is
                    // rewritten unchanged, and server_time is stamped.
                    if (result.getStatusCode() == HttpResult.STATUS_OK) {
                        // Update local database as synced with attempt log
                        QuizLogSync.updateQuizLog("quiz_log", resultId, "content", reviewJsonArr.getJSONObject(i).getString("object_value"), object_id);
                    }

                } catch (Exception e) {
                    // A failed record is logged with its index and the loop continues with the
                    // next one.
                    LogHolder.getLogger().getLogger().logError(tag + " uploadQuizLog " + reviewJsonArr.get(i) + " i=" + i + "  err:" + e.getMessage());
                }  //end ex
            } //end for
        } //end try
        catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " uploadQuizLog " + e.getMessage());
        }
    }

    /*
     * Upload quiz-log , existing one
     */
    public static void uploadQuizLogs() {
        try {
            // On a failed query this is "{}", whose length is 2, so it passes this check;
            // getJSONArray then throws and the outer catch logs it.
            String quiz_str = QuizLogSync.getQuizResultsToUpload();
            if (quiz_str.length() <= 0)
                return;

            //loop through quiz logs and upload them to server
            JSONObject quizLogObj = new JSONObject(quiz_str);
            // An empty result ends the run here, with a log entry.
            if (quizLogObj.getJSONArray("quizlogs").length() <= 0) {
                LogHolder.getLogger().getLogger().logError(tag + " uploadQuizLog quiz arr len is 0");
                return;
            }

            JSONArray quizLogArr = quizLogObj.getJSONArray("quizlogs");
            if (quizLogArr.length() > 0) {
                for (int i = 0; i < quizLogArr.length(); i++) {
                    try {
                        if(Constants.AppEnvFlags.stopRequested)
                            return;
                        // Get the object values
                        JSONObject jObj = quizLogArr.getJSONObject(i);

                        // logid is the row's current object_id, for example the key set by
                        // updateReviews, and updateQuizLog uses it to find the row.
                        String logId = jObj.getString("logid");
                        String uid = jObj.getString("userid");
                        String qid = jObj.getString("quizid");
                        String resultId = jObj.getString("resultid");
                        String path = Constants.ApiEndpoints.quizAttemptUrl
                                + "?user_id=" + uid
                                + "&quiz_id=" + qid
                                + "&result_id=" + resultId + "&type=attempt_log&requestfrom=syncservice";
                        String attemptlog = jObj.getString("attempt_log");

                        HttpResult result = new HttpHelper().postRequest(path, attemptlog);
                        if(Constants.AppEnvFlags.stopRequested)
                            return;

                        // Rewrites the row under resultId with the same JSON and stamps
                        // server_time.
                        if (result.getStatusCode() == HttpResult.STATUS_OK) {
                            // Update local database as synced with attempt log
                            QuizLogSync.updateQuizLog("quiz_log", resultId, "content", jObj.toString(), logId);
                        }

                    }
                    catch (Exception e) {
                        // A failed record is skipped without being logged, and the loop continues.
                        e.getMessage();
                    }
                }
            }
        } //end try
        catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " uploadQuizLog " + e.getMessage());
        }
    }

    /**
     * Uploads the attempt log of the given quiz result and marks the local quiz log as synced.
     * @param genResultId generated quiz result id
     */
    public static void autoSubmitQuizResult(String genResultId) {
        try {
            // quiz_str must be a JSON object holding a "quiz_log" array; only its first entry is
            // uploaded.
            String quiz_str = ContentStore.getObjectField("quiz_result", genResultId, "quiz_log");
            // quiz_id_str must be a JSON array whose first element is the current id of the local
            // quiz log row.
            String quiz_id_str = ContentStore.getObjectFieldArray("quiz_result", genResultId, "quiz_log");
            JSONObject quizObj = new JSONObject(quiz_str);
            JSONArray quizLogArr = quizObj.getJSONArray("quiz_log");
            if (quizLogArr.length() > 0) {
                JSONObject jObj = quizLogArr.getJSONObject(0);
                JSONArray logIDArray = new JSONArray(quiz_id_str);
                final String quizId = logIDArray.getString(0);
                String uid = jObj.getString("userid");
                String qid = jObj.getString("quizid");
                jObj.getString("resultid");
                // The result_id sent is genResultId, not the record's own resultid field.
                String path = Constants.ApiEndpoints.quizAttemptUrl
                        + "?user_id=" + uid
                        + "&quiz_id=" + qid
                        + "&result_id=" + genResultId + "&type=attempt_log&requestfrom=syncservice";
                String attemptlog = jObj.getString("attempt_log");
                // The stop flag is checked only after the request, so a started request is always
                // allowed to finish.
                HttpResult result = new HttpHelper().postRequest(path, attemptlog);
                if(Constants.AppEnvFlags.stopRequested)
                    return;
                if (result.getStatusCode() == HttpResult.STATUS_OK) {
                    // Update local database as synced with attempt log
                    QuizLogSync.updateQuizLog("quiz_log", genResultId, "content", jObj.toString(), quizId);
                    // After the row is renamed from quizId to genResultId, the relations pointing
                    // at quizId are repointed to genResultId so they follow the renamed row.
                    QuizLogSync.updateQuizRelation(genResultId, quizId);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
