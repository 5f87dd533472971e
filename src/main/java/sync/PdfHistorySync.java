/*
 * Syncs PDF view history in both directions. fetchPdfViewHistory downloads entries newer than a
 * per-user timestamp and saves them. uploadAllPdfHistory posts each locally stored group and
 * deletes it once the server answers 200.
 */
package sync;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

public abstract class PdfHistorySync {

    /**
     * Tag for log messages
     */
    private static final String TAG = "o";

    /**
     * To fetch the PDF view history from server
     */
    public static void fetchPdfViewHistory() {
        try {
            String uid = LogHolder.getLogger().getPreferences().getUid();
            // The uid and the sync time are used as returned; no "0" default is applied here,
            // unlike the note and notification syncs.
            String lastSyncTime = SyncHelper.getPdfLastSyncTime(uid);

            String strUrl = Constants.ApiEndpoints.pdfViewHistoryUrl + "&uid=" + uid +
                    "&ts=" + lastSyncTime + "&requestfrom=syncservice";

            HttpResult result = new HttpHelper().getRequest(strUrl);

            if (result.getStatusCode() == 200) {
                String response = result.getMessage();
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ContentStore.savePdfViewHistory(jsonObject.toString());
                    // The timestamp advances after each saved entry. An exception stops the loop,
                    // but entries already saved keep their advanced time.
                    SyncHelper.updatePdfLastSyncTime(uid, jsonObject.getString("timestamp"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError(TAG + " getPdfViewHistoryFromServer " + e.getMessage());
        }
    }

    /**
     * To upload all the pdf history to the server
     */
    public static void uploadAllPdfHistory() {
        try {
            // Each key of the returned object is uploaded as a separate request, with its value
            // serialized as the body.
            JSONObject dataSet = ContentStore.getPdfViewHistory("");
            Iterator<?> keys = dataSet.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                uploadPdfViewHistory(key, dataSet.get(key).toString());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " uploadAllPdfHistory " + e.getMessage());
        }
    }

    /**
     * To upload the pdf view history to the server
     *
     * @param key  Key of the history entry
     * @param data JSON Array to send in the POST data
     */
    private static void uploadPdfViewHistory(String key, String data) {
        try {
            HttpHelper httpRequest = new HttpHelper();
            HttpResult result = httpRequest.postWithHeaders(Constants.ApiEndpoints.uploadPdfViewHistoryUrl +
                    "&requestfrom=syncservice", data, null);

            if (result.getStatusCode() == 200) {
                // Local history is deleted by the same data string that was posted, and only on
                // status 200. Other statuses are logged, and the data stays for the next upload.
                ContentStore.deletePdfViewHistory(data);
            } else {
                LogHolder.getLogger().getLogger().logError(TAG +
                        " uploadPdfViewHistory error uploading. API status: " + result.getStatusCode());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " uploadPdfViewHistory " + e.getMessage());
        }
    }
}
