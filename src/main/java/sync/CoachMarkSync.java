package sync;

import org.json.JSONArray;

import app.LogHolder;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

/**
 * Downloads and uploads coach marks for users. All errors are logged and never thrown.
 */
public abstract class CoachMarkSync {
    private static String tag = "SyncCoachMark";

    public static void getCoachMarkFromServer(boolean forceSync) {

        HttpHelper httpHelper = new HttpHelper();
        String uid = LogHolder.getLogger().getPreferences().getUid();
        // An empty uid means no user is set, so no request is made.
        if(uid.length() <= 0) {
            LogHolder.getLogger().getLogger().logError(tag+"\n getCoachMarkFromServer UID is not set ");
            return;
        }
        try {

            // Get the coachMark from server for this uid.
            String containerURL = Constants.ApiEndpoints.GET_COACHMARK_URL + "&uid=" +uid+"&requestfrom=syncservice";
            HttpResult result = httpHelper.getRequest(containerURL);

            // If response status is ok and result message is not empty, then add the new CoachMark to the DB
            if(result.getStatusCode() == 200 && result.getMessage() != null) {

                String message = result.getMessage();

                // Check message has valid json array or not
                JSONArray coachMarkArray = new JSONArray(message);

                // Adding to the DB
                if(coachMarkArray.length()>0)
                    ContentStore.saveContent("coachmark", uid, "content", message, false, "");
            }

        }catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag+"\n getCoachMarkFromServer = "+e.getMessage());
        }

    }

    public static void uploadCoachMark() {
        try {
            HttpHelper httpHelper = new HttpHelper();

            String objectValue="";
            String[] uidsArray = ContentStore.getAllUserIds();

            for(int i = 0; i< uidsArray.length; i++ ) {

                // Checked before each user, so setting stopSync skips the remaining uids.
                if(Constants.AppEnvFlags.stopRequested) break;

                String uid = uidsArray[i];

                if (Constants.AppEnvFlags.stopRequested) break;

                objectValue = ContentStore.getNodeJson("temp_coachmark" + uid);
                // An empty pending value skips the request for this uid.
                if(objectValue.length() > 0) {

                    // Post request to the server for uploading the particular CoachMark
                    String containerURL = Constants.ApiEndpoints.UPLOAD_COACHMARK_URL + "&uid="+uid+"&requestfrom=syncservice";
                    HttpResult result = httpHelper.postWithHeaders(containerURL, objectValue, null);

                    // If status is ok and result message is not empty, then update in content table and delete from temp if necessary
                    if (result.getStatusCode() == 200 && result.getMessage() != null) {

                        // On success, the stored content is updated from the temp entry keyed
                        // "temp_coachmark" plus the uid.
                        ContentStore.updateContentFromTemp("coachmark", uid,
                                "content", objectValue, "temp_coachmark" + uid);
                        LogHolder.getLogger().getLogger().logError(tag + "\n Successfully uploaded the coachmark.");
                    } else {
                        LogHolder.getLogger().getLogger().logDebug(tag + "\n uploadCoachMark there is no data in server or some exception ");
                    }
                }
            }
        }catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + "\n uploadCoachMark = "+ e.getMessage());
        }
    }
}
