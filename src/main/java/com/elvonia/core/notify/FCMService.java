/*
 * Receives Firebase Cloud Messaging data messages and token refreshes, and turns each message into
 * stored data and a system notification. onMessageReceived acts only once the "bootStrap"
 * preference equals DATABASE_READY; parseMessage flattens the message data into JSON, and
 * handleNotification stores or queues it and decides whether to show it. A notification is shown
 * either through sendNotification and postNotification (with a big picture when the body holds an
 * img tag) or through the device-info logger. The token lives under "fcmregid" in the default
 * shared preferences, which every preference helper here reads and writes.
 */
package com.elvonia.core.notify;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvonia.core.CoreApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.form.ContentStore;
import app.sync2.SyncUtil;

import app.common.DrawableRes;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.NotificationSync;
import sync.ProductSync;
import sync.SyncHelper;

import org.jsoup.parser.Parser;

import app.config.Constants;

public class FCMService extends FirebaseMessagingService
{
    private static String TAG = "FCMService";
    private static FCMService instance = null;

    /**
     * Asks Firebase for the current token without blocking; when the task succeeds it is stored
     * under "fcmregid", and when it fails nothing is stored.
     */
    public FCMService()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                if (task.isSuccessful())
                {
                    putPreference("fcmregid", (String) task.getResult());
                }
                else
                {
                    FCMService.getTag();
                    task.getException();
                }
            }
        });
    }


    private String extractImageUrl(String html)
    {
        String imageUrl = "";
        Pattern pattern = Pattern.compile("<img\\s[^>]*?src=\"([^\"]+)");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find())
        {
            imageUrl = html.substring(matcher.start(), matcher.end());
            imageUrl = imageUrl.substring(imageUrl.indexOf("src=") + 5);
        }

        // URLs without a scheme get one from the "use_https" setting.
        if ((imageUrl.length() > 0) && !imageUrl.startsWith("http"))
        {
            if (getBooleanPreference("use_https", false))
            {
                imageUrl = "https:" + imageUrl;
            }
            else
            {
                imageUrl = "http:" + imageUrl;
            }
        }

        return imageUrl;
    }


    /**
     * A value of 0 from the application means no custom icon was set, so the bundled status-bar
     * icon is used instead.
     */
    private static int getNotificationIcon()
    {
        int icon = CoreApplication.getNotifIcon();

        if (icon == 0)
        {
            icon = DrawableRes.ic_stat_notification;
        }
        return icon;
    }


    /**
     * Creates the instance on first use, and that construction also starts the token fetch.
     */
    public static FCMService getInstance()
    {
        if (instance == null)
        {
            instance = new FCMService();
        }

        return instance;
    }


    /**
     * Appends the record to the JSON array kept under "shown_fcm_notification", starting from "[]"
     * when none is stored. Nothing is checked for duplicates, so every call adds one entry.
     */
    private void markNotificationAsShown(String notification)
    {
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String shown = preferences.getString("shown_fcm_notification", "[]");
            JSONArray shownList = new JSONArray(shown);
            shownList.put(notification);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("shown_fcm_notification", shownList.toString());
            editor.apply();
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError((TAG + " markNotificationAsShown " + e.getMessage()));
        };
        return;
    }


    private void postNotification(Context context, String channelName, String title, Intent intent, int style, String imageUrl)
    {
        new NotificationCompat.Builder(context, (channelName + "-01"));
        NotificationManager manager = ((NotificationManager) context.getSystemService("notification"));

        // Application class names ending in MyApplication give the channel the third dot-separated
        // segment, e.g. "com.acme.client.MyApplication" becomes "client". A name with fewer than
        // three segments throws inside the try, and the full name is kept.
        if (channelName.endsWith("MyApplication"))
        {
            try {
                channelName = channelName.split("\\.")[2];
            } catch (Exception e) {
                LogHolder.getLogger().getLogger().logError((TAG + " Error getting client name from context."));
            };
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        // The channel id and the visible name are the same string, so one channel is registered
        // for each name this method derives.
        NotificationChannel channel = new NotificationChannel(channelName, channelName, 4);
        manager.createNotificationChannel(channel);

        PendingIntent pendingIntent;

        if (intent == null)
        {
            // With no intent, the tap opens the app's launcher activity.
            pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 201326592);
        }
        else
        {
            // A random request code keeps PendingIntents from different notifications apart, so
            // each one keeps its own extras.
            pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 201326592);
        }

        int color = CoreApplication.getNotificationColor();

        // The application supplies a color resource id, and 0 means no accent color is set.
        if (color != 0)
        {
            builder.setColor(ContextCompat.getColor(context, color));
        }

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(getNotificationIcon());
        builder.setAutoCancel(true);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon));

        if (imageUrl.length() > 0) {
            Bitmap picture = null;

            try {
                // The image is downloaded and decoded on the calling thread before the
                // notification is built, and a failed download leaves the picture null.
                picture = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            };

            if (picture == null)
            {
                LogHolder.getLogger().getLogger().logError(("Notify. Error fetching image. " + imageUrl));
            }

            builder.setContentTitle(title);

            if (intent != null)
            {
                String body = intent.getStringExtra("body");
                if ((body != null) && (body.length() > 0))
                {
                    // The lazy pattern removes each tag on its own, so "<b>Hi</b> there" becomes
                    // "Hi there".
                    builder.setContentText(body.replaceAll("\\<.*?>", ""));
                }
            }

            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            builder.setStyle(pictureStyle.bigPicture(picture));
        } else {
            builder.setContentTitle(title);
            if (intent != null) {
                String body = intent.getStringExtra("body");
                if ((body != null) && (body.length() > 0))
                {
                    builder.setContentText(body.replaceAll("\\<.*?>", ""));
                }
            }
        }

        Random random = new Random();
        // A random id makes each notification stand alone instead of replacing the last one.
        manager.notify(random.nextInt(), builder.build());
    }


    /**
     * Returns without posting when there is no application context or no launch intent. The whole
     * notification JSON travels as the NOTIFICATION_URL extra for the activity to read when the
     * user taps.
     */
    private void sendNotification(String title, String payload, String imageUrl, String body)
    {
        Context context = CoreApplication.getAppContext();
        if (context == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
        {
            return;
        }

        launchIntent.putExtra("NOTIFICATION_URL", payload);
        launchIntent.putExtra("body", body);
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        launchIntent.setFlags((67108864 | 536870912));

        // The style value depends only on whether an image URL is present.
        int style = 2;

        if (imageUrl.length() > 0)
        {
            style = 0;
        }

        // The application class name becomes the channel name that postNotification derives.
        postNotification(context, context.getApplicationInfo().name, title, launchIntent, style, imageUrl);
    }


    /**
     * Ignores null or empty tokens. The new token is saved before the device is validated again,
     * which happens only when the old value was missing, empty or different; an unchanged token
     * such as "abc" to "abc" skips validation.
     */
    private void updateToken(String token)
    {
        if ((token != null) && (token.length() > 0)) {
            String previousToken = getPreference("fcmregid", "");
            putPreference("fcmregid", token);
            try {
                if ((previousToken == null) || (previousToken.length() == 0) || !previousToken.equals(token)) {
                    ProductSync.validateDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    static String getTag()
    {
        return TAG;
    }


    public String getActivityPreference(Activity activity, String key, String defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, defaultValue);
    }


    public String getPreference(String key, String defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).getString(key, defaultValue);
    }


    /**
     * The value is stored as a string and read back with parseBoolean, so only "true" in any case
     * gives true. If the key holds a non-string value, getString throws and the default is
     * returned.
     */
    public boolean getBooleanPreference(String key, boolean defaultValue)
    {
        try
        {
            return Boolean.parseBoolean(PreferenceManager.getDefaultSharedPreferences(this).getString(key, String.valueOf(defaultValue)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return defaultValue;
        }
    }


    /**
     * Requires body, type, nid and title in the message; if any is missing it logs and returns
     * before anything is stored or shown.
     */
    protected void handleNotification(JSONObject notification)
    {
        String contentText = "";
        String userId;
        String modified;
        try {
            userId = getPreference("userid", "");
            if (notification.has("modified")) {
                modified = notification.getString("modified");
            } else {
                // Without a server time, the current epoch seconds stand in, e.g. 5000 ms becomes
                // 5.
                modified = String.valueOf((System.currentTimeMillis() / 1000));
            }
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError((TAG + " handleNotification " + e.getMessage()));
            return;
        }

        // LOCALDOMAIN is registered once the local server runs.
        boolean hasLocalDomain = false;
        try {
            hasLocalDomain = !AppConfig.getInstance().getValue("LOCALDOMAIN").isEmpty();
        } catch (Exception unused) {
        }

        String body;
        String type;
        String nid;
        String title;
        try {
            body = notification.getString("body");
            type = notification.getString("type");
            nid = notification.getString("nid");
            title = notification.getString("title");
            // description and c_type copy body and type, and the stored and queued JSON carries
            // these copies.
            notification.put("description", body);
            notification.put("c_type", type);
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError((TAG + " handleNotification " + e.getMessage()));
            return;
        };

        // A stored copy with the same server time means it was already delivered.
        boolean alreadyStored = false;

        try {
            // ContentStore returns a JSON string with a "notification" array, and only its first
            // entry's servertime is compared. Any parse failure, including a missing record,
            // leaves alreadyStored false.
            JSONObject stored = new JSONObject(ContentStore.getNotification(userId, nid));
            JSONArray storedList = stored.getJSONArray("notification");
            if (storedList.length() > 0) {
                long serverTime = Long.parseLong(storedList.getJSONObject(0).getString("servertime"));
                long modifiedTime = Long.parseLong(modified);
                if (modifiedTime == serverTime) {
                    alreadyStored = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        };

        try {
            boolean handled = false;
            if (hasLocalDomain) {
                handled = SyncUtil.handleAction(notification);
            }

            // With a local domain, SyncUtil gets the first chance at the message; if it does not
            // handle it, the message is saved and its commands run. Without a local domain, the
            // message goes on the "fcmNotification" queue in preferences.
            if (hasLocalDomain && !handled) {
                ContentStore.saveNotification(userId, nid, notification.toString(), modified, "1");
                NotificationSync.processCommands(nid, notification.getString("description"), userId);
            } else if (!hasLocalDomain) {
                Context appContext = CoreApplication.getAppContext();
                JSONArray pending;
                String savedList = PreferenceManager.getDefaultSharedPreferences(appContext).getString("fcmNotification", "");
                if (CommonUtils.isNullOrEmptyValue(savedList)) {
                    pending = new JSONArray();
                } else {
                    pending = new JSONArray(savedList);
                }
                pending.put(notification);
                PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("fcmNotification", pending.toString()).apply();
            }

            String imageUrl = extractImageUrl(body);
            new StringBuilder().append("notification: ").append(notification.toString());
            // Tags are removed and entities such as "&amp;" are decoded to "&" to give plain text.
            String plainText = Parser.unescapeEntities(body.replaceAll("\\<.*?>", ""), false).trim();

            // Popup messages are shown with an empty content text.
            if (!type.equalsIgnoreCase("popup")) {
                contentText = plainText;
            };

            // With a local domain, messages that have an image go through sendNotification and the
            // rest go to the device-info showNotification. The else branch runs only without a
            // local domain and only for a message not already stored; it also records the message
            // as shown.
            if (hasLocalDomain && !alreadyStored) {
                if (imageUrl != null && imageUrl.length() > 0) {
                    sendNotification(title, notification.toString(), imageUrl, contentText);
                } else {
                    LogHolder.getLogger().getDeviceInfo().showNotification(title, notification.toString(), contentText);
                }
            } else if (!handled && !alreadyStored) {
                sendNotification(title, notification.toString(), imageUrl, contentText);
                addNotification(userId, nid, notification.toString(), modified, "1");
            };

            // The last sync time moves forward even when the message was handled, already stored
            // or not shown.
            SyncHelper.updateNotificationLastSyncTime(userId, modified);
        } catch (JSONException e) {
            LogHolder.getLogger().getLogger().logError((TAG + " handleNotification " + e.getMessage()));
        };
        return;
    }


    /**
     * Returns an empty object when the data map cannot be converted. When action_fields is missing
     * or invalid JSON, the flat data is still returned; for example,
     * '{"action_type":"open","action_data":{"id":5}}' adds action_type "open" and the action_data
     * object.
     */
    protected JSONObject parseMessage(RemoteMessage message)
    {
        JSONObject data = null;
        Map<String, String> fields;
        try {
            data = new JSONObject();
            fields = message.getData();
            data = new JSONObject(CommonUtils.mapToJsonString(fields));
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }

        try {
            JSONObject actionFields = new JSONObject(fields.get("action_fields"));
            data.put("action_type", actionFields.getString("action_type"));
            data.put("action_data", actionFields.getJSONObject("action_data"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        try {
            String bootStrap = getPreference("bootStrap", Constants.DefaultValues.BOOTSTRAP);
            // Messages that arrive before the database is ready are dropped, not queued.
            if (bootStrap != null && bootStrap.equals(Constants.DefaultValues.DATABASE_READY)) {
                JSONObject data = parseMessage(message);
                new StringBuilder().append("FCMService: notifcation data ").append(data.toString());
                handleNotification(data);
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }


    @Override
    public void onNewToken(String token)
    {
        updateToken(token);
        return;
    }


    /**
     * Bundles the fields into one JSON record and appends it to the shown list through
     * markNotificationAsShown.
     */
    public void addNotification(String userId, String nid, String value, String serverTime, String isShown)
    {
        try {
            JSONObject notification = new JSONObject();
            notification.put("uid", userId);
            notification.put("nid", nid);
            notification.put("value", value);
            notification.put("serverTime", serverTime);
            notification.put("isShown", isShown);
            markNotificationAsShown(notification.toString());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError((TAG + " addNotification " + e.getMessage()));
        }
        return;
    }


    /**
     * Writes to the same default preferences as putPreference, reached through an activity's
     * context.
     */
    public void putActivityPreference(Activity activity, String key, String value)
    {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).apply();
        return;
    }


    /**
     * Uses the application context, so it does not depend on the service being attached. apply
     * writes asynchronously.
     */
    public void putPreference(String key, String value)
    {
        PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().putString(key, value).apply();
        return;
    }
}
