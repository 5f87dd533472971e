/*
 * Keeps a per-form queue of downloads in the form table and of uploads in the formupload table,
 * and works through them over HTTP. Constructing a FormSync picks the table by whether baseUrl
 * contains the download type, and inserts a status 0 row when none exists; the static queueing
 * methods and batch loops rely on that side effect. downloadAllForms fetches each pending form,
 * writes the body to a file, hands it to PendingEventQueue with the static adaptiveMode, then
 * removes its rows. uploadAllForms posts registered files first, swaps their returned ids into the
 * stored data, then posts the data itself. Status strings are 0 queued, 1 in progress and 3 server
 * still processing.
 */
package app.form;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.FileUtils;
import app.LogHolder;
import app.config.Constants;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;
import app.db.DatabaseManager;
import app.db.SqlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormSync {

    /**
     * Prefix used in this class's own log messages.
     */
    private static String logTag = "Form";
    /**
     * Serializes downloadAllForms runs so two batch downloads never interleave; uploadAllForms
     * does not take this lock.
     */
    private static final Object lock = new Object();

    private static Logger log = LogHolder.getLogger().getLogger();

    /**
     * Set to "1" or "0" by downloadAllForms and read by saveFormData when enqueuing. It is static
     * and shared by all instances, so a download passes the mode of the most recent batch.
     */
    public static String adaptiveMode = "";
    /**
     * formId has no default and is set by each constructor. adaptive defaults to "", which is what
     * the two-argument constructor stores in a new download row.
     */
    public String formId, adaptive = "";
    /**
     * Callers pass a Constants.FormTypes value here; makeDbEntries only checks whether it contains
     * the download type to choose the table.
     */
    String baseUrl;
    private String className = FormSync.class.getSimpleName();



    /**
     * Initialize with form id and form type, creating the db entry if needed
     *
     */
    public FormSync(String formId, String baseUrl, String adaptive) {
        this.formId = formId;
        this.baseUrl = baseUrl;
        this.adaptive = adaptive;
        // The row insert happens here, so merely creating an instance can add a queue row.
        this.makeDbEntries();
    }

    /**
     * Initialize with form id and form type, creating the db entry if needed
     */
    public FormSync(String formId, String baseUrl) {
        this.formId = formId;
        this.baseUrl = baseUrl;
        // adaptive stays "", so a new download row made this way matches the adaptive = '' clause
        // of getFormsToBeDownloaded and not the adaptive query.
        this.makeDbEntries();
    }

    /**
     * Queue a form for download by storing its download url.
     */
    public static void downloadForm(String url, String formId) {
        try {
            // Construction ensures a form row exists, so setDownloadUrl has a row to update.
            FormSync form = new FormSync(formId, Constants.FormTypes.download);
            // form already downloaded or in download queue
            if (!form.getDownloadStatus().contains("1")) {
                // A status of "0" or "3" still lets the url be overwritten; only a status
                // containing "1" keeps the current url.
                form.setDownloadUrl(url);
            }
        } catch (Exception ex) {
            log.logError(logTag + " downloadForm" + ex.getLocalizedMessage());
        }
    }

    /**
     * Same as downloadForm but stores "1" or "0" in the adaptive column, which decides which
     * pending query picks the row. The flag is written only when the row is first created, so an
     * existing row keeps its earlier value.
     */
    public static void downloadFormWithAdaptive(String url, String formId, boolean adaptive) {
        try {
            FormSync form;
            if (adaptive)
                form = new FormSync(formId, Constants.FormTypes.download, "1");
            else
                form = new FormSync(formId, Constants.FormTypes.download, "0");
            // form already downloaded or in download queue
            if (!form.getDownloadStatus().contains("1")) {
                form.setDownloadUrl(url);
            }
        } catch (Exception ex) {
            log.logError(logTag + " downloadForm" + ex.getLocalizedMessage());
        }
    }

    /**
     * download all pending forms - send adaptive flag = true to download adaptive form only
     * if adaptive flag = false, normal form is downloaded
     */
    public static boolean downloadAllForms(boolean adaptive) {
        // Everything, including the early returns, runs while holding the lock.
        synchronized (lock) {
            boolean isStarted = false;
            try {
                ArrayList<String> formIDs;
                // adaptiveMode is set before the empty-list and network checks, so it changes even
                // when nothing is downloaded.
                if (adaptive) {
                    formIDs = getAdaptiveFormsToDownload();
                    adaptiveMode = "1";
                } else {
                    formIDs = getFormsToBeDownloaded();
                    adaptiveMode = "0";
                }

                // An empty queue returns false before the network check, so no network lookup is
                // needed then.
                if (formIDs.size() == 0) {
                    return isStarted;
                }
                if (!LogHolder.getLogger().getDeviceInfo().isNetworkAvailable()) {
                    return isStarted;
                }

                for (String formId : formIDs) {
                    // A stop request or a pending database ends the batch with false even if
                    // earlier forms were handled; the rest stay queued for a later run.
                    if (Constants.AppEnvFlags.stopRequested)
                        return false;

                    if (DatabaseManager.getInstance().isCurrentDbPending())
                        return false;
                    // The id was just read from the form table, so makeDbEntries finds the row and
                    // inserts nothing.
                    FormSync form = new FormSync(formId, Constants.FormTypes.download);
                    // entries with this prefix are removed instead of downloaded
                    if (formId.startsWith("s3_upload_")) {
                        form.deleteForm();
                    } else {
                        form.downloadFormContent();
                    }
                    // Set after each handled form whether or not downloadFormContent succeeded, so
                    // true means at least one form was attempted.
                    isStarted = true;

                }
            } catch (Exception ex) {
                LogHolder.getLogger().getLogger().logError("downloadForm " + ex.getMessage());
            }
            return isStarted;
        }
    }

    /**
     * Ids of adaptive download rows at status 0 or 1, so rows at status 3 are skipped. Returns an
     * empty list when a stop is requested or the query fails before reading.
     */
    public static ArrayList getAdaptiveFormsToDownload() {
        ArrayList<String> formIdList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (Constants.AppEnvFlags.stopRequested)
                return new ArrayList<String>();

            String where = " (status = ? OR status = ?) and  adaptive = '1' ";
            cursor = SqlUtils.query("form", new String[]{"form_id"},
                    where,
                    new String[]{"0", "1"}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    formIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            log.logError(" getFormsToBeDownloded " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return formIdList;
    }

    /**
     * Collect ids of upload entries with status 0/1 into arraylist
     */
    public static ArrayList getFormsToBeUploaded() {
        // Unlike the download queries this one does not check the stop flag. On an error it
        // returns whatever ids were read before the failure.
        ArrayList<String> formIdList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = SqlUtils.query("formupload", new String[]{"form_id"},
                    "status = ? or status = ? ",
                    new String[]{"0", "1"}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    formIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            log.logError(" getAllFormsToBeUploded " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return formIdList;
    }

    /**
     * Collect ids of non adaptive forms with status 0/1 into arraylist
     */
    public static ArrayList getFormsToBeDownloaded() {
        // Status 1 rows are included, so a download left in progress, for example after a server
        // error response, is tried again on the next run.
        ArrayList<String> formIdList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            if (Constants.AppEnvFlags.stopRequested)
                return new ArrayList<String>();

            // Only rows whose adaptive is '0', '' or null and whose status is 0 or 1.
            String where = " (adaptive = '0' OR adaptive = '' OR adaptive IS NULL) AND (status = ? OR status = ?)";
            cursor = SqlUtils.query("form", new String[]{"form_id"},
                    where,
                    new String[]{"0", "1"}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    formIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            log.logError(" getFormsToBeDownloded " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return formIdList;
    }

    /**
     * Create entry in download or upload table if no record exists yet
     */
    private void makeDbEntries() {

        // A baseUrl containing the download type maps to the form table, anything else to
        // formupload.
        Cursor cursor = null;
        String table;
        try {
            if (this.baseUrl.contains(Constants.FormTypes.download))
                table = "form";
            else
                table = "formupload";

            cursor = SqlUtils.query(table, new String[]{"form_id"},
                    "form_id = ?",
                    new String[]{formId}, null, null, null);
            // An existing row is reused untouched; its status, url and adaptive value are not
            // reset.
            if (cursor.moveToFirst()) {
                formId = cursor.getString(0);
                cursor.close();
            } else {
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("form_id", this.formId);
                // New rows start at status 0, which every pending-list query includes.
                values.put("status", "0");
                // Only the download table has an adaptive column; with it an upload row isn't made.
                if (table.equals("form"))
                    values.put("Adaptive", this.adaptive);
                SqlUtils.insertSafe(table, null, values);

            }
        } catch (Exception e) {
            log.logError(logTag + " makeDbEntries Exception " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * key has the form formId##field as built in saveFormData. keys[1] names the field in the
     * stored data JSON that gets the server's file id, and keys[0] selects the row. Example: key
     * "42##photo" with id "7" sets photo to "7" on the row with form_id 42. Nothing is written
     * when this form has no upload row at status 0 or 1.
     */
    private void setFileIds(String key, String id) {
        try {

            JSONObject jsonObject = getUploadDetails();
            if (jsonObject != null) {
                String[] keys = key.split("##");
                // The data column holds the form JSON as a string, so it is parsed, changed and
                // serialized back.
                JSONObject temp = new JSONObject(jsonObject.getString("data"));
                temp.remove(keys[1]);
                temp.put(keys[1], id);
                ContentValues values = new ContentValues();
                values.put("data", temp.toString());
                SqlUtils.updateSafe("formupload", values, " form_id = ? ", new String[]{keys[0]});
            }
        } catch (Exception e) {
            log.logError("set file ids " + e.getMessage());
        }


    }

    /**
     * Store upload url and data of a form unless it is already being uploaded.
     */
    public static void uploadForm(String url, String formId, String data) {
        // Construction with the upload type creates a formupload row at status 0 if none exists.
        FormSync form = new FormSync(formId, Constants.FormTypes.upload);
        // form already submitted or in upload queue
        if (!form.getUploadStatus().contains("1")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("data", data);
                // FORMUPLOAD selects the upload branch of saveFormData; its boolean result is not
                // used here.
                form.saveFormData(jsonObject,"FORMUPLOAD");
            } catch (Exception ex) {
                log.logError(logTag + " uploadForm" + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Upload all pending forms.
     * Returns false if there is nothing to upload, syncing is stopped or an error occurs.
     */
    public static boolean uploadAllForms() {

        boolean isStarted = false;
        try {

            // Ids come from formupload rows at status 0 or 1.
            ArrayList<String> formIDs = getFormsToBeUploaded();
            if (formIDs.size() == 0) {
                return isStarted;
            }

            if (Constants.AppEnvFlags.stopRequested)
                return isStarted;
            for (String formId : formIDs) {
                if (Constants.AppEnvFlags.stopRequested)
                    return false;

                // The row already exists, so no insert happens.
                FormSync form = new FormSync(formId, Constants.FormTypes.upload);
                // A failed upload keeps its row, so the form is retried on the next call.
                if (form.completeFileUpload()) {
                    log.logError(form.formId + " form uploaded successfully");
                }
                // True once any form was attempted, not only when one succeeded.
                isStarted = true;
            }

        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("uploadForm " + ex.getMessage());
            return false;
        }
        return isStarted;
    }

    /**
     * Upload form data to server
     */
    private HttpResult uploadFormData() {
        // An unset result comes back when there is no pending upload row or the request throws, so
        // a STATUS_OK check treats both as failure.
        HttpResult httpResult = HttpResult.unsetResult();
        try {
            JSONObject jsonObject = getUploadDetails();
            if (jsonObject == null)
                return httpResult;
            String url = jsonObject.getString("url");
            HttpHelper httpHelper = new HttpHelper();
            // The stored data string is posted as-is to the stored url.
            httpResult = httpHelper.postRequest(url, jsonObject.getString("data"));
        } catch (Exception ex) {
            log.logError("uploadFormData failed " + ex.getMessage());
        }
        return httpResult;
    }

    /**
     * Delete the form entries from the download and upload tables
     */
    public void deleteForm() {
        try {
            // Both rows for this id are removed whichever table the instance was built for; this
            // is how a finished download or upload leaves the queue.
            SqlUtils.delete("form", "form_id = ?", new String[]{formId});
            SqlUtils.delete("formupload", "form_id = ?", new String[]{formId});
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("deleteForm " + e.getMessage());
        }

    }

    /**
     * Download/refresh a form here
     */
    public boolean downloadFormContent() {
        // set status to processing
        setDownloadStatus("1");
        boolean isDownloaded = false;
        try {
            HttpHelper requestHelper = new HttpHelper();
            // Status was set to 1 before this request, so a run that stops midway leaves a row the
            // pending queries still return.
            HttpResult httpResult = requestHelper.getRequest(getDownloadUrl());
            if (httpResult.getStatusCode() == HttpResult.STATUS_OK) {
                try {
                    String jsonString = httpResult.getMessage();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", jsonString);
                    // saveFormData reads the download url from the row, so it must run before
                    // deleteForm removes it. If saving fails, the row stays at status 1 and is
                    // retried.
                    if (!saveFormData(jsonObject,"FORMDOWNLOAD"))
                        return false;
                    deleteForm();
                    isDownloaded = true;
                } catch (Exception ex) {
                    log.logError("downlaod form failed " + ex.getMessage());
                }

            } else if (httpResult.getStatusCode() == HttpResult.STATUS_CREATED) {
                log.logError(" Processing " + formId);
                // Status 3 drops the form out of both pending download queries.
                setDownloadStatus("3");
            } else if (
                    (httpResult.getStatusCode() >= HttpResult.STATUS_BAD_REQUEST)
                    &&
                            (httpResult.getStatusCode() < HttpResult.STATUS_SERVER_ERROR)
                    ) {
                log.logError(" Deleted form " + formId);
                // A response from STATUS_BAD_REQUEST up to, but not including, STATUS_SERVER_ERROR
                // removes the form. Any other status leaves it at 1 for a retry.
                deleteForm();
            }
        } catch (Exception e) {
            log.logError(" Exception in download form Deleted form " + getDownloadUrl());
            // Any exception, including one thrown by the request itself, removes the form.
            deleteForm();
        }
        return isDownloaded;
    }

    /**
     * Returns the stored download status of this form, or an empty string
     */
    public String getDownloadStatus() {
        // Empty when no row matches or the query fails, so a contains("1") check treats both as
        // not in progress.
        String downloadStatus = "";
        Cursor cursor = null;
        try {
            cursor = SqlUtils.query("form", new String[]{"status"},
                    " form_id=? ",
                    new String[]{formId}, null, null, null);
            if (cursor.moveToFirst()) {
                downloadStatus = cursor.getString(0);
            }
        } catch (Exception e) {
            log.logError(logTag + " getDownloadStatus " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadStatus;
    }

    /**
     * Returns the stored download url of this form, or an empty string
     */
    public String getDownloadUrl() {
        // Empty when the row is missing or the query fails.
        String downloadUrl = "";
        Cursor cursor = null;
        try {
            cursor = SqlUtils.query("form", new String[]{"url"},
                    " form_id=? ",
                    new String[]{formId}, null, null, null);
            if (cursor.moveToFirst()) {
                downloadUrl = cursor.getString(0);
            }
        } catch (Exception e) {
            log.logError(logTag + " getDownloadUrl " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return downloadUrl;
    }

    /**
     * Returns url and data of a pending upload, or null
     */
    public JSONObject getUploadDetails() {
        JSONObject details = null;
        Cursor cursor = null;
        try {
            // Only rows at status 0 or 1 count; any other status gives null, just like a missing
            // row.
            cursor = SqlUtils.query("formupload", new String[]{"url", "data"}, "form_id = ? and (status = ? or status = ? )",
                    new String[]{formId, "0", "1"}, null, null, null);
            if (cursor.moveToFirst()) {
                details = new JSONObject();
                details.put("url", cursor.getString(0));
                details.put("data", cursor.getString(1));
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(className + " getUploadDetails " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return details;
    }

    /**
     * Returns the stored upload status of this form, or null
     */
    public String getUploadStatus() {
        // null both for a missing row and for a query failure, unlike the download getters, which
        // return "".
        String status = null;
        Cursor cursor = null;
        try {

            cursor = SqlUtils.query("formupload", new String[]{"status"},
                    "form_id= ? ",
                    new String[]{formId}, null, null, null);
            if (cursor.moveToFirst()) {
                status = cursor.getString(0);
                cursor.close();
            }
            // The cursor may already be closed above; this check and the finally block only close
            // it if it is still open.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("getUploadStatus " + ex.getMessage());
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * FORMDOWNLOAD writes the content to a file and enqueues it. Any other type stores url and
     * data on the upload row and registers its file fields. Returns true only when a downloaded
     * form was written and enqueued.
     */
    public boolean saveFormData(JSONObject jsonObject, String type) {
        try {

            if (type.contains("FORMDOWNLOAD")) {
                Calendar cal = Calendar.getInstance();
                // The file name is the current time in milliseconds plus .txt, under the forms
                // directory.
                String fileUrl = Constants.StorageLocations.formsDirectory() + "/" + String.valueOf(cal.getTimeInMillis()) + ".txt";
                boolean mkdir = FileUtils.createParentDirectories(fileUrl);
                if (mkdir) {
                    boolean create = FileUtils.createFile(fileUrl);
                    if (create) {
                        // The body is trimmed and written with append false, so it replaces any
                        // existing content.
                        boolean write = FileUtils.writeStringToFile(fileUrl, jsonObject.getString("data").trim(), false);
                        if (write) {
                            String formId =  this.formId;
                            // Enqueued with the url still stored on the form row and the static
                            // adaptiveMode from the latest downloadAllForms call.
                            PendingEventQueue.enqueue(getDownloadUrl(), formId, type, fileUrl,adaptiveMode);
                            return true;
                        } else
                            log.logError(logTag + " Write file failed ");

                    } else
                        log.logError(logTag + " File creation failed ");

                } else
                    log.logError(logTag + " DIR creation failed ");

            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", jsonObject.getString("url"));
                contentValues.put("data", jsonObject.getString("data"));

                // Only url and data change; the row's status stays as it was.
                SqlUtils.updateSafe("formupload", contentValues, "form_id = ?", new String[]{formId});
                contentValues.clear();
                JSONObject temp = new JSONObject(jsonObject.getString("data"));

                Iterator<String> it = temp.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // A value containing "file##" marks a file field and is split on "##".
                    // Example: "file##a##b" gives parts file, a and b, and is registered under key
                    // formId##field.
                    if (temp.getString(k).contains("file##")) {
                        String fileKey = formId + "##" + k;
                        String[] file = temp.getString(k).split("##");
                        // A file value with fewer than three parts stops the scan, leaving later
                        // file fields unregistered.
                        if (file.length > 2) {
                            FileManager.setAsUploadFile(file[1],file[2],fileKey);
                        } else
                            return false;

                    }
                }
            }

        } catch (Exception ex) {
            log.logError(" save form data failed " + ex.getMessage());
        }
        // Reached by every upload-branch call and every failed download step, so the upload branch
        // always returns false.
        return false;
    }

    /**
     * Sets download status of given form
     * - 0 for no download-process started for the form
     * - 1 for downloading is in progress
     * - 3 while the server is still processing the form
     */
    public void setDownloadStatus(String downloadStatus) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", downloadStatus);
            // Nothing is written when no form row has this id.
            SqlUtils.updateSafe("form", contentValues, "form_id = ?", new String[]{formId});
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("setDownloadStatus status" + downloadStatus + " Error: " + e.getMessage());
        }
    }

    /**
     * sets download url update
     */
    public void setDownloadUrl(String downloadUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", downloadUrl);
        // Unlike the other setters, failures here are not caught and reach the caller.
        SqlUtils.updateSafe("form", contentValues, " form_id = ? ", new String[]{this.formId});
    }

    /**
     * Posts files first and sends the form data only if uploadFiles returns true. The rows are
     * deleted only after the data post returns STATUS_OK.
     */
    public boolean completeFileUpload() {

        boolean isUploaded = false;
        try {
            if (uploadFiles()) {
                if (uploadFormData().getStatusCode() == HttpResult.STATUS_OK) {
                    String message = null;
                    try {
                        // notification_message is read from the stored data before deleteForm
                        // removes the row; a missing key just skips the notification.
                        JSONObject jsonObject = new JSONObject(getUploadDetails().getString("data"));
                        message = jsonObject.getString("notification_message");
                    } catch (Exception ex) {
                        log.logError("no notification is set for file upload");
                    }
                    if (message != null) {
                        // The stored upload url is passed as the second argument and an empty
                        // string as the third.
                        LogHolder.getLogger().getDeviceInfo().showNotification(message, getUploadDetails().getString("url"), "");
                    }
                    isUploaded = true;
                    deleteForm();
                    log.logError("all file upload done");
                }
            }
        } catch (Exception e) {
            log.logError("upload file failed" + e.getMessage());
        }

        return isUploaded;

    }

    /**
     * True when no files are registered for this form. Otherwise it is true if at least one entry
     * was not a failed send; an exception stops the loop and keeps the value reached so far.
     * Example: if the first of two uploads fails and the second succeeds, the result is true.
     */
    public boolean uploadFiles() {
        boolean isUploaded = false;
        try {
            JSONArray filesArray = FileManager.getAllFilesToBeUploaded(formId);
            // With no registered files there is nothing to send first, so the form data is posted.
            if (filesArray.length() == 0)
                return true;

            for (int t = 0; t < filesArray.length(); t++) {
                JSONObject jsonObject = (JSONObject) filesArray.get(t);
                String serverUrl = jsonObject.getString("server_url");
                String localUrl = jsonObject.getString("local_url");
                String fileId = jsonObject.getString("id");
                String fileKey = jsonObject.getString("upload_id");

                    // Entries whose upload_id does not contain this form id, or whose local file
                    // is missing, are not sent.
                    if (fileKey.contains(formId) && FileManager.fileExists(localUrl)) {
                        // Marked 1 before sending; a failed send leaves it at 1.
                        FileManager.setUploadStatus(fileId,"1");
                        HttpResult httpResult = FileManager.fetchResponse(serverUrl,localUrl);
                        if (httpResult.getStatusCode() == HttpResult.STATUS_OK) {
                            JSONArray jsonArray = new JSONArray(httpResult.getMessage());
                            // The response is a JSON array; the fid of its first object becomes
                            // this field's value in the stored form data.
                            String id = jsonArray.getJSONObject(0).getString("fid");
                            setFileIds(fileKey, id);
                            // Local copies are kept for forms whose id contains the first
                            // keepFilesFormIds entry.
                            if (!formId.contains(Constants.FormTypes.keepFilesFormIds[0]))
                                FileManager.deleteFile(localUrl);
                            log.logError(logTag + " " + serverUrl + " file uploaded successfully fro the form id -" + formId);
                        } else {
                            log.logError(logTag + " " + serverUrl + " file uplaod failed");
                            continue;
                        }
                    }
                    // a failed upload skips this, every other entry counts as done
                    isUploaded = true;

            }

        } catch (Exception e) {
            log.logError(logTag + "upload file failed" + e.getMessage());

        }

        return isUploaded;
    }
}
