/*
 * Calls the methods the page reaches through the "Platform" JavaScript interface of a freshly
 * built MainActivity. The first test runs bootstrapApp against PlatformStandIn on the APIDOMAIN
 * port with SystemDownloads running, then calls bootstrapApp again, then calls saveUserObject. The
 * second test routes bootstrapApp through executeApiRequest and reads the script handed back. The
 * third calls bootstrapApp with no server started at all.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvonia.iTutor2.MainActivity;
import com.elvonia.iTutor2.SystemDownloads;

import java.io.File;
import java.net.URI;

import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.db.DatabaseManager;
import platform.PlatformStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's login bootstrap through the "Platform" bridge, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IJavascriptTest {

    /**
     * The user JSON that bootstrapApp and saveUserObject both take; here groups is a plain string.
     */
    private static final String USER = "{\"uid\":\"101\",\"groups\":\"11\",\"username\":\"asha\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IJavascript page() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (IJavascript) shadowOf(activity.getWebview()).getJavascriptInterface("Platform");
    }

    @Test
    public void bootstrapInstallsTheUsersDatabaseAndKeyAndASecondCallOpensTheSameData() throws Exception {
        IJavascript page = page();
        String domain = AppConfig.getInstance().getValue("APIDOMAIN");
        // The server listens on APIDOMAIN's own port, so the app reaches it without any config
        // change. Its store is a new temporary folder for each test.
        PlatformStandIn server = new PlatformStandIn(new File("stubs/platform/data"), tmp.newFolder("store")).start(URI.create(domain).getPort());
        SystemDownloads downloads = SystemDownloads.start();
        try {
            JSONObject status = new JSONObject(page.bootstrapApp(USER));
            assertEquals(status.toString(), "success", status.getString("bootstrap_status"));
            assertTrue(DatabaseManager.getInstance().getActiveDbName().length() > 0);
            assertTrue(BootstrapManager.getInstance().hasDatabase());
            assertTrue(BootstrapManager.getInstance().isEncryptionKeyAvailable());

            // A second call for the same user finds the database made by the first call and
            // reports that it is reusing it.
            JSONObject again = new JSONObject(page.bootstrapApp(USER));
            assertEquals("Using a existing database", again.getString("bootstrap_message"));

            // A returning user: saveUserObject runs the upgrades and restarts the background job.
            BootstrapManager.getInstance().setJobRunning(false);
            page.saveUserObject(USER);
            assertTrue(BootstrapManager.getInstance().isJobRunning());
        } finally {
            // Both are stopped in finally, so a failed assertion never leaves them running for
            // later tests.
            downloads.stop();
            server.stop();
        }
    }

    @Test
    public void anApiRequestCallsAPlatformMethodByNameAndHandsItsAnswerToTheCallback() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(activity.getWebview()).getJavascriptInterface("Platform");
        // Asks for method internalapi on class Platform with url bootstrapApp. data is a JSON
        // array string holding one empty string, so bootstrapApp gets an empty argument and its
        // answer goes to onBootstrap.
        page.executeApiRequest("{\"method\":\"internalapi\",\"classname\":\"Platform\",\"url\":\"bootstrapApp\","
                + "\"data\":\"[\\\"\\\"]\",\"callback\":\"onBootstrap\"}");
        String script = null;
        // Polls at most 100 times, 50 ms apart (about five seconds), idling the main looper so the
        // posted script can run. It stops at the first evaluated script.
        for (int i = 0; i < 100 && script == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(activity.getWebview()).getLastEvaluatedJavascript();
        }
        // The expected text is built with buildStatusJson from the same message and status, so the
        // test does not depend on how the status JSON is laid out.
        assertEquals("javascript:onBootstrap(" + BootstrapManager.getInstance().buildStatusJson("Input json is empty", "failed") + ")", script);
    }

    @Test
    public void bootstrapReportsFailureWhenThePlatformCannotBeReached() throws Exception {
        // No server runs in this test and the uid is changed to 102, so bootstrap cannot get the
        // user's data and must report failed.
        JSONObject status = new JSONObject(page().bootstrapApp(USER.replace("101", "102")));
        assertEquals("failed", status.getString("bootstrap_status"));
    }
}
