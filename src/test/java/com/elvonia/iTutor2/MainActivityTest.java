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

import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.core.webshell.IJavascript;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.cron.CronScheduler;
import app.form.ContentStore;
import platform.PlatformStandIn;

import org.json.JSONObject;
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

    @Test
    public void showsTheSplashThenTheFirstPageFromTheLocalServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomWebView webview = activity.getWebview();
        ShadowWebView shadow = shadowOf(webview);
        String localDomain = AppConfig.getInstance().getValue("LOCALDOMAIN");

        assertNotNull(activity.findViewById(R.id.loading_dialog_box));
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith(localDomain + "/") && url.contains("/index.html"));
        assertTrue(shadow.getJavascriptInterface("Platform") instanceof IJavascript);
        assertTrue(shadow.getJavascriptInterface("Client") instanceof WebBridge);

        HttpURLConnection connection = (HttpURLConnection) new URL(localDomain + "/").openConnection();
        assertTrue(connection.getResponseCode() > 0);
        connection.disconnect();

        shadow.getWebViewClient().onPageFinished(webview, url);
        assertNull(activity.findViewById(R.id.loading_dialog_box));
    }

    @Test
    public void aNotificationsUrlIsLoadedFirstAndOnlyOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String notice = AppConfig.getInstance().getValue("LOCALDOMAIN") + "/html/course.html?nid=31";
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_URL", notice);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(shadowOf(activity.getWebview()).getLastLoadedUrl().startsWith(notice));

        activity.loadUrl();
        assertTrue(shadowOf(activity.getWebview()).getLastLoadedUrl().contains("/index.html"));
    }

    @Test
    public void theBackgroundServiceIntentReachesServiceClassWhichInitializesAndStaysSticky() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        BootstrapManager.getInstance().startBackgroundService();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(ServiceClass.class.getName(), resolved.serviceInfo.name);

        ServiceClass service = Robolectric.buildService(ServiceClass.class, intent).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        assertEquals("com.elvonia.iTutor2", AppConfig.getInstance().getValue("package"));
        assertEquals(String.valueOf(MainActivity.DATABASE_VERSION), AppConfig.getInstance().getValue("database_version"));
    }

    /** A new user's login as the page makes it through the bridges bound here, then the background sync. */
    @Test
    public void aLoginThroughTheBridgesIsSyncedForThatUser() throws Exception {
        String user = "{\"uid\":\"101\",\"groups\":[\"11\"],\"username\":\"asha\"}";
        ShadowWebView shadow = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().getWebview());
        PlatformStandIn standIn = new PlatformStandIn(new File("stubs/platform/data"), tmp.newFolder("store"))
                .start(URI.create(AppConfig.getInstance().getValue("APIDOMAIN")).getPort());
        SystemDownloads downloads = SystemDownloads.start();
        try {
            WebBridge client = (WebBridge) shadow.getJavascriptInterface("Client");
            IJavascript page = (IJavascript) shadow.getJavascriptInterface("Platform");
            // a new install opens its databases in bootstrapApp, so the records follow it
            client.setPreference("userid", "101");
            assertEquals("success", new JSONObject(page.bootstrapApp(user)).getString("bootstrap_status"));
            assertTrue(client.saveObject("user", "101", "content", user));
            // a device refused before: the platform's answer for user 101 clears it
            String device = LogHolder.getLogger().getDeviceInfo().getDeviceId();
            ContentStore.saveContent("device", device, "content", device, false, "");
            assertEquals("true", page.saveUserObject(user));

            for (int i = 0; i < 400 && !("1700000200".equals(CronScheduler.getLastSyncTimestamp("101"))
                    && ContentStore.getContentJson("device", device, "content").isEmpty()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("1700000200", CronScheduler.getLastSyncTimestamp("101"));
            assertEquals("", ContentStore.getContentJson("device", device, "content"));
            assertEquals("101", client.getPreference("userid"));
        } finally {
            downloads.stop();
            standIn.stop();
        }
    }
}
