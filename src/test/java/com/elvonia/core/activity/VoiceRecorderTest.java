/*
 * Follows a page request for an audio recording from FileChooserDialog through VoiceRecorder and
 * back into MainActivity's web view. The dialog starts the recorder for result with request code
 * 16. The test builds that activity from the same intent, sets MainActivity as its caller, and
 * then records, stops and confirms. The returned filepath must lie in a VoiceRecorder folder under
 * the document root and start with RECORDING_. Delivering the result to MainActivity must make the
 * page's resultcallback run with that path as a JSON-quoted string.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.elvonia.iTutor2.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.common.IdRes;
import app.config.AppConfig;
import app.dialogs.FileChooserDialog;

/** A recording asked for by the page: start, stop, done, and its file path back to the page. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    @Test
    public void aRecordingsPathReachesThePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This run's own folders: FileProvider and the config keep those of the first test in this JVM.
        com.elvonia.core.imageannotation.ImageViewActivityTest.forgetFileProviderRoots();
        // Points the document root into this activity's external files folder, so the path checked
        // below is under this run's folders.
        AppConfig.getInstance().putValue("documentroot", main.getExternalFilesDir(null) + "/docroot");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new FileChooserDialog(main, "audio").recordAudioForDuration(0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(16, started.requestCode);

        ActivityController<VoiceRecorder> controller = Robolectric.buildActivity(VoiceRecorder.class, started.intent);
        // Set on the unstarted controller, so the recorder already has a caller from its first
        // lifecycle call onward.
        shadowOf(controller.get()).setCallingActivity(main.getComponentName());
        VoiceRecorder recorder = controller.setup().get();
        // The first click starts recording and the second stops it; cancel_done then finishes the
        // activity with its result intent.
        recorder.findViewById(IdRes.record_stop).performClick();
        recorder.findViewById(IdRes.record_stop).performClick();
        recorder.findViewById(IdRes.cancel_done).performClick();

        Intent result = shadowOf(recorder).getResultIntent();
        String path = result.getStringExtra("filepath");
        assertTrue(path, path.startsWith(AppConfig.getInstance().getValue("documentroot") + "/VoiceRecorder/RECORDING_"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        String page = shadowOf(main.getWebview()).getLastLoadedUrl();
        assertEquals("javascript:resultcallback(" + JSONObject.quote(path) + ")", page);
    }
}
