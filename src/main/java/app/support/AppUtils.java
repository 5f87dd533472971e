/*
 * Static Android helpers that build email intents with files attached through FileProvider, post a
 * download notification and repeating quiz reminders, turn content and document URIs into file
 * paths or copy them into the temp directory, back up the log file and preferences, add a
 * timestamp and MD5 mac to URLs, and read, rotate or encode images. Most helpers take the context
 * from CoreApplication and report failures to the shared logger instead of throwing. Quiz reminder
 * counts and times persist as JSON in the "offline_quiz_submit_timer" preference. resolveFilePath
 * falls back first to getPathFromUri, then to copyUriToLocalFile.
 */
package app.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.common.StringResources;

import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;

import app.db.DatabaseManager;
import app.form.ContentStore;
import app.photo.PhotoPicker;
import app.FileUtils;
import app.LogHolder;

import device.StorageStats;
import crypto.CryptoUtils;
import notify.NotificationHelper;
import sync.ContentSyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract with only static members, so callers use it through the class name and never
 * make an instance.
 */
public abstract class AppUtils {

    /**
     * Put in front of several log messages so their source can be found in the log.
     */
    private static final String logTag = "i";
    /**
     * Taken once when the class loads; appendAuthParams, getTempFile and rotateImage log through
     * it, while most other methods fetch the logger again on each call.
     */
    private static Logger logger = LogHolder.getLogger().getLogger();
    private static AppConfig prefs = AppConfig.getInstance();



    /**
     * Opens a chooser for any app that accepts message/rfc822 with several attachments; the device
     * report from buildDeviceDetails goes after the body. Each path becomes a FileProvider URI
     * whose authority is the bare package name, so a path outside the provider's configured roots
     * throws and only a log line results.
     */
    public static void sendMultipleEmail(String[] to, String subject, String filePath[], String body) {
        try {
            body = body + "\n\n\n" + buildDeviceDetails();
            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Needed because the application context, not an activity, starts the chooser.
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, to);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            ArrayList uris = new ArrayList();
            for (String sfile : filePath) {
                File file = new File(sfile);
                Uri uri = FileProvider.getUriForFile(CoreApplication.getAppContext(),
                        CoreApplication.getAppContext().getPackageName(), file);
                uris.add(uri);
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            email.putExtra(Intent.EXTRA_TEXT, body);
            Intent intent = Intent.createChooser(email, "Report Issue");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CoreApplication.getAppContext().startActivity(intent);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("database Dump creation Fialed "+ e.getMessage());
        }
    }

