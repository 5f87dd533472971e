/*
 * Syncs video feedback between the server and the local content store, and fetches a shared
 * feedback options document. The download path asks the server, for each user, for records newer
 * than that user's stored sync time. It stores each record as URL-encoded JSON under its feedback
 * id, links it to its video, and advances the sync time record by record. The upload path reads
 * queued records from the temp_videofeedback table, posts each one, and maps the id the server
 * returns back to the local video id. The download and upload loops stop early when
 * Constants.AppEnvFlags.stopRequested is set, and every failure is logged rather than thrown.
 */
package sync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

public abstract class VideoFeedbackSync {

	private static final String TAG = "sa.z";

	/**
	 * Encodes as UTF-8 form data, then turns each "+" into "%20" so spaces read as %20; for
	 * example "a b" becomes "a+b" and then "a%20b". A literal plus in the input is already encoded
	 * as %2B, so the replace does not touch it.
	 */
	private static String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "UTF-8");
			value = value.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static void syncVideoFeedbackFromServer(boolean fromServer) {
		HttpHelper httpHelper = new HttpHelper();
		try {
			String[] userIds = SyncManager.getUserIds(false);
			for (String userId : userIds) {
				if (Constants.AppEnvFlags.stopRequested) {
					return;
				}
				try {
					String lastSyncTimestamp = SyncHelper.getVideoFeedbackLastSyncTime(userId);
					// A missing or empty stored time is sent as an empty ts parameter.
					if (lastSyncTimestamp == null || lastSyncTimestamp.length() <= 0) {
						lastSyncTimestamp = "";
					}

					HttpResult response = httpHelper.getRequest(Constants.ApiEndpoints.FEEDBACK_GET + "&uid=" + userId + "&ts=" + lastSyncTimestamp + "&requestfrom=syncservice");
					if (response.getStatusCode() == 200 && response.getMessage() != null) {
						String data = response.getMessage();
						JSONArray videoFeedbackArray = new JSONArray(data);
						for (int j = 0; j < videoFeedbackArray.length(); j++) {
							if (Constants.AppEnvFlags.stopRequested) {
								return;
							}
							JSONObject videoFeedbackObj = videoFeedbackArray.getJSONObject(j);
							String feedbackId = videoFeedbackObj.getString("feedback_id");
							// Records whose id is the text "null" are skipped and do not move the
							// sync time.
							if (feedbackId == null || "null".equalsIgnoreCase(feedbackId)) {
								continue;
							}
							ContentStore.saveContent("videofeedback", feedbackId, "content", urlEncode(videoFeedbackObj.toString()), false, "");
							// Existing videofeedback relations keyed on this record's vid are
							// cleared before linking the vid to this feedback id.
							ContentStore.clearRelations(Constants.KeyConstants.UID, videoFeedbackObj.getString("vid"), "videofeedback");
							ContentStore.saveRelation(Constants.KeyConstants.UID, videoFeedbackObj.getString("vid"),
									"videofeedback", feedbackId, "", false);

							// Advanced after each stored record, so a stop request or an exception
							// part way through keeps the progress of records already saved.
							SyncHelper.updateVideoFeedbackLastSyncTime(userId, videoFeedbackObj.getString("created"));
						}
					}
				} catch(Exception e) {
					LogHolder.getLogger().getLogger().logError(TAG + " getVideoFeedbackFromServer failed for user : "+ userId + " Error: " + e.getMessage());
				}
			}
		} catch(Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " getVideoFeedbackFromServer = "+e.getMessage());
		}
	}

	public static void fetchVideoFeedbackOptions() {
		try {
			HttpHelper httpHelper = new HttpHelper();
			HttpResult videoFeedbackOptions_res = httpHelper.getRequest("https://share.example/videofeedback/videofeedback.json");
			// On any status other than 200 the stored options are left as they were.
			if (videoFeedbackOptions_res.getStatusCode() == 200) {
				JSONObject videoSettings = new JSONObject(videoFeedbackOptions_res.getMessage());
				ContentStore.saveContent("videofeedbackoption", "videofeedback-123", "content", videoSettings.toString(), false, "");
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "Error saving video feedback settings. Error: " + e.getMessage());
		}
	}

	public static void uploadVideoFeedback() {
		try {
			if (Constants.AppEnvFlags.stopRequested) {
				return;
			}
			HttpHelper httpHelper = new HttpHelper();
			// Every queued record is posted under the current preferences user.
			String uid = LogHolder.getLogger().getPreferences().getUid();
			String jsonData = ContentStore.getTempTableData("temp_videofeedback");
			JSONArray videoFeedbackArray = new JSONObject(jsonData).getJSONArray("videofeedback");

			for (int j = 0; j < videoFeedbackArray.length(); j++){
				if (Constants.AppEnvFlags.stopRequested) {
					return;
				}
				JSONObject videoFeedbackObj = videoFeedbackArray.getJSONObject(j);
				String vid = videoFeedbackObj.getString("id");
				// Both id fields are removed before encoding, so the payload carries neither; vid
				// keeps the local id for the mapping below.
				videoFeedbackObj.remove("id");
				videoFeedbackObj.remove("feedback_id");

				String url = Constants.ApiEndpoints.FEEDBACK_UPLOAD + "&uid=" + uid + "&requestfrom=syncservice";
				String payload = urlEncode(videoFeedbackObj.toString());
				HttpResult videoFeedbackResp = httpHelper.postWithHeaders(url, payload, null);
				if(videoFeedbackResp.getStatusCode() == 200 && videoFeedbackResp.getMessage() != null) {
					JSONArray feedbackIds = new JSONArray(videoFeedbackResp.getMessage());
					// The first element of the response array is taken as the server id for this
					// record.
					String uuid = feedbackIds.getString(0);
					if (uuid == null || "null".equalsIgnoreCase(uuid)) {
						continue;
					}
					ContentStore.updateUploadedRecord("videofeedback", uuid, "content", payload, vid);
					ContentStore.updateFeedbackIdMapping(uuid, vid);
				} else {
					String errMsg = String.format("%s Error uploading feedback to server for user %s. HTTP Response: %s", TAG, uid, videoFeedbackResp.getStatusCode());
					LogHolder.getLogger().getLogger().logError(errMsg);
				}
			}
		} catch(Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " uploadVideoFeedback = "+e.getMessage());
		}
	}
}
