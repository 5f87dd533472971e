/*
 * Runs a foreground service that keeps a download notification on screen. Id 7 is shared by the
 * foreground notification, the worker's repost, progress updates and cancel, and id 8 is used for
 * the timeout notice. Static setters store the title and a launch PendingIntent carrying the
 * notification URL; both are read each time a notification is built, so new values show only on
 * the next build. onCreate and onStartCommand both try to enter the foreground, guarded by
 * foregroundStarted, and onStartCommand then keeps at most one live worker thread, which reposts
 * the notification.
 */
package com.elvonia.core;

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

import java.util.Map;

import app.common.ColorRes;
import app.common.DrawableRes;

import app.LogHolder;

import org.json.JSONObject;

import app.config.HttpHelper;

public class DownloadForegroundService extends Service {

    /**
     * Title shared by every download notification; when empty, the foreground notification falls
     * back to a preparing message.
     */
    public static String notificationText="";
    public static String notificationUrl="";
    /**
     * Tap action for the download notifications, rebuilt on each setNotificationUrl call. It is
     * null until then, and the worker's repost and updateNotificationProgress pass it even when it
     * is null.
     */
    public static PendingIntent contentIntent ;
    /**
     * Assigned only in updateNotificationProgress, so cancelForegroundNotification does nothing
     * until a progress update has been posted.
     */
    static NotificationManager notificationManager ;
    Thread workerThread = null ;
    /**
     * Limits startForeground to one successful call per instance across onCreate and
     * onStartCommand.
     */
    private boolean foregroundStarted = false;
    
    @Override
    public void onCreate(){
        super.onCreate();
        createNotificationChannel();

        if (!foregroundStarted) {
            try {
                // If entering the foreground fails, the service stops itself rather than run as a
                // plain background service.
                startForeground(7, buildForegroundNotification());
                foregroundStarted = true;
            } catch (Exception e) {
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Static entry the worker thread uses to repost the notification for the given instance.
     */
    static void runTask(DownloadForegroundService service){
        service.showForegroundNotification();
    }

    public static void cancelForegroundNotification(){

        if(DownloadForegroundService.notificationManager!=null){
            DownloadForegroundService.notificationManager.cancel(7);
        }
    }

    /**
     * Builds the notification shown while the service runs in the foreground.
     */
    private Notification buildForegroundNotification() {
        String displayText = !notificationText.isEmpty() ? notificationText : "Preparing download...";
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DownloadService")
                .setContentTitle(displayText)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableRes.ic_launcher))
                .setSmallIcon(DrawableRes.ic_stat_notification)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setColor(this.getResources().getColor(ColorRes.colorBlue));
        
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        
        return builder.build();
    }

    /**
     * The channel id "DownloadService" must match the id passed to every builder here, since each
     * notification is posted to that channel.
     */
    private void createNotificationChannel() {

        NotificationChannel serviceChannel = new NotificationChannel(
                "DownloadService",
                "Download Service",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }


    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (!foregroundStarted) {
            try {
                Notification notification = buildForegroundNotification();
                // From API 29 the data sync foreground type is passed; older versions take no
                // type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(7, notification);
                }
                foregroundStarted = true;
            } catch (Exception e) {
                // A failed start stops the service and returns before any worker is created.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        
        // A repeat start command while the worker is alive creates no second thread.
        if(workerThread!=null && workerThread.isAlive()){

            // worker thread already running, don't start again
        } else {

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTask(DownloadForegroundService.this);
                }
            });
            workerThread.setName("DownloadServiceThread");
            workerThread.start();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // new start must come from a caller.
        return START_NOT_STICKY ;
    }

