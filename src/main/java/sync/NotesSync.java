/*
 * Mirrors notes between the server and the local ContentStore for every user returned by
 * SyncManager.getUserIds(false). fetchAllNotes pulls changes made since a per-user timestamp kept
 * in SyncHelper and applies them locally. createNotes, updateNotes and deleteNotes each post one
 * JSON payload, prepared by ContentStore, to their own endpoint per user. All four check
 * Constants.AppEnvFlags.stopRequested between users and between items, so a stop request ends the
 * run early. Each user's work sits in its own try block, so a failing user is logged and the loop
 * moves on to the next.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;
import app.form.ContentStore;

public class NotesSync {

    private static NotesSync instance = null;
    private Logger logger;
    /**
     * Prefix for the info messages this class writes to the logger.
     */
    private String tag = "SyncDevice";
    private AppConfig settings;

    /**
     * Returns the shared instance and creates it on the first call; the public constructor can
     * still build separate instances.
     */
    public static NotesSync getInstance() {
        if (instance == null) {
            instance = new NotesSync();
        }
        return instance;
    }

    public NotesSync() {
        logger = LogHolder.getLogger().getLogger();
        settings = AppConfig.getInstance();
    }

    // get all notes from server
    public void fetchAllNotes() {
        // The user list is read once, so users added while the loop runs are not fetched in this
        // call.
        final String[] activeUserIDS = SyncManager.getUserIds(false);
        for (String uid : activeUserIDS) {
            try {
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                HttpHelper httpRequest = new HttpHelper();
                // An empty id ends the whole method, so users after it in the array are not
                // fetched either.
                if (uid.length() <= 0) {
                    return;
                }
                String lastSyncTime = SyncHelper.getNotesLastSyncTime(uid);
                // A missing or empty timestamp becomes "0", so the ts parameter is never empty.
                if (lastSyncTime == null || lastSyncTime.length() == 0) {
                    lastSyncTime = "0";
                }
                String fullurl = Constants.ApiEndpoints.getNotesUrl + "&uid=" + uid + "&ts="
                        + lastSyncTime + "&requestfrom=syncservice";
                HttpResult result = httpRequest.getRequest(fullurl);
                int status = result.getStatusCode();
                if (status == 200) {
                    String response = result.getMessage();
                    // An empty body skips to the next user and leaves the stored sync time
                    // unchanged.
                    if (response.length() <= 0) {
                        continue;
                    }
                    String resultJSONString = response.trim();
                    // The trimmed body must be a JSON array; anything else throws and is logged in
                    // the catch below for this user only.
                    JSONArray resultObj = new JSONArray(resultJSONString);
                    if (resultObj.length() > 0) {
                        for (int index = 0; index < resultObj.length(); index++) {
                            if (Constants.AppEnvFlags.stopRequested)
                                return;

                            JSONObject jsonObj = resultObj.getJSONObject(index);
                            if (jsonObj == null)
                                continue;
                            // Each entry carries an "op". Only "delete" removes the note by its
                            // "nid"; any other value saves the entry. A missing "op" throws and
                            // abandons the rest of this user's array.
                            String operationType = jsonObj.getString("op");
                            if (operationType.equalsIgnoreCase("delete")) {
                                ContentStore.deleteNote(jsonObj.getString("nid"));
                            } else {
                                // Matches a locally created note by the id
                                // "temp_notes_<resourceid>_<timestamp>", so resourceid 42 with
                                // timestamp 99 gives "temp_notes_42_99". Without a timestamp the
                                // id stays empty.
                                String tempNotesId = "";
                                if (jsonObj.has("timestamp")) {
                                    tempNotesId = "temp_notes_" + jsonObj.getString("resourceid")
                                            + "_" + jsonObj.getString("timestamp");
                                }
                                // When a temp note with that id exists for the entry's uid, the
                                // server record is saved under the temp id, and the server's own
                                // id is kept in "server_nid".
                                boolean isUpdated = ContentStore.hasTempNote(jsonObj.getString("uid"), tempNotesId);
                                if (isUpdated) {
                                    jsonObj.put("server_nid", jsonObj.getString("nid"));
                                    jsonObj.put("nid", tempNotesId);
                                }
                                ContentStore.saveNote(jsonObj.toString());
                                // The sync time advances to each saved note's "changed" value, so
                                // an interrupted run resumes after the last saved entry. Deletes
                                // do not advance it.
                                SyncHelper.updateNotesLastSyncTime(uid, jsonObj.getString("changed"));
                            }
                        }
                    }
                } else {
                    // On a non-200 status nothing is stored and the timestamp stays, so the same
                    // range is requested on the next run.
                    logger.logInfo(tag + "\n Failed to Get All notes ");
                }
            } catch (Exception e) {
                logger.logError("Error in get All Notes = " + e.getMessage());
            }
        }
    }

    // create notes to server
    public void createNotes() {
        final String[] activeUserIDS = SyncManager.getUserIds(false);
        // One HttpHelper is reused for every user here, whereas fetchAllNotes and deleteNotes
        // build a new one per user.
        HttpHelper httpRequest = new HttpHelper();
        for (String uid : activeUserIDS) {
            try {
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                if (uid.length() <= 0) {
                    return;
                }
                String mydata = ContentStore.getNotesToCreate(uid);
                // An empty string or "[]" from ContentStore means nothing is pending, and no
                // request is sent for this user.
                if (mydata.length() <= 0 || mydata.equalsIgnoreCase("[]")) {
                    logger.logInfo(tag + "\n There is no notes to Create.. ");
                    continue;
                }

                String strUrl = Constants.ApiEndpoints.createNotesUrl + "&uid=" + uid + "&requestfrom=syncservice";
                HttpResult result = httpRequest.postRequest(strUrl, mydata);
                // A stop request that arrives during the post returns before the status is read,
                // so the outcome is not logged.
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                // Only the status code is checked. The response body is not read, and nothing in
                // ContentStore is changed here.
                if (result.getStatusCode() == 200) {
                    logger.logError("Notes uploaded successfully");
                } else {
                    logger.logInfo(tag + "\n Failed to upload the notes ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("Error in create notes for user : " + uid + " message: " + e.getMessage());
            }
        }
    }

    // delete notes
    public void deleteNotes() {
        final String[] activeUserIDS = SyncManager.getUserIds(false);
        for (String uid : activeUserIDS) {

            try {

                if (Constants.AppEnvFlags.stopRequested)
                    return;

                HttpHelper httpRequest = new HttpHelper();
                if (uid.length() <= 0) {
                    return;
                }

                // The pending deletions come from ContentStore as one JSON string, and that string
                // is posted unchanged as the request body.
                String mydata = ContentStore.getNotesToDelete(uid);
                if (mydata.length() <= 0 || mydata.equalsIgnoreCase("[]")) {
                    logger.logInfo(tag + "\n There is no notes to delete.. ");
                    continue;
                }
                // send delete request to the server
                String strUrl = Constants.ApiEndpoints.deleteNotesUrl + "&uid=" + uid + "&requestfrom=syncservice";
                HttpResult result = httpRequest.postRequest(strUrl, mydata);

                int status = result.getStatusCode();
                if (status == 200) {
                    String response = result.getMessage();
                    if (response.length() <= 0) {
                        continue;
                    }
                    String resultJSONString = response;
                    // Only notes whose "nid" appears in the response array are removed locally.
                    // Pending deletions missing from the reply stay in ContentStore.
                    JSONArray resultObj = new JSONArray(resultJSONString);
                    if (resultObj.length() > 0) {
                        for (int index = 0; index < resultObj.length(); index++) {
                            if (Constants.AppEnvFlags.stopRequested)
                                return;

                            JSONObject jsonObj = resultObj.getJSONObject(index);
                            if (jsonObj == null)
                                continue;

                            ContentStore.deleteNote(jsonObj.getString("nid"));
                        }
                    }
                } else {
                    logger.logInfo(tag + "\n Failed to delete the notes ");
                }
            } catch (Exception e) {
                logger.logError("Error in delete notes = " + e.getMessage());
            }
        }
    }

    // update note
    public void updateNotes() {
        final String[] activeUserIDS = SyncManager.getUserIds(false);
        HttpHelper httpRequest = new HttpHelper();
        for (String uid : activeUserIDS) {
            try {
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                if (uid.length() <= 0) {
                    return;
                }
                // Follows the same pattern as createNotes: the pending updates go out as one
                // payload, and only a non-200 status is logged.
                String mydata = ContentStore.getNotesToUpdate(uid);
                if (mydata.length() <= 0 || mydata.equalsIgnoreCase("[]")) {
                    logger.logInfo(tag + "\n There is no notes to Create.. ");
                    continue;
                }

                String strUrl = Constants.ApiEndpoints.updateNotesUrl + "&uid=" + uid + "&requestfrom=syncservice";
                HttpResult result = httpRequest.postRequest(strUrl, mydata);
                if (Constants.AppEnvFlags.stopRequested)
                    return;

                int status = result.getStatusCode();
                if (status != 200) {
                    logger.logInfo(tag + "\n Failed to upload the notes ");
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("Error in update notes for user" + uid + " message: " + e.getMessage());
            }
        }

    }

}
