/*
 * Runs a foreground service whose media-style notification has Previous, Play or Pause and Next
 * buttons that drive a web player in the BrowserShell WebView. A start command creates a
 * MediaSession and its MediaController once, posts the notification under id 1001 and goes
 * foreground with it. Button taps return as service intents and pass through the controller's
 * transport controls to the session callback. The callback updates shared preferences, rebuilds
 * the notification and calls the matching PlayerManager JavaScript function. Playback state lives
 * in the is_media_paused and media_title preference keys, which updateNotification reads.
 */
package com.elvonia.core.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import app.common.ColorRes;
import app.common.DrawableRes;

import app.LogHolder;

import app.config.AppConfig;
import app.config.CommonUtils;

public class MediaPlayerService extends Service {
    private Context context;

    private MediaSession mediaSession;
    private MediaController mediaController;
    /**
     * Recomputed from is_media_paused on every updateNotification, so values set in the session
     * callbacks are replaced there; it picks the Play or Pause button.
     */
    private boolean isPlaying = false;
    /**
     * Set in onCreate and cleared in onDestroy and stopForegroundService, so getInstance returns
     * null while no service is running and callers must check.
     */
    private static MediaPlayerService instance;
    private NotificationManager notificationManager;
    /**
     * Last built notification; startForegroundNotification falls back to a bare one while this is
     * null, and refreshNotification does nothing until it is set.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The channel id media_playback_channel must match the id given to every
     * NotificationCompat.Builder here. Low importance with lights, vibration and badge off keeps
     * the frequent rebuilds quiet. The channel is registered only if notificationManager is
     * already set, which onCreate does before calling this.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = null;
        String name = "Media Playback";
        String description = "Controls for media playback";
        int importance = NotificationManager.IMPORTANCE_LOW;
        channel = new NotificationChannel("media_playback_channel", name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each button carries a PendingIntent that starts this service with actionName, which
     * onStartCommand routes to handleIntent2.
     */
    private NotificationCompat.Action buildAction(int iconRes, String title, String actionName) {
        return new NotificationCompat.Action.Builder(iconRes, title, createActionIntent(actionName))
                .build();
    }

    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction(action);
        int flags;

