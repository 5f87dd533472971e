/*
 * Syncs contest records between the local content store and the server. getContestFromServer
 * pulls, for each user id from SyncManager, the contests newer than that user's stored timestamp;
 * it saves each contest, links its quiz result and advances the timestamp. uploadContest posts
 * each contest waiting in the temp store and, on success, stores it under the server's object id
 * and removes the temp copy. updateContestObject repoints quiz results linked to a temporary
 * contest id at the server id.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

public class ContestSync {
    private static String tag = "SyncContest";


    public static void getContestFromServer(boolean forceSync) {
        try{

            String[] uid =  SyncManager.getUserIds(forceSync);
            for(int i = 0; i < uid.length; i++) {
                String contestTimeStamp = ContentStore.getContestTimestamp(uid[i]);

                // With no stored timestamp, the request is sent with ts=0.
                if(contestTimeStamp==null || contestTimeStamp.length()==0){
                    contestTimeStamp = "0";
                }
                String containerURL  = Constants.ApiEndpoints.GET_CONTEST_URL + "&uid="+uid[i]+"&ts="+contestTimeStamp+"&requestfrom=syncservice";


                HttpResult result = new HttpHelper().getRequest(containerURL);
                // Any other status skips this user without logging.
                if(result.getStatusCode()== HttpResult.STATUS_OK) {

                    String message = result.getMessage();
                    // A body that is not a JSON array throws to the outer catch, which also skips
                    // every remaining user.
                    JSONArray contestArrayTemp = new JSONArray(message);

                    for (int j = 0; j < contestArrayTemp.length(); j++) {
                        // Per-contest catch: a contest missing a field is logged and the later
                        // contests are still processed. Steps already done for it, such as
                        // saveContent, are not undone.
                        try {
                            JSONObject object = contestArrayTemp.getJSONObject(j);
                            String objectId = object.getString("objectid");
                            String value = object.getJSONObject("objectvalue").toString();

                            JSONObject objectValue = object.getJSONObject("objectvalue");

                            ContentStore.saveContent("contest", objectId, "content", value, false, "");

                            //Get the quiz results from the contest value and insert it in the contest column
                            ContentStore.saveRelation("quiz_result", objectValue.getString("resultid"), "contest", objectId,  "", false);

                            // The timestamp is overwritten for every contest, so the last one in
                            // the array wins: timestamps 5, 9 and 7, in that order, leave 7
                            // stored.
                            ContentStore.setContestTimestamp(uid[i], objectValue.getString("timestamp"));
                        } catch (Exception e) {
                            LogHolder.getLogger().getLogger().logError(tag + " getContestFromServer Contest Object is not proper " + e.getMessage());
                        }
                    }

                }
            }
        } catch(Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " getContestFromServer " +e.getMessage());
        }

    }


    public static void uploadContest() {
        try {
            //Get the contest objects which is in the temp table
            String objectString = ContentStore.getTempObjects("temp_contest");
            // Each element carries object_id, the local id, and object_value, the JSON text that
            // is posted.
            JSONArray objectArray =new JSONArray(objectString);
            for(int i = 0; i < objectArray.length(); i++) {
                // The stop flag is checked before each post and again after it. When the flag is
                // set after a post, the response is ignored and the temp entry remains.
                if(Constants.AppEnvFlags.stopRequested) return;

                try {

                    JSONObject object = objectArray.getJSONObject(i);
                    //Get the content id which we give it
                    String contentId = object.getString("object_id");

                    String containerURL = Constants.ApiEndpoints.UPLOAD_CONTEST_URL + "&requestfrom=syncservice";
                    HttpResult result = new HttpHelper().postRequest(containerURL, object.getString("object_value"));

                    if (Constants.AppEnvFlags.stopRequested) break;

                    if (result.getStatusCode() == HttpResult.STATUS_OK) {

                        // The response must be a JSON object holding the server's objectid;
                        // otherwise the inner catch logs this element and moves on.
                        JSONObject resultObject = new JSONObject(result.getMessage());

                        String objectId = resultObject.getString("objectid");
                        //Get the objectValue from the uploaded object and insert it in content table
                        String objectValue = new JSONObject(object.getString("object_value")).toString();

                        //Insert the object in the content table
                        ContentStore.replaceTempContent("contest", objectId, "content", objectValue, contentId);

                        //Delete the object from the temp table
                        ContentStore.deleteTempContest(objectId, contentId);

                    }
                }catch(Exception e) {
                    LogHolder.getLogger().getLogger().logError(tag + " uploadContest " + objectArray.get(i) + " i="+i+"  err:"+e.getMessage());
                }
            }
        } catch(Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " uploadContest " +e.getMessage());
        }
    }

    /**
     * Instance method that repoints every quiz result linked to the temporary contest id tempId at
     * objectId.
     */
    public void updateContestObject(String objectId, String tempId) {

        try{
            String resultIdContentString = ContentStore.getLinkedIds("quiz_result", tempId, "contest");
            if(resultIdContentString.length() > 0) {
                // Strips brackets and quotes, then splits on commas, so ["12","15"] becomes the
                // ids 12 and 15.
                resultIdContentString = resultIdContentString.replace("[", "").replace("]", "").replace("\"", "");
                String[] resultIdArray = resultIdContentString.split(",");
                for(String resultId :resultIdArray) {
                    int row = ContentStore.updateResultContest(resultId, objectId);
                    // Zero or fewer updated rows is logged, and the remaining ids are still
                    // processed.
                    if(row <=0) {
                        LogHolder.getLogger().getLogger().logError(tag + " updateContestObject is failed ");
                    }
                }
            }
        }catch(Exception e) {
            LogHolder.getLogger().getLogger().logError(tag + " updateContestObject " + e.getMessage());
        }
    }

}
