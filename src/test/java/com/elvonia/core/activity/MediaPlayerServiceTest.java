/*
 * Starts MediaPlayerService in the foreground and checks its notification and transport buttons.
 * The first test reads notification 1001 with its three actions and replays each button's pending
 * intent through onStartCommand. systemRoutes then delivers the matching media-session command,
 * and the test expects the page's player function in the MainActivity web view. The second test
 * turns show_media_controller off and still expects foreground notification 1001. It removes that
 * config value in finally, so the value cannot leak into later tests in the same JVM.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;

import com.elvonia.iTutor2.MainActivity;

import app.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The media notification's buttons drive the page's player. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /**
     * Plays the system's part, which Robolectric lacks: a transport command from the session's
     * controller is handed to the session's callback stub.
     */
    private static void systemRoutes(MediaPlayerService service, String command) throws Exception {
        // Reflection reaches the service's private mediaSession field and the framework
        // MediaSession's mCbStub. Both names must match the classes on the test classpath, or
        // getDeclaredField throws NoSuchFieldException.
        Field sessionField = MediaPlayerService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(sessionField.get(service));
        // The stub's transport methods take the caller's package name, pid and uid, so the test
        // passes its own process identity as the caller.
        stub.getClass().getMethod(command, String.class, int.class, int.class)
                .invoke(stub, service.getPackageName(), android.os.Process.myPid(), android.os.Process.myUid());
    }

    @Test
    public void previousPauseAndNextReachThePagesPlayer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startCommand(0, 1) delivers the start action with flags 0 and start id 1, which makes
        // the service post notification 1001.
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class,
                new Intent().setAction("action_start_foreground")).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(1001);
        assertEquals(3, shown.actions.length);

        String[] actions = {"action_previous", "action_pause", "action_next"};
        String[] commands = {"onPrevious", "onPause", "onNext"};
        String[] page = {"PlayerManager.prevVideo()", "PlayerManager.pauseVideo()", "PlayerManager.nextVideo()"};
        for (int i = 0; i < 3; i++) {
            // getSavedIntent unwraps the button's PendingIntent into the intent it would send, so
            // its action can be checked and then replayed.
            Intent button = shadowOf(shown.actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], button.getAction());
            // Start ids 2, 3 and 4 follow the initial id 1, one per button press.
            controller.get().onStartCommand(button, 0, 2 + i);
            systemRoutes(controller.get(), commands[i]);
            // Runs the work the session callback posted to the main thread before the web view's
            // last URL is read.
            ShadowLooper.idleMainLooper();
            assertEquals("javascript:" + page[i], shadowOf(main.getWebview()).getLastLoadedUrl());
        }
    }

    @Test
    public void foregroundStartWithoutTheMediaControllerStillShowsANotification() {
        AppConfig.getInstance().putValue("show_media_controller", "false");
        try {
            MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class,
                    new Intent().setAction("action_start_foreground")).create().startCommand(0, 1).get();
            assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
            assertNotNull(shadowOf(service).getLastForegroundNotification());
        } finally {
            AppConfig.getInstance().removeValue("show_media_controller");
        }
    }
}
