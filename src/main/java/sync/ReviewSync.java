/*
 * Syncs quiz reviews in both directions. fetchReviewsFromServer pulls each user's reviews newer
 * than a stored timestamp and saves each one as a "review" object related to the quiz_result of
 * the same id. uploadReviews posts local temp_review rows and, on an OK status, renames each row
 * to the review's result_id and repoints its relations. The remaining helpers rewrite relation
 * rows and the result_id inside review objects when a quiz result id changes, which
 * linkReviewToQuizResult does in two steps. Failures are logged and reported as 0, "0" or false
 * instead of being thrown.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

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
 * linkReviewToQuizResult is the only instance method; everything else is static.
 */
public class ReviewSync {

    /**
     * Fetch reviews from server for all users
     *
     * @param isLastSync flag passed to SyncManager.getUserIds
     */
    public static void fetchReviewsFromServer(boolean isLastSync) {
        // A body that is not a JSON array skips that user. Any other failure ends the whole run,
        // and the remaining users are not fetched.
        try {
            String[] usersList = SyncManager.getUserIds(isLastSync);
            for (String uid : usersList) {
                // A missing or empty timestamp becomes "0", which requests the user's reviews from
                // the start.
                String lastTS = SyncHelper.getReviewLastSyncTime(uid);
                if (lastTS == null || lastTS.length() == 0)
                    lastTS = "0";

                String path = Constants.ApiEndpoints.reviewSyncUrl
                        + "&uid=" + uid
                        + "&ts=" + lastTS + "&requestfrom=syncservice";
                HttpResult result = new HttpHelper().getRequest(path);
                // A non-OK status skips this user without logging and moves on to the next.
                if (result.getStatusCode() == HttpResult.STATUS_OK) {
                    String reviews_str = result.getMessage();
                    JSONArray reviewsArr;
                    try {
                        reviewsArr = new JSONArray(reviews_str);
                    } catch (Exception e) {
                        LogHolder.getLogger().getLogger().logError("SyncReview getReviewsFromServer data is not jsonarray " + e.getMessage());
                        continue;
                    }
                    // The review and relation are saved before the timestamp advances, so entries
                    // already processed stay saved even if a later entry fails.
                    for (int i = 0; i < reviewsArr.length(); i++) {
                        JSONObject reviewsObj = reviewsArr.getJSONObject(i);
                        String rev_result_id = reviewsObj.getString("result_id");
                        String reviewedon = reviewsObj.getString("reviewed_time");

                        ContentStore.saveContent(
                                "review", rev_result_id, "content",
                                reviewsObj.toString(), false, "");

                        // Relates the quiz_result with the review's result_id to the review stored
                        // under that same id.
                        ContentStore.saveRelation(
                                "quiz_result", rev_result_id,
                                "review", rev_result_id, "", false);

                        //update Last TS in settings for reviews
                        SyncHelper.updateReviewLastSyncTime(uid, reviewedon);
                    }
                }
            } //end for
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview getReviewsFromServer " + e.getMessage());
        }
    }


