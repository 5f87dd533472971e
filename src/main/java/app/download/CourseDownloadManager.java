/*
 * Queues offline downloads of course and category content and tracks when they finish.
 * downloadCourse and downloadCategoryContent resolve a content list from ContentStore.
 * downloadByMode then walks that list through downloadObjects or downloadQBankContent into
 * fileDownload, which checks availability through FileExpiryManager and passes unavailable items
 * to downloadResourceAsync to build a server URL and local path for FileManager.addDownloadFile. A
 * timer polls verifyCategoryDownloadCompleted, which compares downloaded and total counts, drives
 * the BootstrapManager progress service and marks categories done. Static fields hold the user id,
 * product type, group id and download mode, so an instance must exist and setDownloadContext must
 * run before anything is queued.
 */
package app.download;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.LogHolder;
import app.FileUtils;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.AppEnvFlags;
import app.config.Constants.KeyConstants;
import app.config.Constants.StorageLocations;
import app.config.FileExpiryManager;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;
import app.db.SqlUtils;
import app.form.ContentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are static; the single instance from getInstance owns only the logger and auth
 * token, while its constructor and setters write the static user, group and mode fields that the
 * static download methods read.
 */
public class CourseDownloadManager {

    private static CourseDownloadManager instance;
    /**
     * userId is read from preferences at construction and sent as the uid URL parameter;
     * categoryGroupId is set by setDownloadContext and stored as groupid in every record
     * downloadResourceAsync queues.
     */
    private static String userId, categoryGroupId;
    /**
     * Holds the mode string that downloadByMode matches against "0", "1" and "2"; it is static, so
     * a mode set through any instance applies to all callers until a non-blank value replaces it.
     */
    private static String downloadMode;
    /**
     * Raw list of resource type names that downloads skip; ArrayList.contains compares with
     * equals, so a type matches only when its case is exactly as listed.
     */
    static ArrayList excludedTypes;
    /**
     * Comma-separated default download types; both constants are built from the same text and so
     * hold equal values.
     */
    public final static String defaultDownloadTypesCopy = "Video," + KeyConstants.HTML5_TYPE + "," + KeyConstants.EBOOK_TYPE + ",practice,certificate";
    public final static String defaultDownloadTypes = "Video," + KeyConstants.HTML5_TYPE + "," + KeyConstants.EBOOK_TYPE + ",practice,certificate";
    /**
     * Read from the USER_PRODUCT_TYPE config value when an instance is constructed;
     * isFileAvailable needs it set and returns a fixed not-available status when it is "online".
     */
    private static String userProductType;
    private String emptyFilter = "";
    /**
     * Read once from storage when the instance is built.
     */
    private String authToken;
    /**
     * Used by downloadObjects to log failures that affect a whole content entry.
     */
    private Logger logger;

    /**
     * Because initialize writes static fields, constructing any instance refreshes the user id and
     * product type for every static method, not only for this object.
     */
    public CourseDownloadManager() {
        logger = LogHolder.getLogger().getLogger();
        initialize();
    }

    // Static initialization block (runs once when class is loaded)
    static {
        // Filling the list here means excludedTypes is ready before any static filter method runs,
        // even if no instance has been created yet.
        initExcludedTypes();
    }

    /**
     * Creates the shared instance lazily on the first call and returns the same object afterwards;
     * that first call is therefore also the one that runs initialize and sets the static user
     * values.
     */
    public static CourseDownloadManager getInstance() {
        if (instance == null) {
            instance = new CourseDownloadManager();
        }
        return instance;
    }

    /**
     * Pulls the current user id, auth token and product type from preferences, storage and
     * AppConfig; later changes to those sources are not picked up until another instance is
     * constructed.
     */
    private void initialize() {
        userId = LogHolder.getLogger().getPreferences().getUid();
        authToken = StorageLocations.getAuthToken();
        userProductType = AppConfig.getInstance().getValue("USER_PRODUCT_TYPE");
    }

    /**
     * Records the group id used for queued records and passes the mode to the singleton's setter,
     * which ignores a blank mode; both download entry points call this before downloadByMode so
     * queued records and removals use the right group.
     */
    private void setDownloadContext(String groupId, String mode) {
        categoryGroupId = groupId;
        getInstance().setDownloadMode(mode);
    }

    /**
     * Returns the quiz JSON for an id, reading the local content store first and using the network
     * only when nothing usable is stored. A fetched quiz is saved back so later calls hit the
     * local copy. The result is null when neither source yields a non-empty object or when a step
     * throws.
     */
    public static JSONObject getQuizByNid(String nid) {
        JSONObject jsonObject = null;
        try {
            final String constants = KeyConstants.QUIZ_TYPE;
            String quizData = ContentStore.getContentJson(constants, nid, "content");

            // A stored value that starts with neither a brace nor a bracket leaves jsonObject null
            // and is returned as is, so the network is not tried for it.
            if (!CommonUtils.isNullOrBlankOrUndefined(quizData)) {
                if (quizData.startsWith("{")) {
                    jsonObject = new JSONObject(quizData);
                } else if (quizData.startsWith("[")) {
                    JSONArray array = new JSONArray(quizData);
                    // Only the first element of a stored array is used.
                    jsonObject = array.getJSONObject(0);
                }
                return jsonObject;
            }

            // Without a network connection the method goes straight to the final check and returns
            // null.
            boolean quizCache = LogHolder.getLogger().getDeviceInfo().isNetworkAvailable();

            if (quizCache) {
                HttpHelper helper = new HttpHelper();
                HttpResult response = helper.getRequest(ApiEndpoints.QUIZ_URL + nid);
                try {
                    // Only a 200 response is parsed; its body must be a JSON array, and just its
                    // first object is saved, as a plain object string so the next local read takes
                    // the brace path.
                    if (response.getStatusCode() == 200) {
                        String responseData = response.getMessage();
                        // Parse the JSON string into a JSONArray first
                        JSONArray jsonArray = new JSONArray(responseData);
                        // Get the first object from the array
                        jsonObject = jsonArray.getJSONObject(0);
                        // Save the parsed JSONObject
                        ContentStore.saveContent(constants, nid, "content", jsonObject.toString(), false, "");
                    }
                } catch (Exception ex) {
                    // A failure here is logged with the request URL only; any object parsed before
                    // the failure is still returned by the check below.
                    String errorMessage = "url :" + ApiEndpoints.QUIZ_URL + nid;
                    LogHolder.getLogger().getLogger().logError(errorMessage);
                }
            }
            // An empty object counts as a miss, so callers get null rather than an empty object.
            if (jsonObject != null && jsonObject.length() > 0) {
                return jsonObject;
            }
        } catch (Exception ex) {
            String errorMessage = "function : getQuizbyNid\n message:" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
        }
        return null;
    }

    /**
     * Sets up the excluded type names once; every excludedTypes.contains filter in this class
     * depends on this list.
     */
    private static void initExcludedTypes() {
        // Initialize the excluded types list
        excludedTypes = new ArrayList();
        excludedTypes.add("Webinar");
        excludedTypes.add("Linkedobject");
        excludedTypes.add("feedback");
        excludedTypes.add("Test Collection");
        excludedTypes.add("Lti");
        excludedTypes.add("clipping_caption");
        excludedTypes.add("flashcard");
        excludedTypes.add("Scorm Resource");
    }