    /**
     * Uses ACTION_SENDTO with a mailto: URI so only email clients appear, unlike
     * sendMultipleEmail. The FileProvider authority here is the package name plus ".fileprovider".
     * Paths that do not exist are skipped silently, and a null or empty array sends the mail with
     * no attachments.
     */
    public static void sendEmail(String[] to,String subject, String[] filePaths, String body) {
        try {
            body = body + "\n\n\n" + buildDeviceDetails();
            Context context = CoreApplication.getAppContext();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            if (filePaths != null && filePaths.length > 0) {
                ArrayList<Uri> fileUris = new ArrayList<>();
                for (String filePath : filePaths) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        Uri uri = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".fileprovider", file);
                        fileUris.add(uri);
                    }
                }
                // The URIs also go into ClipData because the read grant flag applies to the
                // intent's data and clip URIs; with only EXTRA_STREAM the receiving app might not
                // get read access to every file.
                if(!fileUris.isEmpty()) {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    ClipData clipData = ClipData.newRawUri("", fileUris.get(0));
                    for (int i = 1; i < fileUris.size(); i++) {
                        clipData.addItem(new ClipData.Item(fileUris.get(i)));
                    }
                    emailIntent.setClipData(clipData);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            Intent chooser = Intent.createChooser(emailIntent, "Send Email");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Email sending failed: " + e.getMessage());
        }
    }

    /**
     * Posts a low-importance notification whose tap opens the file with ACTION_VIEW, using the
     * MIME type looked up for the "pdf" extension whatever the file's real type. Any exception is
     * swallowed, so nothing is shown and the caller is not told.
     */
    public static void showDownloadNotification(Context ctx, File file, String title) {
        Intent intent;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName(), file), MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Request code 1 with FLAG_CANCEL_CURRENT means each new call cancels the
            // PendingIntent made for the previous download notification.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "1");
            builder.setContentTitle(title).setSmallIcon(CoreApplication.getNotifIcon()).setContentIntent(pIntent).setAutoCancel(true);

            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channel "1" must exist before the notification is posted; creating a channel that
            // already exists just keeps the existing one, so repeated calls do no harm.
            NotificationChannel notificationChannel = new NotificationChannel("1", "Download", importance);
            builder.setChannelId("1");
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.createNotificationChannel(notificationChannel);

            // A random id keeps each download in its own notification instead of replacing the
            // last one.
            Random mNotificationId = new Random();
            notificationManager.notify(mNotificationId.nextInt(), builder.build());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Reads the offline quiz JSON and, for each evaluated quiz, may post a reminder while the user
     * has notifications enabled. A reminder is shown only when the quiz details have quiz_always
     * "0", type "certificate" and quiz_template 2, at most three times per quiz and no sooner than
     * five minutes after the last one. The stored state maps each nid to an object holding its own
     * count under the nid key and the last time shown, in seconds, under
     * "quiz_notification_shown_ts".
     */
    public static void showPendingQuizNotifications() {
        try {
            String clientName = AppConfig.getInstance().getValue("client_name");
            String quizVal = ContentSyncManager.getOfflineQuizData();
            Context context = CoreApplication.getAppContext();
            // A null value from getOfflineQuizData throws here and lands in the outer catch, which
            // only logs.
            if (quizVal.length() > 0) {
                JSONObject object = new JSONObject(quizVal);
                if (object.getJSONArray("quiz").length() > 0) {
                    JSONArray quizArray = object.getJSONArray("quiz");
                    LogHolder.getLogger().getLogger().logError(System.currentTimeMillis() + " " + "temp_quiz: " + quizArray.length());
                    if (quizArray.length() > 0) {
                        JSONObject timerObj;
                        String object1 = LogHolder.getLogger().getPreferences().getString("offline_quiz_submit_timer");
                        if (CommonUtils.isNullOrEmptyValue(object1))
                            timerObj = new JSONObject();
                        else
                            timerObj = new JSONObject(object1);
                        for (int i = 0; i < quizArray.length(); i++) {
                            // Each quiz gets its own try, so a missing field or unparsable detail
                            // JSON skips that quiz without stopping the loop.
                            try {
                                JSONObject jsonObject = quizArray.getJSONObject(i);
                                String is_evaluated = jsonObject.getString("is_evaluated");
                                JSONObject nidObject = new JSONObject();
                                if (is_evaluated.equals("1") && !LogHolder.getLogger().getDeviceInfo().isNotificationDisabled()) {
                                    String nid = jsonObject.getString("nid");
                                    String shownObjStr = "quiz_notification_shown_ts";

                                    // With no stored entry for this nid, the time stays 0 and the
                                    // count stays 0, so the gap passed to getMinutesDifference is
                                    // measured from 0.
                                    long receivedTs = 0;
                                    if (timerObj.has(nid)) {
                                        nidObject = timerObj.getJSONObject(nid);
                                        receivedTs = nidObject.getLong(shownObjStr);
                                    }

                                    long compareInMins = CommonUtils.getMinutesDifference(receivedTs, CommonUtils.getNowSeconds());
                                    int shownCount = nidObject.has(nid) ? nidObject.getInt(nid) : 0;

                                    String quizResp = ContentStore.getQuizDetails(nid);
                                    JSONObject objQuiz = new JSONObject(quizResp);

                                    String quizTitle = objQuiz.getString("title");
                                    String quiz_always = objQuiz.has("quiz_always") ? objQuiz.getString("quiz_always") : "";
                                    String type = objQuiz.has("type") ? objQuiz.getString("type") : "";
                                    String message = context.getResources().getString(StringResources.quiz_message, clientName);
                                    // A missing quiz_template counts as 0; a value that is not an
                                    // integer throws NumberFormatException and the per-quiz catch
                                    // skips this quiz.
                                    int quiz_template = Integer.parseInt(objQuiz.has("quiz_template") ? objQuiz.getString("quiz_template") : "0");

                                    // Example: a certificate quiz shown twice, last shown 6
                                    // minutes ago, passes (2 < 3, 6 >= 5); the count becomes 3, so
                                    // the next run skips it for good.
                                    if (quiz_always.equalsIgnoreCase("0") && type.equalsIgnoreCase("certificate") && shownCount < 3 && compareInMins >= 5 && quiz_template == 2) {
                                        //prevent dynamic notification for certificate if limit crossed
                                        NotificationHelper.show(context, quizTitle, message, null, 0, "");

                                        nidObject.put(nid, shownCount + 1);
                                        nidObject.put(shownObjStr, CommonUtils.getNowSeconds());

                                        timerObj.put(nid, nidObject);
                                        // The whole map is saved after each reminder, so the
                                        // counts survive even if a later quiz in the loop fails.
                                        LogHolder.getLogger().getPreferences().putString("offline_quiz_submit_timer", timerObj.toString());
                                    }

                                }
                            } catch (Exception e) {
                                LogHolder.getLogger().getLogger().logError(logTag + "\n showQuizSubmitNotification = " + e.getLocalizedMessage());
                            }
                        }
                    }
                } else {
                    LogHolder.getLogger().getLogger().logError(logTag + " uploadQuizToServer quiz arr len is 0");
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " uploadQuizToServer quiz arr len is 0");
        }
    }

    /**
     * Starts the camera-only picker if the device reports a camera, otherwise shows a short toast;
     * fName is not read.
     */
    public static void takePhoto(String fName)
    {try {
        if (CoreApplication.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            PhotoPicker.getInstance().pickFrom(PhotoPicker.Source.CAMERA_ONLY);
        } else {
            Toast.makeText(CoreApplication.getAppContext().getApplicationContext(), "You cannot take a photo ", Toast.LENGTH_SHORT).show();
        }
    } catch (Exception e) {
        LogHolder.getLogger().getLogger().logError("Exception in take photo = " + e.getMessage());
    }
    }

    /**
     * Posts to the browser shell activity's UI thread so the Handler made there binds to the main
     * looper. The Timer then runs on its own thread every 2 minutes from the first moment, and
     * each tick posts showPendingQuizNotifications back to the main thread. Each call starts one
     * more timer.
     */
    public static void scheduleQuizNotifications() {
        try {
            BrowserShell.getBorwserShellActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    Timer timer = new Timer();
                    TimerTask doAsynchronousTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {

                                    try {
                                        showPendingQuizNotifications();

                                    } catch (Exception e) {
                                        // Builds a string and drops it; exceptions from the
                                        // reminder pass are not logged here.
                                        new StringBuilder().append(" exception").append(e.getMessage());
                                    }
                                }
                            });
                        }
                    };
                    timer.schedule(doAsynchronousTask, 0, 2 * 60 * 1000); //2 min
                }
            });
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " showNotification " + e.getMessage());
        }
    }

    /**
     * Loads the image through MediaStore, compresses it as JPEG at quality 10 to keep the output
     * small, and Base64-encodes it with the DEFAULT flag, which puts line breaks in the text.
     * Returns "" when the file cannot be read or decoded.
     */
    public static String convertImageToBase64(String imgPath) {

        String encodedImage = "";

        try {
            File file = new File(imgPath); //Create file
            Bitmap bmp = MediaStore.Images.Media.getBitmap(CoreApplication.getAppContext().getContentResolver(), Uri.fromFile(file));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 10, baos);
            byte[] b = baos.toByteArray();

            encodedImage = "data:image/png;base64," + Base64.encodeToString(b, Base64.DEFAULT);

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("convertDataToBase64  " + e.getMessage());
        }

        return encodedImage;
    }

    /**
     * Streams the content behind the URI into newFile. If the resolver gives no stream it returns
     * before creating the file; only IOException is caught, so other exceptions from the resolver,
     * such as a SecurityException, reach the caller.
     */
    public static void copyUriToFile(Context context, Uri uri, File newFile) {
        try {
            InputStream iStream = context.getContentResolver().openInputStream(uri);
            if (iStream == null) return;
            OutputStream oStream = new FileOutputStream(newFile);
            android.os.FileUtils.copy(iStream, oStream);
            iStream.close();
            oStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies log.txt from the log directory into the database directory. dbDirectory is joined
     * without a separator, so it has to end with one; failures are swallowed.
     */
    public static void backupLogFile() {
        try {
                String dbFilePath = Constants.StorageLocations.getLogDirectory() + File.separator + "log.txt";
                String dbFilePath2 = DatabaseManager.dbDirectory + "log.txt";
                File dbFilePath1 = new File(dbFilePath);
                File dbFilePath3 = new File(dbFilePath2);
                FileUtils.copy(dbFilePath1, dbFilePath3);
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Dumps the app's default SharedPreferences file (package name plus "_preferences") into
     * preferences.txt in the database directory as one JSON object, overwriting what was there.
     * Entries are added only when createFile reports true; otherwise "{}" is written.
     */
    public static void backupPreferences() {
        try {
            String fileName = DatabaseManager.dbDirectory + "preferences.txt";
            FileUtils.createParentDirectories(fileName);
            JSONObject jsonObject = new JSONObject();
            SharedPreferences pref = CoreApplication.getAppContext().getSharedPreferences(CoreApplication.getAppContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            Map<String, ?> prefs = pref.getAll();
            boolean result = FileUtils.createFile(fileName);
            if (result) {
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            FileUtils.writeStringToFile(fileName, jsonObject.toString(), false);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static String appendAuthParams(String urlLink) {
        String path;
        String strTimeStamp;
        String strHash;
        String genratedUrl;
        try {

            URL url = new URL(urlLink);
            path = url.getPath();
            strTimeStamp = CryptoUtils.getSalt();
            long i = CommonUtils.getNowSeconds();
            String data = path + "?ts=" + i + "&mac=" + strTimeStamp;
            strHash = CommonUtils.md5Hex(data);
            // An existing query string is checked so the new parameters join it with "&" rather
            // than starting a second "?".
            if (urlLink.contains("?")) {
                genratedUrl = urlLink + "&ts=" + i + "&mac=" + strHash;
            } else {
                genratedUrl = urlLink + "?ts=" + i + "&mac=" + strHash;
            }
        } catch (Exception e) {
            logger.logError("generateAuthURL " + e.toString());
            genratedUrl = urlLink;
        }
        return genratedUrl;
    }

    /**
     * Makes a GET request to the ratings endpoint on the calling thread and expects a JSON array
     * whose first object holds "app_ratings"; that value is returned as text through
     * String.valueOf. A non-OK status or any parse or network error yields "".
     */
    public static String getAppRatings() {
        String rateResponse = "";
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpResult httpResult = httpHelper.getRequest(Constants.ApiEndpoints.APP_RATINGS);
            if (httpResult.getStatusCode() == HttpResult.STATUS_OK) {
                rateResponse = String.valueOf(new JSONArray(httpResult.getMessage()).getJSONObject(0).get("app_ratings"));
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return rateResponse;
    }

    /**
     * Only builds the path in the public Downloads directory with a generated name and ".pdf"; no
     * file is created. Returns null if building the path throws.
     */
    public static String getPdfDownloadPath() {
        try {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + CommonUtils.generateFileName() + ".pdf").getAbsolutePath();
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Copies only String and Boolean values; numbers, nested objects, arrays and JSON null are
     * dropped. Example: {"a":"x","b":true,"c":5} gives a Bundle with a and b only. A failure
     * partway returns what was copied so far.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);

                if (value instanceof String) {
                    // put String
                    bundle.putString(key, jsonObject.getString(key));
                } else if (value instanceof Boolean) {
                    // put Boolean
                    bundle.putBoolean(key, jsonObject.getBoolean(key));
                }
            }

        } catch (Exception e) {
            e.getMessage();
        }

        return bundle;
    }

    /**
     * Returns DISPLAY_NAME from the first row the resolver returns, or null when there is no row
     * or the query fails; the finally block closes the cursor on every path.
     */
    private static String getDisplayName(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds the plain-text device report added to outgoing emails: locale, app version and
     * package, model, Android release, brand and internal memory figures.
     */
    public static StringBuffer buildDeviceDetails() {
        StringBuffer textToWrite = new StringBuffer();
        Context context = CoreApplication.getAppContext();

        textToWrite.append("********** Device details **********");
        textToWrite.append('\n');

        textToWrite.append("Locale: ");
        textToWrite.append(java.util.Locale.getDefault());
        textToWrite.append('\n');

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            textToWrite.append("App Version: ");
            textToWrite.append(pi.versionName);
            textToWrite.append('\n');

            textToWrite.append("Package: ");
            textToWrite.append(pi.packageName);
            textToWrite.append('\n');
        } catch (Exception e) {
            // This branch ends without a newline, so "Phone Model" continues on the same line.
            textToWrite.append("Could not get Version information for ");
            textToWrite.append(context.getPackageName());
        }
        textToWrite.append("Phone Model ");
        textToWrite.append(Build.MODEL);
        textToWrite.append('\n');

        textToWrite.append("Android Version : ");
        textToWrite.append(Build.VERSION.RELEASE);
        textToWrite.append('\n');

        textToWrite.append("Brand: ");
        textToWrite.append(Build.BRAND);
        textToWrite.append('\n');

        textToWrite.append("Model: ");
        textToWrite.append(Build.MODEL);
        textToWrite.append('\n');

        textToWrite.append("Total Internal memory: ");
        textToWrite.append(StorageStats.getTotalInternalMemory());
        textToWrite.append('\n');

        textToWrite.append("Available Internal memory: ");
        textToWrite.append(StorageStats.getAvailableInternalMemory());
        textToWrite.append('\n');

        return textToWrite;
    }

    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) return null;
        String path = uri.getPath();
        int lastIndex = path.lastIndexOf('/');
        return lastIndex != -1 ? path.substring(lastIndex + 1) : null;
    }


    /**
     * Copies the URI's content into the temp directory under the last path segment's name and
     * returns the absolute path. The path is returned even if the copy itself failed, since
     * copyUriToFile reports nothing back.
     */
    public static String copyUriToLocalFile(Uri uri) {
        String fileName = getFileNameFromUri(uri);
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(Constants.StorageLocations.getTempDirectory() + File.separator + fileName);
            // Names such as ".." canonicalise to a location outside the temp directory; this check
            // refuses them before any file is written.
            if (!isInsideDirectory(new File(String.valueOf(Constants.StorageLocations.getTempDirectory())), file)) {
                return null;
            }
            copyUriToFile(CoreApplication.getAppContext(), uri, file);
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Compares canonical paths, so "." and ".." and symbolic links are resolved first. The
     * trailing separator stops a sibling with a shared prefix from passing: with dir "/t/ab",
     * "/t/abc/f" fails and "/t/ab/f" passes. The directory itself also fails, and any IOException
     * gives false.
     */
    public static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a JSON string with the size in whole KB, last-modified and creation times as local
     * MM/dd/yyyy HH:mm:ss, the extension and, for images, width and height. A missing path or a
     * directory gives "{}", and an exception partway returns the fields already added.
     */
    public static String getFileInfoJson(String filePath) {
        JSONObject json = new JSONObject();
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                long filesizeInBytes = file.length();
                // Integer division truncates: 1536 bytes gives 1, and any file under 1024 bytes
                // gives 0.
                long filesizeInKB = filesizeInBytes / 1024;
                json.put("filesize", filesizeInKB);

                long lastModifiedMillis = file.lastModified();
                Date lastModifiedDate = new Date(lastModifiedMillis);
                SimpleDateFormat lastModifiedFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                String lastModifiedDateString = lastModifiedFormat.format(lastModifiedDate);
                json.put("lastmodified", lastModifiedDateString);

                Path path = Paths.get(filePath);
                BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                long creationTimeMillis = attrs.creationTime().toMillis();
                Date creationDate = new Date(creationTimeMillis);
                SimpleDateFormat creationFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                String creationDateString = creationFormat.format(creationDate);
                json.put("creationtime", creationDateString);

                // With no dot, lastIndexOf gives -1 and substring(0) puts the whole path in
                // "format".
                int dotIndex = filePath.lastIndexOf(".");
                String format = filePath.substring(dotIndex + 1);
                json.put("format", format);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the header, so dimensions come back without loading the pixels; for
                // a file that is not an image they stay -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                if (imageWidth != -1 && imageHeight != -1) {
                    json.put("width", imageWidth);
                    json.put("height", imageHeight);
                } else {
                    json.put("Image", "Not an image file or failed to decode image dimensions.");
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return json.toString();
    }
    /**
     * Reads the package name back through PackageManager; returns "" if the lookup throws.
     */
    public static String getPackageName()
    {
        try {
            Context context = CoreApplication.getAppContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return pi.packageName;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" getPackageName Fialed " + e.getMessage());
        }
        return "";
    }

    /**
     * Maps a document or content URI to a file system path. External-storage documents on the
     * "primary" volume map straight to external storage plus the relative part, and "home"
     * documents and Downloads documents map to the public Documents or Downloads folder plus the
     * display name. Media documents are turned into a MediaStore query by _id. Content URIs are
     * then looked up through the DATA column, and file URIs return their path; anything else gives
     * null.
     */
    public static String getPathFromUri(Context context, Uri uri) {

        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Example: document id "primary:Download/a.pdf" splits into "primary" and
                // "Download/a.pdf", giving the external storage root + "/Download/a.pdf". Other
                // volume ids fall through to the content query below.
                if ("Primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if ("home".equalsIgnoreCase(split[0])) {
                    String displayName = getDisplayName(context, uri, null, null);
                    if (displayName != null) {
                        Uri fileUri = Uri.withAppendedPath(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()), displayName);
                        return fileUri.toString();
                    } else {
                        return null;
                    }

                }
            } else if (isDownloadsDocument(uri)) {

                DocumentsContract.getDocumentId(uri);
                String displayName = getDisplayName(context, uri, null, null);
                if (displayName != null) {
                    Uri fileUri = Uri.withAppendedPath(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()), displayName);
                    return fileUri.toString();
                } else {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // The query runs for the URI as it stands at this point, which may be the MediaStore table
        // chosen above. A null cursor or a missing DATA column throws, is printed, and null is
        // returned.
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /*Function to resolve the path of the selected file from its Uri*/
    public static String resolveFilePath(Uri uri)
    {
        if(uri == null)
        {
            return "";
        }
        try {
            String res = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            // The query goes through the current activity's resolver, while both fallbacks use the
            // application context.
            Cursor cursor = CoreApplication.getActivity().getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null)
            {
                return uri.getPath();
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);

            if (res == null) {
                res = getPathFromUri(CoreApplication.getAppContext(), uri);
            }
            return res;
        }catch (Exception e)
        {
            e.printStackTrace();
            return copyUriToLocalFile(uri);
        }
    }

    /**
     * Creates the parent directories and an empty file at the path if they are missing, and
     * returns the File even when creation fails, so the caller should not assume it exists.
     */
    public static File getTempFile(String path)
    {
        File file = new File(path);
        try{
            if(FileUtils.createParentDirectories(path)) {
                if (FileUtils.createFile(path))
                {
                    FileUtils.writeStringToFile(path, "", false);
                }

            }
        }catch (Exception e)
        {
            logger.logError( " getTempFile" + e.getMessage());
        }
        return file;
    }

    /**
     * The authority is the package name read back by getPackageName, so a failed lookup passes ""
     * to FileProvider.
     */
    public static Uri getTempFileUri(String path)
    {
        return FileProvider.getUriForFile(CoreApplication.getAppContext(), getPackageName(), getTempFile(path));
    }
    /**
     * Returns the stored "urlparams" value, or null when it is missing or empty.
     */
    public static String getUrlParams() {
        AppConfig sharedPreferencesUtil = AppConfig.getInstance();
        if (sharedPreferencesUtil.getValue("urlparams") != null  && !sharedPreferencesUtil.getValue("urlparams").isEmpty())
        {
            return sharedPreferencesUtil.getValue("urlparams");
        }
        return null;
    }

    /**
     * Returns "" only when the package lookup throws NameNotFoundException.
     */
    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Each is*Document method tells the provider apart only by the URI authority; getPathFromUri
     * picks its branch from these.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Only when the device reports it is online, reads the JSON file named by the device name and
     * returns its "database_version"; otherwise, or on any error, returns "".
     */
    public static String getDatabaseVersion() {
        try {

            if(LogHolder.getLogger().getDeviceInfo().isOnline()) {
                JSONObject jsonObject = CommonUtils.readJsonFile(LogHolder.getLogger().getDeviceInfo().getDeviceName());
                if (jsonObject != null && jsonObject.has("database_version")) {
                    return jsonObject.getString("database_version");
                }
            }
        }catch (Exception e)
        {
            LogHolder.getLogger().getLogger().logError("isDatabseConfigAvailable Exception " + e.getMessage());
        }
        return "";
    }

    /**
     * Rotates by angle degrees around the origin; createBitmap with filtering then fits the
     * result, so 90 turns a 400x300 bitmap into 300x400. The result is written as JPEG at quality
     * 100 to filePath + ".copy", the original is deleted, and the copy is renamed into its place,
     * so the file is always JPEG afterwards. An undecodable file gives a null bitmap, the
     * exception is logged, and false is returned.
     */
    public static boolean rotateImage(String filePath, int angle) {
        int width, height;
        try {
            // create a matrix object
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmapOrg = BitmapFactory.decodeFile(filePath, options);
            width = bitmapOrg.getWidth();
            height = bitmapOrg.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
            File file = new File(filePath + ".copy");
            FileOutputStream out = new FileOutputStream(file);
            // The original is deleted only after compression succeeds; if it fails, the method
            // returns false and the ".copy" file stays next to the original.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                CommonUtils.deleteRecursively(filePath);
                file.renameTo(new File(filePath));
                return true;
            }
        } catch (Exception e) {
            logger.logError("Utilbit convertion failed file path -" + filePath + e.getLocalizedMessage());
        }

        return false;
    }
}