    @Override
    public void onDestroy() {
        // Interrupts a live worker and, if the foreground was entered, removes the foreground
        // notification with stopForeground(true).
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

     
    /**
     * Returns JSON only when the parsed query holds both courseid and cat_id; cat_id is stored as
     * tid, and nid is optional. For example, courseid 5, cat_id 2 and nid 9 give object_type
     * "course" and object_id holding tid "2", courseid "5", nid "9" and download "true". Any other
     * input gives "", and so does a parse failure, which is logged.
     */
    static  public String buildNotificationData(String notificationUrl){

        String notificationData = "";
        try{

            Map<String,String> queryParamMap = HttpHelper.parseQueryParams(notificationUrl);
            if(queryParamMap.containsKey("courseid") && queryParamMap.containsKey("cat_id")){

                JSONObject object = new JSONObject();
                object.put("object_type","course");
                JSONObject objectDetail = new JSONObject();

                if(queryParamMap.containsKey("cat_id")){
                    objectDetail.put("tid", queryParamMap.get("cat_id"));
                }
                if(queryParamMap.containsKey("courseid")){
                    objectDetail.put("courseid", queryParamMap.get("courseid"));
                }
                if(queryParamMap.containsKey("nid")){
                    objectDetail.put("nid", queryParamMap.get("nid"));
                }
                objectDetail.put("download", "true");
                object.put("object_id",objectDetail);
                notificationData = String.valueOf(object);
            }
        } catch(Exception e){

            LogHolder.getLogger().getLogger().logError(" getNotificationData "+e.getMessage());
        }

        return notificationData;
    }
    
    public static void setNotificationText(String pNotificationText){
        
        notificationText=pNotificationText;
    }

    /**
     * Rebuilds contentIntent right away so the next notification opens the app with this URL.
     */
    public static void setNotificationUrl(String nUrl){

        notificationUrl = nUrl;
        createContentIntent();
    }



    /**
     * Targets the app's launch activity, with the URL in NOTIFICATION_URL, using CLEAR_TOP and
     * SINGLE_TOP so an existing instance receives it instead of a new one being stacked. The fixed
     * request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
     * From API 31 a mutability flag is required, hence FLAG_IMMUTABLE. A failure, such as a null
     * launch intent, leaves the previous contentIntent in place.
     */
    private static void createContentIntent(){

        try{
            Context context = CoreApplication.getAppContext();
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.putExtra("NOTIFICATION_URL", notificationUrl);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(context, 7, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(context, 7, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }catch(Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Reposts id 7 with the current title and content intent, replacing the content of the
     * foreground notification. Failures are logged, not thrown.
     */
    private void showForegroundNotification(){
       try {
           Notification notification = new NotificationCompat.Builder(this,
                   "DownloadService")
                   .setContentTitle(notificationText)
                   .setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableRes.ic_launcher))
                   .setSmallIcon(DrawableRes.ic_stat_notification)
                   .setContentIntent(contentIntent)
                   .setOngoing(true)
                   .setProgress(100, 0, true)
                   .setColor(this.getResources().getColor(ColorRes.colorBlue))
                   .build();

           NotificationManager manager = getSystemService(NotificationManager.class);
           if (manager != null) {

               manager.notify(7, notification);
           }


       } catch(Exception e ){
           new StringBuilder().append("showForegroundNotification error: ").append(e.getMessage());
           LogHolder.getLogger().getLogger().logError(" showForegroundNotification "+e.getMessage());
       }
    }

    /**
     * Called when the system stops the foreground service due to its time limit.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // The notice uses id 8, so posting it does not replace the ongoing id-7 notification;
        // stopSelf then leads to onDestroy, which removes id 7.
        try {
            // Show a brief notification to inform user
            showTimeoutNotification();

            // Stop this service instance
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show notification when foreground service times out
     */
    private void showTimeoutNotification() {
        // Errors are ignored here, so a failed notice does not keep onTimeout from calling
        // stopSelf.
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                Notification timeoutNotification = new NotificationCompat.Builder(this, "DownloadService")
                        .setContentTitle("Download Stopped")
                        .setContentText("Download was stopped due to time limit. Please restart if needed.")
                        .setSmallIcon(DrawableRes.ic_stat_notification)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setColor(getResources().getColor(android.R.color.holo_orange_light))
                        .build();
                
                // Auto-cancel removes the notice when it is tapped; it has no content intent to
                // open.
                manager.notify(8, timeoutNotification);
            }
        } catch (Exception e) {
        }
    }






    /**
     * Posts a fresh id-7 notification using the application context, so no service instance is
     * needed. For example, progress 45 shows a bar at 45 with subtext "45%". Progress 100 replaces
     * the title with the check for other downloads and clears the subtext.
     */
    public static void updateNotificationProgress(int progress){

        new StringBuilder().append("updateNotification  Progress = ").append(progress);

        Context context  = CoreApplication.getAppContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DownloadService");
        builder.setContentTitle(DownloadForegroundService.notificationText);
        builder.setSubText(progress + "%");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),DrawableRes.ic_launcher));
        builder.setSmallIcon(DrawableRes.ic_stat_notification);
        builder.setOngoing(true);
        builder.setColor(context.getResources().getColor(ColorRes.colorBlue));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentIntent(DownloadForegroundService.contentIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));

        // Indeterminate progress at 0 and 100, determinate progress in between
        if(progress==0){
            builder.setProgress(100, 0, true);
        } else if(progress==100){
            builder.setContentTitle("checking for other downloads");
            builder.setProgress(100, 0, true); // Keep indeterminate for final check
            builder.setSubText("");
        } else {
            builder.setProgress(100, progress, false);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Kept in the static field so cancelForegroundNotification can reach the manager later
        // without a service instance.
        DownloadForegroundService.notificationManager = manager ;
        if(manager!=null){

            manager.notify(7, builder.build());
        }
    }
}
