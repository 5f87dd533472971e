package sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.AppEnvFlags;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.db.SqlUtils;
import app.form.ContentStore;

/**
 * These class fetch the scorm results from server. It also uploads the scorm
 * results to server. It uploads the results stored locally under a temporary
 * id ("temp_scorm" prefix). Both the fetch and the upload use POST requests.
 * The lastsynctime is maintained for fetching new results, so that whenever
 * fetch is done, only new results will be added locally.
 */
public abstract class ScormSync {

	/*
	 * This function gets scorm results from server, it uses POST request. It
	 * gets those results which are updated after the lastSyncTime (Time stored
	 * locally).
	 */
	// Update scorm data from the server.
	public static void syncScormResults(boolean isOtherUid) {
		HttpHelper httpHelper = new HttpHelper();
		// Get Uids
		String[] uids = SyncManager.getUserIds(isOtherUid);
		String url = "";
		// For each uid update the scormResults
		for (String tempUid : uids) {
			if(AppEnvFlags.stopRequested) {
				return;
			}
			String uid = tempUid;
			try {
				// An empty uid ends the whole method, so later uids are not synced either.
				if (uid == null || uid.length() <= 0) {
					LogHolder
							.getLogger()
							.getLogger()
							.logError(
									logTag
											+ "\n getScormResultsFromServer UID is not set ");
					return;
				}
				// The time is advanced as each result is saved, so the next request of the paging
				// loop sends the "updated" value of the last saved result.
				String lastSyncTime = SyncHelper.getScormLastSyncTime(uid);
				boolean isNextPage = true;
				String responseString;
				String nid = "";
				if (nid == null || nid.length() <= 0) {
					nid = "";
				}
				// Paging: 201 means more results follow and 200 is the last page.
				while (isNextPage) {
					if(AppEnvFlags.stopRequested) {
						return;
					}
					url = ApiEndpoints.SCORM_RESULTS_URL
							+ "&updated="
							+ lastSyncTime + "&requestfrom=syncservice";
					// UID
					JSONObject uidJsonObj = new JSONObject();
					uidJsonObj.put("uid", uid);
					HttpResult httpResult = httpHelper.postRequest(url,
							uidJsonObj.toString());
					// Any other status, or a null body, ends paging for this uid.
					if ((httpResult.getStatusCode() == 200 || httpResult.getStatusCode() == 201)
							&& httpResult.getMessage() != null) {
						// 200 is the last page, 201 means more results follow
						if (httpResult.getStatusCode() == 200) {
							isNextPage = false;
						} else {
							isNextPage = true;
						}
						// Create JSONobject for the result
						responseString = httpResult.getMessage();
						// Convert string to jsonArray
						JSONArray scormResultArr = new JSONArray(
								responseString);
						if (scormResultArr.length() > 0) {
							for (int i = 0; i < scormResultArr
									.length(); i++) {
								if(AppEnvFlags.stopRequested) {
									return;
								}
								JSONObject scormObj = scormResultArr
										.getJSONObject(i);
								if (scormObj != null) {
									// Get Ids and Last updated time
									nid = scormObj
											.getString("nid");
									// The sync time is stored after every result, so an
									// interrupted run continues from the last saved result.
									lastSyncTime = scormObj
											.getString("updated");
									// Insert the result in DB
									String key = scormObj.toString();
									ContentStore
											.saveContent(
													"scorm_result",
													nid,
													"content",
													key, false, "");
									// Now make a userobject relation for
									// tracking ids
									ContentStore
											.saveRelation(
													"content",
													scormObj
															.getString("nid"),
													"scorm_result",
													nid, "", false);
									// Also update the last sync time locally
									SyncHelper.updateScormLastSyncTime(uid,
											lastSyncTime);
								}
							}
						}
					} else {
						isNextPage = false;
					}
				}
			} catch (Exception ex) {
				LogHolder.getLogger().getLogger()
						.logError(logTag + "\n getScormResultsFromServer = " + ex.getMessage());
			}
		}
	}

