/*
 * Keeps device, product, settings, trial access and SD card data in step with the server for the
 * current user. Each method builds a GET request from an endpoint constant plus query parameters,
 * checks the status, and writes the response into ContentStore under a fixed type and key.
 * Settings and trial info are encrypted before they are stored. validateDevice also updates the
 * bootstrap message used for device errors. Every method catches and logs its own exceptions, and
 * several return early when a stop is requested after the request completes.
 */
package sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.bootstrap.BootstrapManager;
import app.config.HttpResult;
import app.form.ContentStore;
import crypto.CryptoUtils;

public abstract class ProductSync {
    private static String TAG = "SyncDevice";

    public static void validateDevice() {
        try {
            HttpHelper requester = new HttpHelper();
            String uid = LogHolder.getLogger().getPreferences().getUid();
            // An empty user id means there is no user to validate, so the method returns without a
            // request.
            if (uid.length() <= 0) {
                return;
            }
            String deviceid = LogHolder.getLogger().getDeviceInfo().getDeviceId();
            String fcmregid = LogHolder.getLogger().getPreferences().getString("fcmregid");
            String url = Constants.ApiEndpoints.deviceValidateUrl + "&uid=" + uid + "&deviceid=" + deviceid + "&fcmregid=" + fcmregid
                    + "&devicetype=" + AppConfig.getInstance().getValue("systemtype");
            HttpResult res = requester.getRequest(url);
            // The stop flag is checked after the request, so a result that arrives during shutdown
            // is not written.
            if (Constants.AppEnvFlags.stopRequested) return;
            // An OK response deletes any earlier "device" record for this device and clears the
            // bootstrap message. A 403 stores the device id under type "device" and appends the
            // ERROR_DEVICE text to whatever message is already set. Any other status changes
            // nothing.
            if (res.getStatusCode() == 200) {
                ContentStore.deleteItem("device", deviceid);
                BootstrapManager.getInstance().setMessage("");
            } else if (res.getStatusCode() == 403) {
                LogHolder.getLogger().getLogger().logError(TAG + "\n isDeviceValid ");
                ContentStore.saveContent("device", deviceid, "content", deviceid, false, "");
                String message = BootstrapManager.getInstance().getMessage() + AppConfig.getInstance().getValue("ERROR_DEVICE");
                BootstrapManager.getInstance().setMessage(message);
                BootstrapManager.getInstance().setMessage(message);
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n isDeviceValid = " + e.getMessage());
        }
    }

    /**
     * The method is synchronized on the class, so overlapping calls run one after another.
     */
    public static synchronized void validateProducts() {
        try {
            HttpHelper requester = new HttpHelper();
            String userid = LogHolder.getLogger().getPreferences().getUid();
            if (userid.length() <= 0) {
                return;
            }
            String url = Constants.ApiEndpoints.USER_PRODUCTS_URL + "&uid=" + userid + "&auth=true&requestfrom=syncservice";
            HttpResult res = requester.getRequest(url);
            if (res.getStatusCode() == 200) {
                String responseMsg = res.getMessage();
                // An empty body returns early, so the stored product list is not overwritten with
                // nothing.
                if (responseMsg == null || responseMsg.length() <= 0) {
                    return;
                }

                // The raw response is saved before parsing, so it stays stored even if the JSON or
                // the dates fail to parse.
                ContentStore.saveContent("userproducts", userid, "content", res.getMessage(), false, "");
                JSONArray userproducts = new JSONArray(responseMsg);
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String minExpiry = "";
                if (userproducts.length() > 0) {
                    for (int i = 0; i < userproducts.length(); i++) {
                        try {
                            JSONObject prod = userproducts.getJSONObject(i);
                            String expiry = prod.getString("expiry");
                            if (expiry == null || expiry.length() <= 0) continue;

                            // The first non-empty expiry is taken as it is. Each later one is
                            // parsed and replaces the held value only when the held date is before
                            // it, so the held value ends as the latest date. For an expiry E1
                            // followed by a later E2, E2 replaces E1; for E2 followed by E1, E2
                            // stays.
                            if (minExpiry.equals("")) {
                                minExpiry = expiry;
                            } else {
                                Date date2 = sdf.parse(expiry);
                                Date date1 = sdf.parse(minExpiry);
                                if (date1.before(date2)) {
                                    minExpiry = sdf.format(date2);
                                }
                            }
                        } catch (Exception e) {
                            LogHolder.getLogger().getLogger().logError("downloadPendingUserProducts: " + e.getMessage());
                        }
                    }
                    // When no product has an expiry, the value is set to two years after the
                    // current date, formatted as yyyy-MM-dd.
                    if(minExpiry.length() == 0){
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.add(Calendar.YEAR, 2);
                        minExpiry = sdf.format(c.getTime());
                    }

                    if (minExpiry.length() > 0) {
                        ContentStore.saveProductExpiry(minExpiry);
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n isProductValid = " + e.getMessage());
        }
    }

    public static void syncSettings() {
        try {
            HttpHelper requester = new HttpHelper();
            LogHolder.getLogger().getDeviceInfo().getDeviceId();
            String url = Constants.ApiEndpoints.syncSettingsUrl + "&requestfrom=syncservice";
            HttpResult res = requester.getRequest(url);
            if (Constants.AppEnvFlags.stopRequested) return;
            if (res.getStatusCode() == 200) {
                // The old record is deleted before the new one is saved under the same fixed type
                // and key.
                ContentStore.deleteItem("syncsettings", "syncsettings-123");
                // The body is encrypted with the CryptoUtils key and a size argument of 256 before
                // storage. The sync time is recorded only on this success path.
                ContentStore.saveContent("syncsettings", "syncsettings-123", "content",
                        CryptoUtils.encryptString(CryptoUtils.getKey(), 256, res.getMessage())
                        , false, "");
                ContentStore.saveSyncTime(CommonUtils.getCurrentTimeMillis());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n isDeviceValid = " + e.getMessage());
        }
    }

    public static void syncTrailUserAccessInfo() {
        try {
            HttpHelper requester = new HttpHelper();
            String url = Constants.ApiEndpoints.trailUserInfoUrl + "?auth=true&requestfrom=syncservice";
            HttpResult res = requester.getRequest(url);
            if (Constants.AppEnvFlags.stopRequested) return;
            if (res.getStatusCode() == 200) {
                String msg = res.getMessage();
                // A null body leaves the stored trial info unchanged.
                if (msg == null) return;

                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // A body that parses to an object with neither hours nor days is ignored. A
                    // body that fails to parse is logged and then still stored below.
                    if (!jsonObject.has("hours") && !jsonObject.has("days")) return;
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(TAG + "\n syncTrailUserAccessInfo  JSON object issue = " + e.getMessage());
                }
                ContentStore.deleteItem("trailuserinfo", "trailuserinfo-123");
                ContentStore.saveContent("trailuserinfo", "trailuserinfo-123", "content",
                        CryptoUtils.encryptString(CryptoUtils.getKey(), 256, res.getMessage())
                        , false, "");
                ContentStore.saveSyncTime(CommonUtils.getCurrentTimeMillis());
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n syncTrailUserAccessInfo = " + e.getMessage());
        }

    }

    public static void syncUserSdcards() {
        try {
            String uid = LogHolder.getLogger().getPreferences().getUid();
            if (uid == null || uid.length() == 0) {
                LogHolder.getLogger().getLogger().logError(TAG + " getUserSdcards user not found");
                return;
            }
            String url = Constants.ApiEndpoints.userSdcardsUrl + "&uid=" + uid;

            HttpHelper httpHelper = new HttpHelper();
            HttpResult result = httpHelper.getRequest(url);

            if (result.getStatusCode() == HttpResult.STATUS_OK) {
                String message = result.getMessage();
                if (message == null || message.length() == 0) {
                    return;
                }

                JSONArray data = new JSONArray(message);
                for (int i = 0; data.length() > i; i++) {
                    // Server field names are mapped to the stored ones: chipid becomes cid and
                    // deviceid becomes macaddress, while chipname and uid keep their names.
                    JSONObject jObj = new JSONObject();
                    JSONObject jObj_sd = data.getJSONObject(i);
                    jObj.put("chipname", jObj_sd.getString("chipname"));
                    jObj.put("cid", jObj_sd.getString("chipid"));
                    jObj.put("macaddress", jObj_sd.getString("deviceid"));
                    jObj.put("uid", jObj_sd.getString("uid"));
                    // In either branch the card is saved under type "sdcard", keyed by its chip
                    // id.
                    if(AppConfig.getInstance().getValue("systemtype").equals("android")){
                        ContentStore.saveContent("sdcard", jObj_sd.getString("chipid"), "content", jObj.toString(), false, "");
                    }else{
                        ContentStore.saveContent("sdcard", jObj_sd.getString("chipid"), "content", jObj.toString(), false, "");
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " getUserSdcards " + e.getMessage());
        }
    }
}
