/*
 * Writes a white 200 by 200 PNG into the app's files folder and opens it in ImageViewActivity. The
 * test switches to drawing mode, draws one stroke from a down, move and up touch, and shares the
 * result. The shared stream is a picture file in the external Pictures folder. Its height must
 * equal the window height minus the status bar, header and button bar, so the copy is the drawing
 * area captured from the screen, not the source file. forgetFileProviderRoots is public because
 * other tests call it to make FileProvider rebuild its roots for the current run.
 */
package com.elvonia.core.imageannotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.common.IdRes;

/** The image view: a local image opened, annotated, and shared as a picture. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    @Test
    public void anAnnotatedCopyOfALocalImageIsShared() throws Exception {
        // FileProvider keeps the folders of the first test run in this JVM.
        forgetFileProviderRoots();
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "diagram.png");
        Bitmap source = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        // Try-with-resources closes the stream, so the file is complete before the activity reads
        // it.
        try (FileOutputStream out = new FileOutputStream(image)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra("url", image.getAbsolutePath()).putExtra("title", "Diagram").putExtra("username", "learner");
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();

        activity.findViewById(IdRes.draw).performClick();
        DrawingView drawing = activity.findViewById(IdRes.drawing_view);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 10 ms apart, forming one continuous
        // stroke from (10,10) to (100,100).
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        activity.findViewById(IdRes.shareButton).performClick();
        // Advancing the clock one second lets posted or delayed share work finish before the
        // chooser is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The last segment of the shared URI is taken as the file name inside the external
        // Pictures folder.
        Bitmap copy = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shared.getLastPathSegment()).getPath());
        // The status bar height is looked up by name among the platform's dimension resources.
        int statusBar = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int cropped = statusBar + activity.findViewById(IdRes.headerLayout).getHeight() + activity.findViewById(IdRes.buttonsLayout).getHeight();
        assertEquals(activity.getWindow().getDecorView().getHeight() - cropped, copy.getHeight());
    }

    public static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of path strategies by authority. Clearing it
        // makes the next lookup read the roots again from the current run's folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
