/*
 * Fetches learning path data, learning path settings and the program list from the server. Each
 * response is stored in ContentStore only when the request returns OK. Failures are logged and not
 * rethrown, so callers go on to their next sync step. toArrayWithTitles separately reshapes a
 * learning path object keyed by title into an array.
 */
package sync;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

public abstract class LearningPathSync {
    private static final String TAG = "h";

    /**
     * Each top-level key becomes a "title" field on its value, so {"Intro":{"n":1}} yields
     * [{"n":1,"title":"Intro"}]. The order follows the object's key iteration. A value that is not
     * a JSON object makes the method throw JSONException to the caller.
     */
    public static String toArrayWithTitles(String learningPathJson) throws JSONException {
        JSONObject root = new JSONObject(learningPathJson);
        Iterator<String> keys = root.keys();
        JSONArray final_array = new JSONArray();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = root.getJSONObject(key);
            value.put("title", key);
            final_array.put(value);
        }
        return final_array.toString();
    }

    public static void getLearningPath(boolean checkAuthToken) {
        // uid is read outside the try so the error log can name the user.
        String uid = LogHolder.getLogger().getPreferences().getUid();
        try {
            String url = Constants.ApiEndpoints.learningPathUrl + "&uid=" + uid + "&requestfrom=syncservice";
            HttpHelper requester = new HttpHelper();
            HttpResult resp = requester.getRequest(url);
            // A null response or any status other than OK leaves the stored learning path as it
            // was.
            if (resp != null && resp.getStatusCode() == HttpResult.STATUS_OK) {
                ContentStore.saveLearningPath(resp.getMessage(), uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError(TAG + " error getting learning path for user: " + uid
                    + " error: " + e.getMessage());
        }
    }

    public static void getLearningPathSettings() {
        try {
            HttpHelper requester = new HttpHelper();
            // The settings URL comes from the app config key learning_path_url, not from the
            // endpoint constants.
            HttpResult res = requester.getRequest(AppConfig.getInstance().getValue("learning_path_url"));
            if (res.getStatusCode() == HttpResult.STATUS_OK) {
                ContentStore.saveContent("learning_path_settings", "learning_path_settings", "content", res.getMessage(), false, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError(TAG + " getLearningPathSettings " + e.getMessage());
        }
    }

    public static void getProgramList() {
        try {
            HttpHelper requester = new HttpHelper();
            HttpResult res = requester.getRequest(Constants.ApiEndpoints.programListUrl);
            if (res.getStatusCode() == HttpResult.STATUS_OK) {
                ContentStore.saveContent("program_list", "program_list", "content", res.getMessage(), false, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError(TAG + " getProgramList " + e.getMessage());
        }
    }
}
