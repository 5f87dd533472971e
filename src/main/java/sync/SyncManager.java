/*
 * Coordinates the app's sync work by calling the feature sync classes in a fixed order.
 * runFirstTimeSync performs the start-up pass: it saves the user schedule and starts the group and
 * UI refresh on a separate executor thread. It then runs the device, learning path, product,
 * video, trial, subscription, notes and settings syncs, each one only if it is enabled.
 * runBackgroundSync runs the repeating pass under a lock, going through core data, learning
 * content, quiz data, upgradeApp and expired-file cleanup. Most steps are gated by isSyncEnabled
 * on the config's "sync" object and followed by a check of the shared stopRequested flag, so a
 * stop ends the pass at the next check.
 */
package sync;

import com.elvonia.core.webshell.BrowserShell;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.common.LogStore;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileExpiryManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.dialogs.GroupSyncManager;
import app.form.ContentStore;
import app.form.FormSync;
import app.quiz.QuizSync;
import app.cron.CronScheduler;
import app.sync2.SyncProcessor;

public abstract class SyncManager {
    private static String TAG = "SyncManager";

    /**
     * LOCK is the shared monitor that keeps two background passes from running at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * The flag is read as a string and parsed, so only "true" in any letter case enables a
     * feature. A missing "sync" object or a missing key ends in the catch and returns false.
     */
    public static boolean isSyncEnabled(String key) {
        try {
            JSONObject syncSettings = AppConfig.getInstance().getJsonObject("sync");
            return Boolean.parseBoolean(syncSettings.getString(key));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On the initial run, only the signed-in user is returned, in a one-element array. Otherwise,
     * every user id held in ContentStore is returned.
     */
    public static String[] getUserIds(boolean isInital) {
        String[] uids;
        if (!isInital) {
            uids = ContentStore.getAllUserIds();
        } else {
            uids = new String[1];
            uids[0] = LogHolder.getLogger().getPreferences().getUid();
        }
        return uids;
    }


    /**
     * This runs on its own executor thread from runFirstTimeSync. Group sync runs first, then
     * event 4 is sent to the browser shell if one exists, and the group sync state is reset last.
     */
    private static void runUiTasks(){
        SyncProcessor syncProcessor = new SyncProcessor();
        syncProcessor.syncAllGroupsForUser();

        BrowserShell activity = (BrowserShell) BrowserShell.getBorwserShellActivity();
        if (activity != null) {
            activity.handleEvents(4, null);
        }

        GroupSyncManager.getInstance().reset();
    }

    public static void runBackgroundSync() {
        synchronized (LOCK) {
            // The thread is named before any work starts, so work done during this pass runs under
            // the BACKGROUND_THREAD name.
            Thread.currentThread().setName("BACKGROUND_THREAD");
            if (Constants.AppEnvFlags.stopRequested) return;
            syncCoreData();
            if (Constants.AppEnvFlags.stopRequested) return;
            syncLearningContent();
            if (Constants.AppEnvFlags.stopRequested) return;
            syncQuizData();
            if(Constants.AppEnvFlags.stopRequested) return;
            upgradeApp();
            if(Constants.AppEnvFlags.stopRequested) return;
            FileExpiryManager.deleteExpiredFiles();
        }
    }

    public static void runFirstTimeSync() {
        try {
            // The start-up pass returns at once if a group sync is already in progress. Otherwise
            // it waits two seconds and then works through the steps in order.
            if (GroupSyncManager.getInstance().isSyncInProgress()) {
                LogHolder.getLogger().getLogger().logError(TAG + " RunOnlyFirstTime GroupSyncAlready running so i am returning..");
                return;
            }
            Thread.sleep(2_000);

            // A schedule failure is swallowed here, so the remaining start-up steps still run.
            try {
                saveUserSchedule(LogHolder.getLogger().getPreferences().getUid());
            } catch (Exception e) {
                e.getMessage();
            }

            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The UI tasks run concurrently with the rest of this method, not before it.
            executor.execute(()->runUiTasks());

            SyncProcessor syncProcessor = new SyncProcessor();
            syncProcessor.updateUserGroupsForCurrentUser();

            // Old logs are pruned with an argument of 5, and the cron scheduler is started before
            // the stop check, so both happen even when a stop is already requested.
            LogStore.deleteOldLogs(5);
            CronScheduler.start();
            if (Constants.AppEnvFlags.stopRequested) return;
            String incrementalSync = AppConfig.getInstance().getValue("incremental_sync");
            // An empty incremental_sync value is treated like true and resets incremental sync.
            if (incrementalSync.equalsIgnoreCase("true") || incrementalSync.length() == 0) {
                ContentStore.resetIncrementalSync("");
            }
            // Device validation runs before the feature syncs and does not depend on any sync
            // flag.
            ProductSync.validateDevice();
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("learning_path")) {
                LearningPathSync.getLearningPathSettings();
                LearningPathSync.getLearningPath(false);
            }
            if (SyncManager.isSyncEnabled("program_list")) {
                LearningPathSync.getProgramList();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("product_sync")) {
                ProductSync.validateProducts();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("video_settings")) {
                VideoViewSync.fetchVideoViewSettings();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("video_feedback")) {
                VideoFeedbackSync.fetchVideoFeedbackOptions();
                VideoFeedbackSync.syncVideoFeedbackFromServer(false);
            }
            if (Constants.AppEnvFlags.stopRequested) return;

            if (SyncManager.isSyncEnabled("sync_trail_configuration")) {
                ProductSync.syncTrailUserAccessInfo();
            }
            // Subscriptions are updated on every start-up pass that gets this far, with no enable
            // flag.
            SubscriptionSync.updateSubscriptionsFromServer(false);
            if (Constants.AppEnvFlags.stopRequested) return;
            // The four notes calls run in the order create, update, fetch, delete, with a stop
            // check between each one.
            if (SyncManager.isSyncEnabled("notes_sync")) {
                NotesSync.getInstance().createNotes();
                if (Constants.AppEnvFlags.stopRequested) return;
                NotesSync.getInstance().updateNotes();
                if (Constants.AppEnvFlags.stopRequested) return;
                NotesSync.getInstance().fetchAllNotes();
                if (Constants.AppEnvFlags.stopRequested) return;
                NotesSync.getInstance().deleteNotes();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("app_settings_sync")) {
                ProductSync.syncSettings();
            }

            if(Constants.AppEnvFlags.restartRequested){

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " RunOnlyFirstTime " + e.getMessage());
        }
    }
    public static void saveUserLanguage(){
        try{
            String userid = LogHolder.getLogger().getPreferences().getUid();
            String domainName = AppConfig.getInstance().getValue("PORTALDOMAIN");
            String urlpath = "/api/getalllanguages";
            // The URL is built from the PORTALDOMAIN config value plus a fixed path, not from the
            // endpoint constants.
            String url = domainName + urlpath + "?" + "uid=" + userid + "&auth=true";
            HttpHelper requester = new HttpHelper();
            HttpResult res = requester.getRequest(url);
            if (res.getStatusCode() == HttpResult.STATUS_OK) {
                JSONArray responseObj = new JSONArray(res.getMessage());
                for(int i = 0; i < responseObj.length(); i++) {
                    JSONObject jObj = responseObj.getJSONObject(i);
                    String contentid = jObj.getString("tid");
                    // Each language entry is saved under type "lang", keyed by its tid.
                    ContentStore.saveContent("lang", contentid, "content", jObj.toString(), false, "");
                }
            }
        }catch(Exception e){
            LogHolder.getLogger().getLogger().logError(TAG  + " saveUserLanguage "+ e.getMessage());
        }

    }
    public static void saveUserSchedule(String uid) {
        try {
            if (SyncManager.isSyncEnabled("batchschedule_sync")) {
                String url = Constants.ApiEndpoints.BATCH_SCHEDULE_URL + "&uid=" + uid;
                HttpHelper httpHelper = new HttpHelper();
                HttpResult result = httpHelper.getRequest(url);

                String itemKey = Constants.KeyConstants.itemsKey;

                if (result.getStatusCode() == HttpResult.STATUS_OK) {
                    JSONArray batchSchedules = new JSONArray(result.getMessage());
                    for (int i = 0; i < batchSchedules.length(); i++) {
                        // The stop flag is checked once per schedule, so a stop keeps the
                        // schedules already saved and skips the rest.
                        if (Constants.AppEnvFlags.stopRequested) {
                            return;
                        }
                        JSONObject jobject;
                        // An element may be a JSON string or an object. Parsing it as a string is
                        // tried first, with a fallback to reading it as an object.
                        try {
                            jobject = new JSONObject(batchSchedules.getString(i));
                        } catch (Exception e) {
                            jobject = batchSchedules.getJSONObject(i);
                        }
                        // Each schedule is stored under the BATCH_SCHEDULE type from
                        // client-constants, keyed by its nid.
                        ContentStore.saveContent(AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                jobject.getString("nid"), "content", jobject.toString(), false, "");

                        if (jobject.has("groups")) {
                            // groups may be an array or a single value. When reading it as an
                            // array throws, the value is read as one string and saved as a single
                            // group relation.
                            try {
                                JSONArray groups = jobject.getJSONArray("groups");
                                for (int k = 0; k < groups.length(); k++) {
                                    ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),
                                            groups.getString(k), AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                            jobject.getString("nid"), "", false);
                                }
                            } catch (JSONException e) {
                                ContentStore.saveRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),
                                        jobject.getString("groups"), AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                        jobject.getString("nid"), "", false);
                            }
                        }
                        // A schedule without the items key throws, and the outer catch then ends
                        // the whole loop, so later schedules are not saved.
                        JSONArray items = jobject.getJSONArray(itemKey);
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject itemobject = items.getJSONObject(j);
                            // Each item is related to its schedule, using the items key as the
                            // relation type.
                            ContentStore.saveRelation(itemKey,
                                    itemobject.getString("nid"), AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
                                    jobject.getString("nid"), "", false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHolder.getLogger().getLogger().logError("saveUserSchedule for uid: " + uid + " Error: " + e.getMessage());
        }
    }

    public static void syncCoreData(){
        try {
            // Core content and metadata sync run first, then video data, video feedback upload,
            // content drive validation, role play upload and, if enabled, the user session check.
            // An exception in any step skips the rest of this method but not the later phases of
            // runBackgroundSync.
            ContentSyncManager.syncCoreContent();
            ContentSyncManager.syncCoreMetadata();
            if(Constants.AppEnvFlags.stopRequested) return;
            syncVideoData();
            if (Constants.AppEnvFlags.stopRequested) return;
            VideoFeedbackSync.uploadVideoFeedback();
            if (Constants.AppEnvFlags.stopRequested) return;
            SdCardSync.getInstance().validateContentDrive();
            RolePlaySync.uploadRolePlayToServer();
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("user_session_sync")) {
                UserSessionSync.checkUserSession();
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " " + e.getMessage());
        }
    }

