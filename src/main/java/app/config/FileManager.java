/*
 * Keeps a local queue of file downloads and uploads in the filedownload and fileupload tables, and
 * runs, tracks and removes the downloaded files under the video folders of the internal document
 * root or the SD card root. Callers queue downloads with addDownloadFile or setAsyncDownloadFile,
 * and new rows start at status "0". A worker reads pending rows through getAllFilesToBeDownloaded
 * and runs downloadFile, which sets status "1" for each attempt and "2" on success. During a
 * single-thread download that has a notification message, updateDownloadFileProgress polls
 * getDownloadFileProgress every five seconds on a shared static Timer, gated by the static
 * downloading flag, to drive the foreground notification. Expiry, subtitle and content records are
 * handed to FileExpiryManager and ContentStore as files are added or deleted.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import app.FileUtils;
import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.db.SqlUtils;
import app.download.CourseDownloadManager;
import app.form.AlertStore;
import app.form.ContentStore;
import app.http.HttpMethod;
import app.support.AppUtils;

import com.elvonia.core.DownloadForegroundService;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the timer, the downloading flag and the logger are shared by every
 * caller in the process.
 */
public abstract class FileManager {

    private static String logTag = "FileManager";

    private static Logger logger = LogHolder.getLogger().getLogger();

    /**
     * Created lazily by updateDownloadFileProgress and set back to null by the task that cancels
     * it, so the next call builds a fresh Timer. Cancelling it drops every task scheduled on it,
     * not only the task that cancels.
     */
    static Timer progressTimer = null;

    /**
     * Set true by downloadFile after it starts the notification, and set false by a progress task
     * that ends or stops the download. Progress tasks do nothing while it is false.
     */
    private static boolean downloading = false;

    /**
     * Used by the video lookups below on paths that have already been resolved against a root.
     */
    public static boolean fileExists(String filePath) {
        File file = new File(CommonUtils.stripFilePrefix(filePath));
        return file.exists();
    }

