package com.elvonia.iTutor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.elvonia.core.BackgroundService;
import com.elvonia.core.notify.FCMService;
import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.core.webshell.IJavascript;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.cron.CronScheduler;
import app.form.ContentStore;
import app.platform.ServiceRegistry;
import platform.PlatformStandIn;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start: splash, platform and local server up, first page loaded, bridges bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void thisRunsPreferences() {
        // the start sets the services up only once per JVM; each test is a new process's start
        LogHolder.setLogger(new ServiceRegistry());
    }

    @Test
    public void showsTheSplashThenTheFirstPageFromTheLocalServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomWebView webview = activity.getWebview();
        ShadowWebView shadow = shadowOf(webview);
        // Every URL check below is made against this configured base, so the tests hold for
        // whatever host and port the config names.
        String localDomain = AppConfig.getInstance().getValue("LOCALDOMAIN");

        assertNotNull(activity.findViewById(R.id.loading_dialog_box));
        String url = shadow.getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith(localDomain + "/") && url.contains("/index.html"));
        assertTrue(shadow.getJavascriptInterface("Platform") instanceof IJavascript);
        assertTrue(shadow.getJavascriptInterface("Client") instanceof WebBridge);

        // A response code above zero only shows that something answered HTTP at the local domain.
        // The status itself is not checked, so a 404 passes too.
        HttpURLConnection connection = (HttpURLConnection) new URL(localDomain + "/").openConnection();
        assertTrue(connection.getResponseCode() > 0);
        connection.disconnect();

        // The shadow web view loads nothing, so the client's page-finished callback is fired by
        // hand. The splash view must be gone from the activity after it.
        shadow.getWebViewClient().onPageFinished(webview, url);
        assertNull(activity.findViewById(R.id.loading_dialog_box));
    }

    @Test
    public void aNotificationsUrlIsLoadedFirstAndOnlyOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Page for course nid 31 under the local domain. The check below uses startsWith, so query
        // text added after it is allowed.
        String notice = AppConfig.getInstance().getValue("LOCALDOMAIN") + "/html/course.html?nid=31";
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_URL", notice);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(shadowOf(activity.getWebview()).getLastLoadedUrl().startsWith(notice));

        // A second loadUrl on the same activity must fall back to index.html, which shows the
        // notification URL is used once only.
        activity.loadUrl();
        assertTrue(shadowOf(activity.getWebview()).getLastLoadedUrl().contains("/index.html"));
    }

    @Test
    public void theBackgroundServiceIntentReachesServiceClassWhichInitializesAndStaysSticky() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears what the activity's own start queued, so the next started service is the one from
        // startBackgroundService.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        BootstrapManager.getInstance().startBackgroundService();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Resolving through the package manager shows that the manifest maps the intent to
        // ServiceClass, not just that an intent was sent.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(ServiceClass.class.getName(), resolved.serviceInfo.name);

        ServiceClass service = Robolectric.buildService(ServiceClass.class, intent).create().get();
        // The flags are 0 and the start id is 1; START_STICKY asks the system to recreate the
        // service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        assertEquals("com.elvonia.iTutor2", AppConfig.getInstance().getValue("package"));
        assertEquals(String.valueOf(MainActivity.DATABASE_VERSION), AppConfig.getInstance().getValue("database_version"));
    }

    /**
     * Login JSON for uid 101 in group 11. bootstrap and saveUserObject both use it.
     */
    private static final String USER = "{\"uid\":\"101\",\"groups\":[\"11\"],\"username\":\"asha\"}";
    private final StartedServices services = new StartedServices();
    private PlatformStandIn standIn;
    private SystemDownloads downloads;
    private File store;

    /**
     * A new user's login as the page makes it through the bridges bound here, as the start command
     * does it; a new install opens its databases in bootstrapApp, so the records follow it.
     */
    private IJavascript bootstrap(ShadowWebView shadow) throws Exception {
        // Only tests that call bootstrap create these objects. Each test gets a new instance, so
        // stopStandIns finds them null elsewhere.
        store = tmp.newFolder("store");
        // Listens on APIDOMAIN's port, so the app's configured API calls reach it without changing
        // the config.
        standIn = new PlatformStandIn(new File("stubs/platform/data"), store)
                .start(URI.create(AppConfig.getInstance().getValue("APIDOMAIN")).getPort());
        downloads = SystemDownloads.start();
        WebBridge client = (WebBridge) shadow.getJavascriptInterface("Client");
        IJavascript page = (IJavascript) shadow.getJavascriptInterface("Platform");
        // The user id preference is set before bootstrapApp, so the bootstrap runs for user 101.
        client.setPreference("userid", "101");
        assertEquals("success", new JSONObject(page.bootstrapApp(USER)).getString("bootstrap_status"));
        // Stores the same JSON both as user 101 and as the current user (key "1"), which the
        // log-off test later reads back.
        assertTrue(client.saveObject("user", "101", "content", USER));
        assertTrue(client.saveObject("currentuser", "1", "content", USER));
        return page;
    }

    @After
    public void stopStandIns() {
        if (downloads != null) downloads.stop();
        if (standIn != null) standIn.stop();
    }

    /** A push as Firebase hands it to the app's messaging service. */
    private static void push(String nid, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("nid", nid);
        data.put("title", "Admin");
        data.put("body", body);
        data.put("type", "general");
        // Sets up Firebase's init provider before the service is built. It runs on every push, so
        // each push is set up on its own.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Calls onMessageReceived directly with a data-only message: nid, title, body and type
        // "general".
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    @Test
    public void aLoginThroughTheBridgesIsSyncedForThatUser() throws Exception {
        ShadowWebView shadow = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().getWebview());
        IJavascript page = bootstrap(shadow);
        // a device refused before: the platform's answer for user 101 clears it
        String device = LogHolder.getLogger().getDeviceInfo().getDeviceId();
        ContentStore.saveContent("device", device, "content", device, false, "");
        assertEquals("true", page.saveUserObject(USER));

        // Polls for up to 400 × 50 ms, about 20 s. It stops early once the sync timestamp is
        // 1700000200 and the device record is empty.
        for (int i = 0; i < 400 && !("1700000200".equals(CronScheduler.getLastSyncTimestamp("101"))
                && ContentStore.getContentJson("device", device, "content").isEmpty()); i++) {
            Thread.sleep(50);
            // Idles the main looper on each round, so work posted to the main thread by the sync
            // also runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1700000200", CronScheduler.getLastSyncTimestamp("101"));
        assertEquals("", ContentStore.getContentJson("device", device, "content"));
        assertEquals("101", ((WebBridge) shadow.getJavascriptInterface("Client")).getPreference("userid"));
    }

    @Test
    public void aLogOffPushAsksTheSignedInUserToLogInOnlineAndReloadsTheMainPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(activity.getWebview());
        assertEquals("true", bootstrap(shadow).saveUserObject(USER));
        // Moves away from index.html first, so the later reload to the main page shows up as a
        // change.
        activity.getWebview().loadUrl(AppConfig.getInstance().getValue("LOCALDOMAIN") + "/html/course.html?nid=31");

        push("9101", "<p>LOGOFF</p>");
        // Runs what the push posted to the main thread before the store and the web view are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject user = new JSONObject(ContentStore.getContentJson("currentuser", "1", "content"));
        assertEquals("101", user.getString("uid"));
        assertTrue(user.getBoolean("loginRequiredOnline"));
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("/index.html"));
    }

    @Test
    public void aForceSyncPushWakesTheWaitingBackgroundSync() throws Exception {
        ShadowWebView shadow = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().getWebview());
        assertEquals("true", bootstrap(shadow).saveUserObject(USER));
        services.run();
        boolean waits = false;
        // Waits up to 1200 × 50 ms, about 60 s, for the background thread to park. The loop stops
        // as soon as backgroundSyncWaits is true.
        for (int i = 0; i < 1200 && !(waits = backgroundSyncWaits()); i++)
            Thread.sleep(50);
        assertTrue(waits);
        // a notification that the platform has for user 101 once the background sync is waiting
        File notifications = new File(store, "api/getnotifications/uid=101");
        notifications.mkdirs();
        // Its modified value, 1700000300, is what the final assertion looks for in the stored
        // notification.
        Files.write(new File(notifications, "000000.json").toPath(),
                "{\"nid\":\"9201\",\"title\":\"New\",\"c_type\":\"general\",\"description\":\"<p>New</p>\",\"modified\":\"1700000300\"}".getBytes());

        push("9102", "<p>FORCESYNC</p>");
        services.run();

        // the woken sync pauses 5 s after each queued event before it reaches the notifications
        String stored = "";
        // Gives the woken sync up to about 60 s. It stops as soon as notification 9201 for user
        // 101 is stored.
        for (int i = 0; i < 1200 && !stored.contains("9201"); i++) {
            Thread.sleep(50);
            stored = ContentStore.getNotification("101", "9201");
        }
        assertTrue(stored, stored.contains("1700000300"));
    }

    /** The service's background thread is in its own wait between two syncs. */
    private static boolean backgroundSyncWaits() {
        // A thread counts only if it is named BACKGROUND_THREAD and is in TIMED_WAITING, such as
        // inside a timed sleep or wait.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().equals("BACKGROUND_THREAD") || thread.getKey().getState() != Thread.State.TIMED_WAITING)
                continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(BackgroundService.class.getName()))
                    return true;
                // JDK frames (java., jdk., sun.) are skipped, and the first other frame decides.
                // For Thread.sleep under a BackgroundService method this returns true, and that
                // class name prefix also covers its nested classes. Any other caller moves on to
                // the next thread.
                if (!frame.getClassName().matches("(java|jdk|sun)\\..*"))
                    break;
            }
        }
        // No thread matched, including when the background thread is running or in an untimed
        // wait.
        return false;
    }
}