    /**
     * Get reviews to be synced
     *
     * @param temp_table object_id prefix to search for
     * @return JSON string of reviews to be synced
     */
    private static String getReviewsToBeSynced(String temp_table) {
        Cursor cursor = null;
        JSONArray jsonArray = new JSONArray();
        try {
            // Matches every object_id that starts with temp_table, for example all ids beginning
            // with "temp_review".
            cursor = SqlUtils.rawQuery("select object_id, object_value " +
                            "from userobjectstore where object_id like '" + temp_table + "%'",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("object_id", cursor.getString(0));
                        obj.put("object_value", cursor.getString(1));

                        // Rows whose value is not JSON or has no result_id throw here and are
                        // skipped by the inner catch.
                        JSONObject reviewObj = new JSONObject(cursor.getString(1));
                        if (reviewObj.getString("result_id")
                                .startsWith("temp_quiz")) {
                            // In a do-while, continue jumps to moveToNext, so the cursor still
                            // advances; reviews still tied to a result_id starting with
                            // "temp_quiz" are left out of the upload.
                            continue;
                        }
                        jsonArray.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview getReviewsToBeSynced " + e.getMessage());
            return new JSONArray().toString();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return jsonArray.toString();
    }


    /**
     * Modify the quiz result ID of a review object
     *
     * @param object_id   Review object ID
     * @param resultId    New result ID
     * @return Number of rows updated
     */
    public static int modifyReviewObjectResultId(String object_id, String resultId) {
        int count;
        try {
            // Reads the stored JSON, replaces its result_id and writes it back; any failure, such
            // as a value that is not JSON, returns 0.
            String objectvalue = ContentStore.getNodeJson(object_id);
            JSONObject reviewObj = new JSONObject(objectvalue);
            reviewObj.put("result_id", resultId);
            count = ContentStore.updateObjectValue(object_id, reviewObj.toString());
            return count;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview\n modifyReviewObjectResultID " + e.getLocalizedMessage());
            return 0;
        }
    }

    public static String updateObjectRelation(String objectToDelete, String resultID, String string) {
        int quiz_log_id;
        try {
            // Moves relation rows whose object_id is resultID and object_type matches the third
            // argument onto objectToDelete; returns the updated row count as a string, or "0" on
            // failure.
            String[] whereArgs = {resultID, string};
            ContentValues values = new ContentValues();
            values.put("object_id", objectToDelete);
            quiz_log_id = SqlUtils.updateSafe("userobjectrelation", values, "object_id=? and object_type =?", whereArgs);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview\n updateQuizRelation = " + e.getLocalizedMessage());
            return "0";
        }
        return String.valueOf(quiz_log_id);
    }

    public static boolean updateReview(String obj_type, String result_id, String obj_name, String value, String object_id) {
        long review_id = 0;
        Cursor objcursor = null;
        try {

            // Unlike updateQuizLog, this leaves server_time untouched; the row is renamed to
            // result_id and gets a new timestamp.
            ContentValues values = new ContentValues();
            values.put("object_type", obj_type);
            values.put("object_id", result_id);
            values.put("object_name", obj_name);
            values.put("object_value", value);
            values.put("timestamp", Calendar.getInstance().getTimeInMillis());


            // Which row to update, based on the ID
            String selection = "object_type = ? and object_id =? ";
            String[] selectionArgs = {obj_type, object_id};

            objcursor = SqlUtils.query(
                    "userobjectstore",  // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );


            // No matching row leaves review_id at 0, so the method returns false.
            if (objcursor.moveToFirst()) {
                objcursor.close();
                review_id = SqlUtils.updateSafe("userobjectstore",
                        values, selection, selectionArgs);

            }

            if (!objcursor.isClosed()) {
                objcursor.close();
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview\n updateReview = " + e.getLocalizedMessage());
            return false;
        } finally {
            if (objcursor != null && !objcursor.isClosed()) {
                objcursor.close();
            }
        }
        return (review_id > 0);
    }

    public static void updateReviewObjects(String resultid, String result_id_with_rn) {

        try {
            // Reads the review ids related to the quiz_result result_id_with_rn; an empty string
            // means there is nothing to update.
            String reviewList = ContentStore.getObjectFieldArray(
                    "quiz_result", result_id_with_rn, "review");
            if (reviewList.length() > 0) {

                // The JSON array is joined with commas and split back into ids, e.g. ["r1","r2"]
                // becomes "r1,r2" and then two ids.
                String reviewlistStr = CommonUtils.joinJsonArrayComma(new JSONArray(reviewList));
                String[] reviewlistarray = reviewlistStr.split(",");

                for (String review : reviewlistarray) {
                    // Each review's result_id is set to result_id_with_rn; a failure is logged and
                    // the loop continues.
                    int count = modifyReviewObjectResultId(review, result_id_with_rn);
                    if (count <= 0) {
                        LogHolder.getLogger().getLogger().logError("SyncReview updateReviewObject is failed ");
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview updateReviewObject " + e.getMessage());
        }
    }

    public static String updateReviewRelation(String quiz_log_id, String result_id_with_rn) {
        int quiz_log_id_count;
        try {
            // The first argument is used both as the matched object_id and as the new
            // relation_object_id; the second is matched against relation_object_type, so
            // uploadReviews passes "review" here.
            String[] whereArgs = {quiz_log_id, result_id_with_rn};
            ContentValues values = new ContentValues();
            values.put("relation_object_id", quiz_log_id);
            // Returns the updated row count as a string, or "0" if the update throws.
            quiz_log_id_count = SqlUtils.updateSafe("userobjectrelation", values, "object_id=? and relation_object_type =?", whereArgs);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview\n updateReviewRelation = " + e.getLocalizedMessage());
            return "0";
        }
        return String.valueOf(quiz_log_id_count);
    }

    /* uploadReviews
    uploads the reviews from the database
     */
    public static void uploadReviews() {

        try {
            // Only rows whose id starts with temp_review and whose result_id no longer starts with
            // temp_quiz are returned.
            String reviewForSyncStr = ReviewSync.getReviewsToBeSynced("temp_review");
            JSONArray reviewsJsonArr = new JSONArray(reviewForSyncStr);

            for (int i = 0; i < reviewsJsonArr.length(); i++) {
                if(Constants.AppEnvFlags.stopRequested)
                    return;
                try {
                    // Get the object values
                    JSONObject reviewsObj = reviewsJsonArr.getJSONObject(i);
                    String object_id = reviewsObj.getString("object_id");
                    String path = Constants.ApiEndpoints.reviewUploadUrl + "&requestfrom=syncservice";
                    String data = reviewsObj.getString("object_value");
                    // The stored object_value is posted unchanged as the request body.
                    HttpResult result = new HttpHelper().postRequest(path, data);
                    if(Constants.AppEnvFlags.stopRequested)
                        return;
                    // if uploaded successfully, update the data
                    // userobjectstore userobjectrelation
                    if (result.getStatusCode() == HttpResult.STATUS_OK) {
                        // The result_id inside the uploaded review becomes the row's new
                        // object_id.
                        String result_id_with_rn = new JSONObject(reviewsObj.getString("object_value")).getString("result_id");
                        // Renames the row from its temp_review key to result_id, which takes it
                        // out of the temp_review prefix match on the next run.
                        ReviewSync.updateReview("review",
                                result_id_with_rn, "content", new JSONObject(reviewsObj.getString("object_value")).toString(), object_id);
                        // Sets the relation_object_id of that review's relation rows to the same
                        // result_id.
                        ReviewSync.updateReviewRelation(result_id_with_rn, "review");
                    }

                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError("SyncReview uploadReviews " + reviewsJsonArr.get(i) + " i=" + i + "  err:" + e.getMessage());
                }  //end ex
            } //end for
        } //end try
        catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncReview uploadReviews " + e.getMessage());
        }

    }

    /**
     * Moves a quiz result's relations onto objectToDelete, then rewrites the result_id of the
     * reviews found under objectToDelete.
     */
    public void linkReviewToQuizResult(String objectToDelete,String results) {
        // The relation move runs first, and updateReviewObjects then reads reviews from
        // objectToDelete, the id the relations were just moved to; each helper catches its own
        // errors, so the second step runs even if the first fails.
        try {
            // Link the review with the main quiz result
            updateObjectRelation(objectToDelete, results, "quiz_result");
            // Update the result_id of the linked review objects
            updateReviewObjects(results, objectToDelete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