    /**
     * Reports whether categorydownload has any row for the category, whatever its status, so a
     * category in progress (status 1) counts as well as a finished one; a query error yields
     * false.
     */
    public static boolean isCategoryDownloaded(String categoryId) {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.rawQuery("select categoryid from categorydownload where  categoryid = ?", new String[]{categoryId});
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Treats null and a JSON object with no keys alike, so a lookup that found nothing and a
     * lookup that found an empty object take the same fallback.
     */
    private static boolean isEmptyObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return true;
        }
        return jsonObject.length() == 0;
    }

    /**
     * Checks if the file is available based on provided parameters.
     *
     * @param nid           The nid
     * @param youtubeId     The youtubeId
     * @param containerId   The containerId
     * @param type          The type
     * @param downloadQuery The download query
     * @return The file availability status
     */
    public static String isFileAvailable(
            String nid, String youtubeId, String containerId, String type, String downloadQuery) {
        // An empty string is returned when the lookup throws; fileDownload reads a blank result as
        // an unknown status and queues the file.
        String fileStatus = "";
        try {
            // Check user product type
            if (userProductType.equalsIgnoreCase("online")) {
                // userProductType is set only by the constructor, so an instance must exist before
                // this static call; for the "online" product this fixed status is returned without
                // asking FileExpiryManager.
                return "{ \"filestatus\": \"Not Available\" }";
            } else {
                fileStatus = CourseDownloadManager.contentAvailable(nid,
                        youtubeId, type, userProductType);
            }

        } catch (Exception ex) {
            String errorMessage = "function : isFileAvailable\n message:" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
        }
        return fileStatus;
    }

    /**
     * Appends every item of each entry's all_..._contents array in contentListScorm to the
     * all_..._contents array of the first content entry of contentList's first object, and returns
     * the merged JSON text. For example, a main list whose first entry holds 3 items, merged with
     * a second list whose entries hold 2 and 1 items, ends with 6 items in that order. Duplicates
     * are kept.
     */
    public static String mergeContentArrays(String contentList, String contentListScorm) {
        try {
            JSONArray data = new JSONArray(contentListScorm);
            // An empty second list, or any parse error below, returns contentList unchanged.
            if (data.length() > 0) {
                JSONArray mainArray = new JSONArray(contentList);
                JSONObject mainObject = mainArray.getJSONObject(0);
                JSONArray contentArray = mainObject.getJSONArray(KeyConstants.CONTENT_KEY);

                JSONArray newContentArray = data.getJSONObject(0).getJSONArray(KeyConstants.CONTENT_KEY);

                // Merge contents from newContentArray into mainObject's contents
                JSONArray mergedContents = contentArray.getJSONObject(0).getJSONArray("all_" + KeyConstants.CONTENT_KEY + "_contents");
                for (int i = 0; i < newContentArray.length(); i++) {
                    JSONObject tempContentObject = newContentArray.getJSONObject(i);
                    JSONArray innerContents = tempContentObject.getJSONArray("all_" + KeyConstants.CONTENT_KEY + "_contents");
                    for (int j = 0; j < innerContents.length(); j++) {
                        JSONObject item = innerContents.getJSONObject(j);
                        mergedContents.put(item);
                    }
                }

                // mergedContents is the array held inside mainArray, so serializing mainArray
                // includes the appended items.
                contentList = mainArray.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentList;
    }

    /**
     * Shows a device notification whose action payload tells the UI to open all categories with
     * this category marked as downloaded; a JSON failure is only logged.
     */
    private static void notifyCategoryDownloaded(String groupId, String categoryId, String categoryTitle) {
        try {
            JSONObject actionData = new JSONObject();
            actionData.put("action_type", "allcategories");
            actionData.put("cat_id", categoryId);
            actionData.put("download", "true");

            String message = categoryTitle + " downloaded successfully";
            LogHolder.getLogger().getDeviceInfo().showNotification(message, actionData.toString(), "");

        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError("Error creating notification for category: " + categoryId + " - " + e.getMessage());
        }
    }

    /**
     * One timer and one task are shared by the whole class; startProgressTimer replaces the task,
     * so at most one polling task is scheduled through these fields at a time.
     */
    private static Timer progressTimer = null;
    private static TimerTask progressTask = null;

    // Start monitoring download progress
    public static void startProgressTimer() {
        // Create the timer if needed
        if (progressTimer == null) {
            // java.util.Timer runs its tasks on its own background thread, so each check runs off
            // the caller's thread.
            progressTimer = new Timer();
        }

        // Cancel the previous task
        if (progressTask != null) {
            // Cancelling first keeps a repeated start from leaving two tasks polling the same
            // counts.
            progressTask.cancel();
        }

        // Create a new task to periodically check progress
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick handles at most one category, as verifyCategoryDownloadCompleted
                // breaks after its first claimed entry.
                verifyCategoryDownloadCompleted();
            }
        };

        // Start the timer, checking every 10 seconds
        progressTimer.schedule(progressTask, 0L, 10000L);
    }

    /**
     * Nulling the timer matters because a cancelled java.util.Timer cannot schedule again; the
     * next startProgressTimer builds a fresh one.
     */
    public static void stopProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    // Category currently being downloaded
    private static String currentlyDownloadingCategoryId = null;

    /**
     * Poll step run by the timer. It loads the categories with status 1, claims one, reads its
     * downloaded:total summary and drives the foreground service. When the category reaches its
     * total, it is marked status 2, a notification is shown, and the method recurses to pick the
     * next category. Only one category is tracked at a time through
     * currentlyDownloadingCategoryId, and HashMap iteration order decides which in-progress
     * category is taken first.
     */
    public static void verifyCategoryDownloadCompleted() {
        // Check if stop was requested
        if (AppEnvFlags.stopRequested) {
            // A stop request ends the poll without touching the timer or the service.
            return;
        }

        try {
            // Check if there are any categories in progress
            Map categoryCount = getAllDownloadInProgressCategoryMap();

            // Category Map Size
            new StringBuilder().append("Category Map Size: " + categoryCount.size());

            // If the table is empty, stop the foreground service
            if (categoryCount.isEmpty()) {
                // Clearing currentlyDownloadingCategoryId along with the timer and service lets a
                // later poll claim any category.
                stopProgressTimer();
                currentlyDownloadingCategoryId = null;
                BootstrapManager.getInstance().stopCategoryDownload();
                return;
            }

            // Process each category
            for (Object entryObj : categoryCount.entrySet()) {
                // Check stop flag inside loop
                if (AppEnvFlags.stopRequested) {
                    return;
                }

                @SuppressWarnings("unchecked")
                Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObj;
                // The map is keyed by category id, with the group id as the value, as built by
                // getAllDownloadInProgressCategoryMap.
                String categoryId = entry.getKey();
                String groupId = entry.getValue();

                // Processing Current Category
                new StringBuilder().append("Processing categoryId: " + categoryId + ", groupId: " + groupId);

                // The summary has the form downloaded:total; for example, "3:5" gives a
                // downloadedCount of "3" and a totalFileCount of "5".
                String[] summary = getCategoryCountSummary(groupId, categoryId).split(":");
                String downloadedCount = summary[0];
                String totalFileCount = summary[1];

                // Counts
                new StringBuilder().append("DownloadedCount: " + downloadedCount + ", TotalCount: " + totalFileCount);

                // A total of "0", which is also what getCategoryCountSummary returns when the
                // category is missing from its group, moves on to the next category without
                // claiming this one.
                if (totalFileCount == null || totalFileCount.equals("0")) {
                    // Zero Count or Invalid Data
                    new StringBuilder().append("Total file count is zero or null for categoryId: " + categoryId);
                    continue;
                }

                int downloaded = Integer.parseInt(downloadedCount);
                int total = Integer.parseInt(totalFileCount);
                String categoryTitle = getCategoryTitle(categoryId);

                // Category Title
                new StringBuilder().append("Downloading title " + categoryTitle);

                // Check if we're already downloading another category
                if (currentlyDownloadingCategoryId != null &&
                        !currentlyDownloadingCategoryId.equals(categoryId)) {
                    // Skipping Due To In-Progress Category
                    new StringBuilder().append("Skipping categoryId: " + categoryId + " as another is in progress: " + currentlyDownloadingCategoryId);
                    // While another category is the current one, the others are skipped, and
                    // because the loop breaks after one category they wait for later ticks.
                    continue;
                }

                // Set as the current category being downloaded
                new StringBuilder().append("Setting currentlyDownloadingCategoryId to: " + categoryId);
                // Claiming the category here keeps later ticks on it until it completes.
                currentlyDownloadingCategoryId = categoryId;

                // The service start call repeats on every tick while downloaded is below total;
                // with "3:5" it starts for a total of 5, and the progress update below shows 3/5.
                // A downloaded count above the total neither starts the service nor completes the
                // category.
                if (downloaded < total) {
                    // Starting Foreground Service
                    new StringBuilder().append("Starting foreground service for category: " + categoryTitle + " [" + categoryId + "]");

                    // Start the foreground service for this category
                    BootstrapManager.getInstance().startCategoryDownload(
                            categoryId, groupId, categoryTitle, totalFileCount);
                }

                // Updating Download Progress
                new StringBuilder().append("Updating download progress: " + downloaded + "/" + total);

                // Update the download progress notification
                BootstrapManager.getInstance().updateDownloadProgress(
                        categoryTitle, total, downloaded);

                // Equality is the only completion test; a summary of "5:5" marks the category
                // done.
                if (downloaded == total) {
                    // Category Download Completed
                    new StringBuilder().append("Download completed for category: " + categoryId);

                    // Status "2" drops the row from the status=1 query, so the recursive call
                    // below sees only the remaining categories and stops the timer once none
                    // remain.
                    ContentStore.updateCategoryStatus(groupId, categoryId, "2");
                    // Notify UI of completion
                    notifyCategoryDownloaded(groupId, categoryId, categoryTitle);

                    // Stopping Foreground Service
                    new StringBuilder().append("Stopping foreground service for category: " + categoryId);

                    // Clear the current category ID
                    currentlyDownloadingCategoryId = null;

                    // Check if there are other categories waiting to be downloaded
                    verifyCategoryDownloadCompleted();
                }

                // Only process one category at a time
                break;
            }

        } catch (Exception e) {
            // Exception
            new StringBuilder().append("Exception in verifyIsCategoryLevelDownloadCompleted: " + e.getMessage());
        }
    }

    /**
     * Checks every course with status 1 in coursedownload and marks each one whose downloaded row
     * count equals its queued row count as status 2, then shows a notification with the course
     * title and category tid. Unlike the category poll, it does not stop after one course.
     */
    public static void verifyCourseDownloadCompleted() {

        try {
            // Check stop flag at the beginning
            if (AppEnvFlags.stopRequested) {
                return;
            }

            ArrayList<String> courseIDList = getDownloadCourseIds();

            if (courseIDList.size() > 0) {
                for (int ind = 0; ind < courseIDList.size(); ind++) {
                    // Check stop flag inside loop
                    if (AppEnvFlags.stopRequested) {
                        return;
                    }
                    // Both counts are strings from count queries on fileexpirytable by course id:
                    // one counts rows with status 2, the other counts all rows.
                    String downloadCount = CourseDownloadManager.getCourseDownloadedFileCount(courseIDList.get(ind));
                    String fileAddedCount = CourseDownloadManager.getTotalFileAddedForDownloadByCourse(courseIDList.get(ind));

                    if (!fileAddedCount.equalsIgnoreCase("0")) {
                        // Compared as text, "4" and "4" complete the course, while "3" and "4"
                        // leave it in progress for a later check.
                        if (fileAddedCount.equalsIgnoreCase(downloadCount)) {
                            // At status 2 the course drops out of getDownloadCourseIds, so its
                            // notification is shown once per download run.
                            ContentStore.updateCourseStatus(courseIDList.get(ind), "2");

                            // Without client-constants the status still changes, but no
                            // notification is shown.
                            if (AppConfig.getInstance().getJsonObject("client-constants") != null) {
                                JSONObject constants = AppConfig.getInstance().getJsonObject("client-constants");
                                try {
                                    String content = ContentStore.getContentJson(constants.getString("OBJECT_COURSE"), courseIDList.get(ind), "content");
                                    // The category tid comes from the first fileexpirytable row of
                                    // the course; an empty tid or empty content suppresses the
                                    // notification.
                                    String category = getDownloadedCategoryTidForCourse(courseIDList.get(ind));
                                    if (content != null && content.length() > 0 && category.length() > 0) {
                                        JSONObject courseJson = new JSONObject(content);

                                        JSONObject actionData = new JSONObject();
                                        actionData.put("action_type", "course");
                                        JSONObject msgObj = new JSONObject();
                                        msgObj.put("tid", category);
                                        msgObj.put("courseid", courseIDList.get(ind));
                                        msgObj.put("download", "true");
                                        actionData.put("action_data", msgObj);

                                        // Notify via Notifier
                                        String fullMessage = courseJson.getString("title") + " downloaded successfully";
                                        LogHolder.getLogger().getDeviceInfo().showNotification(fullMessage, actionData.toString(), "");
                                    }
                                } catch (Exception ex) {
                                    LogHolder.getLogger().getLogger().logError("\n verifyIsCourseLevelDownloadCompleted OBJECT_COURSE not added " + ex.getMessage());
                                }
                            }
                        }
                    } else {
                        // A course with no queued rows keeps status 1, so it is logged again on
                        // every check.
                        LogHolder.getLogger().getLogger().logError(" Zero file is added for course level download");
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler verifyIsCourseLevelDownloadCompleted function error -" + e.getMessage());
        }
    }

    /**
     * Skips blank values and the literal empty object or array, so an empty id list is never
     * cached and is recomputed on each call; any other value is wrapped with its id into one JSON
     * record for ContentStore.putCache.
     */
    public static void saveCache(String cache_id, String cache_data) {
        if (CommonUtils.isNullOrBlankOrUndefined(cache_data) || cache_data.equals("{}") || cache_data.equals("[]")) {
            return;
        }
        try {
            // Extract data
            JSONObject data = new JSONObject();
            data.put("cacheid", cache_id);
            data.put("cachedata", cache_data);
            ContentStore.putCache(data.toString());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the FileExpiryManager availability JSON for a file, choosing the availability type
     * from the content type; returns null when the lookup or its JSON parse throws.
     */
    public static String contentAvailable(String nid, String youtubeId,
                                          String type, String userProductType) {
        try {

            // Replace logic for M3U8 if true
            if (type.equalsIgnoreCase("video") && KeyConstants.STREAM_FORMAT.equalsIgnoreCase("m3u8")) {
                // With STREAM_FORMAT set to m3u8, video files are looked up under the m3u8 type
                // instead.
                type = "m3u8";
            }
            // Check content availability using FileExpiryManager
            if (type.equalsIgnoreCase(KeyConstants.QUIZ_TYPE) || type.equalsIgnoreCase("quiz") ||
                    type.equalsIgnoreCase(KeyConstants.HTML5_TYPE)) {
                // The quiz type, the literal "quiz" and the HTML5 type are all looked up with
                // KeyConstants.QUIZ_TYPE.
                String contentAvailable = FileExpiryManager.getContentAvailability(
                        nid, youtubeId, AppConfig.getInstance().getValue("RESOURCE_FORMAT"),
                        userProductType, KeyConstants.QUIZ_TYPE);
                JSONObject statusObj = new JSONObject(contentAvailable);

                if (statusObj.getString("filestatus").equalsIgnoreCase("Not Available")) {
                    // If the lookup with the version id reports Not Available, a second lookup
                    // without the youtube id is tried, and its result is returned instead.
                    contentAvailable = FileExpiryManager.getContentAvailability(
                            nid, "", AppConfig.getInstance().getValue("RESOURCE_FORMAT"),
                            userProductType, KeyConstants.QUIZ_TYPE);
                    statusObj = new JSONObject(contentAvailable);
                }
                contentAvailable = statusObj.toString();

                return contentAvailable;
            } else {
                String status = FileExpiryManager.getContentAvailability(nid, youtubeId,
                        AppConfig.getInstance().getValue("RESOURCE_FORMAT"),
                        userProductType, type);
                // Round-tripping through JSONObject makes a malformed status string throw, which
                // the catch turns into null.
                status = (new JSONObject(status).toString());
                return status;

            }

        } catch (Exception ex) {
            String errorMessage = "function : contentAvailable\n message:" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
            return null;
        }

    }

    /**
     * Deletes the category's rows from categorydownload, which also removes it from the status=1
     * set that the progress poll reads; the deleted row count is written through the error log.
     */
    public static void deleteAllDownloadedFileEntryByCategory(String categoryId) {
        try {
            String whereClause = " categoryid = ? ";
            int status = SqlUtils.delete("categorydownload", whereClause, new String[]{categoryId});
            LogHolder.getLogger().getLogger().logError(" ObjectHandler deleteAllDownloadedFileEntryByCategory status -" + status);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler deleteAllDownloadedFileEntryByCategory function error -" + e.getMessage());
        }
    }

    /**
     * Deletes the course's rows from coursedownload, taking it out of the status=1 set that
     * verifyCourseDownloadCompleted checks.
     */
    public static void deleteAllDownloadedFileEntryByCourse(String courseId) {
        try {
            String whereClause = " courseid = ? ";
            int status = SqlUtils.delete("coursedownload", whereClause, new String[]{courseId});
            LogHolder.getLogger().getLogger().logError(" ObjectHandler deleteAllDownloadedFileEntryByCourse status -" + status);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler deleteAllDownloadedFileEntryByCourse function error -" + e.getMessage());
        }
    }


    // Queues a resource for asynchronous download; always returns false
    public static boolean downloadResourceAsync(
            String nid,
            String youtubeId,
            String action,
            String message,
            String expiry,
            String onComplete,
            String courseId,
            String type,
            String categoryId,
            String containerId) {

        // Resolves the resource JSON, filters it by excluded type and language, builds the server
        // download URL and local path, and queues one record through FileManager.addDownloadFile.
        // Any exception, such as a missing type or category tid, is logged and nothing is queued.
        try {
            String serverURL = "";
            String localUrl = "";

            // A blank type falls back to the RESOURCE_TYPE store.
            String detailStr = "";
            if (type.length() > 0) {
                detailStr = ContentStore.getContentJson(type, nid, "content");
            } else {
                detailStr = ContentStore.getContentJson(KeyConstants.RESOURCE_TYPE, nid, "content");
            }

            // Resolve data JSONObject from content type
            JSONObject data = new JSONObject();
            // Stored content may be an array, of which only the first object is used, or a single
            // object; anything else leaves data empty.
            if (CommonUtils.isJsonArrayString(detailStr)) {
                JSONArray datArr = new JSONArray(detailStr);
                data = datArr.getJSONObject(0);

            } else if (CommonUtils.isJsonObjectString(detailStr)) {
                data = new JSONObject(detailStr);
            }

            // When nothing was found, the store is retried under the container type recorded for
            // this nid.
            if (isEmptyObject(data)) {
                String contentType = ContentStore.getContainerType(nid);
                contentType.equalsIgnoreCase(KeyConstants.FORMAT_PRIMARY);

                detailStr = ContentStore.getContentJson(contentType, nid, "content");

                if (CommonUtils.isJsonArrayString(detailStr)) {
                    JSONArray datArr = new JSONArray(detailStr);
                    data = datArr.getJSONObject(0);

                } else if (CommonUtils.isJsonObjectString(detailStr)) {
                    data = new JSONObject(detailStr);
                }
            }

            // Without resource data there is nothing to queue, and the call ends here.
            if (isEmptyObject(data)) {
                return false;
            }

            // Resolve local URL
            localUrl = getResourceLocalPath(data);

            // If resource type is within exclude type, do not download this content
            String resourceType = data.getString("type");
            // Excluded types stop here, after the local path has already been computed.
            if (excludedTypes.contains(resourceType)) {
                return false;
            }

            String lang = LogHolder.getLogger().getPreferences().getString("lang");
            String fileType = "";

            if (data.has("filetype") && !CommonUtils.isNullOrBlankOrUndefined(data.getString("filetype"))) {
                fileType = data.getString("filetype");
            }

            // Resolve server URL
            if (data.length() > 0) {
                // Lang support
                String isLangSupportEnabled = AppConfig.getInstance().getValue("ENABLE_LANG_SUPPORT");
                // The filter applies only when ENABLE_LANG_SUPPORT is true and the resource has a
                // language array; the resource is dropped when CommonUtils.jsonArrayContainsValue
                // does not find the user's lang in that array.
                if (isLangSupportEnabled != null && isLangSupportEnabled.equalsIgnoreCase("true") && data.has("language")) {
                    JSONArray resourceLanguage = data.getJSONArray("language");
                    if (!CommonUtils.jsonArrayContainsValue(resourceLanguage, "", lang)) {
                        return false;
                    }
                }

                String format = "";

                // PDFs are requested in DOCUMENT_FORMAT and everything else in RESOURCE_FORMAT,
                // each as a &format= parameter.
                if (fileType != "undefined" && fileType != null && fileType.equalsIgnoreCase("pdf")) {
                    format = AppConfig.getInstance().getValue("DOCUMENT_FORMAT");
                    format = "&format=" + format;
                } else {
                    format = AppConfig.getInstance().getValue("RESOURCE_FORMAT");
                    format = "&format=" + format;
                }

                String webURL = "";
                // All three branches build the same base: APIDOMAIN plus /api/download plus
                // RESOURCE_TYPE.
                if (AppConfig.getInstance().getValue("DOCUMENT_FORMAT").equalsIgnoreCase("original")) {
                    if (fileType != "undefined" && fileType != null && fileType.equalsIgnoreCase("pdf") &&
                            AppConfig.getInstance().getValue("DOCUMENT_TRANSCODE").equalsIgnoreCase("true")) {
                        webURL = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/download" + KeyConstants.RESOURCE_TYPE;

                    } else {
                        webURL = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/download" + KeyConstants.RESOURCE_TYPE;
                    }
                } else {
                    webURL = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/download" + KeyConstants.RESOURCE_TYPE;
                }

                // When Download API get course ID, sent with playURL
                String courseFormat = "";
                // The course and category parameters are appended only when their ids are
                // non-empty.
                if (courseId != null && courseId.length() > 0) {
                    courseFormat += "&courseid=" + courseId;
                }

                // When Download API get category ID, sent with playURL
                String catFormat = "";
                if (categoryId != null && categoryId.length() > 0) {
                    // The cat_id parameter is the tid field of the stored category object, not the
                    // category id itself; a category with no stored object or no tid throws, and
                    // nothing is queued.
                    String containerType = ContentStore.getContentJson(KeyConstants.CATEGORY_OBJECT_TYPE, categoryId, "content");
                    JSONObject containerData = new JSONObject(containerType);
                    catFormat += "&cat_id=" + containerData.getString("tid");
                }

                // M3U8 Format
                String stream = "";
                // Videos get a stream parameter, STREAM_FORMAT when it is set and m3u8 otherwise;
                // other types get none.
                if (KeyConstants.STREAM_FORMAT != null && resourceType.equalsIgnoreCase("Video")) {
                    stream = "&stream=" + KeyConstants.STREAM_FORMAT;
                } else if (resourceType.equalsIgnoreCase("Video")) {
                    stream = "&stream=m3u8";
                }

                // Only the modified action adds the youtubeid parameter. For example, action
                // created, nid 42 and course 7 for a video give
                // webURL?nid=42&redirect=true&format=...&uid=...&auth=...&download=true&courseid=7&stream=...
                if (action.equalsIgnoreCase("modified")) {
                    serverURL = webURL + "?nid=" + nid + "&redirect=true" + format + "&youtubeid=" + youtubeId + "&uid=" + userId +
                            "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED") + "&download=true" + courseFormat + catFormat + stream;
                } else {
                    serverURL = webURL + "?nid=" + nid + "&redirect=true" + format + "&uid=" + userId +
                            "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED") + "&download=true" + courseFormat + catFormat + stream;
                }

                // If resource is practice or certificate or quiz or html5 then use different URL to make use of them for transcoding/unzip
                if (resourceType.equalsIgnoreCase("PRACTICE") || resourceType.equalsIgnoreCase("CERTIFICATE") ||
                        resourceType.equalsIgnoreCase(KeyConstants.QUIZ_TYPE) || resourceType.equalsIgnoreCase(KeyConstants.HTML5_TYPE)) {
                    // Practice, certificate, quiz and HTML5 resources use the quiz download
                    // endpoint keyed by quizid, without the format, uid, download and stream
                    // parameters, and their expiry is cleared.
                    serverURL = AppConfig.getInstance().getValue("APIDOMAIN") +
                            "/api/download" + KeyConstants.QUIZ_TYPE + "?quizid=" + nid + "&auth=" +
                            AppConfig.getInstance().getValue("AUTH_ENABLED") + catFormat + courseFormat;

                    // Additional details are requested for all clients but one
                    if (!AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("acmekids")) {
                        serverURL += "&additionaldetails=true";
                    }

                    // Set Expiry Duration
                    expiry = "";
                } else if (resourceType.equalsIgnoreCase("roleplay")) {
                    // Construct Server URL
                    serverURL = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/downloadroleplay?";
                    // Roleplay uses the resource's url field as the roleplay id, and the queued
                    // record is then keyed by that id and the youtube_id field instead of the nid
                    // passed in.
                    serverURL += "roleplayid=" + data.getString("url");
                    serverURL += "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED");
                    serverURL += "&nid=" + nid;
                    serverURL += catFormat + courseFormat + "&download=true";

                    // Assign Variables which are required
                    nid = data.getString("url");
                    youtubeId = data.getString("youtube_id");
                    expiry = "";
                } else if (resourceType.equalsIgnoreCase("glossary")) {
                    // Construct Server URL
                    serverURL = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/downloadglossary?";
                    // Glossary uses url as the topic id and replaces the nid and youtube id with
                    // the resource's own fields; no course or category parameters are added.
                    serverURL += "topicid=" + data.getString("url");
                    serverURL += "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED");

                    // Assign Variables which are required
                    nid = data.getString("nid");
                    youtubeId = data.getString("youtube_id");
                    expiry = "";
                }

                // Download Message
                if (message.length() > 0) {
                    // A non-empty message is replaced by the resource title; an empty message
                    // stays empty.
                    String title = data.getString("title");
                    message = title + " downloaded successfully";
                }
            } else {
                return false;
            }

            // Set Values in JsonObject
            JSONObject datas = new JSONObject();
            // These fields are what FileManager receives; groupid comes from the static
            // categoryGroupId set by setDownloadContext, and localurl is the path from
            // getResourceLocalPath.
            datas.put("objectid", nid);
            datas.put("containerid", containerId);
            datas.put("objecttype", "resource");
            datas.put("serverurl", serverURL);
            datas.put("message", message);
            datas.put("localurl", localUrl);
            datas.put("sync", AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
            datas.put("expiryduration", expiry);
            datas.put("courseid", courseId);
            datas.put("categoryid", categoryId);
            datas.put("groupid", categoryGroupId);
            datas.put("localurl", localUrl);
            datas.put("onComplete", onComplete);
            datas.put("youtubeid", youtubeId);
            datas.put("format", AppConfig.getInstance().getValue("RESOURCE_FORMAT"));
            datas.put("type", "content");
            // Hands the record to FileManager.addDownloadFile; no result from it is checked.
            FileManager.addDownloadFile(datas);

        } catch (Exception ex) {
            String errorMessage = "function : downloadResourceAsync" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
        }

        return false;
    }

    /**
     * Maps resource JSON to the relative path its download is stored under. Quiz-like, HTML,
     * SCORM, roleplay and glossary types get zip paths under video/. Media and PDF names are
     * derived from the url fields, and any other case keeps /video. Any exception returns an empty
     * string.
     */
    public static String getResourceLocalPath(JSONObject data) {
        String localFilename = "";
        try {
            // Default path when no other rule applies
            localFilename = "/video";

            // Resolve Resource Type
            String resourceType = (data.has("type")) ? data.getString("type") : "";

            // Resolve Resource NID
            String resourceNID = (data.has("nid")) ? data.getString("nid") : "";

            // Resolve File Type
            String fileType = (data.has("filetype")) ? data.getString("filetype") : "";

            // Resolve Resource Url
            String resourceURL = (data.has("resourceurl")) ? data.getString("resourceurl") : "";

            // Resolve Url
            String url = (data.has("url")) ? data.getString("url") : "";

            // Evaluate default Download path
            if (resourceType.equalsIgnoreCase("PRACTICE") || resourceType.equalsIgnoreCase("CERTIFICATE") ||
                    resourceType.equalsIgnoreCase(KeyConstants.QUIZ_TYPE) || resourceType.equalsIgnoreCase(KeyConstants.HTML5_TYPE)) {
                // For a quiz with nid 12 and changed 1700 this yields video/12/12_1700.zip, so
                // each changed value gives a distinct file name.
                url = "video/" + resourceNID + "/" + resourceNID + "_" + data.getString("changed") + ".zip";
                return url;
            } else if (resourceType.equalsIgnoreCase(KeyConstants.HTML_TYPE) || resourceType.toLowerCase().indexOf("scorm") > -1) {
                // HTML and any type containing scorm share one content.zip per nid.
                url = "video/" + resourceNID + "/" + "content.zip";
                return url;
            } else if (resourceType.equalsIgnoreCase("roleplay")) {
                // Roleplay is keyed by its url field and link_changed rather than by nid.
                url = "video/" + url + "/" + url + "_" + data.getString("link_changed") + ".zip";
                return url;
            } else if (resourceType.equalsIgnoreCase("glossary")) {
                url = "video/" + resourceNID + "/" + resourceNID + "_" + data.getString("changed") + ".zip";
                return url;
            } else {
                // Which filename should be used to save this content?
                int resourceLength = resourceURL.length();
                // A non-empty resourceurl, a non-HTML filetype and a url under sites/default mark
                // a video link, whose name comes from resourceurl instead of url.
                boolean isVideoLink = (resourceLength > 0 && !fileType.equalsIgnoreCase("html") && url.indexOf("sites/default") > -1) ? true : false;

                if (isVideoLink) {
                    // Strip the query string of the resource link
                    String[] loResourceLink = resourceURL.split("\\?");

                    String[] loResourceURL = loResourceLink[0].split("/");

                    // Resolve cdnlink
                    url = loResourceURL[3].concat("/");
                } else {
                    if (url.indexOf("sites/default") > -1) {
                        if (url.indexOf("sites/default/files") > -1) {
                            // The text after sites/default/files/ becomes the name; for
                            // files/clip, a Video type gives clip.m3u8, a PDF gives clip.pdf, and
                            // any other file type gives an empty name.
                            String[] filesourceURL = url.split("sites/default/files/");
                            if (fileType.equalsIgnoreCase("mp3") || resourceType.equalsIgnoreCase("Video")) {
                                url = filesourceURL[1] + ".m3u8";
                            } else if (fileType.equalsIgnoreCase("pdf")) {
                                url = filesourceURL[1] + ".pdf";
                            } else {
                                // Unknown file type
                                url = "";
                            }
                        } else if (url.indexOf("sites/default/videos") > -1) {
                            // Under sites/default/videos the media suffix is .mp4 instead of
                            // .m3u8.
                            String[] filesourceURL = url.split("sites/default/videos/");
                            if (fileType.equalsIgnoreCase("mp3") || resourceType.equalsIgnoreCase("Video")) {
                                url = filesourceURL[1] + ".mp4";
                            } else if (fileType.equalsIgnoreCase("pdf")) {
                                url = filesourceURL[1] + ".pdf";
                            } else {
                                // Unknown file type
                                url = "";
                            }
                        } else {
                            // Unknown file type
                            url = "";
                        }
                    } else if (url.indexOf("sites") > -1) {
                        // Other sites urls take the fourth slash-separated part plus a slash, then
                        // add .mp4 for media or .zip for PDFs.
                        String[] loResourceURL = url.split("/");
                        url = loResourceURL[3].concat("/");

                        if (fileType.equalsIgnoreCase("mp3") || resourceType.equalsIgnoreCase("Video")) {
                            url = url + ".mp4";
                        } else if (fileType.equalsIgnoreCase("pdf")) {
                            url = url + ".zip";
                        } else {
                            // Unknown file type
                            url = "";
                        }
                    }
                }

                // Media paths are rebuilt so the configured resource format replaces the last
                // three characters before the extension.
                boolean isMedia = fileType.equalsIgnoreCase("mp3") || resourceType.equalsIgnoreCase("Video");
                if (isMedia) {
                    localFilename = "/video/";

                    // Set file extension as m3u8 or mp4, based on the Server condition
                    localFilename += url;
                    // When DOWNLOAD_STREAM is m3u8, an .mp4 name is switched to .m3u8 first.
                    if (AppConfig.getInstance().getValue("DOWNLOAD_STREAM").equalsIgnoreCase("m3u8"))
                        localFilename = localFilename.replace(".mp4", ".m3u8");

                    // Get the representation from the file extension
                    String[] locus = localFilename.split("\\.");
                    // Only the text before the first dot and the text between the first and second
                    // dots are kept, so a name with more dots loses its later parts.
                    localFilename = locus[0];

                    // Replace the last 3 characters with the resource format
                    localFilename = localFilename.substring(0, localFilename.length() - 3);
                    // Worked through: url clip_360.mp4 gives /video/clip_360.mp4, which splits
                    // into /video/clip_360 and mp4, is trimmed to /video/clip_, and with a
                    // RESOURCE_FORMAT of 480 becomes /video/clip_480.mp4.
                    localFilename += AppConfig.getInstance().getValue("RESOURCE_FORMAT");

                    // Regenerate File name part
                    localFilename += "." + locus[1];
                    return localFilename;
                } else if (fileType.equalsIgnoreCase("pdf")) {
                    // PDFs go to /video/<nid>/<youtube_id>.pdf.
                    localFilename = AppConfig.getInstance().getValue("DOCUMENT_FORMAT").equalsIgnoreCase("native") ?
                            "/video/" + resourceNID + "/" + data.getString("youtube_id") + ".pdf" :
                            "/video/" + resourceNID + "/" + data.getString("youtube_id") + ".pdf";
                }
            }
        } catch (Exception ex) {
            String errorMessage = "function : getResourceLocalPath\n message" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
            // Any exception, such as a missing changed field or a url with fewer than four
            // slash-separated parts, returns an empty path.
            localFilename = "";
        }

        // A non-media, non-PDF resource that reaches this point keeps the /video default.
        return localFilename;
    }


    /**
     * Queues the given content for download unless it is already available or in progress.
     *
     * @param data The JSON data containing information about the file
     */
    public static void fileDownload(  JSONObject data ,
                                      String flag,
                                      String redirectflag,
                                      String downloadType,
                                      String categoryid,
                                      String guid,
                                      String courseid,
                                      String data_type,
                                      String download_type ) {
        // Starts as roleplay because the roleplay branch below leaves it unchanged, so that is the
        // availability type roleplay lookups use.
        String availabilityType = "roleplay";
        try {
            // A null payload prints a message and queues nothing; a payload without nid or type
            // throws at the first read, is logged, and also queues nothing.
            if( data  == null ) {
                String errorMessage =  "function : fileDownload\n message : Unable to downloadContent file";
                System.out.println( errorMessage );
                return;
            }else{
                // Require the content NID
                data.getString("nid");

                // Resolve Content Youtube ID
                String youtubeID = data.has("youtube_id") ? data.getString("youtube_id") : "";

                String type = data.getString("type");
                String contentType;
                if ( type.equalsIgnoreCase("PRACTICE") || type.equalsIgnoreCase("CERTIFICATE") ||
                        type.equalsIgnoreCase(KeyConstants.QUIZ_TYPE) || type.equalsIgnoreCase(KeyConstants.HTML5_TYPE) ){
                    // Practice, certificate, quiz and HTML5 items are checked as quizzes, with
                    // their changed value as the version id.
                    availabilityType =  KeyConstants.QUIZ_TYPE;
                    youtubeID = data.getString("changed");
                    contentType = availabilityType;
                } else  if (type.equalsIgnoreCase(KeyConstants.VIDEO_TYPE)){
                    // Videos are checked under the video type; contentType stays FORMAT_PRIMARY
                    // only when guid equals it, and is RESOURCE_TYPE otherwise.
                    availabilityType =  "video";
                    contentType = KeyConstants.FORMAT_PRIMARY;
                    if (!guid.equalsIgnoreCase(contentType))
                        contentType = KeyConstants.RESOURCE_TYPE;
                } else  if ( type.equalsIgnoreCase(KeyConstants.EBOOK_TYPE)){
                    // Ebooks compare guid with FORMAT_PRIMARY and then RESOURCE_TYPE, and fall
                    // back to FORMAT_FALLBACK when guid matches neither.
                    availabilityType =  "ebook";
                    contentType = KeyConstants.FORMAT_PRIMARY;
                    if (!guid.equalsIgnoreCase(contentType)) {
                        contentType = KeyConstants.RESOURCE_TYPE;
                        if (!guid.equalsIgnoreCase(contentType))
                            contentType = KeyConstants.FORMAT_FALLBACK;
                    }
                } else if (type.equalsIgnoreCase(KeyConstants.HTML_TYPE) || type.equalsIgnoreCase(KeyConstants.HTML_ALT_TYPE) || type.toLowerCase().contains("scorm") || type.equalsIgnoreCase("html") ){

                    // HTML, the alternative HTML type and any SCORM type use the availability type
                    // configured as ISAVAILABLE_HTML_TYPE and the content store type.
                    availabilityType =  AppConfig.getInstance().getValue( "ISAVAILABLE_HTML_TYPE" );
                    contentType = "content";

                } else if (type.equalsIgnoreCase("flashcard") && data_type.equalsIgnoreCase("flash_card")){
                    // Flashcards are handled as quizzes only when data_type is flash_card;
                    // otherwise they fall to the final branch with blank types.
                    youtubeID = data.getString("changed");
                    availabilityType = KeyConstants.QUIZ_TYPE ;
                    contentType = availabilityType;

                } else if (type.equalsIgnoreCase("roleplay")) {
                    // Roleplay uses link_changed as its version id and an empty content type, so
                    // downloadResourceAsync falls back to the RESOURCE_TYPE store.
                    youtubeID = data.getString("link_changed");

                    /// Set download type empty
                    contentType = "" ;
                } else {
                    // Unknown types are checked and stored with blank types.
                    availabilityType =  "";
                    contentType = availabilityType;
                }

                // The availability check uses the resolved version id, which may differ from the
                // youtube_id field.
                String isAvailable = isFileAvailable(data.getString( "nid"), youtubeID, categoryid, availabilityType, courseid);

                // A blank result becomes a status of empty text, so the check below treats it like
                // Not Available.
                JSONObject fileStatusObject = CommonUtils.isNullOrBlankOrUndefined(isAvailable) ? new JSONObject() : new JSONObject(isAvailable);
                if (CommonUtils.isNullOrBlankOrUndefined(isAvailable)) {
                    fileStatusObject.put("filestatus", "");
                }

                // Only files that are In Progress or Available are left alone; Not Available,
                // blank or any other status queues a new download with the action created, so no
                // youtubeid is sent.
                if ( !fileStatusObject.getString( "filestatus" ).equalsIgnoreCase( "In Progress" ) &&
                        !fileStatusObject.getString( "filestatus" ).equalsIgnoreCase( "Available" ) ) {
                    downloadResourceAsync(  data.getString( "nid"), youtubeID,
                            "created", downloadType, "", redirectflag, categoryid,
                            contentType, courseid, download_type);
                }

            }
        } catch( Exception ex  )    {
            String errorMessage = "function : fileDownload\n message:" + ex.getMessage();
            LogHolder.getLogger().getLogger().logError(errorMessage);
        }
    }


    /**
     * Builds a map from category id to group id for rows with status 1; a category with several
     * such rows keeps the group from the last row read, and an error returns the entries read so
     * far.
     */
    public static Map getAllDownloadInProgressCategoryMap() {
        Map allInprogrssEntries = new HashMap();
        Cursor cursor = null;
        String constructQuery;
        try {
            // Parameterized query
            constructQuery = "SELECT groupid, categoryid FROM categorydownload WHERE status = ?";
            // Status "1" marks categories still downloading; verifyCategoryDownloadCompleted sets
            // "2" on completion.
            cursor = SqlUtils.rawQuery(constructQuery, new String[]{"1"});

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String groupId = cursor.getString(0);
                    String categoryId = cursor.getString(1);
                    allInprogrssEntries.put(categoryId, groupId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("ObjectHandler getAllDownloadInProgressCategoryMap function error: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return allInprogrssEntries;
    }

    /**
     * Lists course ids with status 1, the in-progress set that verifyCourseDownloadCompleted
     * checks.
     */
    public static ArrayList getDownloadCourseIds() {
        Cursor cursor = null;
        ArrayList courseIDsList = new ArrayList();
        try {
            cursor = SqlUtils.rawQuery("select courseid from coursedownload where status = 1 ", null);
            if (cursor.moveToFirst()) {
                do {
                    courseIDsList.add(cursor.getString(0));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getDownloadCourseID function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return courseIDsList;
    }


    /**
     * Returns a JSON array with one entry per categorydownload row, holding its id, status, group,
     * and its downloaded and queued counts filtered by containertype.
     */
    public static String getAllDownloadStatusByCategory(String containertype) {
        Cursor cursor = null;
        JSONArray categoryArray = new JSONArray();
        try {
            cursor = SqlUtils.rawQuery("select categoryid,status,groupid from categorydownload ", null);
            if (cursor.moveToFirst()) {
                do {
                    JSONObject categoryObject = new JSONObject();
                    categoryObject.put("categoryid", cursor.getString(0));
                    categoryObject.put("status", cursor.getString(1));
                    categoryObject.put("groupid", cursor.getString(2));
                    // Column 2 is the group id and column 0 the category id, matching the
                    // parameter order of both count methods.
                    categoryObject.put("totalfiledownloaded", getCategoryDownloadedFileCount(cursor.getString(2), cursor.getString(0), containertype));
                    categoryObject.put("totalfileAdded", getTotalFileAddedForDownloadByCategory(cursor.getString(2), cursor.getString(0), containertype));
                    categoryArray.put(categoryObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getAllDownloadStatusByCategory function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return categoryArray.toString();
    }

    /**
     * Course counterpart of the category status list, with counts from the course-level count
     * methods.
     */
    public static String getAllDownloadStatusByCourse() {
        Cursor cursor = null;
        JSONArray courseArray = new JSONArray();

        try {
            cursor = SqlUtils.rawQuery("select courseid,status from coursedownload ", null);
            if (cursor.moveToFirst()) {
                do {
                    JSONObject courseObject = new JSONObject();
                    courseObject.put("courseid", cursor.getString(0));
                    courseObject.put("status", cursor.getString(1));
                    courseObject.put("totalfiledownloaded", getCourseDownloadedFileCount(cursor.getString(0)));
                    courseObject.put("totalfileAdded", getTotalFileAddedForDownloadByCourse(cursor.getString(0)));

                    courseArray.put(courseObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getAllDownloadStatusByCourse function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return courseArray.toString();
    }


    /**
     * Lists every objectid recorded for the category in fileexpirytable, whatever its status.
     */
    public static ArrayList getAllDownloadedFileIdByCategory(String catID) {
        ArrayList downloadedFileIdsList = new ArrayList();
        Cursor cursor = null;

        try {
            cursor = SqlUtils.rawQuery("select objectid from fileexpirytable where categoryid = ? ", new String[]{catID});
            if (cursor.moveToFirst()) {
                do {
                    downloadedFileIdsList.add(cursor.getString(0));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getAllDownloadedFileIDByCategory function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadedFileIdsList;
    }

    /**
     * Returns objectids rather than full paths, for the category's rows whose container_id is one
     * of the content ids from getContentIdFromCourse; removeDownloadedFiles turns each one into a
     * /video/<id>/ folder.
     */
    public static ArrayList getAllFileDownloadPathByCourse(String groupid, String categoryid, String objecttype) {
        Cursor cursor = null;
        ArrayList downloadFilePathsList = new ArrayList();


        try {
            String[] contentIds = getContentIdFromCourse(groupid, categoryid, objecttype);

            // The placeholder count comes from the same array that supplies the values, so the two
            // stay in step even when the array is empty.
            String query = "select objectid from fileexpirytable where categoryid = ? and " +
                " container_id in (" + inPlaceholders(contentIds) + ")";

            cursor = SqlUtils.rawQuery(query, withInValues(new String[]{categoryid}, contentIds));
            if (cursor.moveToFirst()) {
                do {
                    downloadFilePathsList.add(cursor.getString(0));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getAllFileDownloadPathByCourse function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadFilePathsList;
    }

    /**
     * Returns the distinct, filtered content nids of a category, reading a cached id list when one
     * exists. Without a cache it loads the content list for objecttype and skips excluded,
     * unsupported and link-sourced items. HTML5 items are judged by their quiz type, and the ids
     * are cached as list text.
     */
    public static String[] getContentIdFromCourse(String groupId, String categoryId, String objecttype) {
        String contentList = "";
        JSONArray contentarray = new JSONArray();
        ArrayList<String> combinedcontent = new ArrayList<>();
        String[] newContentArray = null;
        // The key varies with objecttype so different filters cache separately; a blank type adds
        // the osce,bodymap suffix, and drug_chart and qbank use their own forms.
        String cacheKey = "getContentIDFromCourse" + "-" + groupId + "-" + categoryId + "-false-" + objecttype;
        try {

            if (CommonUtils.isNullOrBlankOrUndefined(objecttype)) {
                cacheKey = "getContentIDFromCourse" + "-" + groupId + "-" + categoryId + "-false-" + objecttype + "-" + "osce,bodymap";
            } else if (objecttype.equalsIgnoreCase("drug_chart")) {
                cacheKey = "getContentIDFromCourse" + "-" + groupId + "-" + categoryId + "-Scorm";
            } else if ((objecttype.equalsIgnoreCase("qbank"))) {
                cacheKey = "getContentIDFromCourse" + "-" + groupId + "-" + categoryId + "-qbank";

            }


            // A cached value bypasses all the filtering below.
            if (ContentStore.hasCache(cacheKey)) {
                String body = ContentStore.getCache(cacheKey);

                if (!CommonUtils.isNullOrBlankOrUndefined(body)) {
                    // Cached value is a list like "[id1, id2]"
                    List<String> result = Arrays.asList(body.substring(1, body.length() - 1).replaceAll("\\s", "").split(","));

                    // The cache holds list text such as [12, 34], the form ArrayList.toString
                    // writes at the end; brackets and whitespace are stripped and the commas split
                    // it into 12 and 34.
                    newContentArray = result.toArray(new String[result.size()]);

                    return newContentArray;
                }
            }

            // osce loads ids for that type, videos excludes osce and bodymap, drug_chart loads
            // Scorm ids, qbank loads the qbank list, and any other type except flash_card merges
            // the course list with the FORMAT_PRIMARY and Scorm lists; flash_card gets no list and
            // returns null.
            if (objecttype.equalsIgnoreCase("osce") && CommonUtils.isNullOrBlankOrUndefined("")) {
                contentList = ContentStore.getCourseContentIds(groupId, categoryId, objecttype, "", "");
            } else if (objecttype.equalsIgnoreCase("videos") && CommonUtils.isNullOrBlankOrUndefined("")) {
                contentList = ContentStore.getCourseContentIds(groupId, categoryId, "", "osce,bodymap", "");
            } else if (objecttype.equalsIgnoreCase("drug_chart") && CommonUtils.isNullOrBlankOrUndefined("")) {
                contentList = ContentStore.getContentIdsByType(groupId, categoryId, "Scorm");
            } else if (objecttype.equalsIgnoreCase("qbank") && CommonUtils.isNullOrBlankOrUndefined("")) {
                contentList = ContentStore.getQbankContentIds(groupId, categoryId);
            } else if (!objecttype.equalsIgnoreCase("flash_card") && CommonUtils.isNullOrBlankOrUndefined("")) {
                String filterNotIncl = "osce,bodymap";

                contentList = ContentStore.getCourseContentIds(groupId, categoryId, "", filterNotIncl, "");
                String contentList2 = ContentStore.getContentIdsByType(groupId, categoryId, KeyConstants.FORMAT_PRIMARY);
                contentList = mergeContentArrays(contentList, contentList2);

                /*get drug chart content */
                contentList2 = ContentStore.getContentIdsByType(groupId, categoryId, "Scorm");
                contentList = mergeContentArrays(contentList, contentList2);

                // This stores the merged content JSON under the key; the id list saved at the end
                // of the method then replaces it.
                saveCache(cacheKey, contentList);
            } else {
                contentList = "";
            }

            // A blank list, as for flash_card, returns null, which the IN-clause helpers treat
            // like an empty array.
            if (CommonUtils.isNullOrBlankOrUndefined(contentList)) {
                return null;
            }
            // Content may be an array or an object
            JSONObject jsonData;
            // Only the first object of an array form is read.
            if (CommonUtils.isJsonArrayString(contentList)) {
                JSONArray jsonArray = new JSONArray(contentList);
                jsonData = jsonArray.getJSONObject(0);
            } else {
                jsonData = new JSONObject(contentList);
            }

            JSONArray contents = jsonData.getJSONArray(KeyConstants.CONTENT_KEY);
            // The client name is lower-cased once for the SCORM rule in the filter below.
            String clientName = AppConfig.getInstance().getValue("client_name").toLowerCase();

            /* Start Content Loop */
            for (int loopIndex = 0; loopIndex < contents.length(); loopIndex++) {
                // Extract Content Object
                JSONObject content = contents.getJSONObject(loopIndex);
                // Extract All Content Array
                JSONArray allContents = null;

                // For qbank, each entry's quiz array is read instead, and only excluded types and
                // duplicates are filtered out.
                if (objecttype.equalsIgnoreCase("qbank")) {
                    allContents = content.getJSONArray(KeyConstants.QUIZ_TYPE);
                    int arLength = allContents.length();
                    for (int addIndex = 0; addIndex < arLength; addIndex++) {
                        // Extract Content Object
                        JSONObject cObject = allContents.getJSONObject(addIndex);
                        String contentNId = cObject.getString("nid");
                        String contentType = cObject.getString("type");
                        if (excludedTypes.contains(contentType)) {
                            continue;
                        }

                        if (!combinedcontent.contains(contentNId)) {
                            combinedcontent.add(contentNId);
                        }
                    }
                    continue;
                } else {
                    allContents = content.getJSONArray("all_" + KeyConstants.CONTENT_KEY + "_contents");
                }
                int arLength = allContents.length();
                for (int addIndex = 0; addIndex < arLength; addIndex++) {
                    // Extract Content Object
                    JSONObject cObject = allContents.getJSONObject(addIndex);
                    // Extract Content NID
                    String contentNId = cObject.getString("nid");
                    // Extract Content Type
                    String contentType = cObject.getString("type");
                    // Extract Content File Type
                    String contentFileType = (cObject.has("filetype") && !cObject.isNull("filetype")) ? cObject.getString("filetype") : "";
                    // If the content is HTML5, fetch the original type from its quiz
                    if (contentType.equalsIgnoreCase(KeyConstants.HTML5_TYPE)) {
                        // An HTML5 item is judged by the type of the quiz its url points to; a
                        // quiz that cannot be loaded drops the item.
                        JSONObject quizObject = getQuizByNid(cObject.getString("url"));
                        if (quizObject == null) {
                            continue;
                        }
                        contentType = quizObject.getString("type");
                        if (excludedTypes.contains(contentType)) {
                            continue;
                        }
                    }
                    // The item is kept unless its type is excluded, a non-PDF Document, flashcard,
                    // webinar, the alternative HTML type, feedback, or a link-sourced Video or
                    // Document; for one configured client name, SCORM items are also dropped when
                    // objecttype is blank.
                    if (!excludedTypes.contains(contentType) && !(contentType.equalsIgnoreCase("Document") && !contentFileType.equalsIgnoreCase("pdf")) && !contentType.equalsIgnoreCase("flashcard") &&
                            !contentType.equalsIgnoreCase("webinar") &&
                            !contentType.equalsIgnoreCase(KeyConstants.HTML_ALT_TYPE) && !contentType.equalsIgnoreCase("feedback") &&
                            !((contentType.equalsIgnoreCase("Video") || contentType.equalsIgnoreCase("Document")) && (cObject.has("source") && cObject.getString("source").equalsIgnoreCase("Link"))) &&
                            (!clientName.equalsIgnoreCase("acmemed") || !(contentType.contains("Scorm") && CommonUtils.isNullOrBlankOrUndefined(objecttype)))) {
                        if (!combinedcontent.contains(contentNId)) {
                            combinedcontent.add(contentNId);
                        }
                    }
                } /* End Sub Content Loop */
            } /* End Main Content Loop */
        } catch (Exception e) {
            e.getMessage();
        }
        // An exception part-way keeps the ids collected so far, and they are still returned and
        // cached.
        newContentArray = combinedcontent.toArray(new String[combinedcontent.size()]);
        saveCache(cacheKey, combinedcontent.toString());
        return newContentArray;
    }

    /**
     * Counts distinct container ids with status 2 among the category's content ids and returns
     * that count as text, or "0" when the count is null or the query fails.
     */
    public static String getCategoryDownloadedFileCount(String groupID, String cid, String objecttype) {
        Cursor cursor = null;
        String downloadCount = "0";

        try {
            String[] contentIds =  getContentIdFromCourse(groupID, cid, objecttype);
            String query =  "select count(DISTINCT container_id) from fileexpirytable where categoryid = ?" +
                    " and groupid = ? and status = 2 and " +
                    " container_id in (" + inPlaceholders(contentIds) + ")";
            cursor = SqlUtils.rawQuery(query, withInValues(new String[]{cid, groupID}, contentIds));
            if (cursor.moveToFirst()) {
                String count = cursor.getString(0);
                // A null column or the literal text null keeps the default "0".
                if (count != null && !count.equalsIgnoreCase("null")) {
                    downloadCount = count;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getCategoryDownloadedFileCount function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadCount;
    }

    /**
     * Builds the downloaded:total text for one category by recomputing the whole group's status
     * with a fixed type list and a blank container type, then picking the entry whose categoryid
     * matches. Missing data, a category not in the group, or a failure all give 0:0.
     */
    public static String getCategoryCountSummary(String groupID, String cid) {
        try {

            // Call getDownloadStatusByGroup for the given group
            String summary = getDownloadStatusByGroup(groupID, "glossary,ilt,Video,Scorm 2004,Assessment,roleplay,Document,flashcard", "");

            // Check if the returned string is null or empty
            if (summary == null || summary.isEmpty()) {
                return "0:0"; //   No data found
            }

            // Convert returned JSON string to a JSONArray
            JSONArray summaryArray = new JSONArray(summary);

            // Loop through the array to find the specific categoryId
            for (int i = 0; i < summaryArray.length(); i++) {
                JSONObject categoryData = summaryArray.getJSONObject(i);

                // If categoryId matches, return download counts
                if (categoryData.optString("categoryid").equals(cid)) {
                    // optInt turns a missing count into 0.
                    int downloadedCount = categoryData.optInt("totalfiledownloaded", 0);
                    int totalAdded = categoryData.optInt("totalfileAdded", 0);

                    // An entry with totalfiledownloaded 3 and totalfileAdded 5 returns 3:5.
                    return downloadedCount + ":" + totalAdded; // Return "downloaded:total"
                }
            }

        } catch (Exception e) {
            e.printStackTrace(); //   Print errors for debugging
        }

        return "0:0"; //   Return default if category not found
    }

    // Resolve the display name of a category for the download service
    private static String getCategoryTitle(String categoryId) {
        // Falls back to the text Category when client-constants is missing, no stored object
        // exists, or the object has no display_name.
        JSONObject constants = AppConfig.getInstance().getJsonObject("client-constants");
        String categoryTitle = "Category";
        if (constants != null) {
            try {
                String content = ContentStore.getContentJson(constants.getString("OBJECT_CATEGORY"), categoryId, "content");
                if (content != null && !content.isEmpty()) {
                    categoryTitle = new JSONObject(content).optString("display_name", "Category");
                }
            } catch (JSONException e) {
                LogHolder.getLogger().getLogger().logError("Error fetching category title for service: " + e.getMessage());
            }
        }
        return categoryTitle;
    }


    public static String getTotalFileAddedForDownloadByCategory(String groupID, String objectID, String objecttype) {
        Cursor cursor = null;
        String totalFileCount = "0";
        String[] arrContentId = null;
        String strContentId = "";
        try {
            arrContentId = getContentIdFromCourse(groupID, objectID, objecttype);

            // Counts every row, not distinct containers, for the category, group and content ids,
            // whatever their status.
            String query = "select count(objectid) from fileexpirytable where categoryid = ? and groupid = ? and container_id in (" + inPlaceholders(arrContentId) + ") ";
            cursor = SqlUtils.rawQuery(query, withInValues(new String[]{objectID, groupID}, arrContentId));

            if (cursor.moveToFirst()) {
                String count = cursor.getString(0);
                if (count != null && !count.equalsIgnoreCase("null")) {
                    totalFileCount = count;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getTotalFileAddedForDownloadByCategory function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }
        return totalFileCount;
    }


    /**
     * Counts rows with status 2 for the course; the result is "0" when the count is null or the
     * query fails.
     */
    public static String getCourseDownloadedFileCount(String courseID) {
        Cursor cursor = null;
        String downloadCount = "0";

        try {
            cursor = SqlUtils.rawQuery("select count(objectid) from fileexpirytable where courseid = ? and status = 2 ", new String[]{courseID});
            if (cursor.moveToFirst()) {
                String count = cursor.getString(0);
                if (count != null && !count.equalsIgnoreCase("null")) {
                    downloadCount = count;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getCourseDownloadedFileCount function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadCount;
    }

    /**
     * Counts all rows queued for the course, whatever their status.
     */
    public static String getTotalFileAddedForDownloadByCourse(String courseID) {
        Cursor cursor = null;
        String totalFileCount = "0";
        try {
            cursor = SqlUtils.rawQuery("select count(objectid) from fileexpirytable where courseid = ? ", new String[]{courseID});
            if (cursor.moveToFirst()) {
                String count = cursor.getString(0);
                if (count != null && !count.equalsIgnoreCase("null")) {
                    totalFileCount = count;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getTotalFileAddedForDownloadByCourse function error -" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return totalFileCount;
    }


    /**
     * Returns a JSON array describing each category related to the given groups: how many content
     * items have a type in objecttype, and how many of those are Available. Categories are listed
     * through objectrelation and kept only in an external drive setup or when they have a
     * categorydownload row. FileExpiryManager supplies each content id's status.
     */
    public static String getDownloadStatusByGroup(String groupID, String objecttype, String containertype) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {

            // Look for Categories added to the GroupId and apply filter which are enabled for Download
            String[] groupIds = groupID.split(",");
            // groupID may list several ids separated by commas; each becomes one IN placeholder,
            // and the category object type from client-constants is bound last.
            String query =
                    "select relation_object_id from objectrelation where object_id in (" + inPlaceholders(groupIds) + ") " +
                    "and relation_object_type = ?";
            String[] queryArgs = withInValues(new String[0], groupIds);
            String[] allArgs = new String[queryArgs.length + 1];
            System.arraycopy(queryArgs, 0, allArgs, 0, queryArgs.length);
            allArgs[queryArgs.length] = AppConfig.getInstance().getJsonObject("client-constants").getString("OBJECT_CATEGORY");
            cursor = SqlUtils.rawQuery(query, allArgs);
            if (cursor.moveToFirst()) {
                do {
                    JSONObject catObj = new JSONObject();
                    // Resolve CategoryID
                    String dbCategoryID = cursor.getString(0);
                    String isExternal = AppConfig.getInstance().getValue("is_externaldrive");
                    // With is_externaldrive true every related category is reported; otherwise
                    // only categories with a categorydownload row are reported.
                    if ((!CommonUtils.isNullOrBlankOrUndefined(isExternal) && Boolean.parseBoolean(isExternal)) || isCategoryDownloaded(dbCategoryID)) {
                        int totalFileCount = 0;
                        int downloadedCount = 0;
                        int progressCount = 0;

                        String[] arrContentId = getContentIdFromCourse(groupID, dbCategoryID, containertype);
                        // The total starts at the number of content ids and drops by one for each
                        // id whose type is outside objecttype.
                        totalFileCount = arrContentId == null ? 0 : arrContentId.length;
                        if (totalFileCount > 0) {
                            // For each content, from main category we will make use of the total items and matched downloaded files
                            for (String contentId : arrContentId) {
                                // Determine the content progress status
                                String contentDetails = ContentStore.getNodeJson(contentId);
                                // Ids with no stored node JSON are skipped but stay in the total.
                                if (CommonUtils.isNullOrBlankOrUndefined(contentDetails)) continue;

                                try {
                                    // Parse JSON into JSONObject
                                    JSONObject cData = new JSONObject(contentDetails);

                                    // Extract neccessary components
                                    String youtubeID = cData.getString("youtube_id");
                                    // A node without a type field is matched as content; a node
                                    // without youtube_id throws just above, the catch prints it,
                                    // and the id stays in the total.
                                    String type = cData.has("type") ? cData.getString("type") : "content";

                                    // Type matching uses CommonUtils.splitTypesWithScormAliases on
                                    // the objecttype list and compares it with the node's type as
                                    // stored.
                                    if (!CommonUtils.splitTypesWithScormAliases(objecttype).contains(type)) {
                                        totalFileCount--;
                                        continue;
                                    }

                                    type = type.toLowerCase();
                                    // Update status object with download status of this file
                                    String returnStatus = "";
                                    // Most types are checked under their own id; ilt uses its url,
                                    // assessment uses url and link_changed as a quiz, roleplay
                                    // uses roleplay_nid, and the SCORM variants use
                                    // html5conversion.
                                    switch (type) {
                                        case "document":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", "pdf");
                                            break;
                                        case "video":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", "video");
                                            break;
                                        case "html":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", "html");
                                            break;
                                        case "html5":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", "html5");
                                            break;
                                        case "ilt":
                                            returnStatus = FileExpiryManager.getContentAvailability(cData.getString("url"), youtubeID, "480", "hybrid",
                                                    "ilt");
                                            break;
                                        case "glossary":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", type);
                                            break;
                                        case "assessment":
                                            returnStatus = FileExpiryManager.getContentAvailability(cData.getString("url"), cData.getString("link_changed"),
                                                    "480", "hybrid", "quiz");
                                            break;
                                        case "roleplay":
                                            returnStatus = FileExpiryManager.getContentAvailability(cData.getString("roleplay_nid"), youtubeID, "480", "hybrid",
                                            "roleplay");
                                            break;
                                        case "scorm 1.2":
                                        case "scorm 2004":
                                        case "scorm resource":
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid",
                                                    "html5conversion");
                                        break;
                                        default:
                                            returnStatus = FileExpiryManager.getContentAvailability(contentId, youtubeID, "480", "hybrid", type);

                                    }


                                    // Parse JSON into JSONObject
                                    JSONObject returnStatusObj = new JSONObject(returnStatus);

                                    // Available adds to the downloaded count and In Progress to
                                    // the progress count; any other status adds to neither.
                                    if (returnStatusObj.getString("filestatus").equalsIgnoreCase("Available")) {
                                        ++downloadedCount;
                                    }

                                    // Evaluate progress status
                                    if (returnStatusObj.getString("filestatus").equalsIgnoreCase("In Progress")) {
                                        ++progressCount;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Share Category download details, like ResolvedFile Size and matched Downloaded items
                        try {
                            catObj.put("categoryid", cursor.getString(0));
                            catObj.put("groupid", groupID);
                            catObj.put("totalfiledownloaded", downloadedCount);
                            catObj.put("totalfileAdded", totalFileCount);
                            // With nothing available and nothing in progress, the total is
                            // reported as 0, which the category poll skips. For example, 5 ids
                            // with one outside the type list, 2 Available and 1 In Progress give
                            // downloaded 2 and total 4.
                            if (progressCount == 0 && downloadedCount == 0) {
                                catObj.put("totalfileAdded", 0);
                            }
                            array.put(catObj);
                        } catch (Exception ex) {
                            throw ex;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" ObjectHandler getDownloadStatusByGroup function error -" + e.getMessage());
        } finally {
            // For release cursor resources
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return array.toString();
    }

    // Builds the "?" list for an IN clause; an empty list matches a single empty value
    private static String inPlaceholders(String[] values) {
        // Three values give ?,?,?; null or empty still gives one ?, paired with the single value
        // withInValues supplies.
        int count = (values == null || values.length == 0) ? 1 : values.length;
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    // Appends the IN clause values to the leading query arguments
    private static String[] withInValues(String[] leading, String[] values) {
        // Leading arguments come first, so their placeholders must precede the IN clause in the
        // query text.
        String[] inValues = (values == null || values.length == 0) ? new String[]{""} : values;
        String[] args = new String[leading.length + inValues.length];
        System.arraycopy(leading, 0, args, 0, leading.length);
        System.arraycopy(inValues, 0, args, leading.length, inValues.length);
        return args;
    }

    /**
     * Reads the categoryid of one fileexpirytable row for the course, loads that id's node JSON
     * and returns its tid; no row or any failure returns an empty string.
     */
    private static String getDownloadedCategoryTidForCourse(String courseid) {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.queryFull(
                    "fileexpirytable",
                    new String[]{"categoryid"},
                    "courseid=?",
                    new String[]{courseid},
                    null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                String categoryString = cursor.getString(0);
                JSONObject cJson = new JSONObject(ContentStore.getNodeJson(categoryString));
                return cJson.getString("tid");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" getDownloadedCategoryTidForCourse " + e.getMessage());
        } finally {
            // For release cursor resources
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return "";
    }

    // Handle download content by mode
    public void downloadByMode(String categoryId, JSONArray contentList, String contentType) {
        try {
            // Mode 0 queues downloads, mode 1 deletes the category's downloaded files and then
            // queues them again, and mode 2 deletes the files and the category's categorydownload
            // row; any other mode does nothing.
            if (downloadMode.equalsIgnoreCase("0")) {
                downloadContentList(categoryId, contentList, contentType);

            } else if (downloadMode.equalsIgnoreCase("1")) {
                // Remove the previous downloaded files, then download again
                removeDownloadedFiles(categoryGroupId, categoryId, contentType);
                downloadContentList(categoryId, contentList, contentType);

            } else if (downloadMode.equalsIgnoreCase("2")) {
                // Only delete the previous downloaded files
                removeDownloadedFiles(categoryGroupId, categoryId, contentType);
                deleteAllDownloadedFileEntryByCategory(categoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set download mode
    public void setDownloadMode(String downloadMode) {
        // Verify that we have a download mode and update that
        if (downloadMode != null && downloadMode.length() > 0) {
            // A null or empty mode leaves the previous mode in place.
            this.downloadMode = downloadMode;
        }
    }

    // Download the contents of a category
    public void downloadCourse(String categoryId, String groupId, String downloadMode, String containerType) {

        // Setting the context first makes the group and mode available to downloadByMode and to
        // the records it queues.
        setDownloadContext(groupId, downloadMode);
        // Status "1" puts the category under the progress poller started below, which sets "2"
        // once all of it is downloaded; mode "2" removes the row instead.
        if (!"2".equals(downloadMode))
            ContentStore.updateCategoryStatus(groupId, categoryId, "1");
        JSONArray contentList = null;

        try {
            // The poll starts before any content is resolved; when no category has status 1, its
            // first tick stops it.
            startProgressTimer();
            String content = "";
            // Cache keys follow the same pattern as getContentIdFromCourse but use their own
            // prefixes, so content lists and id lists are cached separately.
            String cacheKey = "getCourseDetails" + "-" + groupId + "-" + categoryId + "-false-" + containerType;

            if (CommonUtils.isNullOrBlankOrUndefined(containerType)) {
                cacheKey = "getCourseDetails" + "-" + groupId + "-" + categoryId + "-false-" + containerType + "-" + "osce,bodymap";

            } else if (containerType.equalsIgnoreCase("drug_chart")) {
                cacheKey = "getCourseDetailsFromContentType" + "-" + groupId + "-" + categoryId + "-" + "Scorm";

            } else if ((containerType.equalsIgnoreCase("qbank"))) {
                cacheKey = groupId + "-" + categoryId + "-" + "qbank";

            }

            // A cached list skips every load branch below, since each one runs only while content
            // is still blank.
            if (ContentStore.hasCache(cacheKey)) {
                content = ContentStore.getCache(cacheKey);

                if (CommonUtils.isNullOrBlankOrUndefined(content)) {
                    content = "";
                }
            }

            if (containerType.equalsIgnoreCase("osce") && CommonUtils.isNullOrBlankOrUndefined(content)) {
                content = ContentStore.getCourseContentIds(groupId, categoryId, containerType, "", "");
                saveCache(cacheKey, content);

            } else if (containerType.equalsIgnoreCase("videos") && CommonUtils.isNullOrBlankOrUndefined(content)) {
                content = ContentStore.getCourseContentIds(groupId, categoryId, "", "osce,bodymap", "");
                saveCache(cacheKey, content);

            } else if (containerType.equalsIgnoreCase("drug_chart") && CommonUtils.isNullOrBlankOrUndefined(content)) {
                content = ContentStore.getContentIdsByType(groupId, categoryId, "Scorm");
                saveCache(cacheKey, content);

            } else if ((containerType.equalsIgnoreCase("qbank")) && CommonUtils.isNullOrBlankOrUndefined(content)) {
                content = ContentStore.getQbankContentIds(groupId, categoryId);
                saveCache(cacheKey, content);

            } else if (CommonUtils.isNullOrBlankOrUndefined(content)) {
                // The default case merges the course list that excludes osce and bodymap with the
                // FORMAT_PRIMARY items and then the Scorm items, as getContentIdFromCourse does.
                String contentListOSCE = ContentStore.getCourseContentIds(groupId, categoryId, "", "osce,bodymap", "");
                String contentList2 = ContentStore.getContentIdsByType(groupId, categoryId, KeyConstants.FORMAT_PRIMARY);
                content = (mergeContentArrays(contentListOSCE, contentList2));

                /*get drug chart content */
                String contentList3 = ContentStore.getContentIdsByType(groupId, categoryId, "Scorm");

                contentList3 = (mergeContentArrays(content, contentList3));
                content = contentList3;

                saveCache(cacheKey, content);

            }

            // No content means nothing is queued, and the category keeps the status set above.
            if (CommonUtils.isNullOrBlankOrUndefined(content)) {
                return;
            }

            // Content may be an array or an object
            JSONObject jsonData;
            if (CommonUtils.isJsonArrayString(content)) {
                JSONArray jsonArray = new JSONArray(content);
                jsonData = jsonArray.getJSONObject(0);
            } else {
                jsonData = new JSONObject(content);
            }

            contentList = jsonData.getJSONArray(KeyConstants.CONTENT_KEY);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or unparsed list returns before downloadByMode, so in mode 2 no files are
        // removed either.
        if (contentList == null || contentList.length() == 0) {
            return;
        }

        // Download the content according to the download mode
        downloadByMode(categoryId, contentList, containerType);
        // Reached only after downloadByMode has run for a non-empty list.
        BootstrapManager.getInstance().requireReLogin();

    }

    public void downloadCategoryContent(String catId, String courseId, String groupId, String downloadMode, String containerType) throws JSONException {

        // Course-level variant: the content list comes from getCourseContentIds for the course
        // under the group just set, and its first object's content array is passed to
        // downloadByMode with the category id.
        setDownloadContext(groupId, downloadMode);
        // Resolve the content object
        String strJson = ContentStore.getCourseContentIds(categoryGroupId, courseId, "", "", "");

        if ( !CommonUtils.isNullOrBlankOrUndefined(strJson)) {
            JSONArray jsonContentArr = new JSONArray(strJson).getJSONObject(0).getJSONArray(KeyConstants.CONTENT_KEY);
            // The course is marked status 1 for verifyCourseDownloadCompleted unless the mode only
            // deletes.
            if (!"2".equals(downloadMode))
                ContentStore.updateCourseStatus(courseId, "1");
            downloadByMode(catId, jsonContentArr, containerType);
            // Mode 2 also removes the course's coursedownload rows after its files are deleted.
            if ("2".equals(downloadMode))
                deleteAllDownloadedFileEntryByCourse(courseId);
        }

    }

    /*
     * 0 : Not Available
     * 1 : New Version
     * 2 : In Progress
     * 3: old Version
     * */

    public int getFileDownloadStatus(String nid, String typeOfFile, String containerid, String youtubeId) {
        // Returns the code listed above for a file's FileExpiryManager status; an unrecognised
        // status or any exception gives 0.
        int status = 0;
        try {
            String contentType = typeOfFile;
            // Quiz and HTML5 ids are looked up with the given type directly; other types first
            // load the stored JSON to choose the availability type and youtube id.
            if (!typeOfFile.equals(KeyConstants.HTML5_TYPE) && !typeOfFile.equals(KeyConstants.QUIZ_TYPE)) {
                String strData = "";
                strData = ContentStore.getContentJson(typeOfFile, nid, "content");
                JSONObject jObject = new JSONObject(strData);

                String type = jObject.getString("type");
                if (jObject.has("youtube_id")) {
                    youtubeId = jObject.getString("youtube_id");
                }
                // When both fields exist, youtubeid wins because it is read second.
                if (jObject.has("youtubeid")) {
                    youtubeId = jObject.getString("youtubeid");
                }
                // Document maps to ebook, HTML5 to the quiz type, HTML-like and SCORM types to
                // ISAVAILABLE_HTML_TYPE, and everything else to video.
                if (jObject.getString("type").equals("Document")) {
                    contentType = "ebook";
                } else if (jObject.getString("type").equals(KeyConstants.HTML5_TYPE)) {
                    contentType = KeyConstants.QUIZ_TYPE;
                } else if (type.equals(AppConfig.getInstance().getValue("RESOURCE_TYPE_HTML")) || type.equals(KeyConstants.HTML_ALT_TYPE) || type.toLowerCase().indexOf("scorm") > -1 || type.toLowerCase().equals("html")) {
                    contentType = AppConfig.getInstance().getValue("ISAVAILABLE_HTML_TYPE");
                } else{
                    contentType = "video";
                }
            }

            // An empty format argument is passed here, unlike in contentAvailable, and the product
            // type is read again from AppConfig.
            String strResponse =  FileExpiryManager.getContentAvailability(nid, youtubeId,
                    "", AppConfig.getInstance().getValue("USER_PRODUCT_TYPE"),
                    contentType);

                JSONObject fileInfo = new JSONObject(strResponse);
                // Available with version new gives 1 and with version old gives 3; a missing
                // version field throws and yields 0.
                if (fileInfo.getString("filestatus").equals("In Progress")) {
                    status = 2;
                } else if (fileInfo.getString("filestatus").equals("Available") && fileInfo.getString("version").equals("new")) {
                    status = 1;
                } else if (fileInfo.getString("filestatus").equals("Not Available")) {
                    status = 0;
                } else if (fileInfo.getString("filestatus").equals("Available") && fileInfo.getString("version").equals("old")) {
                    status = 3;
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }


    // Remove downloaded files and their database entries for a category
    public void removeDownloadedFiles(String groupId, String catId, String contentType) {
        // Deletes the on-disk folder of each object recorded for the category and clears its
        // cached content, then removes the download entries and the category's records from
        // FileExpiryManager.
        try {
            // Prepare for database cleanup
            JSONObject jsonObject = new JSONObject();
            if (groupId != null && groupId.length() > 0) {
                jsonObject.put("groupid", groupId);
            }

            jsonObject.put("categoryid", catId);
            // The object ids come from getAllFileDownloadPathByCourse, so only content ids of this
            // category and content type are affected.
            ArrayList listObject = CourseDownloadManager.getAllFileDownloadPathByCourse(groupId, catId, contentType);
            for (int i = 0; i < listObject.size(); i++) {
                String folderName = ((String) listObject.get(i)).toString();
                // Avoid corrupt database id
                if (folderName != null && folderName.length() > 0) {
                    // Each object lives in /video/<id>/; the root is the SD card path when
                    // sdcarddocumentroot is set, and the document root otherwise.
                    String filePath = "/video/" + folderName + "/";

                    // Resolve document root path along with directory
                    String docRootDir = !AppConfig.getInstance().getValue( "sdcarddocumentroot" ).isEmpty() ?
                            CommonUtils.resolveSdcardPath(filePath) :
                            CommonUtils.resolveDocumentRootPath(filePath);

                    // Prepare File Path from the directory based on local storage mode
                    filePath = FileUtils.encodePathForFile(docRootDir);

                    // Prepare File Object based on the file path
                    File entry = new File(filePath);
                    // Remove the cached record
                    ContentStore.clearCachedContent(folderName);

                    // Only clean up when the directory exists
                    if (entry.exists()) {
                        // Only an existing directory is deleted, while the cache record is cleared
                        // either way.
                        CommonUtils.deleteRecursively(filePath);
                    }
                }
            }

            // Remove Database entries from the downloads
            FileExpiryManager.deleteDownloadEntries(listObject);

            // Remove Database Signature
            FileExpiryManager.deleteDatabaseEntryByType(jsonObject);

            deleteAllDownloadedFileEntryByCourse(catId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method to download all content list
    public void downloadContentList(String id, JSONArray content, String type) {
        // Each top-level entry is processed in its own try, so one malformed entry does not stop
        // the rest.
        for (int ind = 0; ind < content.length(); ind++) {
            try {
                // Determine the actual content
                JSONObject mData = content.getJSONObject(ind);

                // QBank, compared case-insensitively, routes entries through the quiz-list
                // handler; all other types use the all_..._contents handler.
                if (type.equalsIgnoreCase("QBank")) {
                    downloadQBankContent(id, mData, "");
                } else {
                    downloadObjects(id, mData, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Method to download Objects
    public void downloadObjects(String id, JSONObject data, String type) {
        // Queues every item of one entry's all_..._contents array unless its type is filtered out.
        // HTML5 items are replaced by their quiz JSON, tagged with the item nid as contentid,
        // before they reach fileDownload.
        try {
            // Extract all content items
            JSONArray contentList = data.getJSONArray("all_" + KeyConstants.CONTENT_KEY + "_contents");

            // Loop for all content
            for (int ind = 0; ind < contentList.length(); ind++) {
                try {
                    // Extract Content Object
                    JSONObject contentData = contentList.getJSONObject(ind);

                    // Extract Content NID
                    String nid = contentData.getString("nid");
                    // Extract Content ID
                    String containerId = contentData.getString(KeyConstants.CONTENT_KEY + "_id");
                    // Extract Content Type
                    String contentType = contentData.getString("type");
                    // Extract File Type
                    String fileType = (contentData.has("filetype") && !contentData.isNull("filetype")) ? contentData.getString("filetype") : "";

                    // If resource type is within exclude type, do not download this content
                    boolean isExcludedType = excludedTypes.contains(contentType);

                    // Skipped items are excluded types, flashcard, webinar, the alternative HTML
                    // type, feedback, non-PDF Documents, HTML when type is blank or videos, and
                    // link-sourced Video or Document.
                    if (!(isExcludedType || contentType.equalsIgnoreCase("flashcard") || (contentType.equalsIgnoreCase("webinar")) ||
                            contentType.equalsIgnoreCase(KeyConstants.HTML_ALT_TYPE) || contentType.equalsIgnoreCase("feedback") ||
                            (contentType.equalsIgnoreCase("Document") && !fileType.equalsIgnoreCase("pdf")) ||
                            ((CommonUtils.isNullOrBlankOrUndefined(type) || type.equalsIgnoreCase("videos")) && contentType.equalsIgnoreCase("HTML")) ||
                            (contentType.equalsIgnoreCase("Video") || contentType.equalsIgnoreCase("Document")) &&
                                    (contentData.has("source") && contentData.getString("source").equalsIgnoreCase("Link")))
                    ) {
                        // This is the part to manage and proceed get the new data objects for download
                        if (contentType.equalsIgnoreCase(KeyConstants.HTML5_TYPE)) {
                            // Get the Quiz Information by id
                            JSONObject quizData = getQuizByNid(contentData.getString("url"));
                            // Download Quiz information in the save path
                            if (quizData != null) {
                                // Evaluate download status
                                int returnStatus = 0;
                                // In mode 0 an HTML5 item whose status is In Progress (2) is not
                                // queued again; other modes queue it regardless.
                                if (downloadMode.equals("0")) {
                                    returnStatus = getFileDownloadStatus(nid, "content", id, contentData.getString("link_changed"));
                                }

                                if (returnStatus != 2 || !downloadMode.equalsIgnoreCase("0")) {
                                    // Keep the content nid, as the quiz url differs from it
                                    quizData.put("contentid", nid);
                                    // Download content
                                    fileDownload(quizData,  "", "", "", containerId, KeyConstants.QUIZ_TYPE, id, type, nid);
                                }
                            }
                        } else {
                            // Evaluate download status
                            int returnStatus = 0;
                            if (!downloadMode.equals("0")) {
                                returnStatus = getFileDownloadStatus(nid, "content", id, contentData.getString("youtube_id"));
                            }

                            if (returnStatus != 2 || !downloadMode.equalsIgnoreCase("0")) {
                                fileDownload(contentData,  AppConfig.getInstance().getValue("RESOURCE_FORMAT"), "",
                                        "", containerId, KeyConstants.RESOURCE_TYPE, id, type, nid);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Output error message
            logger.logError(e.getMessage());
        }
    }

    public void downloadQBankContent(String id, JSONObject data, String type) {
        // Queues each quiz of one qbank entry whose type is not excluded, using the entry's nid as
        // the container id.
        try {
            // Load Container NID
            String containerId = data.getString("nid");

            // Load All Quiz contents
            JSONArray quizzes = data.getJSONArray(KeyConstants.QUIZ_TYPE);

            // Loop for all Quiz
            for (int ind = 0; ind < quizzes.length(); ind++) {
                // Get Content Data
                JSONObject contentData = quizzes.getJSONObject(ind);

                // Load Quiz type
                String quizType = contentData.getString("type");

                // If resource type is within exclude type, do not download this content
                if (!excludedTypes.contains(quizType)) {
                    // Load Quiz NID
                    String quizNId = contentData.getString("nid");


                    // Evaluate download status
                    int returnStatus = getFileDownloadStatus(quizNId, KeyConstants.QUIZ_TYPE, id, contentData.getString("changed"));

                    // Download content is it is in partial or normal mode
                    if (!(downloadMode.equalsIgnoreCase("download") && returnStatus == 2)) {
                        // Only the combination of mode download and status In Progress skips the
                        // quiz; every other case calls fileDownload.
                        fileDownload(contentData,  "", "", "",
                                containerId, KeyConstants.QUIZ_TYPE, id, type, contentData.getString("nid"));
                    }
                }
            }
        } catch (Exception e) {
            // Output Exception Message
            e.printStackTrace();
        }
    }
}
