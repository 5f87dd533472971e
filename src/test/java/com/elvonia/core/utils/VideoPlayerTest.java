/*
 * Registers a 3000 ms media entry for a file path with ShadowMediaPlayer, asks the page's Platform
 * bridge to open the video player on that path, and builds VideoPlayer from the intent that was
 * started. Calling surfaceCreated by hand starts playback. Advancing the main looper's clock then
 * shows the screen still open after one second and finishing once the three-second length has
 * passed.
 */
package com.elvonia.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;

import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;

import java.util.concurrent.TimeUnit;

import app.common.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video player that the main page opens plays the file it is given and closes at its end. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void theScreenClosesWhenTheVideoEnds() {
        String path = "/sdcard/roleplay/take1.mp4";
        // ShadowMediaPlayer needs media info for the path before playback. MediaInfo(3000, 0)
        // gives a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform")).openVideoPlayer(path);
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();

        player.surfaceCreated(((SurfaceView) player.findViewById(IdRes.surface)).getHolder());
        // The clock adds up: after 1 s the video (3 s long) is still playing; after 3 more
        // seconds, 4 s in total, it has ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(player.isFinishing());
    }
}
