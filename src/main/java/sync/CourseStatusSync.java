/*
 * Exchanges course status records with the server. getCourseStatus fetches the status list of each
 * user that SyncManager picks from forceSync and stores every entry. uploadCourseStatus posts all
 * pending entries in one request. Failures are logged, and a failure for one user does not stop
 * the others.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

public abstract class CourseStatusSync {
    private static final String tag = "d";

    public static void getCourseStatus(boolean forceSync) {
        try {

            String[] uid = SyncManager.getUserIds(forceSync);
            for (int i = 0; i < uid.length; i++) {

                // Per-user catch, so one failed request or bad body only skips that user.
                try {

                    String url = Constants.ApiEndpoints.GET_COURSE_STATUS_URL + "&uid=" + uid[i] + "&requestfrom=syncservice";
                    HttpResult result = new HttpHelper().getRequest(url);

                    // A null result or a non-200 status stores nothing for this user.
                    if (result != null) {
                        if (result.getStatusCode() == 200) {
                            JSONArray courseStatusArray = new JSONArray(result.getMessage());

                            for (int j = 0; j < courseStatusArray.length(); j++) {
                                // Each entry must have nid, uid, status and faculty_id; a missing
                                // one throws and skips the rest of this user's entries, while
                                // earlier entries stay saved.
                                JSONObject object = courseStatusArray.getJSONObject(j);

                                String nodeId = object.getString("nid");
                                String uidTemp = object.getString("uid");
                                String courseStatus = object.getString("status");
                                String facultyId = object.getString("faculty_id");
                                // The stored timestamp is the device's current time in seconds,
                                // read for each entry, not a value from the server.
                                String timeStamp = String.valueOf(CommonUtils.getUnixTimeSeconds());

                                ContentStore.saveCourseStatus(nodeId, uidTemp, courseStatus, facultyId, timeStamp);

                            }
                        }
                    }
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(tag + " getCourseStatus uid: "+uid[i]+" err: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " getCourseStatus " + e.getMessage());
            e.printStackTrace();
        }
    }


    public static void uploadCourseStatus() {
        try {

            JSONArray array = ContentStore.getPendingCourseStatus();
            // No request is made when nothing is pending.
            if (array != null && array.length() != 0) {
                HttpHelper httpHelper = new HttpHelper();
                String containerURL = Constants.ApiEndpoints.UPLOAD_COURSE_STATUS_URL + "&requestfrom=syncservice";
                HttpResult result = httpHelper.postRequest(containerURL, array.toString());

                // A failed upload is only logged, and this method does not clear or mark the
                // pending entries in either case.
                if (result.getStatusCode() != 200) {
                    LogHolder.getLogger().getLogger().logError(tag + " uploadCourseStatus Error uploading data status: " + result.getStatusCode());
                }
            }
        }catch(Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " uploadCourseStatus " + e.getMessage());
            e.printStackTrace();
        }
    }
}
