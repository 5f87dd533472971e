/*
 * Keeps the local videoviewhistory table and the server's view history in step, and also fetches
 * view settings and last-watched status. syncVideoViewHistory first normalises local rows: zero
 * durations become 1.0 and rows without a uid get the current user. It then builds one payload per
 * local or server user, chosen by the is_server setting, and posts it. After a successful post it
 * deletes the listed records that belong to other users and marks the sent rows as uploaded.
 * updateVideoViewHistory works in the other direction: it pulls records newer than each user's
 * stored timestamp and advances that timestamp record by record. Both loops return as soon as
 * Constants.AppEnvFlags.stopRequested is set.
 */
package sync;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;
import app.db.SqlUtils;
import app.form.ContentStore;

public abstract class VideoViewSync {

	private static String TAG = "SyncVideo";
	private static Logger logger = LogHolder.getLogger().getLogger();
	private static AppConfig settings = AppConfig.getInstance();
	/**
	 * Only read and written through getCancelled and setCancelled in this class.
	 */
	private static boolean cancelled = false;

	/**
	 * On windows every listed record is deleted. On android only records whose uid differs from
	 * the current user are deleted. Any other systemtype deletes nothing, and a missing systemtype
	 * throws and is logged.
	 */
	public static void deleteVideoViewed (String jsonData) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONArray videoViewArray = jsonObject.getJSONArray("videoviewed");
			if(videoViewArray.length()>0){
				for(int i=0;i<videoViewArray.length();i++){
					JSONObject videoViewObj = videoViewArray.getJSONObject(i);
					if (videoViewObj != null) {
						String userId ="";
						userId = LogHolder.getLogger().getPreferences().getUid();
						String systemType = AppConfig.getInstance().getValue("systemtype");
						if (systemType.equalsIgnoreCase("windows")){
							ContentStore.deleteVideoViewRecord(videoViewObj.getString("resourceid"), videoViewObj.getString("uid"));
						}else if (systemType.equalsIgnoreCase("android")){
							if(!userId.equalsIgnoreCase(videoViewObj.getString("uid"))){
								ContentStore.deleteVideoViewRecord(videoViewObj.getString("resourceid"), videoViewObj.getString("uid"));
							}
						}
					}
				}
			}
		}catch(Exception e){
			logger.logError(TAG + "\n deleteVideoViewHistoryRecord "+e.getLocalizedMessage());
		}
	}

	public static boolean getCancelled(){
		return cancelled;
	}

	public static void updateVideoViewHistory (boolean fromServer) {
		HttpHelper httpHelper = new HttpHelper();
		String[] userIds = SyncManager.getUserIds(fromServer);
		for(int i=0; i<userIds.length; i++){
			if(Constants.AppEnvFlags.stopRequested){
				return;
			}
			try{
				String userId = userIds[i];
				// An empty id ends the whole method, not just this user.
				if(userId == null || userId.length()<=0){
					logger.logError(TAG + "\n updateVideoViewHistory UID is not set " );
					return;
				}

				String lastTimestamp = SyncHelper.getVideoLastSyncTime(userId);
				if (lastTimestamp == null || lastTimestamp.length()<=0) {
					// A user with no stored time asks for everything from timestamp 0.
					lastTimestamp = "0";
				}

				HttpResult videoViewResp = httpHelper.getRequest(Constants.ApiEndpoints.VIDEO_VIEW_HISTORY_GET + "&ts=" + lastTimestamp + "&uid=" + userId + "&requestfrom=syncservice");
				if (videoViewResp.getStatusCode() == 200 && videoViewResp.getMessage() !=null) {
					String videoViewData = videoViewResp.getMessage();
					JSONArray videoViewArray = new JSONArray(videoViewData);
					if (videoViewArray.length() > 0){
						for(int j=0;j<videoViewArray.length();j++){
							if(Constants.AppEnvFlags.stopRequested){
								return;
							}
							JSONObject videoViewObj = videoViewArray.getJSONObject(j);
							if (videoViewObj != null) {
								// The server's duration is kept as serverduration, and the local
								// duration starts at "0.0".
								videoViewObj.put("serverduration",videoViewObj.get("duration"));
								videoViewObj.put("duration","0.0");
								if(videoViewObj.has("lastseenduration")) {
									videoViewObj.put("lastseentime", videoViewObj.get("lastseenduration"));
								}
								ContentStore.saveVideoViewRecord(videoViewObj);
								// Advanced per record, so records saved before a stop or an
								// exception are not fetched again.
								SyncHelper.updateVideoLastSyncTime(userId, videoViewObj.getString("timestamp"));
							}
						}
					}
				}
			}catch(Exception e){
				logger.logError(TAG + "\n updateVideoViewHistory = "+e.getMessage());
			}
		}
	}

	public static void fetchVideoViewSettings() {
		try {
			HttpHelper httpHelper = new HttpHelper();
			HttpResult videoViewSettingsResp = httpHelper.getRequest(Constants.ApiEndpoints.VIDEO_VIEW_SETTINGS + "&requestfrom=syncservice");
			// Checked only after the request, so the request is still made when a stop is pending.
			if(Constants.AppEnvFlags.stopRequested){
				return;
			}
			if (videoViewSettingsResp.getStatusCode() == 200 && videoViewSettingsResp.getMessage() != null) {
				String videoViewSettingsData = videoViewSettingsResp.getMessage();
				JSONObject serverResponse = new JSONObject(videoViewSettingsData);
				JSONObject settingsData = new JSONObject();
				// show_user_name is either a plain boolean or an object holding the detailed settings
				try {
					// A plain boolean or the text true/false prints as "true" or "false", while an
					// object prints as JSON text and so falls to the throw below.
					String value = serverResponse.get("show_user_name").toString();
					if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("true")) {
						settingsData.put("show_user_name", Boolean.parseBoolean(value));
					} else {
						LogHolder.getLogger().getLogger().logError("getVideoViewSettings data "+value);
						// The throw sends control to the catch, which parses the object form. If
						// show_user_name is missing, both branches throw, the outer catch logs it,
						// and nothing is saved.
						throw new JSONException("");
					}
				} catch (JSONException e) {
					JSONObject videoSettingsData = serverResponse.getJSONObject("show_user_name");
					settingsData.put("time_interval", videoSettingsData.getString("time_interval"));
					settingsData.put("value", videoSettingsData.get("value"));
					settingsData.put("server_data", serverResponse);
					// The code "1" maps to user_name and "2" to user_email; any other value leaves
					// user_info unset.
					if (videoSettingsData.getString("user_info").equals("1")) {
						settingsData.put("user_info", "user_name");
					} else if (videoSettingsData.getString("user_info").equals("2")) {
						settingsData.put("user_info", "user_email");
					}

				}
				// Saved under a fixed id, so each successful fetch replaces the previous settings.
				ContentStore.saveContent("video_settings", "video_settings", "content", settingsData.toString(), false,"");
			}
		}catch(Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + "\n getVideoViewSettings = "+e.getMessage());
		}
	}

	public static void syncLastWatchedContentStatus () {
		try{
			String userId = LogHolder.getLogger().getPreferences().getUid();
			String userGroups = ContentStore.getGroupIdsForUser(userId);
			// One request is made per comma-separated group, and a failing group is printed and
			// skipped.
			String[] userGrp =  userGroups.split(",");
			for(String grp:userGrp){
				try{
					String url = Constants.ApiEndpoints.LAST_WATCHED_STATUS + "&groups="+grp+"&requestfrom=syncservice"+"&uid="+userId;
					HttpHelper httpHelper= new HttpHelper();
					HttpResult lwStatusresp= httpHelper.getRequest(url);
					String serverResponse = lwStatusresp.getMessage();
					// A response that starts with "[" (an array) is not stored; only object
					// responses are saved.
					if (!serverResponse.startsWith("[")) {
						JSONObject lastWatchedStatusdata = new JSONObject(serverResponse);
						ContentStore.saveLastWatchedStatus(lastWatchedStatusdata);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " getlastwatchedcontentstatus "+e.getMessage());
		}
	}

	public static void setContentAsUploaded(String videoData, String userId){
		try{
			JSONObject videoViewJSONObj = new JSONObject(videoData);
			JSONArray videoViewJSONArr = videoViewJSONObj.getJSONArray("videoviewed");
			// The last element's updatedtime is the cut-off. For example, if it is 1700, rows for
			// this user with an empty server_time, a duration other than "0.0" and updated_time at
			// or below 1700 get server_time "uploaded". An empty array throws here and is only
			// logged.
			String timeStamp = videoViewJSONArr.getJSONObject(videoViewJSONArr.length() - 1).getString("updatedtime");
			ContentValues cvs = new ContentValues();
			cvs.put("server_time", "uploaded");
			SqlUtils.updateSafe("videoviewhistory", cvs, " uid = ?" +
					" and server_time = '' and duration != '0.0' and CAST(updated_time AS INTEGER) <= "+timeStamp, new String[]{userId});
		} catch(Exception e) {
			logger.logError(TAG + "\n setContentAsUploaded "+e.getLocalizedMessage());
		}
	}

	public static void setCancelled(boolean value){
		cancelled = value;
	}

	private static void resetZeroDurations() {
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("duration", 1.0);
			// Rows with a zero duration get 1.0.
			SqlUtils.updateSafe("videoviewhistory", initialValues,"duration is 0.0 OR duration = 0 ", new String[0]);
		}catch (Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " updateVideoViewHistoryUid " + e.getMessage());
		}
	}

	private static void setUidForEmptyRecords(String userId) {
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("uid", userId);
			// Rows with no uid are given the passed user id.
			SqlUtils.updateSafe("videoviewhistory", initialValues,"uid is null OR uid = ''", new String[0]);
		}catch (Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " updateVideoViewHistoryUid " + e.getMessage());
		}
	}

	public static void uploadCompleteVideoViewHistory(String userId) {
		try {
			JSONArray jsonArray = ContentStore.getVideoViewedRecords(userId);
			// Each quote is backslash-escaped before wrapping, so [{"a":1}] is sent as
			// {"videoviewed" : [{\"a\":1}]}.
			String jsonData = jsonArray.toString().replace("\"", "\\\"");
			jsonData = "{\"videoviewed\" : " + jsonData + "}";

			String url = Constants.ApiEndpoints.VIDEO_VIEW_COMPLETE_UPLOAD + "&uid=" + userId;
			HttpHelper httpHelper = new HttpHelper();
			HttpResult videoViewResp = httpHelper.postRequest(url, jsonData);

			// Only the status code is logged; the response is not otherwise used.
			LogHolder.getLogger().getLogger().logError(TAG + " uploadCompleteVideoViewHistory " + videoViewResp.getStatusCode());

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " uploadCompleteVideoViewHistory Error: " + e.getMessage());
		}
	}

	public static void syncVideoViewHistory(){
		try{
			// Normalising comes before payloads are built, so rows with a zero duration or no uid
			// are included under the current user.
			resetZeroDurations();
			ContentStore.clearTempVideoViewData();
			String uid = LogHolder.getLogger().getPreferences().getUid();
			setUidForEmptyRecords(uid);

			HttpHelper httpHelper = new HttpHelper();
			String[] userIds = null;
			String isServer = AppConfig.getInstance().getValue("is_server");
			// If is_server key not found or found as value `false`, update history for only non-server records
			if (CommonUtils.isNullOrEmptyValue(isServer) || !Boolean.parseBoolean(isServer)) {
				userIds = ContentStore.getLocalUserIds();
			// Else if is_server is `true` i.e. if user is using the local server, then update history only for server records
			} else {
				userIds = ContentStore.getServerUserIds();
			}
			for(int i=0; i<userIds.length; i++){
				if(Constants.AppEnvFlags.stopRequested){
					return;
				}
				String jsonData = ContentStore.buildUploadPayload(userIds[i]);

				// A payload that is exactly an empty videoviewed array is not posted, and
				// setContentAsUploaded is never reached with it.
				if(!jsonData.equals("{\"videoviewed\":[]}") && jsonData.length()>0) {
					HttpResult videoViewResp = httpHelper.postRequest(Constants.ApiEndpoints.VIDEO_VIEW_HISTORY_UPLOAD + "&requestfrom=syncservice", jsonData);
					if (videoViewResp.getStatusCode() == 200 && videoViewResp.getMessage() != null) {
						// Other users' records are deleted before the uploaded rows are marked.
						deleteVideoViewed(jsonData);
						// Rows are marked for the user whose payload was uploaded.
						setContentAsUploaded(jsonData, userIds[i]);
					}else {
						logger.logInfo(TAG + "\n UpdateVideoViewHistory there is no data in server or some exception ");
					}
				}
			}
		} catch(Exception e){
			logger.logError(TAG + "\n updateVideoViewHistory = "+e.getMessage());
		}
	}

}
