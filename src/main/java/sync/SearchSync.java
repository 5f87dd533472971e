package sync;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.AppEnvFlags;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;

/**
 * This java class contains handlers for syncing search data. It uploads the
 * locally stored search data and keeps the entries that failed to upload.
 * 
 */
public abstract class SearchSync {

	// This method uploads search data to server(JSON data)
	public static void uploadSearchData() {
		String searchDataResult = ContentStore.getContentJson("search", "searchObject", "content");
		if (searchDataResult != null && searchDataResult.length() > 0) {
			try {
				JSONArray searchResultsArray = new JSONArray(searchDataResult);
				if (searchResultsArray.length() > 0) {
					// Post recent search data to servers
					String searchUrl = ApiEndpoints.SEARCH_UPLOAD_URL + "&requestfrom=syncservice";
					// Entries not accepted with 200 are collected here and then replace the stored
					// list.
					JSONArray failedobj = new JSONArray();
					for (int i = 0; i < searchResultsArray.length(); i++) {
						try{
							if(AppEnvFlags.stopRequested) {
								// Returning here skips the save, so the stored list stays
								// unchanged, including entries already uploaded.
								return;
							}
							JSONObject searchobj = searchResultsArray.getJSONObject(i);
							// Creates a POST request to server
							HttpHelper httpHelper = new HttpHelper();
							HttpResult httpResult = httpHelper.postRequest(searchUrl,
									searchobj.toString());
							int statusCode = httpResult.getStatusCode();
							if (statusCode == 200) {
								continue;
							} else {
								failedobj.put(searchResultsArray.getJSONObject(i));
							}
						} catch(Exception exp) {
							// An entry that throws is not added to failedobj, so it is dropped
							// when the list is saved.
							LogHolder.getLogger().getLogger().logError("uploadSearchData for loop index:" + i + " jsonArray:" + searchResultsArray);
						}
					}
					// When every entry succeeds, an empty array is stored.
					ContentStore.saveContent(
							"search", "searchObject", "content", failedobj.toString(), false, "");
				}
			} catch (Exception ex) {
				LogHolder.getLogger().getLogger().logError("uploadSearchData " + ex.getMessage());
			}
		}
	}
}
