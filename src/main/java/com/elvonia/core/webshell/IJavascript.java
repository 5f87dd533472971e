package com.elvonia.core.webshell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.elvonia.core.activity.BarCodeActivity;
import com.elvonia.core.activity.DynamicLinkHandler;
import com.elvonia.core.activity.GoogleLoginActivity;
import com.elvonia.core.activity.SettingsActivity;
import com.elvonia.core.activity.WebViewActivity;
import com.elvonia.core.camera.CameraActivity;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.utils.VideoPlayer;
import com.elvonia.core.utils.VideoRecorder;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import app.LogHolder;
import app.bootstrap.ApiRequestTask;
import app.bootstrap.BootstrapManager;
import app.config.FileExpiryManager;
import app.dialogs.FileChooserDialog;
import app.download.CourseDownloadManager;
import app.support.AppUtils;
import app.support.PdfConverter;
import app.support.PdfShareTask;

/**
 * The page's way into the app, bound as "Platform" and "Android". Every method takes and returns
 * Strings (ApiRequestTask calls them by name with String arguments) and hands on to the code that
 * does the job.
 */
public class IJavascript {

    private static final String TAG = IJavascript.class.getSimpleName();
    private final Context context;

    public IJavascript(Context context) {
        this.context = context;
    }

    /**
     * Script that reads a blob: URL in the page as base64 and hands it to saveBase64File, which
     * writes it to fileName.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String fileName) {
        return "javascript:var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', " + JSONObject.quote(blobUrl) + ", true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + " if (this.status == 200) {"
                + "  var reader = new FileReader();"
                + "  reader.onloadend = function() { Platform.saveBase64File(reader.result, " + JSONObject.quote(String.valueOf(fileName)) + "); };"
                + "  reader.readAsDataURL(this.response);"
                + " }"
                + "};"
                + "xhr.send();";
    }

    /**
     * Writes a data URL (or plain base64) to the given path in the Downloads folder, where the
     * download listener names its files; returns the path, or "" on failure or any other path.
     */
    @JavascriptInterface
    public String saveBase64File(String base64Data, String fileName) {
        try {
            if (!AppUtils.isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(fileName)))
                return "";
            String data = base64Data.contains(",") ? base64Data.substring(base64Data.indexOf(',') + 1) : base64Data;
            FileOutputStream out = new FileOutputStream(fileName);
            out.write(Base64.decode(data, Base64.DEFAULT));
            out.close();
            return fileName;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " saveBase64File " + e.getMessage());
        }
        return "";
    }

    @JavascriptInterface
    public String bootstrapApp(String userJson) {
        return BootstrapManager.getInstance().bootstrapApp(userJson);
    }

    @JavascriptInterface
    public String saveUserObject(String userJson) {
        return String.valueOf(BootstrapManager.getInstance().saveUserObject(userJson));
    }

    @JavascriptInterface
    public String deleteDatabase() {
        return String.valueOf(BootstrapManager.getInstance().deleteDatabase());
    }

    @JavascriptInterface
    public String showRateAppDialog() {
        BootstrapManager.getInstance().showRateAppDialog();
        return "";
    }

    @JavascriptInterface
    public String downloadCourse(String categoryId, String groupId, String downloadMode, String containerType) {
        CourseDownloadManager.getInstance().downloadCourse(categoryId, groupId, downloadMode, containerType);
        return "";
    }

    @JavascriptInterface
    public String downloadCategoryContent(String catId, String courseId, String groupId, String downloadMode, String containerType) {
        try {
            CourseDownloadManager.getInstance().downloadCategoryContent(catId, courseId, groupId, downloadMode, containerType);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " downloadCategoryContent " + e.getMessage());
        }
        return "";
    }

    @JavascriptInterface
    public String removeDownloadedFiles(String groupId, String catId, String contentType) {
        CourseDownloadManager.getInstance().removeDownloadedFiles(groupId, catId, contentType);
        return "";
    }

    @JavascriptInterface
    public String isFileAvailable(String nid, String youtubeId, String containerId, String type, String downloadQuery) {
        // isFileAvailable reads the user's product type, which building the instance loads
        CourseDownloadManager.getInstance();
        return CourseDownloadManager.isFileAvailable(nid, youtubeId, containerId, type, downloadQuery);
    }

    @JavascriptInterface
    public String getMultipleContentAvailability(String postBody) {
        return FileExpiryManager.getMultipleContentAvailability(postBody);
    }

    @JavascriptInterface
    public String getAllDownloadStatusByCategory(String containerType) {
        return CourseDownloadManager.getAllDownloadStatusByCategory(containerType);
    }

    @JavascriptInterface
    public String getAllDownloadStatusByCourse() {
        return CourseDownloadManager.getAllDownloadStatusByCourse();
    }

    @JavascriptInterface
    public String getDownloadStatusByGroup(String groupId, String objectType, String containerType) {
        return CourseDownloadManager.getDownloadStatusByGroup(groupId, objectType, containerType);
    }

    @JavascriptInterface
    public String getFileDownloadStatus(String nid, String typeOfFile, String containerId, String youtubeId) {
        return String.valueOf(CourseDownloadManager.getInstance().getFileDownloadStatus(nid, typeOfFile, containerId, youtubeId));
    }

    /**
     * The JSON's keys become the WebViewActivity extras (url, enablezoom, orientation,
     * showbackbutton, title, togglescreencapture, showheader, showprogressbar, removeorientation,
     * customuseragent).
     */
    @JavascriptInterface
    public String openWebViewActivity(String options) {
        try {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtras(AppUtils.jsonToBundle(new JSONObject(options)));
            startActivity(intent);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " openWebViewActivity " + e.getMessage());
        }
        return "";
    }

    @JavascriptInterface
    public String openSettingsActivity() {
        startActivity(new Intent(context, SettingsActivity.class));
        return "";
    }

    @JavascriptInterface
    public String openBarCodeActivity() {
        // The scan comes back to the page through BrowserShell.onActivityResult.
        if (context instanceof Activity)
            ((Activity) context).startActivityForResult(new Intent(context, BarCodeActivity.class), BrowserShell.BARCODE_RESULTCODE);
        else
            startActivity(new Intent(context, BarCodeActivity.class));
        return "";
    }

    @JavascriptInterface
    public String openGoogleLoginActivity() {
        startActivity(new Intent(context, GoogleLoginActivity.class));
        return "";
    }

    @JavascriptInterface
    public String openLogActivity() {
        startActivity(new Intent(context, LogActivity.class));
        return "";
    }

    /** The photo is written to filePath. */
    @JavascriptInterface
    public String openCameraActivity(String filePath) {
        startActivity(new Intent(context, CameraActivity.class).putExtra("file_path", filePath));
        return "";
    }

    /** The video is recorded to filePath. */
    @JavascriptInterface
    public String openVideoRecorder(String filePath) {
        startActivity(new Intent(context, VideoRecorder.class).putExtra("filepath", filePath));
        return "";
    }

    @JavascriptInterface
    public String openVideoPlayer(String filePath) {
        startActivity(new Intent(context, VideoPlayer.class).putExtra("filepath", filePath));
        return "";
    }

    /** From the secondary page only; the path comes back through getRolePlayRecFileFromMobile. */
    @JavascriptInterface
    public String recordVideoForSpecifiedDuration(String seconds) {
        ((Activity) context).runOnUiThread(() -> new FileChooserDialog(context, "video").recordVideoForSpecifiedDuration(Integer.parseInt(seconds)));
        return "";
    }

    /** The recording's path comes back through resultcallback. */
    @JavascriptInterface
    public String recordAudioForDuration(String seconds) {
        ((Activity) context).runOnUiThread(() -> new FileChooserDialog(context, "audio").recordAudioForDuration(Integer.parseInt(seconds)));
        return "";
    }

    /** Camera, then crop; the cropped photo's path comes back through resultcallback. */
    @JavascriptInterface
    public String takePhoto(String fileName) {
        AppUtils.takePhoto(fileName);
        return "";
    }

    @JavascriptInterface
    public String handleEvents(String key, String value) {
        ((BrowserShell) BrowserShell.getBorwserShellActivity()).handleEvents(Integer.parseInt(key), value);
        return "";
    }

    @JavascriptInterface
    public String handleDynamicLink(String link, String minimumVersion, String functionName) {
        new DynamicLinkHandler().handleDynamicLink(Uri.parse(link), Integer.parseInt(minimumVersion), functionName);
        return "";
    }

    @JavascriptInterface
    public String setCustomHistoryBack(String value) {
        ((BrowserShell) BrowserShell.getBorwserShellActivity()).setCustomHistoryBack(Boolean.parseBoolean(value));
        return "";
    }

    /**
     * pdfInfo: {"url","username"}; the PDF is stamped with the name and shared.
     */
    @JavascriptInterface
    public String sharePdf(String pdfInfo) {
        final Activity activity = BrowserShell.getBorwserShellActivity();
        activity.runOnUiThread(() -> new PdfShareTask(activity).execute((Object[]) new String[]{pdfInfo}));
        return "";
    }

    /**
     * html is turned into a PDF by the conversion service and saved in Downloads as
     * filename_<millis>.pdf.
     */
    @JavascriptInterface
    public String savePdf(String html, String filename) {
        PdfConverter.getInstance().savePdf(context, html, filename);
        return "";
    }

    /**
     * request: {"method" (GET, POST, DOWNLOAD, internalapi ...), "url", "data", "localurl",
     * "callback"}; the result goes to the named callback.
     */
    @JavascriptInterface
    public String executeApiRequest(String request) {
        final Activity activity = context instanceof Activity ? (Activity) context : BrowserShell.getBorwserShellActivity();
        activity.runOnUiThread(() -> new ApiRequestTask(activity).execute(request));
        return "";
    }

    private void startActivity(Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
