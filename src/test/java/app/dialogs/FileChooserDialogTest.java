/*
 * Runs MainActivity under Robolectric and opens the file chooser through the web view's chrome
 * client, as a page's file input would. Each test clicks an option in FileChooserDialog and feeds
 * back the activity results the system would send. The result reaching the page is seen through a
 * ValueCallback that stores the delivered Uri array. The cases are a document picked through the
 * document picker, a gallery photo sent through the UCrop cropper, and a camera permission that is
 * refused.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.iTutor2.MainActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.common.IdRes;

/** The page's file input: the chooser, a picked file back to the page, a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserDialogTest {
    private MainActivity activity;
    /**
     * A one-element array lets the lambda store the delivered value while the field itself stays
     * final.
     */
    private final Uri[][] received = new Uri[1][];

    @Before
    public void openChooser() {
        // setup runs create, start and resume, so the web view and its chrome client exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomWebView webView = activity.getWebview();
        ValueCallback<Uri[]> input = value -> received[0] = value;
        // The chooser params are passed as null; calling the client directly shows
        // FileChooserDialog.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null);
    }

    @Test
    public void aPickedFileReachesThePagesFileInput() {
        FileChooserDialog dialog = (FileChooserDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(IdRes.fileexplorerview).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/notes.pdf");
        // The picker's result comes back with the picked Uri, which must reach the callback as the
        // only element of the array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void aGalleryPhotoIsCroppedAndItsPathReachesThePage() throws Exception {
        File photo = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 300 by 200 JPEG, so the cropper has an image it can decode.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FileChooserDialog dialog = (FileChooserDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(IdRes.gallery_view_container).performClick();
        // Runs what the click posted to the main looper before the picker intent is looked for.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo leads to a crop request with UCrop's request code.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        // On failure the message shows UCrop's error from the result intent.
        assertEquals(String.valueOf(UCrop.getError(shadowOf(cropper).getResultIntent())), Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's own result code and intent are handed back to MainActivity unchanged.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        String page = shadowOf(activity.getWebview()).getLastLoadedUrl();
        // The page is told through a javascript resultcallback call, with a path under the
        // external files folder that starts with IMG_.
        assertTrue(page, page.startsWith("javascript:resultcallback('" + activity.getExternalFilesDir(null) + "/IMG_"));
        // The file input receives the cropped output, not the original photo.
        assertEquals(UCrop.getOutput(shadowOf(cropper).getResultIntent()), received[0][0]);
    }

    @Test
    public void aDeniedCameraPermissionAsksAgainAndOpensNoCamera() {
        // Refusing CAMERA makes the camera option ask for the permission.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FileChooserDialog dialog = (FileChooserDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(IdRes.cameraview).performClick();

        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The permission request is the only activity started, so no camera was opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The dialog stays open so the user can choose again.
        assertTrue(dialog.isShowing());
    }
}
