package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.config.Constants;
import app.cron.CronScheduler;
import app.db.DatabaseManager;
import app.db.SqlUtils;
import app.form.ContentStore;
import app.form.FormSync;
import app.form.PendingEventQueue;
import app.sync2.SyncProcessor;
import platform.PlatformStandIn;

/**
 * The sync with the platform, run against the platform stand-in (stubs/platform) holding user 101:
 * one group, a course and a chapter (with a resource) in its objects-modified list.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFamilyTest {
    private static final String USER = "{\"uid\":\"101\",\"name\":\"Asha\",\"groups\":[\"11\"],\"created\":\"1700000000\"}";

    /** One stand-in for the class, on a free port that APIDOMAIN is pointed at. */
    private static PlatformStandIn standIn;

    /**
     * The app as it starts once the login bootstrap has installed the stand-in's content database:
     * the database in place, user 101 signed in, the background job running.
     */
    @Before
    public void startAppAgainstStandIn() throws Exception {
        if (standIn == null)
            standIn = new PlatformStandIn(new File("stubs/platform/data"), Files.createTempDirectory("platform-store").toFile()).start(0);
        File databases = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases");
        databases.mkdirs();
        try (ZipFile zip = new ZipFile("stubs/platform/data/api/getdatabase.zip")) {
            Files.copy(zip.getInputStream(zip.getEntry("itutor2_1.db")), new File(databases, "itutor2_1.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CoreApplication.setDatabaseVersion(10); // as ServiceClass sets it from MainActivity.DATABASE_VERSION
        BootstrapManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().putValue("APIDOMAIN", "http://localhost:" + standIn.port());
        AppConfig.getInstance().putValue("PORTALDOMAIN", "http://localhost:" + standIn.port());
        DatabaseManager.getInstance().setActiveDbName("itutor2_1");
        LogHolder.getLogger().getPreferences().setUid("101");
        ContentStore.saveContent("user", "101", "content", USER, false, "");
        BootstrapManager.getInstance().setJobRunning(true);
        app.sync2.SyncManager.getInstance().setRetryDelay(0);
    }

    @After
    public void clearStop() {
        Constants.AppEnvFlags.refresh();
    }

    /** What the user did on the device reaches the platform, and the platform's changes arrive. */
    @Test
    public void manualSyncFillsTheStoreAndUploadsLocalWork() throws Exception {
        ContentStore.saveNote("{\"uid\":\"101\",\"nid\":\"temp_notes_61_1\",\"resource_id\":\"61\",\"note\":\"F = ma\",\"updated_time\":\"1700000300\"}");
        ContentStore.saveContent("quiz_log", "temp_quiz_log_101_71_R1", "content",
                "{\"logid\":\"temp_quiz_log_101_71_R1\",\"userid\":\"101\",\"quizid\":\"71\",\"resultid\":\"R1\",\"attempt_log\":\"[1,2]\"}", false, "");
        insertVideoView("101", "61");

        assertTrue(CronScheduler.runSync(Constants.SyncTrigger.MANUAL));

        assertTrue(ContentStore.getContentJson("resource", "61", "content").contains("First law"));
        assertTrue(standIn.received("/api/getnotes", "101").toString().contains("F = ma"));
        assertTrue(standIn.received("/api/uploadquizattempt", "101").toString().contains("[1,2]"));
        assertTrue(standIn.received("/api/getvideoviewhistory", "101").toString().contains("videoviewed"));
        assertEquals("1700000200", CronScheduler.getLastSyncTimestamp("101"));
    }

    /** A stop request ends the sync before it reaches the platform. */
    @Test
    public void stopRequestStopsTheSync() throws Exception {
        ContentStore.saveNote("{\"uid\":\"101\",\"nid\":\"temp_notes_61_2\",\"resource_id\":\"61\",\"note\":\"v = u + at\",\"updated_time\":\"1700000300\"}");
        BootstrapManager.getInstance().stopBackgroundService();

        assertTrue(!CronScheduler.runSync(Constants.SyncTrigger.MANUAL));
        SyncManager.runBackgroundSync();

        assertTrue(!standIn.received("/api/getnotes", "101").toString().contains("v = u + at"));
    }

    /** One user with nothing to send does not keep the next user's notes from the platform. */
    @Test
    public void notesOfEveryUserAreSent() throws Exception {
        ContentStore.saveContent("user", "102", "content", USER.replace("101", "102"), false, "");
        ContentStore.saveNote("{\"uid\":\"102\",\"nid\":\"temp_notes_61_3\",\"resource_id\":\"61\",\"note\":\"p = mv\",\"updated_time\":\"1700000300\"}");

        ContentSyncManager.uploadContentChanges();

        assertTrue(standIn.received("/api/getnotes", "102").toString().contains("p = mv"));
    }

    /** The platform ending a session (403) logs the user off; a valid session leaves it. */
    @Test
    public void endedSessionLogsTheUserOff() throws Exception {
        ContentStore.saveContent("currentuser", "1", "content", "{\"uid\":\"101\"}", false, "");
        UserSessionSync.checkUserSession();
        assertTrue(!ContentStore.getContentJson("currentuser", "1", "content").contains("loginRequiredOnline"));

        LogHolder.getLogger().getPreferences().setUid("102");
        UserSessionSync.checkUserSession();
        assertTrue(ContentStore.getContentJson("currentuser", "1", "content").contains("\"loginRequiredOnline\":true"));
    }

    /** A course deleted on the platform leaves the store when the objects-modified event is applied. */
    @Test
    public void aDeletedCourseLeavesTheStore() throws Exception {
        queueEvent(Constants.ApiEndpoints.SYNC_MODIFIED_URL, "objectsmodified-101", "[{\"type\":\"course\",\"operation\":\"delete\",\"nid\":\"31\",\"changed\":\"0\"}]");
        assertTrue(ContentStore.getContentJson("course", "31", "content").contains("Mechanics"));

        new SyncProcessor().download(new JSONObject(PendingEventQueue.nextEvent()), false);

        assertEquals("", ContentStore.getContentJson("course", "31", "content"));
    }

    /** Group details are saved once and leave the queue, so the next pass moves on. */
    @Test
    public void groupDetailsLeaveTheQueueOnceSaved() throws Exception {
        queueEvent(Constants.ApiEndpoints.USER_GROUPS_URL, "group-11", "[{\"nid\":\"11\",\"title\":\"Physics group\"}]");

        new SyncProcessor().download(new JSONObject(PendingEventQueue.nextEvent()), false);

        assertTrue(ContentStore.getContentJson("group", "11", "content").contains("Physics group"));
        assertEquals("", PendingEventQueue.nextEvent());
    }

    /** Sending one user's video views does not mark another user's unsent views as sent. */
    @Test
    public void videoViewsOfEveryUserAreSent() throws Exception {
        insertVideoView("102", "61");
        insertVideoView("101", "62");

        VideoViewSync.syncVideoViewHistory();

        assertTrue(standIn.received("/api/getvideoviewhistory", "101").toString().contains("\"resourceid\":\"62\""));
    }

    /** A form queued without file fields is posted and leaves the queue. */
    @Test
    public void aQueuedFormWithoutFilesIsPosted() throws Exception {
        FormSync.uploadForm("http://localhost:" + standIn.port() + "/api/savefeedback?uid=101", "feedback-61", "{\"rating\":\"4\"}");

        FormSync.uploadAllForms();

        assertTrue(standIn.received("/api/savefeedback", "101").toString().contains("\"rating\":\"4\""));
        assertTrue(FormSync.getFormsToBeUploaded().isEmpty());
    }

    /** A card that the platform finds invalid is removed, and the valid one stays. */
    @Test
    public void onlyTheInvalidCardIsRemoved() throws Exception {
        ContentStore.saveContent("sdcard", "C1", "content", "{\"chipname\":\"card1\",\"cid\":\"C1\",\"uid\":\"101\"}", false, "");
        ContentStore.saveContent("sdcard", "C2", "content", "{\"chipname\":\"card2\",\"cid\":\"C2\",\"uid\":\"101\"}", false, "");

        SdCardSync.getInstance().validateContentDrive();

        assertTrue(ContentStore.getContentJson("sdcard", "C1", "content").contains("card1"));
        assertEquals("", ContentStore.getContentJson("sdcard", "C2", "content"));
    }

    private static void insertVideoView(String uid, String resourceId) {
        ContentValues view = new ContentValues();
        view.put("uid", uid);
        view.put("resource_id", resourceId);
        view.put("subject_id", "");
        view.put("view_count", 1);
        view.put("duration", "42.0");
        view.put("updated_time", "1700000400");
        view.put("server_time", "");
        SqlUtils.insertSafe("videoviewhistory", null, view);
    }

    private static void queueEvent(String url, String name, String data) throws Exception {
        File file = Files.createTempFile("event", ".txt").toFile();
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        PendingEventQueue.enqueue(url, name, "FORMDOWNLOAD", file.getPath(), "0");
    }
}