    /**
     * Looks for a video under the internal document root. Empty input and a bare "/" or "\" are
     * rejected, and a null path throws inside the try and yields false.
     */
    public static boolean isFileAvailableInInternalMemory(String filePath) {
        String strLocalPath = "";
        try {
            if ((filePath.length() > 0) && (!filePath.equalsIgnoreCase("/")) && (!filePath.equalsIgnoreCase("\\"))) {
                // A name without a leading separator gets "/video/" in front, so "42/a.mp4"
                // becomes "/video/42/a.mp4". A name that already starts with a separator gets
                // "video/" instead.
                if (!filePath.startsWith("/") && !filePath.startsWith("\\"))
                    strLocalPath = "/video/" + filePath;
                else
                    strLocalPath = "video/" + filePath;

                // The path is encoded before it is resolved, which is the reverse of the order
                // used in isFilePresentInDocRoot.
                strLocalPath = CommonUtils.resolveDocumentRootPath(FileUtils.encodePathForFile(strLocalPath));
                if (fileExists(strLocalPath)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag + "isFileAvailableInInternalMemory" + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Uses the same guard and prefix rule as isFileAvailableInInternalMemory, but resolves against
     * the SD card root instead of the internal document root.
     */
    public static boolean isVideoFileAvailableInDocRoot(String filePath) {
        String strLocalPath = "";

        try {
            if ((filePath.length() > 0) && (!filePath.equalsIgnoreCase("/")) && (!filePath.equalsIgnoreCase("\\"))) {
                if (!filePath.startsWith("/") && !filePath.startsWith("\\"))
                    strLocalPath = "/video/" + filePath;
                else
                    strLocalPath = "video/" + filePath;

                strLocalPath = CommonUtils.resolveSdcardPath(FileUtils.encodePathForFile(strLocalPath));
                if (fileExists(strLocalPath)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag + "isFilePresentInDocRoot" + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * No "/video" prefix is added here, so the path is taken as given relative to the roots. The
     * internal document root is tried first, and the SD card root only when nothing is found
     * there.
     */
    public static boolean isFilePresentInDocRoot(String filePath) {
        String strFileID = "";
        try {
            if (filePath.length() > 0 && !filePath.equalsIgnoreCase("/") && !filePath.equalsIgnoreCase("\\")) {
                strFileID = FileUtils.encodePathForFile(CommonUtils.resolveDocumentRootPath(filePath));
                File tmpFile = new File(strFileID);
                if (tmpFile.exists()) {
                    return true;
                }
                strFileID = FileUtils.encodePathForFile(CommonUtils.resolveSdcardPath(filePath));
                tmpFile = new File(strFileID);
                if (tmpFile.exists()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag + "isFilePresentInDocRoot" + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Copies the app's databases folder into a per-client folder under files/upload, zips it, and
     * then either uploads or mails the zip. Preferences and the log file are backed up first. The
     * database_upload preference is reset to false so that it reads true only after an upload call
     * in this run.
     */
    public static void mailDatabase(boolean upload) {
        AppUtils.backupPreferences();
        AppUtils.backupLogFile();
        LogHolder.getLogger().getPreferences().putValue("database_upload", "false");
        ZipHelper zipHelper = new ZipHelper();
        // The zip name is client_name, an underscore, the current time in milliseconds and ".zip",
        // so a client "demo" gets a name like "demo_1700000000000.zip" and each run writes a new
        // file.
        String zipFileName = AppConfig.getInstance().getValue("client_name") + "_" + CommonUtils.getCurrentTimeMillis() + ".zip";
        String databasePath = AppConfig.getInstance().getValue("datadir") + "/databases";
        String exportedDatabasePath = AppConfig.getInstance().getValue("documentroot") + "/files/upload/" + AppConfig.getInstance().getValue("client_name");
        String exportedZipPath = AppConfig.getInstance().getValue("documentroot") + "/files/upload/";

        try {
            // A leftover export folder from an earlier run is removed so the zip holds only the
            // current copy.
            if ((new File(exportedDatabasePath)).exists())
                CommonUtils.deleteRecursively(exportedDatabasePath);

            File source = new File(databasePath);
            File exportedZipFile = new File(exportedZipPath + "/" + zipFileName);
            // Parent directories of the export folder are created before the empty zip file is
            // created and the databases folder is copied in.
            FileUtils.createParentDirectories(exportedDatabasePath);
            exportedZipFile.createNewFile();
            FileUtils.copy(source, new File(exportedDatabasePath));
            zipHelper.zipFiles(exportedDatabasePath, exportedZipPath + "/" + zipFileName);
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  mailDatabase " + ex.getMessage());
        } finally {
            // The finally block runs even when copying or zipping fails, and the exported copy is
            // always deleted here. The zip is uploaded only when it exists and upload was
            // requested. In every other case the email path is taken, with the zip's absolute path
            // as the attachment.
            CommonUtils.deleteRecursively(exportedDatabasePath);
            File zipFile = new File(exportedZipPath + "/" + zipFileName);
            if (zipFile.exists() && upload) {
                uploadFile(AppConfig.getInstance().getValue("APIDOMAIN") + "/api/generate/s3uploadurl?auth=true" + "&uid=" + LogHolder.getLogger().getPreferences().getUid(), zipFile);
                // Set once uploadFile returns, whatever HTTP status the upload got.
                LogHolder.getLogger().getPreferences().putValue("database_upload", "true");
            } else
                AppUtils.sendMultipleEmail(new String[]{AppConfig.getInstance().getValue("test_mail_id")}, " Database dump ", new String[]{zipFile.getAbsolutePath()}, "");

        }
    }

    /**
     * The match on "FILEDOWNLOAD" is a case-sensitive substring test. Any other value, including
     * the same word in lower case, deletes from fileupload.
     */
    public static void deleteFileEntry(String id, String downloadType) {
        String tableName;
        if (downloadType.contains("FILEDOWNLOAD"))
            tableName = "filedownload";
        else
            tableName = "fileupload";

        String whereClause = "id= ?";
        String[] whereArgs = {id};
        SqlUtils.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Queues an upload once per server_url, local_url and upload_id triple. A row that already
     * matches is left as it is, status included. New rows start at status "0", which
     * getAllFilesToBeUploaded picks up.
     */
    public static void setAsUploadFile(String strServerURL, String strLocalURL, String uploadID) {
        Cursor fileCursor = null;
        try {
            fileCursor = SqlUtils.query("fileupload", null, "server_url = ? and local_url = ? and upload_id = ?", new String[]{strServerURL, strLocalURL, uploadID}, null, null, null);

            if (!fileCursor.moveToFirst()) {
                // Closing here lets the insert run with no cursor open, and the isClosed check in
                // finally keeps it from being closed twice.
                fileCursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("server_url", strServerURL);
                contentValues.put("local_url", strLocalURL);
                contentValues.put("status", "0");
                contentValues.put("upload_id", uploadID);
                SqlUtils.insertSafe("fileupload", null, contentValues);
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  setAsUploadFile " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
    }

    /**
     * Queues a download with no type, no object id and an empty completion value. It is
     * deduplicated on server_url plus local_url exactly as given, without the root resolution that
     * addDownloadFile applies. The message is stored as a notification keyed by the new row id,
     * and downloadFile later reads that notification to decide whether to show the foreground
     * notification.
     */
    public static void setAsyncDownloadFile(String strServerURL, String strLocalURL, String message) {
        Cursor fileCursor = null;

        try {
            fileCursor = SqlUtils.query("filedownload", new String[]{"server_url", "local_url"}, "server_url = ? and local_url = ? ", new String[]{strServerURL, strLocalURL}, null, null, null);
            if (!fileCursor.moveToFirst()) {
                fileCursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("server_url", strServerURL);
                contentValues.put("local_url", strLocalURL);
                contentValues.put("status", "0");
                contentValues.put("is_paused", "false");
                contentValues.put("update_oncomplete", "");
                long lastRowId = SqlUtils.insertSafe("filedownload", null, contentValues);
                // A -1 from insertSafe is treated as a failed insert, and no notification is
                // stored in that case.
                if (lastRowId != -1) {
                    AlertStore.insertNotification(String.valueOf(lastRowId), message);
                } else {
                    logger.logInfo("FILE_DOWNLOAD_TABLE insert query is failured.");
                }
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  setAsyncDownloadFile " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }

    }

    /**
     * Queues a download described by a JSON object that must hold localurl, serverurl, type and
     * objectid, plus message unless remove_file_entry is true. A missing key throws and is only
     * logged. The JSON is changed in place, because localurl is replaced by its resolved path.
     * Video entries then queue their subtitles, which re-enters this method once per subtitle.
     */
    public static void addDownloadFile(JSONObject downloadJSON) {

        AppConfig.getInstance();

        String strLocalPath = "";
        String strServerURL = "";
        String onComplete = "";
        String strOnComplete = "";
        Cursor fileCursor = null;

        try {
            // For a container whose type is ILT, the container's content is fetched and stored
            // before the file itself is queued. A failed fetch is only logged, and queuing
            // continues.
            if (downloadJSON.has("containerid")) {
                String contentType = ContentStore.getContainerType(downloadJSON.getString("containerid"));
                if (contentType.equalsIgnoreCase("ILT"))
                    downloadILTContent(downloadJSON);
            }

            strLocalPath = downloadJSON.get("localurl").toString();
            // When a non-empty SD card document root is configured, queued paths are resolved
            // there; otherwise they are resolved under the internal document root.
            // getDownloadStatus and getDownloadFileProgress make the same choice, so their lookups
            // match the stored local_url.
            if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty())
                strLocalPath = CommonUtils.resolveSdcardPath(strLocalPath);
            else
                strLocalPath = CommonUtils.resolveDocumentRootPath(strLocalPath);

            downloadJSON.put("localurl", strLocalPath);

            strServerURL = downloadJSON.get("serverurl").toString();

            if (downloadJSON.has("onComplete"))
                onComplete = downloadJSON.get("onComplete").toString();

            strOnComplete = onComplete;
            // The duplicate check uses the resolved path and the server URL. When a matching row
            // exists nothing is inserted, but the subtitle step below still runs.
            fileCursor = SqlUtils.query("filedownload", new String[]{"server_url", "local_url"}, "server_url = ? and local_url = ? ", new String[]{strServerURL, strLocalPath}, null, null, null);
            if (!fileCursor.moveToFirst()) {
                fileCursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("server_url", strServerURL);
                contentValues.put("local_url", strLocalPath);
                contentValues.put("status", "0");
                contentValues.put("is_paused", "false");
                contentValues.put("update_oncomplete", strOnComplete);
                // type and objectid are required at this point. A missing key throws after the
                // duplicate check and before the insert, and the outer catch logs it.
                contentValues.put("type", downloadJSON.getString("type"));
                contentValues.put("object_id", downloadJSON.getString("objectid"));
                long lastRowId = SqlUtils.insertSafe("filedownload", null, contentValues);
                if (lastRowId != -1) {
                    // With remove_file_entry true, the row is deleted right after the insert, so
                    // only the expiry entry under that row id remains and no notification is
                    // stored.
                    if (downloadJSON.has("remove_file_entry") && downloadJSON.getBoolean("remove_file_entry")) {
                        SqlUtils.delete("filedownload", " id = ? ", new String[]{String.valueOf(lastRowId)});
                        FileManager.addFileExpiry(downloadJSON, lastRowId);
                    } else {
                        FileManager.addFileExpiry(downloadJSON, lastRowId);
                        // The notification is keyed by the row id as a string, and downloadFile
                        // reads it back with the same id.
                        AlertStore.insertNotification(String.valueOf(lastRowId), downloadJSON.get("message").toString());
                    }

                } else {
                    logger.logError("FILE_DOWNLOAD_TABLE insert query is failured.");
                }
            }
            // This closes the cursor when the duplicate check found a row. The finally block
            // repeats the check for the exception paths.
            if (!fileCursor.isClosed())
                fileCursor.close();
            // Subtitle queuing has its own try, so a failure there is logged with the whole JSON
            // and does not fail the main download entry.
            try {

                // The test is a substring match on the whole JSON text, so "mp4" or "m3u8" in any
                // key or value, such as the server URL, selects this branch.
                if (downloadJSON.toString().contains("mp4") || downloadJSON.toString().contains("m3u8")) {
                    String objectId = downloadJSON.getString("objectid");
                    String subContentTypeId = "";
                    // categoryid is read only when it is present and not JSON null. groupid and
                    // courseid go through String.valueOf, so numeric values are accepted too.
                    if (downloadJSON.has("categoryid") && !downloadJSON.isNull("categoryid"))
                        subContentTypeId = downloadJSON.getString("categoryid");

                    String groupId = "";
                    String courseId = "";
                    if (downloadJSON.has("groupid"))
                        groupId = String.valueOf(downloadJSON.get("groupid"));
                    if (downloadJSON.has("courseid"))
                        courseId = String.valueOf(downloadJSON.get("courseid"));
                    FileManager.addSubtitles(objectId, courseId, subContentTypeId, groupId);
                }
            } catch (Exception e) {
                logger.logError("Error adding subtitles for download. " + e.getMessage());
                logger.logError(downloadJSON.toString());
            }
        } catch (Exception ex) {
            logger.logError("File asyn download failure = " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
    }

    /**
     * Updates every filedownload row with this exact local_url. The values used in this class are
     * "0" when queued, "1" at the start of each attempt and "2" after a completed download.
     */
    public static void setDownloadStatus(String strLocalURL, String downloadFileStatus) {
        ContentValues statusValues = new ContentValues();
        statusValues.put("status", downloadFileStatus);
        String whereClause = "local_url = ?";
        String[] whereArgs = {strLocalURL};

        SqlUtils.updateSafe("filedownload", statusValues, whereClause, whereArgs);
    }

    /**
     * Keyed by row id, unlike setDownloadStatus, which is keyed by local path.
     */
    public static void setUploadStatus(String recordID, String uploadFileStatus) {
        ContentValues statusValues = new ContentValues();
        statusValues.put("status", uploadFileStatus);
        String whereClause = "id = ?";
        String[] whereArgs = {recordID};

        SqlUtils.updateSafe("fileupload", statusValues, whereClause, whereArgs);
    }

    /**
     * Each call schedules a new task on the shared timer, running at once and then every five
     * seconds; earlier tasks keep running until the timer is cancelled. Each task keeps the
     * fileResult it was given. With 7 it only reports progress, with STATUS_OK it shows 100 and
     * ends the notification, and with any other value it stops the download service. downloadFile
     * calls this with 7 before the transfer and with the real status after it.
     */
    public static void updateDownloadFileProgress(final String localPath, final String strObjectId, final String youtubeId, final int fileResult) {
        try {

            if (progressTimer == null)
                progressTimer = new Timer();

            TimerTask progressUpdateTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks do nothing before setDownloading(true), after a task has ended the
                    // download, or while the foreground service is not running.
                    if (isDownloading()) {
                        try {
                            BootstrapManager bootstrapManager = BootstrapManager.getInstance();
                            if (bootstrapManager.isServiceRunning(DownloadForegroundService.class)) {
                                int fileProgressInt = 0;
                                // Progress is reported as "done-total"
                                String fileProgress = FileManager.getDownloadFileProgress(localPath, strObjectId, youtubeId);
                                if (!CommonUtils.isNullOrEmptyValue(fileProgress)) {
                                    // Example: "2500-10000" gives 25%. Both values are parsed as
                                    // long, so the product completed * 100 does not overflow for
                                    // large files. Unparseable values throw here and are caught
                                    // below.
                                    long completedProgress = Long.parseLong(fileProgress.split("-")[0]);
                                    long totalProgress = Long.parseLong(fileProgress.split("-")[1]);
                                    // A zero or negative value on either side leaves the
                                    // percentage at 0. This also covers the "0-0" returned when no
                                    // length file exists yet.
                                    if (completedProgress > 0 && totalProgress > 0)
                                        fileProgressInt = (int) ((completedProgress * 100) / totalProgress);
                                }

                                DownloadForegroundService.updateNotificationProgress(fileProgressInt);
                                if (fileResult == HttpResult.STATUS_OK) {
                                    DownloadForegroundService.updateNotificationProgress(100);
                                    setDownloading(false);
                                    // Cancelling the timer stops every task on it, including a
                                    // task scheduled with 7 that is still polling. Nulling the
                                    // field makes the next call create a new timer.
                                    progressTimer.cancel();
                                    progressTimer = null;
                                    DownloadForegroundService.setNotificationText("");
                                    DownloadForegroundService.cancelForegroundNotification();
                                } else if (fileResult != 7) {
                                    setDownloading(false);
                                    progressTimer.cancel();
                                    progressTimer = null;
                                    BootstrapManager.getInstance().stopDownloadService();
                                    DownloadForegroundService.cancelForegroundNotification();
                                    DownloadForegroundService.setNotificationText("");
                                }

                            }
                        } catch (Exception ex) {
                            LogHolder.getLogger().getLogger().logError("FileManager  updateDownloadFileProgress " + ex.getMessage());
                        }

                    }

                }
            };
            // The first run has no delay, and downloadFile sleeps for the same five seconds after
            // its final call here.
            progressTimer.schedule(progressUpdateTimerTask, 0, 5 * 1000);

        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  updateDownloadFileProgress " + ex.getMessage());
        }

    }

    /**
     * Uploads in two steps. First a JSON POST to apiURL sends the uid, the zip's file name and a
     * userdatabase/uid path, and its response message is taken as the target URL. The file is then
     * sent to that URL with PUT. The first response's status is not checked before its message is
     * used.
     */
    private static void uploadFile(String apiURL, File file) {
        String postRequest = "{\"uid\" : " + LogHolder.getLogger().getPreferences().getUid() + ", \"filename\" : \"" + file.getName() + "\", \"path\" : \"userdatabase/" + LogHolder.getLogger().getPreferences().getUid() + "\" }";
        HttpHelper uploadHelper = new HttpHelper();
        HttpResult magentoResult = uploadHelper.postWithHeaders(apiURL, postRequest, null);
        String uploadPath = magentoResult.getMessage();
        HttpHelper putHelper = new HttpHelper();
        HttpResult uploadResult = putHelper.uploadFileWithProgress(uploadPath, file.getAbsolutePath(), HttpMethod.PUT);
        if (uploadResult.getStatusCode() == 200) {
            LogHolder.getLogger().getLogger().logError("FileManager  File Uploaded successfully ");
        }
    }

    /**
     * Sends jsonString as a multipart request through HttpHelper and returns the result unchanged,
     * with no status check.
     */
    public static HttpResult fetchResponse(String url, String jsonString) {
        HttpHelper httpHelper = new HttpHelper();
        HttpResult result = httpHelper.uploadFileMultipart(url, jsonString);
        return result;
    }

    /**
     * Package-visible accessor for the flag shared by downloadFile and the progress timer tasks.
     */
    static boolean isDownloading() {
        return downloading;
    }

    static void setDownloading(boolean isDownloading) {
        downloading = isDownloading;
    }

    /**
     * Records an expiry entry for a queued file row, after resolving localurl and writing it back
     * into the JSON. The expiry comes from the JSON's expiryduration when that is non-empty.
     * Otherwise it comes from ContentStore.getExpiryDuration turned into hours from today. Failing
     * both, it is 8760 hours, which is 365 × 24, one year.
     */
    public static void addFileExpiry(JSONObject downloadFileJson, long fileID) {
        try {
            String strLocalPath;

            strLocalPath = downloadFileJson.get("localurl").toString();
            if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty())
                strLocalPath = CommonUtils.resolveSdcardPath(strLocalPath);
            else
                strLocalPath = CommonUtils.resolveDocumentRootPath(strLocalPath);

            downloadFileJson.put("localurl", strLocalPath);

            if (downloadFileJson.has("expiryduration") && downloadFileJson.getString("expiryduration").length() > 0)
                FileExpiryManager.addOrUpdateFileEntry(String.valueOf(fileID), downloadFileJson);
            else {
                String expiryDuration = ContentStore.getExpiryDuration();
                // The literal string "null" counts as missing. equalsIgnoreCase is called on the
                // constant, so a null duration does not throw before the null check.
                if (!"null".equalsIgnoreCase(expiryDuration) && (expiryDuration != null) && (expiryDuration.length() > 0)) {
                    Calendar c = Calendar.getInstance();
                    // Today is formatted as yyyy-MM-dd in the default time zone and passed with
                    // the stored duration to getHoursBetweenDates, whose result becomes the expiry
                    // in hours.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String formattedDate = df.format(c.getTime());
                    String hours = CommonUtils.getHoursBetweenDates(formattedDate, expiryDuration);
                    downloadFileJson.put("expiryduration", hours);
                    FileExpiryManager.addOrUpdateFileEntry(String.valueOf(fileID), downloadFileJson);
                } else {
                    downloadFileJson.put("expiryduration", "8760");
                    FileExpiryManager.addOrUpdateFileEntry(String.valueOf(fileID), downloadFileJson);
                }

            }
        } catch (Exception ex) {
            logger.logError(" Add file expiry = " + ex.getMessage());
        }
    }

    /**
     * Builds the JSON that addDownloadFile expects for one subtitle node, from the subtitle
     * content stored under the CONTENT_SUBTITLE type. The youtubeid is nid, "_" and changed, so
     * nid 15 with changed 7 gives "15_7". On any failure the object built so far is returned,
     * possibly empty, and addDownloadFile then fails on its required keys and logs the failure.
     */
    private static JSONObject buildSubtitleDownloadObject(String subtitleId, String courseId, String subContentTypeId, String groupId) {
        JSONObject localJson = new JSONObject();
        JSONObject subtitleJson = null;
        try {
            String subtitleNodeData = ContentStore.getContentJson(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), subtitleId, "content");
            subtitleJson = new JSONObject(subtitleNodeData);

            localJson = new JSONObject();
            String strExpiryDuration = "";

            if (subtitleJson.has("expiry") && !subtitleJson.isNull("expiry"))
                strExpiryDuration = subtitleJson.getString("expiry");

            String strID = subtitleJson.getString("nid");
            String strYoutubeId = strID + "_" + subtitleJson.getString("changed");

            String subtitleURL = subtitleJson.getString("filepath");
            // The subtitle goes into its own /video/nid/ folder under a name from
            // FileExpiryManager.getResourceName. This path is unresolved, and addDownloadFile
            // resolves it against the configured root.
            String strLocalPath = "/video/" + strID + "/" + FileExpiryManager.getResourceName(strID, strYoutubeId, "", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));

            localJson.put("expiryduration", strExpiryDuration);
            localJson.put("onComplete", "");
            localJson.put("localurl", strLocalPath);
            localJson.put("format", "");
            localJson.put("message", "");
            localJson.put("type", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
            localJson.put("sync", false);
            localJson.put("serverurl", subtitleURL);
            localJson.put("youtubeid", strYoutubeId);
            localJson.put("objecttype", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
            localJson.put("objectid", strID);

            // Optional ids are copied only when they are non-null and non-empty.
            if (groupId != null && groupId.length() > 0)
                localJson.put("groupid", groupId);
            if (courseId != null && courseId.length() > 0)
                localJson.put("courseid", courseId);
            if (subContentTypeId != null && subContentTypeId.length() > 0)
                localJson.put("categoryId", subContentTypeId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return localJson;
    }

    /**
     * Removes both the video and videos folders under the internal document root, then has
     * FileExpiryManager clear the download tables. The SD card root is not used here.
     */
    public static void clearVideoDirectories() {
        deleteFile(FileUtils.encodePathForFile(AppConfig.getInstance().getValue("documentroot") + "/video"));
        deleteFile(FileUtils.encodePathForFile(AppConfig.getInstance().getValue("documentroot") + "/videos"));
        FileExpiryManager.clearDownloadTables();

    }

    /**
     * For each id returned for the category, deletes the /video/id/ folder under the internal
     * document root, skipping empty ids and folders that do not exist. The expiry entries matched
     * by categoryid are removed after that. Any exception stops the loop and skips the database
     * step, and it is only logged.
     */
    public static void deleteAllDownloadsOfCategory(String categoryId) {
        String strLocalURL = "";
        try {

            ArrayList allDownloadedFiles = CourseDownloadManager.getAllDownloadedFileIdByCategory(categoryId);
            for (Object strDownloadfileID : allDownloadedFiles) {
                if (strDownloadfileID.toString().length() > 0) {
                    strLocalURL = FileUtils.encodePathForFile(CommonUtils.resolveDocumentRootPath("/video/" + strDownloadfileID + "/"));
                    File tmpFile = new File(strLocalURL);
                    if (tmpFile.exists()) {
                        CommonUtils.deleteRecursively(strLocalURL);
                    }
                }
            }
            JSONObject jsonData = new JSONObject();
            jsonData.put("categoryid", categoryId);
            FileExpiryManager.deleteDatabaseEntryByType(jsonData);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("FileManager  deleteAllDownloadsOfCategory " + e.getMessage());
        }
    }

    /**
     * Deletes folders the same way for the entries CourseDownloadManager returns for the category,
     * course and group. The JSON passed to the database cleanup holds only courseid, without the
     * category or group id.
     */
    public static void deleteAllDownloadsOfCourse(String categoryId, String courseId, String groupId) {
        String strLocalURL = "";
        try {

            ArrayList allDownloadedFiles = CourseDownloadManager.getAllFileDownloadPathByCourse(categoryId, courseId, groupId);
            for (Object strDownloadfileID : allDownloadedFiles) {
                if (strDownloadfileID.toString().length() > 0) {
                    strLocalURL = FileUtils.encodePathForFile(CommonUtils.resolveDocumentRootPath("/video/" + strDownloadfileID + "/"));
                    File tmpFile = new File(strLocalURL);
                    if (tmpFile.exists()) {
                        CommonUtils.deleteRecursively(strLocalURL);
                    }
                }
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put("courseid", courseId);
            FileExpiryManager.deleteDatabaseEntryByType(jsonData);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("FileManager  deleteAllDownloadsOfCategory " + e.getMessage());
        }
    }

    /**
     * Removes a container's database rows, using its nid as objectid in fileexpirytable and as
     * object_id in filedownload. Files on disk are left in place. A JSON without nid throws, and
     * then nothing is deleted.
     */
    public static void deleteDownloadsByObjectId(JSONObject containerJson) {
        try {
            String strContainerId = containerJson.getString("nid");
            String whereClause = "objectid = ?";
            String[] whereArgs = {strContainerId};
            SqlUtils.delete("fileexpirytable", whereClause, whereArgs);
            // The same argument array is reused; only the column name differs between the two
            // tables.
            whereClause = "object_id = ?";
            SqlUtils.delete("filedownload", whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does no root resolution, so callers pass a path that is already resolved.
     */
    public static void deleteFile(String strLocalPath) {
        CommonUtils.deleteRecursively(strLocalPath);
    }

    /**
     * Resolves the path against the internal document root only, with no /video prefix, and
     * deletes it only when it exists. Empty input and a bare "/" or "\" are ignored.
     */
    public static void deleteFileFromDocRoot(String removeFilePath) {
        String strLocalPath = "";
        try {
            if ((removeFilePath.length() > 0) && (!removeFilePath.equalsIgnoreCase("/")) && (!removeFilePath.equalsIgnoreCase("\\"))) {
                strLocalPath = FileUtils.encodePathForFile(CommonUtils.resolveDocumentRootPath(removeFilePath));
                File tmpFile = new File(strLocalPath);
                if (tmpFile.exists()) {
                    deleteFile(strLocalPath);
                }
            }
        } catch (Exception ex) {
            logger.logError("Exception in deleteFileFromDocRoot =" + ex.getStackTrace());
        }
    }

    /**
     * Subtitle and content cleanup in FileExpiryManager runs first, whatever the checks below
     * find. The folder, the stored content and the expiry entry are removed only when the /video
     * folder exists, and the prefix rule matches isFileAvailableInInternalMemory.
     */
    public static void deleteVideoFile(String removeFilePath) {
        String strLocalPath;
        try {
            FileExpiryManager.deleteContentAndSubtitles(removeFilePath);
            if ((removeFilePath.length() > 0) && (!removeFilePath.equalsIgnoreCase("/")) && (!removeFilePath.equalsIgnoreCase("\\"))) {
                if (!removeFilePath.startsWith("/") && !removeFilePath.startsWith("\\"))
                    strLocalPath = "/video/" + removeFilePath;
                else
                    strLocalPath = "video/" + removeFilePath;
                strLocalPath = FileUtils.encodePathForFile(CommonUtils.resolveDocumentRootPath(strLocalPath));
                File tmpFile = new File(strLocalPath);
                if (tmpFile.exists()) {
                    deleteFile(strLocalPath);
                    ContentStore.deleteContent(removeFilePath);
                    FileExpiryManager.deleteDatabaseEntryByObjectId(removeFilePath);
                }
            }
        } catch (Exception ex) {
            logger.logError("Exception in deleteFileFromDocRoot =" + ex.getStackTrace());
        }
    }

    /**
     * Downloads one queued file and returns true only after a STATUS_OK result, which sets the row
     * to "2". A STATUS_PARTIAL result starts another attempt. A 404 or 403 removes the row and its
     * expiry data, while any other failure leaves the row at "1", which getAllFilesToBeDownloaded
     * still returns. Exceptions end the method with false.
     */
    public static boolean downloadFile(String strServerURL, String strLocalURL, String downloadfileID) {
        int fileDownloadStatus = 0;
        try {

            boolean isIdleConnection = false;

            HttpResult fileDownloadResult = null;

            // Retry the download while the server reports a partial result
            do {

                HttpHelper httpHelper = new HttpHelper();
                HttpResult.unsetResult();

                setDownloadStatus(strLocalURL, "1");

                String message = AlertStore.getNotificationMessage(downloadfileID);
                message = message.replace("downloaded successfully", "");

                // localPath keeps the part from the first "/video" on, and getDownloadFileProgress
                // resolves it again against the configured root. A local URL without "/video"
                // makes substring throw, so the method returns false.
                String localPath = strLocalURL.substring(strLocalURL.indexOf("/video"));
                String objectId = FileExpiryManager.getObjectIdByFileId(downloadfileID);
                String youtubeId = FileExpiryManager.getYoutubeId(objectId);
                // A missing or non-numeric downloadmaxthread value throws here and ends the method
                // with false.
                int maxThread = Integer.parseInt(AppConfig.getInstance().getValue("downloadmaxthread"));

                // The foreground notification and progress polling are used only with a non-empty
                // message and a single download thread. Passing 7 schedules a task that reports
                // progress without ending the download.
                if (!CommonUtils.isNullOrEmptyValue(message) && maxThread == 1) {
                    DownloadForegroundService.setNotificationUrl(DownloadForegroundService.buildNotificationData(strServerURL));
                    DownloadForegroundService.setNotificationText(message);
                    BootstrapManager.getInstance().startDownloadService();
                    DownloadForegroundService.updateNotificationProgress(0);
                    updateDownloadFileProgress(localPath, objectId, youtubeId, 7);
                    FileManager.setDownloading(true);
                }

                // Local names ending in .m3u8 use the playlist download, and every other file uses
                // the range download.
                if (!strLocalURL.endsWith(".m3u8"))
                    fileDownloadResult = httpHelper.rangeDownload(strServerURL, strLocalURL, false, downloadfileID);
                else
                    fileDownloadResult = httpHelper.downloadM3u8(strServerURL, strLocalURL, downloadfileID);


                // This second call schedules a task that carries the real status and ends or stops
                // the notification. The sleep gives it time to run before the next attempt or the
                // return.
                if (!CommonUtils.isNullOrEmptyValue(message) && maxThread == 1) {
                    updateDownloadFileProgress(localPath, objectId, youtubeId, fileDownloadResult.getStatusCode());
                    Thread.sleep(5 * 1000);
                }

                // Returning here skips the 404 and 403 handling below, and the row stays in the
                // table at "2".
                if (fileDownloadResult.getStatusCode() == HttpResult.STATUS_OK) {
                    setDownloadStatus(strLocalURL, "2");
                    return true;
                }

                isIdleConnection = fileDownloadResult.getStatusCode() == HttpResult.STATUS_PARTIAL;
                fileDownloadStatus = fileDownloadResult.getStatusCode();


            }
            while (isIdleConnection);

            // Only the last attempt's status is checked. A 404 or 403 drops the queue row. For a
            // server URL containing "downloadposter" the expiry entry is kept and only its youtube
            // id is reset; for any other file the expiry entry is deleted by file id.
            if (fileDownloadStatus == 404 || fileDownloadStatus == 403) {
                if (downloadfileID != null && downloadfileID.length() > 0)
                    logger.logInfo("file local url " + strLocalURL + " is not found. Error code " + fileDownloadStatus);

                deleteFileEntry(downloadfileID, "FILEDOWNLOAD");

                if (strServerURL.contains("downloadposter"))
                    FileExpiryManager.resetYoutubeIdForFile(downloadfileID);
                else
                    FileExpiryManager.deleteFileEntryByFileId(downloadfileID);
            }
        } catch (Exception ex) {
            logger.logError("File downloadFile failure = " + ex.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Fetches a container's content from the ILT endpoint, with the object id as nid, and stores
     * the response body under the "iltcontent" type. A non-200 response stores nothing and raises
     * no error.
     */
    private static void downloadILTContent(JSONObject downloadJson) {
        String strObjectId;
        String strILTDownloadURL;
        String strILTDownloadSuccess;
        try {
            strObjectId = downloadJson.getString("objectid");
            strILTDownloadURL = Constants.ApiEndpoints.ILT_CONTENT_URL + "&nid=" + strObjectId + "&requestfrom=syncservice";

            HttpHelper getRequest = new HttpHelper();
            HttpResult requestResult = getRequest.getRequest(strILTDownloadURL);

            if (requestResult.getStatusCode() == 200) {
                strILTDownloadSuccess = requestResult.getMessage();
                ContentStore.saveContent("iltcontent", strObjectId, "content", strILTDownloadSuccess, false, "");

            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  downloadILTContent " + ex.getMessage());
        }
    }

    /**
     * Queues one download for each id that FileExpiryManager.getContentNids returns for the node.
     * Each one goes through addDownloadFile, so a subtitle already queued with the same server URL
     * and path adds no new row.
     */
    public static void addSubtitles(String nodeId, String courseId, String subContentTypeId, String groupId) {
        ArrayList arrSubtitleObjects = FileExpiryManager.getContentNids(nodeId);
        for (Object objSubtitle : arrSubtitleObjects) {
            addDownloadFile(buildSubtitleDownloadObject(objSubtitle.toString(), courseId, subContentTypeId, groupId));
        }
    }

    public static String appendToFileName(String filePath, String appendData) {
        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
        return filePath.substring(0, filePath.lastIndexOf(".")) + appendData + fileExtension;
    }


    /**
     * Returns the pending download queue: rows with status "0" or "1" whose is_paused holds the
     * string "false", each as an object with id, server_url and local_url. An empty array comes
     * back when nothing is pending, and also when the query fails, which is logged only at info
     * level.
     */
    public static JSONArray getAllFilesToBeDownloaded() {
        JSONArray filesToBeDownloaded = new JSONArray();
        JSONObject fileObject;
        Cursor fileCursor = null;
        try {
            fileCursor = SqlUtils.query("filedownload", new String[]{"id", "server_url", "local_url"}, " (status = ? or status = ?) and is_paused = ?", new String[]{"0", "1", "false"}, null, null, null);
            if (fileCursor.moveToFirst()) {
                do {
                    fileObject = new JSONObject();
                    fileObject.put("id", fileCursor.getString(0));
                    fileObject.put("server_url", fileCursor.getString(1));
                    fileObject.put("local_url", fileCursor.getString(2));
                    filesToBeDownloaded.put(fileObject);
                } while (fileCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logInfo("FileManager  getAllFilesToBeDownloaded " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }

        return filesToBeDownloaded;
    }


    /**
     * Pending uploads are rows at status "0" or "1" whose upload_id contains uploadID anywhere,
     * because it is wrapped in % for LIKE. So "12" also matches "112" and "120", and an empty
     * uploadID matches every pending row.
     */
    public static JSONArray getAllFilesToBeUploaded(String uploadID) {
        JSONArray filesToBeUploaded = new JSONArray();
        JSONObject fileObject;
        Cursor fileCursor = null;
        try {

            fileCursor = SqlUtils.query("fileupload", new String[]{"id", "server_url", "local_url", "upload_id"}, " (status = ? or status = ?) and upload_id like ?", new String[]{"0", "1", "%" + uploadID + "%"}, null, null, null);
            if (fileCursor.moveToFirst()) {
                do {
                    fileObject = new JSONObject();
                    fileObject.put("id", fileCursor.getString(0));
                    fileObject.put("server_url", fileCursor.getString(1));
                    fileObject.put("local_url", fileCursor.getString(2));
                    fileObject.put("upload_id", fileCursor.getString(3));
                    filesToBeUploaded.put(fileObject);
                } while (fileCursor.moveToNext());
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  getAllFilesToBeUploaded " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }

        return filesToBeUploaded;
    }

    /**
     * Describes a downloaded container from the first fileexpirytable row whose container_id
     * equals nid. The result has the shape object_type "course" with object_id holding cat_id,
     * courseid, nid and download "true". It is an empty object when no row matches or when the
     * query fails.
     */
    public static JSONObject getContainerDetails(String nid) {
        try {
            String whereClause;
            String catId;
            String courseId;
            String containerID;
            JSONObject responseObject = new JSONObject();
            JSONObject container = new JSONObject();
            Cursor objCursor;


            // whereClause holds the whole SELECT statement passed to rawQuery, not only a
            // condition.
            whereClause = "select categoryid,courseid,container_id from fileexpirytable where container_id =?";
            objCursor = SqlUtils.rawQuery(whereClause, new String[]{nid});
            if (objCursor.moveToFirst()) {
                responseObject.put("object_type", "course");

                catId = objCursor.getString(0);
                container.put("cat_id", catId);

                courseId = objCursor.getString(1);
                container.put("courseid", courseId);

                containerID = objCursor.getString(2);
                container.put("nid", containerID);
                container.put("download", "true");
                responseObject.put("object_id", container);
            }

            return responseObject;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  updateDownloadFileProgress " + ex.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Returns progress as "done-total". ILT containers use the file-count ratio from
     * getILTDownloadFileProgress, and a file that FileExpiryManager reports as downloaded gives
     * "100-100". Playlists count the files in their folder. Other files compare the size of the
     * .part file with the total stored in the .len file next to it.
     */
    public static String getDownloadFileProgress(String strLocalURL, String objectId, String strYoutubeId) {
        String strFileProgress = "";
        if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty())
            strLocalURL = CommonUtils.resolveSdcardPath(strLocalURL);
        else
            strLocalURL = CommonUtils.resolveDocumentRootPath(strLocalURL);

        String objType = ContentStore.getContainerType(objectId);
        if (objType.equalsIgnoreCase("ILT"))
            return getILTDownloadFileProgress(objectId, strYoutubeId);

        if (FileExpiryManager.isFileDownloaded(objectId, strYoutubeId))
            return "100-100";

        if (strLocalURL.endsWith(".m3u8"))
            return getM3u8DownloadFileProgress(strLocalURL);

        if (FileExpiryManager.isFileDownloaded(objectId, strYoutubeId))
            return "100-100";

        // Example: a .len file holding 8192 and a .part file of 4096 bytes give "4096-8192". With
        // the .len file but no .part file the result is "0-8192", and with no .len file it is
        // "0-0".
        File tmpPartFile = new File(strLocalURL + ".part");
        String lengthFilePath = strLocalURL + ".len";

        if (new File(lengthFilePath).exists()) {

            // The .len contents are used as read, with no trimming here, and the progress task
            // parses them with Long.parseLong.
            String totalSizeStr = FileUtils.readFileToString(strLocalURL + ".len").toString();
            if (tmpPartFile.exists())
                strFileProgress = String.valueOf(tmpPartFile.length()) + "-" + totalSizeStr;
            else {
                logger.logInfo("DownloadFileProgress : .part file is not available");
                strFileProgress = "0" + "-" + totalSizeStr;
            }
        } else
            strFileProgress = "0" + "-" + "0";

        return strFileProgress;
    }

    /**
     * Returns "-1" when no row matches or the query fails. The path is resolved against the SD card
     * root when one is configured, otherwise against the internal document root.
     */
    public static String getDownloadStatus(String strLocalURL) {
        String downloadFileStatus = "-1";
        Cursor fileCursor = null;
        try {
            if (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty())
                strLocalURL = CommonUtils.resolveSdcardPath(strLocalURL);
            else
                strLocalURL = CommonUtils.resolveDocumentRootPath(strLocalURL);
            String whereClause = "local_url = ?";
            String[] whereArgs = {strLocalURL};
            fileCursor = SqlUtils.query("filedownload", new String[]{"status"}, whereClause, whereArgs, null, null, null);
            // Only the first matching row's status is read. The values come from the inserts above
            // and from setDownloadStatus.
            if (fileCursor.moveToFirst()) {
                downloadFileStatus = fileCursor.getString(0);
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  getDownloadStatus " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
        return downloadFileStatus;
    }

    /**
     * Looks up the first filedownload row for a server URL. The column entry
     * "id,update_oncomplete" becomes two columns once the names are joined into the SELECT, so the
     * cursor has five columns, read at indexes 0 to 4. local_url and object_id are returned under
     * the keys localurl and objectid.
     */
    public static JSONObject getDownloadedFileDetails(String strServerURL) {
        JSONObject jsonData = new JSONObject();
        Cursor fileCursor = null;
        try {
            String[] tableColumns = {"id,update_oncomplete", "type", "local_url", "object_id"};
            String whereClause = "server_url=?";
            String[] whereArgs = {strServerURL};

            fileCursor = SqlUtils.query("filedownload", tableColumns, whereClause, whereArgs, null, null, null);
            if (fileCursor.moveToFirst()) {
                jsonData.put("id", fileCursor.getString(0));
                jsonData.put("update_oncomplete", fileCursor.getString(1));
                jsonData.put("type", fileCursor.getString(2));
                jsonData.put("localurl", fileCursor.getString(3));
                jsonData.put("objectid", fileCursor.getString(4));


            }
        } catch (Exception ex) {
            logger.logError(" GetDownloadedFileDetails " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
        return jsonData;
    }

    /**
     * Matches local_url exactly as passed, without the root resolution that getDownloadStatus
     * applies, so callers pass the stored, resolved path. Returns "" when no row matches or the
     * query fails.
     */
    public static String getFileID(String strLocalURL) {
        Cursor fileCursor = null;
        try {

            String whereClause = "local_url=?";
            String[] whereArgs = {strLocalURL};
            fileCursor = SqlUtils.query("filedownload", new String[]{"id"}, whereClause, whereArgs, null, null, null);
            if (fileCursor.moveToFirst()) {
                String fileid = fileCursor.getString(0);
                fileCursor.close();
                return fileid;
            }
        } catch (Exception ex) {
            logger.logError("getFileID " + ex.getLocalizedMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
        return "";
    }

    /**
     * Progress for an ILT container is the share of its fileexpirytable rows at status '2', scaled
     * to 100. Three done out of four gives 0.75 and "75-100". With no rows the division is
     * 0.0/0.0, which is NaN, and Math.round(NaN) is 0, so the result is "0-100". "0-0" comes back
     * only when something throws.
     */
    public static String getILTDownloadFileProgress(String objectId, String strYoutubeId) {
        Cursor cursor = null;
        try {
            if (FileExpiryManager.isFileDownloaded(objectId, strYoutubeId))
                return "100-100";

            String strQuery = "select count(container_id)  from fileexpirytable where container_id=?";

            cursor = SqlUtils.rawQuery(strQuery, new String[]{objectId});

            double totalFiles = 0;
            if (cursor.moveToFirst())
                totalFiles = cursor.getInt(0);

            // The first cursor is closed before the variable is reused, because the finally block
            // can only reach the second one.
            if (!cursor.isClosed())
                cursor.close();

            strQuery = "select count(container_id) from fileexpirytable where status='2' and container_id=?";

            cursor = SqlUtils.rawQuery(strQuery, new String[]{objectId});

            double downloadedFiles = 0;
            if (cursor.moveToFirst())
                downloadedFiles = cursor.getInt(0);

            double percentage = (downloadedFiles / totalFiles);
            return Math.round(percentage * 100) + "-" + "100";

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("FileManager  getILTDownloadFileProgress " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return "0-0";
    }

    /**
     * Returns every stored local_url that has location as a whole path segment, so 42 matches a
     * path containing "/video/42/" but not "/video/420/". Characters % and _ in location act as
     * LIKE wildcards. An empty list comes back on failure.
     */
    public static ArrayList getLocalUrlsByFolder(String location) {
        ArrayList lstLocalURLs = new ArrayList();
        Cursor fileCursor = null;
        try {
            String whereClause = "local_url like ?";
            String[] whereArgs = {"%/" + location + "/%"};
            fileCursor = SqlUtils.query("filedownload", new String[]{"local_url"}, whereClause, whereArgs, null, null, null);
            if (fileCursor.moveToFirst()) {
                do {
                    lstLocalURLs.add(fileCursor.getString(0));
                }
                while (fileCursor.moveToNext());
            }
            if (!fileCursor.isClosed())
                fileCursor.close();
        } catch (Exception ex) {
            logger.logError(" Get local path failed " + ex.getMessage());
        } finally {
            if (fileCursor != null && !fileCursor.isClosed())
                fileCursor.close();
        }
        return lstLocalURLs;
    }

    /**
     * Makes the AES-128 key URI of an HLS playlist relative by keeping its path without the
     * leading slash, plus its query. The URI is taken as the quoted text in the second
     * comma-separated piece of the whole response, so it must follow the first comma. A URI with
     * path /keys/k1 and query t=9 becomes keys/k1?t=9, and every occurrence of the old URI text is
     * replaced.
     */
    public static String rewriteAesKeyUrl(String strResponse) {
        if (strResponse.contains("EXT-X-KEY:METHOD=AES-128")) {
            try {
                String temp = strResponse.split(",")[1];
                String strKeyUrl = temp.split("\"")[1];
                strKeyUrl = strKeyUrl.replace("\"", "");
                URL kUrl = new URL(strKeyUrl);
                String newKeyUrl = kUrl.getPath().substring(1) + (kUrl.getQuery() != null ? "?" + kUrl.getQuery() : "");
                strResponse = strResponse.replace(strKeyUrl, newKeyUrl);

            } catch (Exception ex) {
                // The playlist is returned unchanged if the key URL can't be parsed.
            }
        }
        return strResponse;
    }


    /**
     * For a playlist, progress is the number of entries in the playlist's folder set against the
     * value stored in its .len file, so 12 entries and a .len of 40 give "12-40". Every entry in
     * the folder is counted, including the playlist and its .len file when they are there. An
     * empty or missing length gives "0-0", and an exception gives "".
     */
    public static String getM3u8DownloadFileProgress(String strLocalURL) {
        String strFileProgress = "";
        String numOfTs = "0";
        try {
            String totalSizeStr = FileUtils.readFileToString(strLocalURL + ".len");
            if (totalSizeStr == null || totalSizeStr.length() == 0)
                return "0-0";

            String m3u8Path = strLocalURL;
            // The folder is found through the encoded path when CommonUtils reports that the path
            // needs encoding, while the .len file above is read from the path as given.
            if (CommonUtils.needsPathEncoding(strLocalURL))
                m3u8Path = FileUtils.encodePathForFile(strLocalURL);

            File file = new File(m3u8Path);
            String parentFolderPath = file.getParent();
            File parentFolder = new File(parentFolderPath);

            numOfTs = String.valueOf(parentFolder.listFiles().length);
            strFileProgress = numOfTs + "-" + totalSizeStr;
            return strFileProgress;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("FileManager  getM3u8DownloadFileProgress " + ex.getMessage());
            return "";
        }
    }

}
