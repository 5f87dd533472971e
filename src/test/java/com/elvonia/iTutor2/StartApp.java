package com.elvonia.iTutor2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvonia.core.webshell.IJavascript;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Scanner;

import app.config.AppConfig;
import platform.PlatformStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (not a test: surefire runs it only when named). It starts the platform
 * stand-in (stubs/platform, data folder stubs/platform/data) on the port of APIDOMAIN in
 * config.txt, runs MainActivity under Robolectric, prints the URL loaded and LOCALDOMAIN, and keeps
 * the app (and so its local server) up for -Dseconds (default 60). With -Duser='{"uid":..}' it
 * also does what the page does at login: Client.setPreference("userid", uid), Platform.bootstrapApp,
 * Client.saveObject of the "user" and "currentuser" records, then Platform.saveUserObject, and
 * prints the answers. SystemDownloads plays Android's download service, which the app's database
 * download uses, and StartedServices runs the services that the app starts (the background sync's).
 *
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        InputStream config = RuntimeEnvironment.getApplication().getAssets().open("config.txt");
        String apiDomain = new JSONObject(new Scanner(config, "UTF-8").useDelimiter("\\A").next()).optString("APIDOMAIN");
        PlatformStandIn platform = null;
        if (apiDomain.length() > 0) {
            File store = Files.createTempDirectory("platform-store").toFile();
            platform = new PlatformStandIn(new File("stubs/platform/data"), store).start(URI.create(apiDomain).getPort());
            System.out.println("platform stand-in: " + apiDomain + " (store " + store + ")");
        }
        SystemDownloads downloads = SystemDownloads.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowWebView webview = shadowOf(activity.getWebview());
        System.out.println("URL loaded: " + webview.getLastLoadedUrl());
        System.out.println("LOCALDOMAIN: " + AppConfig.getInstance().getValue("LOCALDOMAIN"));

        String user = System.getProperty("user", "");
        if (user.startsWith("{")) {
            // as the page does at login; a new install opens its databases in bootstrapApp
            String uid = new JSONObject(user).getString("uid");
            WebBridge client = (WebBridge) webview.getJavascriptInterface("Client");
            IJavascript page = (IJavascript) webview.getJavascriptInterface("Platform");
            client.setPreference("userid", uid);
            System.out.println("bootstrapApp: " + page.bootstrapApp(user));
            client.saveObject("user", uid, "content", user);
            client.saveObject("currentuser", "1", "content", user);
            System.out.println("saveUserObject: " + page.saveUserObject(user));
        }

        StartedServices services = new StartedServices();
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            services.run();
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        downloads.stop();
        if (platform != null)
            platform.stop();
    }
}
