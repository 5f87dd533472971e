/*
 * Drives FCMService.onMessageReceived and onNewToken inside a Robolectric app started through
 * MainActivity, with databases open and the preferences marked DATABASE_READY for user 501. The
 * before method builds that state in a fixed order: a new ServiceRegistry logger, the activity,
 * the LOCALDOMAIN default, the database directory and databases, the preferences, the Firebase
 * provider and, last, the service. Each test sends a data message through push and reads the
 * result from the shadow NotificationManager, from ContentStore or from the logger's preferences.
 * The review test swaps ReviewManagerFactory for the TheStore shadow, and the token test runs
 * PlatformStandIn only around its one call.
 */
package com.elvonia.core.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.elvonia.iTutor2.MainActivity;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants;
import app.db.DatabaseManager;
import app.db.StorageTestSupport;
import app.form.ContentStore;
import app.platform.ServiceRegistry;
import platform.PlatformStandIn;

/** Push messages after bootstrap: shown and stored, commands run, a new token sent. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    private FCMService service;

    /**
     * The preferences are written after openDatabases and before the service is created, so the
     * first message the service handles already sees a ready bootstrap state and userid 501.
     */
    @Before
    public void bootstrapped() {
        // This run's preferences: the start sets the services up only once per JVM.
        LogHolder.setLogger(new ServiceRegistry());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The local server registers LOCALDOMAIN; another process may hold its port on this machine.
        if (AppConfig.getInstance().getValue("LOCALDOMAIN").isEmpty()) {
            AppConfig.getInstance().putValue("LOCALDOMAIN", "http://localhost:9999");
        }
        // The directory is created before the databases are opened; mkdirs does nothing when the
        // directory already exists.
        new File(DatabaseManager.dbDirectory).mkdirs();
        StorageTestSupport.openDatabases();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bootStrap", Constants.DefaultValues.DATABASE_READY).putString("userid", "501").commit();
        // Android creates the app's providers at process start; Firebase's sets Firebase up.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        service = Robolectric.setupService(FCMService.class);
    }

    /**
     * Builds a data-only message whose title, type and modified value are fixed, so a test varies
     * only the nid and the HTML body. The message goes straight to the service, as a delivered
     * push would.
     */
    private void push(String nid, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("nid", nid);
        data.put("title", "New course");
        data.put("body", body);
        data.put("type", "general");
        data.put("modified", "1700000000");
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    @Test
    public void aMessageWithAnImageIsShownAsAPictureAndStored() throws Exception {
        // The body carries an img tag, and the test expects a BigPictureStyle template, so the
        // image is what picks the picture layout over plain text.
        push("77", "<p>Algebra is ready</p><img src=\"http://localhost:1/cover.png\">");

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // get(0) needs at least one posted notification; an empty list fails with
        // IndexOutOfBoundsException rather than a failed assertion.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New course", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // The record is looked up by the userid 501 from the preferences and by nid 77. The pushed
        // modified value must come back as servertime on the first entry of the notification
        // array.
        JSONObject stored = new JSONObject(ContentStore.getNotification("501", "77"));
        assertEquals("1700000000", stored.getJSONArray("notification").getJSONObject(0).getString("servertime"));
    }

    /** The store for the review test: the library's own fake, which grants a review flow. */
    @Implements(ReviewManagerFactory.class)
    public static class TheStore {
        @Implementation
        protected static ReviewManager create(Context context) {
            // Each call builds a new fake, so no review state carries over from one call to the
            // next.
            return new FakeReviewManager(context);
        }
    }

    @Test
    @Config(shadows = TheStore.class)
    public void aRateAppCommandRunsTheReviewFlowTheStoreGrantsToItsEnd() throws Exception {
        // The app is marked minimized before the push, and the next assertion then finds the
        // RATEAPP command held in notification_data.
        LogHolder.getLogger().getPreferences().putString("isAppMinimized", "true");

        push("79", "<p>RATEAPP</p>");
        assertEquals("RATEAPP", LogHolder.getLogger().getPreferences().getString("notification_data"));
        // Polls at most 50 times, 100 ms apart (about five seconds), and idles the main looper
        // each round so the review flow's callbacks can run. The loop stops as soon as
        // notification_data is empty.
        for (int i = 0; i < 50 && !LogHolder.getLogger().getPreferences().getString("notification_data").isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // An empty notification_data means the flow reached its end. If the five seconds run out
        // first, this assertion fails.
        assertEquals("", LogHolder.getLogger().getPreferences().getString("notification_data"));
    }

    @Test
    public void aMessageBeforeBootstrapIsDropped() throws Exception {
        // Overwriting bootStrap with BOOTSTRAP undoes the ready state from the before method, for
        // this test only.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bootStrap", Constants.DefaultValues.BOOTSTRAP).commit();

        push("80", "<p>Algebra is ready</p>");

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).size());
        // For a nid that was never stored, getNotification still returns JSON with an empty
        // notification array, so a length of 0 shows nothing was saved.
        assertEquals(0, new JSONObject(ContentStore.getNotification("501", "80")).getJSONArray("notification").length());
    }

    @Test
    public void aNewTokenIsSentToThePlatform() throws Exception {
        // Lays out PlatformStandIn's data folder: the keys copied from the shared stubs, and an
        // empty JSON answer under api/validatedevice filed for the request with fcmregid=token-2.
        File data = tmp.newFolder("data");
        File answers = new File(data, "api/validatedevice");
        answers.mkdirs();
        Files.copy(new File("stubs/platform/data/keys.properties").toPath(), new File(data, "keys.properties").toPath());
        Files.write(new File(answers, "fcmregid=token-2@403.json").toPath(), "{}".getBytes());
        // The server runs only around the onNewToken call. finally stops it even when the call
        // throws, so the port is freed for later tests.
        PlatformStandIn platform = new PlatformStandIn(data, tmp.newFolder("store")).start(8765);
        try {
            // With ERROR_DEVICE set, the test expects the device's own id to end up saved as the
            // device content record.
            AppConfig.getInstance().putValue("ERROR_DEVICE", "device refused");
            service.onNewToken("token-2");
        } finally {
            platform.stop();
        }

        // The new token is kept in the default preferences under fcmregid.
        assertEquals("token-2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("fcmregid", ""));
        String deviceId = LogHolder.getLogger().getDeviceInfo().getDeviceId();
        assertEquals(deviceId, ContentStore.getContentJson("device", deviceId, "content"));
    }
}
