package com.elvonia.iTutor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.core.webshell.IJavascript;

import java.net.HttpURLConnection;
import java.net.URL;

import app.bootstrap.BootstrapManager;
import app.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start: splash, platform and local server up, first page loaded, bridges bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
}
