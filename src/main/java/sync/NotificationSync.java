/*
 * Pulls general notifications from the server, stores them through ContentStore, shows the unseen
 * ones on the device, and runs admin commands embedded in their HTML descriptions.
 * syncNotifications first replays push notifications that were already shown and kept in
 * preferences. It then calls fetchNotifications, which requests everything newer than the stored
 * sync time. processCommands reads paragraph text as commands such as SYNCDB or LOGOFF, and
 * getImageUrl picks the first image source. After most commands, deleteNotificationInAdmin asks
 * the server to drop the notification and, once the server confirms, removes the local row.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.AppConfig;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.db.DatabaseManager;
import app.db.SqlUtils;
import app.bootstrap.BootstrapManager;
import app.form.ContentStore;
import com.elvonia.core.activity.InAppReviewHelper;

public abstract class NotificationSync {

    //Tag for log messages
    private static final String TAG = "n";

    /**
     * To fetch the image from the notification content
     *
     * @param content Notification content
     * @return Image URL
     */
    public static String getImageUrl(String content) {
        // Only the first img element's src is used. With no img, the empty string is returned as
        // is.
        try {
            String imgSrc = "";
            Document doc = Jsoup.parse(content);
            Element img = doc.select("img").first();
            if (img != null) {
                imgSrc = img.attr("src");
            }
            if (imgSrc == null || imgSrc.length() <= 0 || imgSrc.startsWith("http"))
                return imgSrc;
            imgSrc = "http:" + imgSrc;
            return imgSrc;

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error fetching the image url " + e.getMessage());
            // A parse failure gives an empty string, which callers treat as no image.
            return "";
        }
    }

    /**
     * Process the commands from the notification content
     *
     * @param nid     Notification id
     * @param content Notification content
     * @param uid     User id
     */
    public static void processCommands(String nid, String content, String uid) {
        try {
            Element document = Jsoup.parse(content);
            if (document == null)
                return;
            // Every paragraph is a possible command, so one description can trigger several
            // commands in document order.
            Elements elements = document.select("p");
            if (elements == null)
                return;
            for (Element element : elements) {
                if (element == null)
                    return;


                // element.toString() is the paragraph's HTML. The p tags are stripped only when it
                // starts with a bare "<p>", so a paragraph with attributes keeps its tags and
                // matches no command.
                String contentStr = element.toString();
                if (contentStr.startsWith("<p>")) {
                    contentStr = element.toString().replace("<p>", "").replace("</p>", "");
                }

                // Spaces and "&nbsp;" are removed after trimming, so "<p>Force Sync</p>" yields
                // "ForceSync", which the switch matches as FORCESYNC.
                String command = contentStr.trim().replace(" ", "").replace("&nbsp;", "");
                String isAppMinimized = LogHolder.getLogger().getPreferences().getString("isAppMinimized");

                // While the app is minimized, a rate-app command also sets the rating status and
                // stores "RATEAPP" under "notification_data". The switch below starts the review
                // thread whether or not the app is minimized.
                if (command.equalsIgnoreCase("rateapp") && isAppMinimized.equalsIgnoreCase("true")) {
                    String val = command.toUpperCase();
                    BootstrapManager.setAppRatingStatus();
                    LogHolder.getLogger().getPreferences().putString("notification_data", val);

                }
                //Commands are not case sensitive
                switch (command.toUpperCase()) {
                    // SYNCDB, SWAPDB and RATEAPP run on new threads, and their admin delete
                    // happens on that thread after the work. The other commands run here and
                    // delete before the next paragraph is read.
                    case "SYNCDB":
                    case "SWAPDB":
                        new Thread(() -> runDbSync(nid, uid)).start();
                        break;
                    case "MAILDB":
                        FileManager.mailDatabase(true);
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "FORCESYNC":
                        BootstrapManager.getInstance().resetBackgroundJob();
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "LOGOFF":
                        BootstrapManager.getInstance().logOffUser();
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "CLEARDATA":
                        BootstrapManager.getInstance().deleteDatabase();
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "UNBLOCKUSER":
                        BootstrapManager.getInstance().unblockUser(uid);
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "BLOCKUSER":
                        BootstrapManager.getInstance().blockUser(uid);
                        deleteNotificationInAdmin(nid, uid);
                        break;
                    case "RATEAPP":
                        new Thread(() -> showRateApp(nid, uid)).start();
                        break;

                    case "UPLOADVVH":
                        VideoViewSync.uploadCompleteVideoViewHistory(uid);
                        deleteNotificationInAdmin(nid, uid);
                        break;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("checkForNotifCommands " + e.getMessage());
        }
    }

    /**
     * To remove the local notification
     *
     * @param nid Notification Id
     * @param uid User Id
     */
    private static void removeLocalNotification(String nid, String uid) {
        try {
            // Rows are matched by object_id and uid together. Errors are only printed.
            SqlUtils.delete("usernotification", "object_id = ? and uid = ?",
                    new String[]{nid, uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To delete the notification in the admin
     *
     * @param nid Notification Id
     * @param uid User Id
     */
    private static void deleteNotificationInAdmin(String nid, String uid) {
        try {
            // Ids beginning with "fcm" are never posted to the server, and their local row is not
            // removed here.
            if (nid.startsWith("fcm"))
                return;

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("nid", nid);
            jsonObj.put("uid", uid);

            HttpHelper httpRequest = new HttpHelper();
            String strUrl = Constants.ApiEndpoints.deleteNotificationUrl + "&nid=" + nid
                    + "&uid=" + uid;
            // The nid and uid are sent both in the query string and in the JSON body.
            HttpResult result = httpRequest.postRequest(strUrl, jsonObj.toString());

            // The row in "usernotification" is deleted only after the server confirms, so a failed
            // call leaves the local copy in place.
            if (result.getStatusCode() == HttpResult.STATUS_OK) {
                removeLocalNotification(nid, uid);
            } else {
                LogHolder.getLogger().getLogger().logError(TAG + " deleteNotificationInAdmin " + result.getStatusCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To sync notifications
     */
    public static void syncNotifications() {
        // Queued shown push notifications are saved before the server fetch, so the shown-status
        // lookups during the fetch include them.
        updateShownFcmNotifications();
        String uid = LogHolder.getLogger().getPreferences().getUid();
        // An empty uid skips the fetch, although the push replay above has already run.
        if (uid.length() <= 0) {
            return;
        }
        fetchNotifications(uid);
    }

    /**
     * To fetch the notifications from the server
     *
     * @param uid User Id
     */
    public static void fetchNotifications(String uid) {

        try {

            HttpHelper httpRequest;

            httpRequest = new HttpHelper();

            if (uid == null || uid.length() <= 0) {
                LogHolder.getLogger().getLogger().logError(TAG + "\n SyncNotification UID is not set ");
                return;

            }
            String lastSyncTime = SyncHelper.getNotificationLastSyncTime(uid);
            if (lastSyncTime == null || lastSyncTime.length() == 0) {
                lastSyncTime = "0";
            }
            // A missing sync time becomes "0", and only notifications of type "general" are
            // requested.
            String strUrl = Constants.ApiEndpoints.notificationsUrl + "&ts=" + lastSyncTime + "&type=general&uid=" + uid + "&requestfrom=syncservice";
            HttpResult result = httpRequest.getRequest(strUrl);

            int status = result.getStatusCode();
            if (status == 200 && result.getMessage() != null) {
                String response = result.getMessage();

                JSONArray resultObj = new JSONArray(response);
                if (resultObj.length() <= 0) {
                    return;
                }

                // Walks the array from the last element to the first. Each saved item writes its
                // "modified" as the new sync time, so the stored value ends as that of the
                // lowest-index saved item.
                for (int i = resultObj.length() - 1; i >= 0; i--) {
                    if (Constants.AppEnvFlags.stopRequested)
                        return;
                    try {
                        JSONObject jsonObject = resultObj.getJSONObject(i);

                        if (jsonObject == null) {
                            continue;
                        }
                        if (jsonObject.has("nid") && !jsonObject.isNull("nid")) {
                            // is_shown starts as the stored flag for this nid.
                            String is_shown = ContentStore.getNotificationShownStatus(uid, jsonObject.getString("nid"));

                            try {
                                // If the stored copy's "servertime" equals the server's
                                // "modified", the item counts as shown. For example, a server
                                // value of 500 against a stored 500 sets "1", so an unchanged
                                // notification is not displayed again. A missing copy or an
                                // unparsable number lands in the catch and keeps the stored flag.
                                long server_modified = Long.parseLong(jsonObject.getString("modified"));

                                JSONObject jsonObject1 = new JSONObject(ContentStore.getNotification(uid, jsonObject.getString("nid")));
                                if (jsonObject1.getJSONArray("notification").length() > 0) {
                                    long modified = Long.parseLong(jsonObject1.getJSONArray("notification").getJSONObject(0).getString("servertime"));
                                    if (server_modified == modified) {
                                        is_shown = "1";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // When saveNotification returns false, this item is skipped: no
                            // display, no commands and no sync-time update.
                            boolean isUpdated = ContentStore.saveNotification(uid,
                                    jsonObject.getString("nid"), jsonObject.toString(),
                                    jsonObject.getString("modified"), is_shown);
                            if (!isUpdated) {
                                continue;
                            }

                            if (Constants.AppEnvFlags.stopRequested) return;
                            // Non-breaking space entities in the title become plain spaces before
                            // display.
                            String contentTitle = jsonObject.getString("title").replace("&nbsp;", " ");
                            String cType = jsonObject.getString("c_type");

                            AppConfig.getInstance().getValue("LOCALDOMAIN");
                            String nid = jsonObject.getString("nid");
                            String url = "";

                            String description = "";
                            if (jsonObject.has("description")) {
                                description = jsonObject.getString("description");
                            }

                            // The displayed text is the description with its HTML stripped by
                            // Jsoup. For c_type "popup" the text is emptied, leaving only the
                            // title.
                            String contentString = description;
                            if (description != null && description.length() > 0) {
                                contentString = Jsoup.parse(description).text().trim();
                                if (cType.equalsIgnoreCase("popup")) {
                                    contentString = "";
                                }
                            }

                            // commands and the image are read from the raw description
                            if (description != null && description.length() > 0) {
                                // Commands run for every saved item, including ones already shown,
                                // and they receive the raw HTML, not the stripped text.
                                NotificationSync.processCommands(nid, description, uid);
                                url = NotificationSync.getImageUrl(description);
                            }

                            // Only items whose flag is not "1" are shown on the device.
                            if (!is_shown.equals("1")) {
                                if (url != null && url.length() > 0) {
                                    LogHolder.getLogger().getDeviceInfo().showNotification(contentTitle, jsonObject.toString(), contentString);
                                } else {
                                    LogHolder.getLogger().getDeviceInfo().showNotification(contentTitle, jsonObject.toString(), contentString);
                                }
                            }
                            // The sync time advances for every saved item, whether or not it was
                            // displayed.
                            SyncHelper.updateNotificationLastSyncTime(uid, jsonObject.getString("modified"));

                        }


                    } catch (Exception e) {
                        // A malformed entry is logged, and the loop continues with the next lower
                        // index.
                        LogHolder.getLogger().getLogger().logError(TAG + "\n Notification object is not proper = " + e.getMessage());
                    }
                }

            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n getNotificationFromServer = " + e.getMessage());
        }
    }

    /**
     * To force a database update
     *
     * @param nid Notification Id
     * @param uid User Id
     */
    private static void runDbSync(String nid, String uid) {
        // Runs on the thread started in processCommands. The forced update finishes before the
        // admin delete is sent.
        DatabaseManager.getInstance().forceUpdateDatabase();
        deleteNotificationInAdmin(nid, uid);
    }

    /**
     * To show the app rating notification
     *
     * @param nid Notification Id
     * @param uid User Id
     */
    private static void showRateApp(String nid, String uid) {
        // The admin notification is deleted as soon as requestReviewInfo returns.
        InAppReviewHelper inAppReviewHelper = new InAppReviewHelper();
        inAppReviewHelper.requestReviewInfo();
        deleteNotificationInAdmin(nid, uid);
    }

    /**
     * Moves push notifications queued in the "fcmNotification" preference into ContentStore, and
     * flags each one as shown ("1").
     */
    public static void saveFcmNotifications() {
        try {
            String fcmNotification = LogHolder.getLogger().getPreferences().getString("fcmNotification");
            String uid = LogHolder.getLogger().getPreferences().getUid();
            if (!CommonUtils.isNullOrEmptyValue(fcmNotification) && !fcmNotification.equals("[]")) {
                JSONArray notificationArray = new JSONArray(fcmNotification);
                for (int i = 0; i < notificationArray.length(); i++) {
                    try {
                        JSONObject jsonObject = notificationArray.getJSONObject(i);
                        // Without "modified", the current time in epoch seconds is used, so
                        // 1700000123456 ms becomes "1700000123".
                        String modified = String.valueOf(System.currentTimeMillis() / 1000);
                        if (jsonObject.has("modified")) {
                            modified = jsonObject.getString("modified");
                        }
                        ContentStore.saveNotification(uid,
                                jsonObject.getString("nid"), jsonObject.toString(),
                                modified, "1");
                    } catch (Exception e) {
                        // A bad entry is logged and skipped, and the remaining entries are still
                        // saved.
                        LogHolder.getLogger().getLogger().logError(TAG + " saveNotificationFromPreference exception while saving notification " + e.getMessage());
                    }
                }
                // The queue is cleared only after the whole array has parsed. If the outer parse
                // fails, the queue stays for the next call.
                LogHolder.getLogger().getPreferences().putString("fcmNotification", "");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " saveNotificationFromPreference " + e.getMessage());
        }
    }

    /**
     * Replays entries from "shown_fcm_notification", each holding uid, nid, value, serverTime and
     * isShown. Commands in the stored notification's description run first, then the notification
     * is saved with the given shown flag.
     */
    public static void updateShownFcmNotifications() {
        try {
            String fcmNotification = LogHolder.getLogger().getPreferences().getString("shown_fcm_notification");
            JSONArray notificationArray = new JSONArray(fcmNotification);
            for (int i = 0; i < notificationArray.length(); i++) {
                // Elements are read as strings and parsed again, so each entry must be a JSON
                // object stored as text.
                JSONObject jsonObject = new JSONObject(notificationArray.getString(i));
                String uid = jsonObject.getString("uid");
                String nid = jsonObject.getString("nid");
                String notificationString = jsonObject.getString("value");
                String serverTime = jsonObject.getString("serverTime");
                String isShown = jsonObject.getString("isShown");
                JSONObject notification = new JSONObject(notificationString);
                String content = notification.getString("description");
                NotificationSync.processCommands(nid, content, uid);
                ContentStore.saveNotification(uid, nid, notificationString, serverTime, isShown);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " updateShownFCMNotification " + e.getMessage());
        } finally {
            // The preference is reset to "[]" in every case, including after an exception, so
            // entries not yet processed at that point are not replayed later.
            LogHolder.getLogger().getPreferences().putString("shown_fcm_notification", "[]");
        }
    }
}
