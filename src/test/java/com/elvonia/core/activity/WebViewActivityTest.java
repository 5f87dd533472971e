/*
 * Drives the shell's MainActivity and the secondary WebViewActivity through the objects their web
 * views bind as JavaScript interfaces, "Platform" and "WebView", and checks what reaches the page
 * as loaded or evaluated javascript: URLs. secondaryPage is the shared setup: it calls
 * openWebViewActivity on the main page's Platform bridge, takes the WebViewActivity intent from
 * those the main activity started, and builds the activity from it. Under Robolectric, work posted
 * to the main thread runs only when the main looper is idled, so each bridge call is followed by
 * an idle before its effect is asserted.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.elvonia.core.imageannotation.ImageViewActivityTest;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.common.IdRes;
import app.config.AppConfig;
import app.dialogs.FileChooserDialog;
import app.dialogs.ImageDialog;
import app.webshell.WebAppInterface;
import app.webshell.WebViewFragment;
import platform.PlatformStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page drives the shell and the secondary page through the bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Gives the API server a throwaway store folder, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thePageOpensTheSecondaryPageWhichOpensAndClosesADashAndGetsAnApiAnswer() throws Exception {
        // The options are spliced in after the url member, hence the leading comma; "" gives just
        // {"url":".../html/course.html"}.
        WebViewActivity web = secondaryPage(",\"title\":\"Course\",\"showheader\":true");
        String local = AppConfig.getInstance().getValue("LOCALDOMAIN");
        ShadowWebView shadow = shadowOf(WebViewActivity.getWebView());
        assertEquals(local + "/html/course.html", shadow.getLastLoadedUrl());
        WebViewJsBridge bridge = (WebViewJsBridge) shadow.getJavascriptInterface("WebView");

        bridge.setDeviceOrientation("landscape");
        bridge.enableZoom(true);
        // Runs the work the bridge calls posted to the main thread before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.getRequestedOrientation());
        assertTrue(WebViewActivity.getWebView().getSettings().supportZoom());

        bridge.openDash("{\"url\":\"" + local + "/html/dash.html\",\"showheader\":false}");
        // Advances the looper clock by 200 ms so delayed work for adding the dash fragment also
        // runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        WebViewFragment dash = WebViewFragment.getInstance();
        assertTrue(dash.isAdded());
        assertEquals(local + "/html/dash.html", shadowOf(dash.webFragment).getLastLoadedUrl());
        bridge.closeDash();
        ShadowLooper.idleMainLooper();
        assertFalse(dash.isAdded());

        // Port 0 lets the system choose a free port, and APIDOMAIN is pointed at it for the
        // request below.
        PlatformStandIn server = new PlatformStandIn(new File("stubs/platform/data"), tmp.newFolder("store")).start(0);
        AppConfig.getInstance().putValue("APIDOMAIN", "http://localhost:" + server.port());
        try {
            IJavascript webPage = (IJavascript) shadow.getJavascriptInterface("Platform");
            // The call only posts an ApiRequestTask to the UI thread and returns "", so the answer
            // has to be waited for.
            webPage.executeApiRequest("{\"method\":\"GET\",\"url\":\"http://localhost:" + server.port()
                    + "/api/getcourse\",\"data\":\"nid=31\",\"callback\":\"onCourse\"}");
            String script = null;
            // Polls for up to 100 × 50 ms, about 5 seconds, idling the main looper each time so a
            // callback posted there can run, and stops at the first evaluated script.
            for (int i = 0; i < 100 && script == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                script = shadow.getLastEvaluatedJavascript();
            }
            // The answer is expected as a call of the named callback with an object holding status
            // 200 and the course data for nid 31.
            assertTrue(script, script.startsWith("javascript:onCourse({") && script.contains("Mechanics") && script.contains("\"status\":200"));
        } finally {
            // Stopped in finally so the port is freed even when the wait or the assertion fails.
            server.stop();
        }
    }

    /** Both bridges, called on the page's thread, show an image or the file chooser and open a relative link. */
    @Test
    public void theBridgesShowDialogsAndOpenRelativeLinks() throws Exception {
        WebViewActivity web = secondaryPage("");
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(WebViewActivity.getWebView()).getJavascriptInterface("WebView");
        WebAppInterface dash = new WebAppInterface(web); // as a dash's web view binds it
        String image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

        // The calls run on a thread other than the main one; join waits for them, and the idle
        // then runs the dialog work they posted.
        Thread page = new Thread(() -> {
            dash.showImageDialog(image);
            bridge.showImageDialog(image);
            bridge.openFileExplorerByType("pdf");
        });
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // One ImageDialog from each bridge and one FileChooserDialog from openFileExplorerByType.
        assertEquals(2, shown.stream().filter(dialog -> dialog instanceof ImageDialog).count());
        assertEquals(1, shown.stream().filter(dialog -> dialog instanceof FileChooserDialog).count());

        String api = AppConfig.getInstance().getValue("APIDOMAIN");
        // With APIDOMAIN empty, each relative path is expected to reach the started intent
        // unchanged.
        AppConfig.getInstance().putValue("APIDOMAIN", "");
        try {
            dash.openBrowser("/help/faq.html");
            assertEquals(Uri.parse("/help/faq.html"), shadowOf(web).getNextStartedActivity().getData());
            bridge.openBrowser("/help/terms.html");
            assertEquals(Uri.parse("/help/terms.html"), shadowOf(web).getNextStartedActivity().getData());
        } finally {
            // Restored in finally because AppConfig is shared by every test.
            AppConfig.getInstance().putValue("APIDOMAIN", api);
        }
    }

    /** The page's openWebViewActivity of course.html, from the start. */
    private static WebViewActivity secondaryPage(String options) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform"))
                .openWebViewActivity("{\"url\":\"" + AppConfig.getInstance().getValue("LOCALDOMAIN") + "/html/course.html\"" + options + "}");
        // Startup of the main activity starts other activities too, so intents are skipped until
        // the WebViewActivity one.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!WebViewActivity.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(main).getNextStartedActivity();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = started.getComponent();
        shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // Built from the started intent, so the JSON options arrive as its extras.
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    @Test
    public void theRolePlayPagesVideoAndTimedAudioRecordingsComeBackToIt() throws Exception {
        WebViewActivity web = secondaryPage("");
        ShadowWebView shadow = shadowOf(WebViewActivity.getWebView());
        IJavascript page = (IJavascript) shadow.getJavascriptInterface("Platform");
        WebViewJsBridge bridge = (WebViewJsBridge) shadow.getJavascriptInterface("WebView");
        // Recording needs camera and microphone permission and a front camera at index 0.
        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // The page asks for a 5-second recording; the idle runs the dialog work the call posted to
        // the UI thread.
        page.recordVideoForSpecifiedDuration("5");
        ShadowLooper.idleMainLooper();
        bridge.recordVideo();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second recordVideo comes one second later on the looper clock, well inside the
        // 5-second limit, and the recording's path is then expected to reach the page.
        bridge.recordVideo();
        ShadowLooper.idleMainLooper();
        String video = shadow.getLastLoadedUrl();
        assertTrue(video, video.matches("javascript:getRolePlayRecFileFromMobile\\('/.*\\.mp4'\\)"));
        // The path is cut from between the first and last single quote of the URL, and the file
        // must exist.
        assertTrue(new File(video.substring(video.indexOf('\'') + 1, video.lastIndexOf('\''))).exists());

        ImageViewActivityTest.forgetFileProviderRoots();
        AppConfig.getInstance().putValue("documentroot", web.getExternalFilesDir(null) + "/docroot");
        page.recordAudioForDuration("2");
        // The recorder is started for a result; Robolectric does not launch it, so the test builds
        // the recorder from that intent.
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        ActivityController<VoiceRecorder> controller = Robolectric.buildActivity(VoiceRecorder.class, started.intent);
        // Marks the secondary page as the caller, so the recorder's setResult is attributed to it.
        shadowOf(controller.get()).setCallingActivity(web.getComponentName());
        VoiceRecorder recorder = controller.setup().get();
        recorder.findViewById(IdRes.record_stop).performClick();
        // Advances the clock past the 2 seconds the page asked for.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorder.findViewById(IdRes.cancel_done).performClick();
        // Hands the recorder's result back to the page activity, which is expected to pass the
        // recorded filepath extra to resultcallback.
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertEquals("javascript:resultcallback('" + shadowOf(recorder).getResultIntent().getStringExtra("filepath") + "')", shadow.getLastLoadedUrl());
    }

    @Test
    public void anImagePickedFromTheGalleryReachesThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Event code 12 is expected to open a chooser intent.
        page.handleEvents("12", "");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/Pictures/leaf.jpg"))));

        // The picked file's path reaches the page quoted by JSONObject.quote, in double quotes,
        // unlike the audio path's single quotes.
        assertEquals("javascript:resultcallback(" + JSONObject.quote("/sdcard/Pictures/leaf.jpg") + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void shellEventsChangeOrientationAndZoomAndAnUnknownCodeIsIgnored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
        String loaded = shadowOf(main.getWebview()).getLastLoadedUrl();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Code 3 with "landscape" sets the orientation and code 8 turns zoom on; code 99 is not
        // one the shell handles.
        page.handleEvents("3", "landscape");
        page.handleEvents("8", "");
        page.handleEvents("99", "portrait");
        ShadowLooper.idleMainLooper();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(main.getWebview().getSettings().supportZoom());
        // The unknown code neither loads a URL nor starts an activity.
        assertEquals(loaded, shadowOf(main.getWebview()).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
