/*
 * Provides two static helpers for fetching server documents. downloadFile follows one level of
 * redirect and hands the final URL to the system DownloadManager with the app's referer and
 * user-agent headers. It writes to the given path and blocks by polling the download's status
 * until it succeeds or fails. getAuthUrl appends an app marker and the common parameters to a
 * document URL and passes the result to AuthUtils.
 */
package app.support;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.LogHolder;
import app.config.AppConfig;
import app.config.HttpHelper;
import app.http.HttpResponse;
import app.http.HttpUtils;

import auth.AuthUtils;

import com.elvonia.core.CoreApplication;

import java.io.File;

public abstract class DownloadHelper {
    private static String TAG = "ElvoniaDownloadManager";

    /**
     * Returns true only when DownloadManager reports success; a failed status, a missing download
     * row or any exception gives false. With probe status 301, 302 or 303, the probe's body is
     * used as the target URL; 200 or any other status, such as 307, keeps requestUrl. Call it off
     * the main thread, since it waits for the download to finish.
     */
    public static boolean downloadFile(String requestUrl, String destinationPath) {
        try {
            // First, check the URL for a redirect
            HttpResponse headResponse = HttpUtils.probeRedirect(requestUrl);

            // Get the redirect location (if it exists)
            String finalUrl = (headResponse.statusCode == 200) ? requestUrl : (headResponse.statusCode == 302 || headResponse.statusCode == 301 || headResponse.statusCode == 303) ? headResponse.body : requestUrl;
            // Initialize the DownloadManager
            DownloadManager downloadManager = (DownloadManager) CoreApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // Create a request for the final URL
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(finalUrl));
            request.setMimeType("*/*");

            // Add necessary request headers
            request.addRequestHeader("Referer", AppConfig.getInstance().getValue("APIDOMAIN"));
            request.addRequestHeader("Cache-Control", "no-cache");
            request.addRequestHeader("User-Agent", AppConfig.getInstance().getValue("useragentdetail"));

            // Configure notification visibility
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            File destinationFile = new File(destinationPath);
            // The parent directory is created before enqueueing so the file URI can be written. A
            // bare file name has no parent, so it throws here and the method returns false.
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            // Set the destination directory
            request.setDestinationUri(Uri.fromFile(destinationFile));

            // Enqueue the download
            long downloadId = downloadManager.enqueue(request);

            // Query the download status
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            boolean downloading = true;
            boolean success = false;

            // Pending, running and paused statuses keep looping, as does a null cursor.
            while (downloading) {
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            success = true;
                            downloading = false;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                    } else {
                        // A missing row means the download no longer exists, so the loop ends with
                        // success still false.
                        downloading = false;
                    }
                    cursor.close();
                }
            }

            return success;
        } catch (Exception e) {
            // The download could not be started or queried
        }
        return false;
    }

    public static String getAuthUrl(String docUrl, String requestType, String AuthorAppType) {
        String reqUrl = docUrl;
        String authURL = "";
        try {
            String separator = reqUrl.contains("?") ? "&" : "?";
            reqUrl += separator + "requestfrom=app";
            reqUrl = HttpHelper.addCommonParams(reqUrl);
            authURL = AuthorAppType.length() > 0 && AuthorAppType.equals("local") ? AuthUtils.getAuthenticatedUrl(reqUrl, requestType) : AuthUtils.getAuthenticatedUrl(reqUrl, requestType);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "getAuthURL" + e.getLocalizedMessage());
            return "";
        }
        return authURL;
    }

}
