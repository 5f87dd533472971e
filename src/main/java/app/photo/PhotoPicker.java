/*
 * Gets a photo from the camera or gallery for the web layer, shrinks it, saves it as JPEG and
 * hands the result to page JavaScript. One shared instance keeps the activity and context passed
 * to init, which must run before any other call. pickFrom moves to the UI thread and then launches
 * the camera, opens the gallery or shows SourceDialog, whose callback calls back into this
 * instance. The camera writes into a temp file whose path is kept in photoPath. handleImageUri
 * takes a chosen image URI, shrinks and saves it, reports it to the page, then clears the stored
 * requested URL.
 */
package app.photo;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.CustomWebView;
import com.yalantis.ucrop.UCrop;

import app.common.ColorRes;
import app.LogHolder;
import app.support.AppUtils;
import app.config.CommonUtils;
import app.permission.PermissionHelper;
import app.webshell.WebViewFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoPicker {

    public enum Source {

        CAMERA_ONLY,
        GALLERY_ONLY,
        BOTH

    }

    /**
     * Created on the first getInstance call without locking, then reused, so every caller shares
     * the same activity, context and photoPath.
     */
    private static PhotoPicker instance;
    private Context context;
    private Activity activity;
    private String photoPath;

    public static PhotoPicker getInstance() {

        if (instance == null) instance = new PhotoPicker();

        return instance;

    }

    /**
     * Both fields stay null until this runs, and the camera, gallery, crop and result methods all
     * dereference them.
     */
    public void init(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

    }

    public void pickFrom(final Source source) {

        try {
            // Dialogs and activity launches run on the shell activity's UI thread. Any exception
            // while posting is printed and the pick is dropped.
            BrowserShell.getBorwserShellActivity().runOnUiThread(() -> chooseSource(source));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void chooseSource(Source source) {

        if (source == Source.CAMERA_ONLY) { launchCamera(); }
        else if (source == Source.GALLERY_ONLY) { openGallery(); }
        else { SourceDialog.showSourceDialog(activity, new SourceCallback(this)); }

    }

    public void launchCamera() {
        try {

            // Without camera permission, it requests it with code 105 and returns, so the camera
            // only opens on a later call after the grant.
            if (!PermissionHelper.isPermissionGranted(permission.CAMERA)) {

                PermissionHelper.requestSinglePermissionWithCode(permission.CAMERA, 105);
                return;

            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With no app able to take the picture, it returns without any feedback.
            if (intent.resolveActivity(activity.getPackageManager()) == null) return;

            File photoFile = null;

            // If the temp file cannot be created, photoFile stays null and the camera is not
            // launched.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }

            if (photoFile != null) {

                // The FileProvider authority is the package name, so the provider declared for
                // this app must use that authority.
                Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName(), photoFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // With EXTRA_OUTPUT set, the camera writes the image to photoFile, whose path
                // getPhotoPath returns. The activity receives request code 101.
                activity.startActivityForResult(intent, 101);

            }

        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void openGallery() {

        // context must be a BrowserShell, or this cast throws.
        BrowserShell browserShell = (BrowserShell) context;
        browserShell.openPhotoPicker(true);

    }

    public void startCrop(Uri photoUri) {
        try {

            // A millisecond timestamp keeps successive crop outputs in the cache directory from
            // sharing a name.
            String destinationFileName = "cropped_" + System.currentTimeMillis() + ".jpg";

            Uri destinationUri = Uri.fromFile(new File(activity.getCacheDir(), destinationFileName));

            UCrop.Options options = new UCrop.Options();

            options.setCompressionQuality(90);
            options.setActiveControlsWidgetColor(ContextCompat.getColor(activity, ColorRes.colorAccent));
            options.setToolbarTitle("Crop Image");

            // Crops to a 1:1 square, capped at 1000x1000, with JPEG quality 90 set in options.
            // UCrop delivers the result to the activity.
            UCrop.of(photoUri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(1000, 1000)
                    .withOptions(options)
                    .start(activity);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void handleImageUri(Uri photoUri) {
        try {

            // Read before processing: a "base64=yes" in it picks base64 content over a file path,
            // and it is cleared once the result has been sent.
            String requestedUrl = LogHolder.getLogger().getDeviceInfo().getRequestedUrl();

            Bitmap bitmap = shrinkBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri));
            String fileName = "IMG_" + CommonUtils.getNowSeconds() + ".jpg";

            // The shrunk bitmap is encoded again at quality 50 into the external files directory,
            // then located by the same name below.
            saveBitmap(context, bitmap, fileName);

            File photoFile = new File(context.getExternalFilesDir(null), fileName);
            WebViewFragment webViewFragment = WebViewFragment.getInstance();

            // An attached fragment receives the result in its own WebView. Otherwise the shell's
            // main WebView receives it, along with any pending file-chooser callback.
            if (webViewFragment.isAdded() && !webViewFragment.isDetached()) {

                WebView webviewFragment = webViewFragment.webFragment;

                if (webviewFragment != null) {

                    // In the fragment, base64 content goes to onClickQRCPostImage and a file path
                    // goes to resultcallback. In the shell WebView both cases use resultcallback.
                    if (requestedUrl.contains("base64=yes")) webviewFragment.loadUrl("javascript:onClickQRCPostImage('" + AppUtils.convertImageToBase64(photoFile.getAbsolutePath()) + "')");
                    else webviewFragment.loadUrl("javascript:resultcallback('" + photoFile.getAbsolutePath() + "')");

                }

            }

            else {

                if (requestedUrl.contains("base64=yes")) ((BrowserShell) context).getWebview().loadUrl("javascript:resultcallback('" + AppUtils.convertImageToBase64(photoFile.getAbsolutePath()) + "')");
                else ((BrowserShell) context).getWebview().loadUrl("javascript:resultcallback('" + photoFile.getAbsolutePath() + "')");

                // A pending file chooser gets the original photo URI, not the saved copy, and is
                // nulled so it is answered only once.
                ValueCallback mUploadMessageArray = CustomWebView.mUploadMessageArray;

                if (mUploadMessageArray != null) {
                    mUploadMessageArray.onReceiveValue(new Uri[]{photoUri});
                    CustomWebView.mUploadMessageArray = null;
                }

            }

            // Cleared only on success; an IOException skips this, so the previous requested URL
            // stays set.
            LogHolder.getLogger().getDeviceInfo().setRequestedUrl("");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void saveBitmap(Context context, Bitmap bitmap, String fileName) throws IOException {

        File file = new File(context.getExternalFilesDir(null), fileName);

        FileOutputStream outputStream = new FileOutputStream(file);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        outputStream.close();

    }

    private File createImageFile() throws IOException {

        // The timestamp prefix is not unique by itself; createTempFile adds its own characters so
        // files made in the same second don't collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Kept so getPhotoPath can later return where the camera wrote its output.
        photoPath = image.getAbsolutePath();

        return image;

    }

    public String getPhotoPath() {

        return photoPath;

    }

    /**
     * Limits the longest side to 1024 while keeping the aspect ratio, so 4000x3000 (ratio 1.333)
     * becomes 1024x768. The image is then JPEG-encoded at quality 50, 45, and so on down to 15
     * until it fits in 300 KB. After the pass at 15, quality is 10 and the loop ends even if the
     * image is still larger. The result is decoded back to a bitmap, so the byte limit applies to
     * this encoding, not to the file saveBitmap writes later.
     */
    private static Bitmap shrinkBitmap(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        final int MAX_IMAGE_DIMENSION = 1024;
        final int MAX_IMAGE_SIZE_BYTES = 300 * 1024;

        if (width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION) {

            // A ratio above 1 is landscape and fixes the width; square and portrait images fix the
            // height at 1024.
            float ratio = (float) width / height;

            if (ratio > 1) {

                width = MAX_IMAGE_DIMENSION;
                height = Math.round(width / ratio);

            } else {

                height = MAX_IMAGE_DIMENSION;
                width = Math.round(height * ratio);

            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        }

        // Compress the image iteratively until its size is below the limit
        int quality = 50; // Start at quality 50

        do {

            byteArrayOutputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            quality -= 5; // Reduce quality step by step

        } while (byteArrayOutputStream.toByteArray().length > MAX_IMAGE_SIZE_BYTES && quality > 10);

        // If still too large, force low quality
        if (quality < 10) {
            byteArrayOutputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
        }

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // Convert byte array back to Bitmap
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

    }

}