        // On API level S and above a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added; FLAG_UPDATE_CURRENT keeps one live intent per request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // action.hashCode() as the request code gives each button its own PendingIntent; the same
        // action always yields the same code, so a rebuild updates the existing intent rather than
        // adding one.
        return PendingIntent.getService(this, action.hashCode(), intent, flags);
    }

    public static MediaPlayerService getInstance() {
        return instance;
    }

    // icons of the notification actions

    private int getPauseIcon() {
        return DrawableRes.ic_pause;
    }

    private int getPlayIcon() {
        return DrawableRes.ic_play_arrow;
    }

    private int getNextIcon() {
        return DrawableRes.ic_skip_next;
    }

    private int getPreviousIcon() {
        return DrawableRes.ic_skip_previous;
    }

    /**
     * Maps the four button actions, compared case-insensitively, onto the controller's transport
     * controls, each reaching the MediaSession.Callback set in initMediaSession. A null intent or
     * action, an unknown action, or a controller not yet created makes it do nothing.
     */
    private void handleIntent2(Intent intent) {
        new StringBuilder().append("handleIntent() ").append((intent != null) ? intent.getAction() : "null");

        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();

        if (action.equalsIgnoreCase("action_play")) {
            if (mediaController != null) {
                mediaController.getTransportControls().play();
            }
        } else if (action.equalsIgnoreCase("action_pause")) {
            if (mediaController != null) {
                mediaController.getTransportControls().pause();
            }
        } else if (action.equalsIgnoreCase("action_previous")) {
            if (mediaController != null) {
                mediaController.getTransportControls().skipToPrevious();
            }
        } else if (action.equalsIgnoreCase("action_next")) {
            if (mediaController != null) {
                mediaController.getTransportControls().skipToNext();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        new StringBuilder().append("onBind() ").append((intent != null) ? intent.getAction() : "null");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The instance is published here, before any start command has created the session.
        instance = this;

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs only if stopForegroundService has not already released and cleared the session.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        instance = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        new StringBuilder().append("onUnbind() ").append((intent != null) ? intent.getAction() : "null");
        return super.onUnbind(intent);
    }

    private void initMediaSession() {
        // The controller is built on this session's token, so calls made through it in
        // handleIntent2 arrive at the callback below.
        mediaSession = new MediaSession(context, "MediaPlayerSession");
        mediaController = new MediaController(context, mediaSession.getSessionToken());

        mediaSession.setCallback(
                new MediaSession.Callback() {
                    @Override
                    public void onPause() {
                        // Storing is_media_paused as "true" before rebuilding makes
                        // updateNotification show the Play button; the page player is then paused.
                        // Errors reaching the WebView are ignored, but the notification has
                        // already been updated.
                        super.onPause();
                        isPlaying = false;
                        LogHolder.getLogger().getPreferences()
                                .putString("is_media_paused", "true");
                        updateNotification();

                        try {
                            BrowserShell shell =
                                    (BrowserShell) BrowserShell.getBorwserShellActivity();
                            if (shell != null && shell.getWebview() != null) {
                                WebView webView = shell.getWebview();
                                String url = "javascript:PlayerManager.pauseVideo()";
                                webView.loadUrl(url);
                            }
                        } catch (Exception exception) {
                        }
                    }

                    @Override
                    public void onPlay() {
                        super.onPlay();
                        // Removing is_media_paused makes updateNotification show the Pause button.
                        isPlaying = true;
                        LogHolder.getLogger().getPreferences()
                                .remove("is_media_paused");
                        updateNotification();

                        try {
                            BrowserShell shell =
                                    (BrowserShell) BrowserShell.getBorwserShellActivity();
                            if (shell != null && shell.getWebview() != null) {
                                WebView webView = shell.getWebview();
                                String url = "javascript:PlayerManager.playVideo()";
                                webView.loadUrl(url);
                            }
                        } catch (Exception exception) {
                        }
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        String nextMedia =
                                LogHolder.getLogger().getPreferences()
                                        .getString("next_media");

                        // The title moves to next_media only when that value is set; an empty or
                        // missing value leaves media_title as it was. Skipping always counts as
                        // playing.
                        if (!CommonUtils.isNullOrEmptyValue(nextMedia)) {
                            LogHolder.getLogger().getPreferences().putString("media_title", nextMedia);
                        }

                        isPlaying = true;
                        LogHolder.getLogger().getPreferences()
                                .remove("is_media_paused");
                        updateNotification();

                        try {
                            BrowserShell shell =
                                    (BrowserShell) BrowserShell.getBorwserShellActivity();
                            if (shell != null && shell.getWebview() != null) {
                                WebView webView = shell.getWebview();
                                String url = "javascript:PlayerManager.nextVideo()";
                                webView.loadUrl(url);
                            }
                        } catch (Exception exception) {
                        }
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        // Mirrors onSkipToNext, using previous_media and PlayerManager.prevVideo.
                        String prevMedia =
                                LogHolder.getLogger().getPreferences()
                                        .getString("previous_media");

                        if (!CommonUtils.isNullOrEmptyValue(prevMedia)) {
                            LogHolder.getLogger().getPreferences().putString("media_title", prevMedia);
                        }

                        isPlaying = true;
                        LogHolder.getLogger().getPreferences()
                                .remove("is_media_paused");
                        updateNotification();

                        try {
                            BrowserShell shell =
                                    (BrowserShell) BrowserShell.getBorwserShellActivity();
                            if (shell != null && shell.getWebview() != null) {
                                WebView webView = shell.getWebview();
                                String url = "javascript:PlayerManager.prevVideo()";
                                webView.loadUrl(url);
                            }
                        } catch (Exception exception) {
                        }
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                        // A stop through the controller tears down the whole service, not just
                        // playback.
                        stopForegroundService();
                    }
                });

        // The session accepts commands only once active, so this must follow setCallback.
        mediaSession.setActive(true);
    }

    /**
     * updateNotification runs first so notificationBuilder holds the current notification. If it
     * returned early because the controller is switched off, or failed before building, an earlier
     * builder is reused, or on the first start a bare notification with only the launcher icon.
     * The id 1001 is also the one updateNotification posts under, so later updates replace this
     * foreground notification.
     */
    private void startForegroundNotification() {
        // Start the service as a foreground service
        updateNotification();
        //  start foreground service with notification
        Notification notification = notificationBuilder != null
                ? notificationBuilder.build()
                : new NotificationCompat.Builder(context, "media_playback_channel")
                        .setSmallIcon(DrawableRes.ic_launcher)
                        .build();
        startForeground(1001, notification);
    }

    /**
     * Builds and posts the notification from preferences. Example: after onPause stores "true",
     * isPaused is "true", isPlaying becomes false and the middle button is Play; the key is
     * removed at the end, so a later rebuild without a new pause shows Pause. A
     * show_media_controller config value of "false", in any case, skips building and posting
     * altogether.
     */
    public void updateNotification() {
        try {
            //  check if media controller need to be shown
            String showController =
                    AppConfig.getInstance().getValue("show_media_controller");
            if (!CommonUtils.isNullOrEmptyValue(showController) &&
                    showController.equalsIgnoreCase("false")) {
                return;
            }

            String isPaused =
                    LogHolder.getLogger().getPreferences()
                            .getString("is_media_paused");

            // Any value other than "true", ignoring case, counts as playing, including an empty
            // one.
            isPlaying = isPaused.length() == 0 || !isPaused.equalsIgnoreCase("true");

            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            PendingIntent appPendingIntent = null;

            if (appIntent != null) {
                int flags;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                // Tapping the notification body opens the app's launch activity; if the package
                // has no launch intent the notification has no content intent.
                appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, flags);
            }

            String title = LogHolder.getLogger().getPreferences().getString("media_title");

            notificationBuilder =
                    new NotificationCompat.Builder(context, "media_playback_channel")
                            .setSmallIcon(DrawableRes.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(" ")
                            .setContentIntent(appPendingIntent)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true)
                            .setShowWhen(false)
                            .setPriority(Notification.PRIORITY_LOW)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setCategory(Notification.CATEGORY_TRANSPORT);

            notificationBuilder.setColor(ContextCompat.getColor(context, ColorRes.background));

            // Actions are added in the order Previous, Play or Pause, Next, which
            // setShowActionsInCompactView(0, 1, 2) relies on to show all three in the collapsed
            // view.
            notificationBuilder.addAction(
                    buildAction(getPreviousIcon(), "Previous", "action_previous"));

            if (isPlaying) {
                notificationBuilder.addAction(
                        buildAction(getPauseIcon(), "Pause", "action_pause"));
            } else {
                notificationBuilder.addAction(
                        buildAction(getPlayIcon(), "Play", "action_play"));
            }

            notificationBuilder.addAction(buildAction(getNextIcon(), "Next", "action_next"));
            androidx.media.app.NotificationCompat.MediaStyle style =
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setCancelButtonIntent(null)
                            .setShowCancelButton(false);

            if (mediaSession != null) {
                // MediaStyle takes a compat token, so the framework session token is wrapped; with
                // no session the notification is built without one.
                style.setMediaSession(MediaSessionCompat.Token.fromToken(mediaSession.getSessionToken()));
            }

            notificationBuilder.setStyle(style);

            if (notificationManager != null) {
                notificationManager.notify(1001, notificationBuilder.build());
            }

            // The pause flag is consumed here, so it affects only this one rebuild.
            LogHolder.getLogger().getPreferences().remove("is_media_paused");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the service through the application context with action_start_foreground; once
     * started this way the service must call startForeground promptly, which onStartCommand does
     * through startForegroundNotification.
     */
    public void startMediaService() {
        try {
            Context context = CoreApplication.getAppContext();
            if (context != null) {
                Intent serviceIntent = new Intent(context, MediaPlayerService.class);
                serviceIntent.setAction("action_start_foreground");
                context.startForegroundService(serviceIntent);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("startMediaService: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes the notification, stops the service, then deactivates, releases and clears the
     * session and the static instance; any exception is logged with its message.
     */
    public void stopForegroundService() {
        try {
            stopForeground(true);
            Context context = CoreApplication.getAppContext();
            if (context != null) {
                Intent serviceIntent = new Intent(context, MediaPlayerService.class);
                context.stopService(serviceIntent);
            }

            if (mediaSession != null) {
                mediaSession.setActive(false); // Deactivate the session
                mediaSession.release(); // Release the session
                mediaSession = null; // Clear reference
            }

            instance = null;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("stopForegroundService: " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing before the first notification has been built.
     */
    public void refreshNotification() {
        if (notificationBuilder != null) {
            updateNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new StringBuilder().append("onStartCommand() ").append(startId);
        // A null intent is what the system delivers when it restarts a START_STICKY service, so it
        // is handled like an explicit start.
        if (intent == null || intent.getAction() == null) {
            if (mediaController == null) {
                initMediaSession();
            }
            startForegroundNotification();
        } else {
            String action = intent.getAction();
            if ("action_start_foreground".equals(action)) {
                // The session is built only while mediaController is null, so repeated start
                // commands reuse the existing one.
                if (mediaController == null) {
                    initMediaSession();
                }
                startForegroundNotification();
            } else if ("action_stop".equals(action)) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            } else {
                // Every other action comes from a notification button.
                handleIntent2(intent);
            }
        }
        return START_STICKY;
    }
}
