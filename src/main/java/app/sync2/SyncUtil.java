/*
 * Static helpers for the sync code: turning notification actions into form downloads or queued
 * payload files, finding stored objects missing from a server id list, mapping event names to
 * object types, and wrapping a GET call's result as JSON text. Each method catches its own
 * exceptions, logs them and returns a fallback value instead of throwing.
 */
package app.sync2;

import app.bootstrap.BootstrapManager;
import app.config.Constants;
import app.config.FileExpiryManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;
import app.form.FormSync;
import app.form.PendingEventQueue;
import app.FileUtils;
import app.LogHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SyncUtil {

    /**
     * Filled on the first call to getObjectTypeFromEventName; events whose prefix is in it have no
     * object type.
     */
    private static List ignoredEventNames = new ArrayList<>();

    /**
     * action_type is matched ignoring case, and action_data is a JSON string that is parsed again
     * to reach its data array. Either known type returns true; any other type returns false.
     */
    public static boolean handleAction(JSONObject evt) {
        try {
            String eventType = evt.getString("action_type");

            // A missing url or formId throws midway: earlier items are already downloaded, the
            // background job is not reset and false is returned.
            if (eventType.equalsIgnoreCase("add_Form")) {

                String action_data = evt.getString("action_data");
                JSONObject evtObject = new JSONObject(action_data);
                JSONArray dataArray = evtObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    String url = object.getString("url");
                    String formId = object.getString("formId");
                    FormSync.downloadForm(url, formId);
                }
                BootstrapManager.getInstance().resetBackgroundJob();
                return true;
            }
            if (eventType.equalsIgnoreCase("add_pending_event")) {

                String action_data = evt.getString("action_data");
                JSONObject evtObject = new JSONObject(action_data);
                JSONArray dataArray = evtObject.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    String url = object.getString("url");
                    String formId = object.getString("formId");
                    String data = object.getString("data");
                    // Each payload gets its own ".txt" file under the storage path, named by the
                    // current time in milliseconds and the item's index in the array.
                    String filePath = Constants.StorageLocations.formsDirectory() + "/" + Calendar.getInstance().getTimeInMillis() + "_" + i + ".txt";

                    // The && chain stops at the first step that fails, and such an item is skipped
                    // without logging while the method still returns true.
                    if (FileUtils.createParentDirectories(filePath) && FileUtils.createFile(filePath)
                            && FileUtils.writeStringToFile(filePath, data.trim(), false)) {
                        PendingEventQueue.enqueue(url, formId, "FORMDOWNLOAD", filePath, "0");
                    }
                }
                BootstrapManager.getInstance().resetBackgroundJob();
                return true;
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncUtil checkForNotificationActions " + e.getMessage());
        }
        return false;
    }

    /**
     * Gets deleted object ids
     *
     * @param storeKey the store key
     * @param list     the list
     * @return the deleted object ids
     */
    public static List getDeletedObjectIds(String storeKey, JSONArray list) {
        // Returns ids stored under the group type and this key that are absent from list; for list
        // [a, b] and stored a and c the result is [c], and an empty list returns every stored id.
        // On an exception the ids found so far are returned.
        List deletedObjectIds = new ArrayList();
        try {

            JSONArray existingObjects = new JSONArray(ContentStore.getObjectsJson(Constants.KeyConstants.GROUP_TYPE, storeKey, Constants.KeyConstants.CHAPTER));
            // Used as a set of the given ids for constant-time lookups; duplicates in list
            // collapse.
            Map groupsIdMap = new HashMap();
            for (int i = 0; i < list.length(); i++)
                groupsIdMap.put(list.getString(i), "");
            for (int i = 0; i < existingObjects.length(); i++) {
                JSONObject object = new JSONObject(existingObjects.get(i).toString());
                String id = object.getString("object_id");
                if (!groupsIdMap.containsKey(id))
                    deletedObjectIds.add(id);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncUtil getDeletedGroupsForChapter " + e.getMessage());
        }
        return deletedObjectIds;
    }

    /**
     * Gets object type from event name.
     *
     * @param eventName the event name
     * @return the object type from event name
     */
    public static String getObjectTypeFromEventName(String eventName) {
        String objectType = eventName;
        try {
            if (ignoredEventNames.size() == 0) {
                ignoredEventNames.add("objectsmodified");
                ignoredEventNames.add("notifications");
                ignoredEventNames.add("folder");
            }

            // Only the text before the first hyphen counts: objectsmodified-42 gives
            // objectsmodified, which is ignored and yields null.
            objectType = eventName.split("-")[0];
            if (ignoredEventNames.contains(objectType))
                return null;

            // Exact matches are tested before the suffix and prefix rules, so the order of these
            // checks decides the result.
            if (Constants.KeyConstants.DIRECT_TYPE.equals(objectType)
                    || Constants.KeyConstants.CHAPTER.equals(objectType))
                return objectType;

            if (Constants.KeyConstants.EXACT_TYPE.equals(objectType)) {
                return objectType;
            }
            if (Constants.KeyConstants.RESOURCE_TYPE.equals(objectType)) {
                return objectType;
            }
            // A prefix not matched above that ends in order loses those five letters, so bookorder
            // becomes book, returned as is rather than as the BOOK constant.
            if (objectType.endsWith("order"))
                return objectType.substring(0, objectType.length() - 5);
            if (objectType.startsWith("book"))
                return Constants.KeyConstants.BOOK;
            if (objectType.startsWith("resource"))
                return Constants.KeyConstants.RESOURCE_TYPE;
            if (objectType.startsWith("quiz"))
                return Constants.KeyConstants.QUIZ_TYPE;
            if (objectType.startsWith("supportdoc"))
                return Constants.KeyConstants.SUPPORT_DOC;
            if ("contentSubtitle".equals(objectType))
                return Constants.KeyConstants.CONTENT_SUBTITLE;
            if ("group".equals(objectType))
                return Constants.KeyConstants.GROUP_TYPE;
            if ("test_collection".equals(objectType))
                return Constants.KeyConstants.TEST_COLLECTION;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncUtil getObjectTypeFromEventName " + e.getMessage());
        }
        // An unmatched prefix comes back unchanged; a null name makes split throw, and the caught
        // exception leaves null.
        return objectType;
    }

    public static boolean isFileAddedForDownload(String filePath) {
        boolean isAdded = false;
        try {
            // Any exception from the lookup is logged and reported as not added.
            isAdded = FileExpiryManager.isFileAdded(filePath);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncUtil isFileAddedForDownload failed " + e.getMessage());
        }
        return isAdded;
    }

    /**
     * Make http get call string.
     *
     * @param url the url
     * @return the string
     */
    public static String makeHttpGetCall(String url) {
        // Called before the request; the result is a JSON string holding the message as data and
        // the status code as status.
        HttpResult.unsetResult();
        String data = "";
        try {

            HttpResult result = new HttpHelper().getRequest(url);
            JSONObject object = new JSONObject();
            object.put("data", result.getMessage());
            object.put("status", result.getStatusCode());
            data = object.toString();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("SyncUtil MakeHttpGetCall " + e.getLocalizedMessage());
            // Failure gives an empty data value and status as the quoted text -1, which callers
            // must accept alongside the normal status.
            data = "{\"data\" : \"\",\"status\":\"-1\"}";
        }
        return data;
    }
}