    public static void syncLearningContent(){
        try {
            // quiz_logic is read once. A value that is present and not "old" selects the newer
            // quiz path at the end of this method.
            String quizLogic = AppConfig.getInstance().getValue("quiz_logic");
            if (SyncManager.isSyncEnabled("scrom_sync")) {
                if (Constants.AppEnvFlags.stopRequested) return;
                ScormSync.syncScormResults(false);
                if (Constants.AppEnvFlags.stopRequested) return;
                ScormSync.uploadScormResults();
            }
            if (SyncManager.isSyncEnabled("test_box_quiz_sync")) {
                if (Constants.AppEnvFlags.stopRequested) return;
                new QuizSync().uploadTestBoxQuizzes();
                if (Constants.AppEnvFlags.stopRequested) return;
                new QuizSync().syncQuizResults();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            // An exception in any step below lands in the single catch and skips every remaining
            // step of this method.
            ContentSyncManager.syncContentStatus(false);
            if (Constants.AppEnvFlags.stopRequested) return;
            ContentSyncManager.uploadContentChanges();
            if (SyncManager.isSyncEnabled("review_sync")) {
                if (Constants.AppEnvFlags.stopRequested) return;
                ReviewSync.uploadReviews();
                ReviewSync.fetchReviewsFromServer(false);
            }


            if (Constants.AppEnvFlags.stopRequested) return;
            ContentSyncManager.syncBookContent(false);

            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("notification_sync")) {
                NotificationSync.syncNotifications();
            }
            if (Constants.AppEnvFlags.stopRequested) return;
            if (SyncManager.isSyncEnabled("coachmark_sync")) {
                CoachMarkSync.uploadCoachMark();
                CoachMarkSync.getCoachMarkFromServer(false);
            }
            if (SyncManager.isSyncEnabled("course_status_sync")) {
                CourseStatusSync.uploadCourseStatus();
                if (Constants.AppEnvFlags.stopRequested) return;
                CourseStatusSync.getCourseStatus(false);
            }
            if (SyncManager.isSyncEnabled("search_sync")) {
                SearchSync.uploadSearchData();
            }
            if (SyncManager.isSyncEnabled("contest_sync")) {
                ContestSync.uploadContest();
                ContestSync.getContestFromServer(false);
            }

            if (SyncManager.isSyncEnabled("forum_question")) {
                ForumQuestionSync.uploadQuestionsToServer();
            }
            // This block runs only with the newer quiz logic: user content sync, then video view
            // history, then the content sync finalize step.
            if (!quizLogic.equalsIgnoreCase("old") && !CommonUtils.isNullOrEmptyValue(quizLogic)) {
                ContentSyncManager.syncUserContent();
                VideoViewSync.syncVideoViewHistory();
                ContentSyncManager.finalizeContentSync();
            }
        }catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " " + e.getMessage());
        }
    }

    public  static  void syncQuizData(){
        try {
            if(Constants.AppEnvFlags.stopRequested) return;

            if(Constants.AppEnvFlags.stopRequested) return;
            String quizLogic = AppConfig.getInstance().getValue("quiz_logic");
            // With the newer quiz logic, the quiz logs are uploaded. An "old" or empty value
            // uploads the temporary quiz logs instead. Forms are uploaded in either case.
            if (!quizLogic.equalsIgnoreCase("old") && !CommonUtils.isNullOrEmptyValue(quizLogic)) {
                QuizLogSync.uploadQuizLogs();
            } else {
                QuizLogSync.uploadTempQuizLogs();
            }

            FormSync.uploadAllForms();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " Syncjob 3" + e.getMessage());
        }
    }

    public static void syncVideoData(){
        // The VideoViewSync cancelled flag is used as a busy marker. When it is already set, the
        // sync is skipped with an info log. Otherwise it is set for the duration and cleared in
        // finally, including on the early return after a stop request.
        if (VideoViewSync.getCancelled()) {
            LogHolder.getLogger().getLogger().logInfo(TAG + "\n uploadVideoViewHistory Triggered by UIThread..");
        } else {
            try {
                VideoViewSync.setCancelled(true);
                VideoViewSync.syncVideoViewHistory();
                if(Constants.AppEnvFlags.stopRequested) return;
                String isserver = AppConfig.getInstance().getValue("is_server");
                // Video view history is updated from the server only when is_server is empty or
                // does not parse as true.
                if (CommonUtils.isNullOrEmptyValue(isserver) || !Boolean.parseBoolean(isserver)) {
                    VideoViewSync.updateVideoViewHistory(false);
                }
                if (SyncManager.isSyncEnabled("continue_learning")) {
                    VideoViewSync.syncLastWatchedContentStatus();
                }
                PdfHistorySync.uploadAllPdfHistory();
                PdfHistorySync.fetchPdfViewHistory();
            } finally {
                VideoViewSync.setCancelled(false);
            }
        }
    }

    public static void upgradeApp(){
        try {
            Boolean.parseBoolean(AppConfig.getInstance().getValue("use_appstore"));
        }catch (Exception e){
            LogHolder.getLogger().getLogger().logError(TAG + " upgradeApp "+ e.getMessage());
        }
    }
}