	// This method will load the scorm temporary results
	private static String loadTempScormResults() {
		if(AppEnvFlags.stopRequested) {
			return "";
		}
		String scormResultsArrayStr = "";
		// There is no underscore after the prefix, so any id starting with "temp_scorm" is loaded.
		String where = " object_id like " + "'"
				+ "temp_scorm" + "%'";
		String sql = "SELECT " + "object_value"
				+ " from " + "userobjectstore" + " where"
				+ where;
		Cursor cursor = null;
		try {
			// Query the objectstore and get the temp record
			cursor = SqlUtils.rawQuery(sql, null);
			// Check for empty values
			if (cursor != null && cursor.moveToFirst()) {
				JSONArray scormResultsArr = new JSONArray();
				do {
					if(AppEnvFlags.stopRequested) {
						return "";
					}
					String nidlocalStr = cursor.getString(0);
					// Values are kept as strings; uploadScormResults parses each one into a
					// JSONObject.
					scormResultsArr.put(nidlocalStr);
				} while (cursor.moveToNext());
				scormResultsArrayStr = scormResultsArr.toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Returns "" when stopped, when nothing is found, or on error. The caller treats "" as
		// nothing to upload.
		return scormResultsArrayStr;
	}

	// Update the objectStore
	private static boolean updateScormResult(String objectType, String objectId,
			String objectName, String objectValue, String newObjectId) {
		long val = 0;
		Cursor cursor = null;
		try {
			if(AppEnvFlags.stopRequested) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put("object_type", objectType);
			cv.put("object_id", newObjectId);
			cv.put("object_name", objectName);
			cv.put("object_value", objectValue);
			Calendar calendar = Calendar.getInstance();
			long time = calendar.getTimeInMillis();
			cv.put("timestamp", time);

			// Query for the Names
			String query = "Select "
					+ "object_id" + " from "
					+ "userobjectstore" + " where "
					+ "object_type" + " = ?"
					+ " and "
					+ "object_id" + " LIKE ?";
			// Prefix match on object_id. Only the first matching row is updated: its id becomes
			// newObjectId, and its value and timestamp are replaced.
			cursor = SqlUtils.rawQuery(query, new String[] { objectType, objectId + "%" });
			
			if (cursor.moveToFirst()) {
				val = SqlUtils.updateSafe(
						"userobjectstore",
						cv,
						"object_type = ? and object_id =? ",
						new String[] { objectType, cursor.getString(0) });
				cursor.close();
			} else {
				val = 0;
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError(logTag + "\n updateScormResult = " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// True only when at least one row was updated.
		if (val > 0){
			return true;
		}
		return false;
	}

	/**
	 * This method get the temp scorm results from userobjectstore with value ("temp_scorm%")
	 * and uploads them to server. The temp scorm object id is replaced by the nid once it is
	 * successfully synced with server.
	 * 
	 * @return true = if at least one temp scorm result was uploaded successfully
	 * false = if none was uploaded or an error occurred
	 */
	public static boolean uploadScormResults() {
		try {
			// Get the values from UserobjectStore
			boolean isSuccess = false;
			String scormResultsStr = "";
			scormResultsStr = loadTempScormResults();
			String url = "";
			// If nid is not null load result and move on
			if (scormResultsStr != null && scormResultsStr.length() > 0) {
				JSONArray finalResultsArr = new JSONArray(scormResultsStr);
				if (finalResultsArr.length() > 0) {
					isSuccess = false;
					for (int i = 0; i < finalResultsArr.length(); i++) {
						if(AppEnvFlags.stopRequested) {
							return false;
						}
						JSONObject jObjUser = new JSONObject(
								finalResultsArr.getString(i));
						// Each record must have "uid" and "nid". A missing key throws, aborts the
						// whole upload, and returns false.
						String uid = jObjUser
								.getString("uid");
						String nid = jObjUser
								.getString("nid");
						url = ApiEndpoints.SCORM_UPLOAD_URL
								+ "&uid="
								+ uid + "&nid=" + nid
								+ "&requestfrom=syncservice";
						HttpHelper httpHelper = new HttpHelper();
						HttpResult responseResult = httpHelper.postRequest(
								url, jObjUser.toString());
						// Check if the status is 200
						if (responseResult.getStatusCode() == 200) {
							// Parse the result to validate it
							String resultStr = responseResult.getMessage();
							// The body must parse as a JSON object even though its content is not
							// read. Otherwise the outer catch returns false.
							JSONObject resultObj = new JSONObject(resultStr);
							String scormNid = "";
							// A literal "null" nid is treated as absent. It counts as success
							// without any local update.
							if (nid != null && !"null".equalsIgnoreCase(nid)) {
								scormNid = nid;

								jObjUser.put("nid",
										scormNid);
								// Replace the temp id with the nid in userobject
								// store
								updateScormResult(
										"scorm_result",
										"temp_scorm_"
												+ nid, "content",
										jObjUser.toString(), nid);
								isSuccess = true;
							} else {
								isSuccess = true;
							}
						}
					}
				}
			}
			return isSuccess;
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
			.logInfo(
					logTag + "\n uploadScormResults " + ex.getMessage());
			return false;
		}
	}

	private static String logTag;
}
