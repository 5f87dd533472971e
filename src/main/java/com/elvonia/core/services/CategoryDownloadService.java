/*
 * Runs a foreground service that owns a single notification, id 101, for a category download, and
 * keeps a background thread polling until the download counts show it has finished. onCreate
 * creates the channel, promotes the service to foreground with a "preparing" notification, and
 * starts the download manager's progress timer. A START_DOWNLOAD intent stores the category fields
 * in static state, builds the tap intent and posts the progress notification. UPDATE_PROGRESS
 * intents and the static updateProgressNotification rewrite notification 101 with counts, and
 * STOP_SERVICE tears everything down. Because the instance and the static updater share the static
 * fields, START_DOWNLOAD must run before progress updates can show the right title and tap target.
 */
package com.elvonia.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.elvonia.core.CoreApplication;

import app.download.CourseDownloadManager;

import app.common.ColorRes;
import app.common.DrawableRes;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDownloadService extends Service {

    /**
     * Filled in by the static updateProgressNotification each time it posts; the instance methods
     * look up their own manager instead.
     */
    private static NotificationManager notificationManager;
    /**
     * These statics outlive a service instance within the process, so a later instance or the
     * static updater sees the values from the last START_DOWNLOAD.
     */
    private static String categoryTitle = "Category";
    private static String categoryId = "";
    private static String groupId = "";
    private static int totalFiles = 0;
    private static String notificationUrl = "";
    /**
     * Built by prepareContentIntent and null until the first START_DOWNLOAD, so notifications
     * posted before that have no tap action.
     */
    private static PendingIntent pendingIntent;
    /**
     * Holds the single polling thread; startMonitorThread reuses it while it is alive, and
     * onDestroy and stopDownload interrupt it.
     */
    private Thread monitorThread = null;
    /**
     * Tracks whether startForeground succeeded, so the teardown paths call stopForeground only
     * once.
     */
    private boolean isForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        if (!isForeground) {
            try {
                Notification notification = buildPreparingNotification();

                // The overload that takes a foreground service type exists only from Q on; older
                // releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The foreground notification uses id 101, the same id as every progress
                    // notification, so later posts replace it instead of adding a second entry.
                    startForeground(101, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(101, notification);
                }
                isForeground = true;
                // The progress timer starts only after promotion has succeeded.
                CourseDownloadManager.startProgressTimer();

            } catch (Exception e) {
                // If promotion throws, the service stops itself rather than run in the background
                // without a notification.
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Interrupting wakes the monitor from its sleep, and the InterruptedException ends its
        // loop.
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent. The notification is reposted only when
        // categoryId still holds a value from this process, because a fresh process starts with
        // the empty default.
        if (intent == null) {
            if (categoryId != null && !categoryId.isEmpty()) {
                showProgressNotification();
            }
            return Service.START_STICKY;
        }

        String action = intent.getAction();

        if ("UPDATE_PROGRESS".equals(action)) {
            // A missing extra counts as 0, which updateProgressNotification shows as an
            // indeterminate bar.
            int downloadedCount = intent.getIntExtra("downloaded_count", 0);
            updateProgressNotification(categoryTitle, totalFiles, downloadedCount);

        } else if ("STOP_SERVICE".equals(action)) {
            stopDownload();

        } else if ("START_DOWNLOAD".equals(action) || action == null) {
            // getStringExtra returns null for missing keys; a null categoryId or groupId makes
            // isDownloadIncomplete return false, so the monitor thread exits at once.
            categoryId = intent.getStringExtra("category_id");
            groupId = intent.getStringExtra("group_id");
            categoryTitle = intent.getStringExtra("category_title");
            totalFiles = intent.getIntExtra("total_files", 0);

            if (categoryTitle == null || categoryTitle.isEmpty()) {
                categoryTitle = "Category";
            }

            // The tap intent must exist before the progress notification is built, or that
            // notification would carry the old or null pendingIntent.
            prepareContentIntent();
            showProgressNotification();
            startMonitorThread();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The system calls this when the foreground service reaches its time limit. A separate
        // notification, id 103, explains the stop; stopSelf then leads to onDestroy, which removes
        // notification 101.
        try {
            showTimeoutNotification();
            stopSelf();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Builds the JSON passed to the launched activity as NOTIFICATION_URL, with the keys
     * action_type, cat_id and download. Only categoryId goes into it, so a category of "12" gives
     * cat_id "12". On a JSONException it returns an empty string.
     */
    private String buildDownloadRequest(String courseId, String categoryId) {
        try {
            JSONObject json = new JSONObject();
            json.put("action_type", "allcategories");
            json.put("cat_id", categoryId);
            json.put("download", "true");
            return json.toString();
        } catch (JSONException exc) {
            return "";
        }
    }

    private Notification buildPreparingNotification() {
        // In a fresh process the static title is still the default "Category", giving "Preparing
        // Category".
        String contentTitle = categoryTitle.isEmpty() ? "Preparing download..." : "Preparing " + categoryTitle;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CategoryDownloadChannel")
                .setContentTitle(contentTitle)
                .setContentText("Initializing download...")
                .setSmallIcon(DrawableRes.ic_stat_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableRes.ic_launcher))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setColor(getResources().getColor(ColorRes.colorBlue));

        // This notification is built in onCreate, which is normally before any START_DOWNLOAD has
        // set pendingIntent.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        // Creating a channel with an existing id only updates its name and description, so calling
        // this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
                "CategoryDownloadChannel",
                "Category Download Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows progress of category downloads");
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void startMonitorThread() {
        // Only one monitor thread runs at a time. A repeat START_DOWNLOAD while it is alive reuses
        // it, and the thread then reads the new static ids on its next check.
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The thread checks every five seconds and stops once the download is
                        // complete, the counts cannot be read, or it is interrupted.
                        while (!Thread.currentThread().isInterrupted() && isDownloadIncomplete()) {
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        // Thread interrupted
                    }
                }
            });

            monitorThread.setName("CategoryDownloadMonitorThread");
            monitorThread.start();
        }
    }

    /**
     * Returns true only when both counts parse, total is not "0", and downloaded is below total.
     * For example, "3" of "10" gives true, while "10" of "10", a null total or an unparsable value
     * give false.
     */
    private boolean isDownloadIncomplete() {
        boolean incomplete = false;
        String downloaded;
        String total;

        try {
            if (categoryId == null || groupId == null) {
                return false;
            }

            downloaded = CourseDownloadManager.getCategoryDownloadedFileCount(groupId, categoryId, "");
            total = CourseDownloadManager.getTotalFileAddedForDownloadByCategory(groupId, categoryId, "");

            if (total != null && !total.equals("0")) {
                if (Integer.parseInt(downloaded) < Integer.parseInt(total)) {
                    incomplete = true;
                }
            }

        } catch (Exception exc) {
            incomplete = false;
        }

        return incomplete;
    }

    private void prepareContentIntent() {
        Intent intent;
        try {
            String packageName = getPackageName();
            // If no launch intent exists, putExtra throws on null; the catch swallows it, and
            // pendingIntent keeps its previous value.
            intent = getPackageManager().getLaunchIntentForPackage(packageName);

            if (groupId != null && categoryId != null) {
                // groupId fills buildDownloadRequest's courseId parameter.
                notificationUrl = buildDownloadRequest(groupId, categoryId);
                intent.putExtra("NOTIFICATION_URL", notificationUrl);
            }

            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity forward
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 101, the notification's id, with FLAG_UPDATE_CURRENT means each
                // call replaces the extras of the same pending intent. Older notifications
                // therefore open the latest category.
                // From S on, a mutability flag is mandatory.
                pendingIntent = PendingIntent.getActivity(this, 101, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Before S no mutability flag is required, and FLAG_UPDATE_CURRENT still replaces
                // the extras of the shared request code 101.
                pendingIntent = PendingIntent.getActivity(this, 101, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (Exception exc) {
            // Ignore
        }
    }

    /**
     * Shows the title with a generic text and no progress bar; counts appear only when
     * updateProgressNotification posts.
     */
    private void showProgressNotification() {
        try {
            String contentTitle = categoryTitle;
            String contentText = "Download in progress...";

            Notification notification = new NotificationCompat.Builder(this, "CategoryDownloadChannel")
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(DrawableRes.ic_stat_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableRes.ic_launcher))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setColor(getResources().getColor(ColorRes.colorBlue))
                    .build();

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.notify(101, notification);
            }
        } catch (Exception exc) {
            // Ignore
        }
    }

    /**
     * Static so download code can update the notification through the application context without
     * a service reference. With 0 downloaded the bar is indeterminate. When downloaded reaches or
     * passes total, the title becomes "Completing …" with a full bar. Otherwise the bar is
     * determinate, so 4 of 10 shows "Downloaded 4 of 10 items" at 4/10. When total is 0, 0
     * downloaded still shows indeterminate, but 1 downloaded already shows "Completing".
     */
    public static void updateProgressNotification(String courseTitle, int totalFiles, int downloadedFiles) {
        try {
            Context context = CoreApplication.getAppContext();

            if (context == null) {
                return;
            }

            String contentTitle = courseTitle;
            String contentText = "Downloaded " + downloadedFiles + " of " + totalFiles + " items";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CategoryDownloadChannel")
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(DrawableRes.ic_stat_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableRes.ic_launcher))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setColor(context.getResources().getColor(ColorRes.colorBlue))
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(""));

            if (downloadedFiles == 0) {
                builder.setProgress(totalFiles, downloadedFiles, true);
            } else if (downloadedFiles >= totalFiles) {
                builder.setContentTitle("Completing " + courseTitle)
                        .setContentText("Finalizing download...")
                        .setProgress(100, 100, false);
            } else {
                builder.setProgress(totalFiles, downloadedFiles, false);
            }

            // Stores the manager in the static field that is shared with the class.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(101, builder.build());
            }
        } catch (Exception exc) {
            // Ignore
        }
    }

    private void showTimeoutNotification() {
        try {
            // Uses id 103, separate from 101, so this notice stays up after the foreground
            // notification is removed. Because it is auto-cancel and not ongoing, the user can
            // dismiss it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CategoryDownloadChannel")
                    .setContentTitle("Category Download Stopped")
                    .setContentText("Download was stopped due to time limit. Please restart if needed.")
                    .setSmallIcon(DrawableRes.ic_stat_notification)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(android.R.color.holo_orange_light));

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(103, builder.build());
            }
        } catch (Exception exc) {
            // Ignore
        }
    }

    /**
     * Uses the same teardown order as onDestroy. stopSelf then triggers onDestroy, which finds
     * isForeground already false and skips a second stopForeground.
     */
    private void stopDownload() {
        try {
            if (monitorThread != null && monitorThread.isAlive()) {
                monitorThread.interrupt();
            }

            if (isForeground) {
                stopForeground(true);
                isForeground = false;
            }

            stopSelf();
        } catch (Exception exc) {
            // Ignore
        }
    }
}
