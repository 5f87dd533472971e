/*
 * Checks how MainActivity passes outside events to the page, by reading the WebView's last loaded
 * javascript: URL after each event. The events are: a VIEW intent, a dynamic link wrapping a deep
 * link, the page's own handleDynamicLink and openBarCodeActivity calls, and a connectivity
 * broadcast. The update tests start InAppUpdate and then look for a Snackbar under the content
 * view. One uses the real factory, where no Snackbar appears; the other uses the TheStore shadow
 * returning a prepared FakeAppUpdateManager.
 */
package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.elvonia.iTutor2.MainActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.sync.InAppUpdate;

/** Outside events that reach the page: app links, connectivity changes; the page's dynamic link; and the store's update check. */
@RunWith(RobolectricTestRunner.class)
public class ShellIntentsTest {

    @Test
    public void anAppLinkReachesThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // onNewIntent is called directly on the running activity. Idling the main looper then lets
        // any posted work load the javascript URL.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://learn.lessons.example/course/12")));
        ShadowLooper.idleMainLooper();

        // The URL goes through JSONObject.quote, so the page receives it as a JSON string literal.
        assertEquals("javascript:onLaunchAppByURL(" + JSONObject.quote("https://learn.lessons.example/course/12") + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void aDynamicLinksDeepLinkReachesThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String deepLink = "https://learn.lessons.example/course/12";

        // The deep link is URL-encoded into the link parameter. The page must receive the decoded
        // deep link, not the wrapping URL.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://itutor2.example.com/link/?link=" + Uri.encode(deepLink))));
        ShadowLooper.idleMainLooper();

        assertEquals("javascript:onLaunchAppByURL(" + JSONObject.quote(deepLink) + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void aDynamicLinkThePageAsksForComesBackToThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");

        // The second argument, "95", comes back as the amv parameter after the encoded link, and
        // the built link goes to the onLinkMade callback.
        page.handleDynamicLink("https://learn.lessons.example/course/12", "95", "onLinkMade");
        ShadowLooper.idleMainLooper();

        String link = "https://itutor2.example.com/link/?link=" + Uri.encode("https://learn.lessons.example/course/12") + "&amv=95";
        assertEquals("javascript:onLinkMade(" + JSONObject.quote(link) + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void aScanFromThePageComesBackToThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");

        page.openBarCodeActivity();
        // The scanner is started for a result. receiveResult delivers a Barcode extra to the
        // activity, and its raw value must reach resultcallback quoted.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra("Barcode", new Barcode(0, "ROOM-12")));

        assertEquals("javascript:resultcallback(" + JSONObject.quote("ROOM-12") + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void aConnectivityChangeReachesThePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.getComponentName();
        // MainActivity is made the top running task before the broadcast; the expected
        // onInternetAvailable call is tested under that condition.
        shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // String.valueOf turns a null last URL into "null", so the contains check cannot throw.
        // The loop polls at most 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !String.valueOf(shadowOf(main.getWebview()).getLastLoadedUrl()).contains("Internet"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("javascript:onInternetAvailable()", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void theUpdateCheckFindsNoUpdate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        InAppUpdate.getInstance().init(main);
        // Six seconds of main looper time let the check's delayed work finish. No Snackbar under
        // the content view means no update was offered.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertNull(findSnackbar(main.findViewById(android.R.id.content)));
    }

    /** The store for one test: the library's own fake, which offers what the test's call sets. */
    @Implements(AppUpdateManagerFactory.class)
    public static class TheStore {
        /**
         * The field is static so the shadow's static create returns the instance the test set. It
         * must be set before MainActivity is built, because in that test the activity itself
         * starts the check and no init call is made.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    @Test
    @Config(shadows = TheStore.class)
    public void anUpdateTheStoreOffersIsDownloadedAndOfferedForInstall() {
        TheStore.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        TheStore.store.setUpdateAvailable(96);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The fake is walked through accept, download start and download complete. The completed
        // download is what should bring up the install Snackbar once the looper has idled.
        TheStore.store.userAcceptsUpdate();
        TheStore.store.downloadStarts();
        TheStore.store.downloadCompletes();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertNotNull(findSnackbar(main.findViewById(android.R.id.content)));
    }

    /**
     * Depth-first search of the view tree that returns the first SnackbarLayout it meets. It
     * returns null when no descendant is one, including for a leaf view that is not.
     */
    private static View findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSnackbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
