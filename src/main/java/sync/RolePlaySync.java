package sync;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.CommonUtils;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.KeyConstants;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.db.SqlUtils;
import app.form.ContentStore;
import auth.AuthUtils;

/*
 * This class contains handlers for syncing RolePlay data. It uploads the temporary roleplay records
 * stored locally (together with their video files) to the server, and stores roleplay video details
 * fetched from the server locally.
 * 
 */
public abstract class RolePlaySync {

	// This method uploads RolePlay video data to server(JSON data)
	public static void uploadRolePlayToServer() {
		try {
			// Get the UID
			String uid = LogHolder.getLogger().getPreferences().getUid();
			// Check if the temporary RolePlay data exist, it needs to be
			// uploaded to server
			JSONArray tempRolePlayArr = loadRolePlayVideos("temp_roleplay");
			// Upload the data
			String url;
			if (tempRolePlayArr.length() > 0) {
				for (int i = 0; i < tempRolePlayArr.length(); i++) {
					try {
						JSONObject rolePlayJSON = tempRolePlayArr
								.getJSONObject(i);
						String nid = rolePlayJSON.getString("roleplay_nid");
						String filePath = rolePlayJSON.getString("filepath");

						// The temp id has the form "temp_roleplay_<uid>_<nid>_<video id>"; for
						// example uid 12, nid 34 and video id 5 give "temp_roleplay_12_34_5". Both
						// local rewrites below look records up by this value.
						String tempRolePlayNid = "temp_roleplay_"
								+ uid
								+ '_'
								+ nid
								+ '_'
								+ rolePlayJSON.getString("roleplay_video_id");
						// Create the file upload url with parameters
						url = ApiEndpoints.ROLEPLAY_FILE_UPLOAD_URL
								+ "&uid="
								+ uid
								+ "&folder=roleplay_record_folder_"
								+ nid
								+ "&requestfrom=syncservice";
						// This is applied only after every query parameter has been appended, so
						// it receives the complete upload URL.
						url = AuthUtils.getAuthenticatedUrl(url, "POST");
						// If file is not yet uploaded, post file to server and
						// get absolute file path
						if (!CommonUtils.isRemotePath(filePath)) {
							HttpResult fileResult = FileManager
									.fetchResponse(url, filePath);
							// The response must be an array whose first element carries
							// "filepath". Any other shape throws, and the inner catch moves on to
							// the next record.
							JSONArray responseData = new JSONArray(
									fileResult.getMessage());
							String absolutePath = responseData
									.getJSONObject(0).getString("filepath");
							// The server path replaces the local one in the JSON that is posted
							// next.
							rolePlayJSON.put("filepath", absolutePath);
						}

						/*
						 * Send POST update the RolePlay data
						 */
						url = ApiEndpoints.ROLEPLAY_UPDATE_URL
								+ "&requestfrom=syncservice";
						HttpHelper httpHelper = new HttpHelper();
						HttpResult result = httpHelper.postWithHeaders(url,
								rolePlayJSON.toString(), null);
						// Local ids are rewritten only on 200. Otherwise the record keeps its temp
						// id and is loaded again on the next run.
						if (result.getStatusCode() == 200) {
							updateTempRolePlayId(tempRolePlayNid);
							updateTempRolePlayRelation(tempRolePlayNid);
						}
					} catch (Exception ex) {
						// A failing record is logged and does not stop the remaining records.
						LogHolder
								.getLogger()
								.getLogger()
								.logError(
										logTag
												+ " error while uploading roleplay data "
												+ ex.getMessage());
					}
				}
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError(logTag + " UploadRolePlayToServer " + ex.getMessage());
		}
	}

	// This method loads the stored roleplay records whose object id starts with the given prefix
	public static JSONArray loadRolePlayVideos(String idPrefix) {
		JSONArray rolePlayVideosArr = new JSONArray();
		Cursor cursor = null;
		try {
			String tableName = "userobjectstore";
			String where = "object_id like ?";
			// In LIKE, '_' matches any single character, so "temp_roleplay" matches ids that start
			// with it and have at least one more character.
			String[] whereArgs = { idPrefix + "_%" };
			cursor = SqlUtils.query(tableName,
					new String[] { "object_value" },
					where, whereArgs, null, null, null);
			// Check for empty values
			if (cursor.moveToFirst()) {
				do {
					// Every stored value must be JSON object text. A malformed row throws, ends
					// the loop, and the rows read before it are still returned.
					rolePlayVideosArr.put(new JSONObject(cursor.getString(0)));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger().logError(logTag
					+ " saveRoleplayVideoDetails " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return rolePlayVideosArr;
	}

	// This method makes a Get call to server, gets the roleplay video details for given nid
	public static void saveRoleplayVideoDetails(String rolePlayNid, String uid) {
		try {
			// Form the URL
			String url = ApiEndpoints.ROLEPLAY_VIDEO_DETAILS_URL + "&nid="
					+ rolePlayNid + "&requestfrom=syncservice";
			HttpHelper httpHelper = new HttpHelper();
			HttpResult httpResult = httpHelper.getRequest(url);
			// If result is success, the value to store in local db
			if (httpResult.getStatusCode() == 200) {
				// Create JSONobject for the result
				JSONObject rolePlayObj = new JSONObject(httpResult.getMessage());
				String key = rolePlayObj.getString("data");
				ContentStore.saveContent("roleplayvideodata",
						rolePlayNid, "content", key, false, "");
				// Now make a userobject relation for tracking ids
				ContentStore.saveRelation(
						KeyConstants.USER_TYPE,
						uid,
						"roleplayvideodata",
						rolePlayNid, "", false);
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError(logTag + " saveRoleplayVideoDetails " + ex.getMessage());
		}
	}

	// This method updates temporary roleplay id table
	private static void updateTempRolePlayId(String tempId) {
		try {
			Cursor cursor;
			ContentValues cv = new ContentValues();
			// This drops everything up to and including the first underscore:
			// "temp_roleplay_12_34_5" becomes "roleplay_12_34_5".
			String rolePlayId = tempId.substring(tempId.indexOf("_") + 1);
			String where = " object_id like ?";
			// This matches any object_id that ends with the stripped id, including the temp id
			// itself.
			String[] whereArgs = { "%" + rolePlayId };
			cursor = SqlUtils.query("userobjectstore",
					new String[] { "object_id" },
					where, whereArgs, null, null, null);
			
			cv.put("object_id", rolePlayId);
			// Check for empty values
			if (cursor.moveToFirst()) {
				// The update runs only when at least one row matched.
				cursor.close();
				SqlUtils
						.updateSafe(
								"userobjectstore",
								cv,
								"object_type = ? and object_id =? ",
								new String[] {
										"user_roleplay", tempId });
			}
		} catch (Exception exp) {
			LogHolder
					.getLogger()
					.getLogger()
					.logError(
							logTag + " updateTempRolePlayId "
									+ exp.getMessage());
		}
	}

	// This method updates temp userobject relation table
	private static void updateTempRolePlayRelation(String tempId) {
		try {
			Cursor cursor;
			ContentValues cv = new ContentValues();

			cursor = SqlUtils.query("userobjectrelation",
							new String[] { "relation_object_id" },
							"relation_object_id = ?", new String[] { tempId }, null, null,
							null);

			// The same stripping as in updateTempRolePlayId, so both tables receive the same new
			// id.
			String rolePlayId = tempId.substring(tempId.indexOf("_") + 1);
			cv.put("relation_object_id",
					rolePlayId);
			// Check for empty values
			if (cursor.moveToFirst()) {
				cursor.close();
				SqlUtils
						.updateSafe(
								"userobjectrelation",
								cv,
								"relation_object_id = ? and relation_object_type = ?",
								new String[] { tempId, "user_roleplay" });
			}
		} catch (Exception exp) {
			LogHolder
					.getLogger()
					.getLogger()
					.logError(
							logTag + " updateTempRolePlayRelation "
									+ exp.getMessage());
		}
	}

	public static final String logTag = "s";
}
