package sync;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.AppEnvFlags;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.config.Logger;
import app.form.ContentStore;

/**
 * This abstract class syncs the subscription details of the users from the server
 * to the local store, adding active subscriptions and removing inactive ones.
 */
public abstract class SubscriptionSync {
	/**
	 * These are initialised when the class loads, so LogHolder's logger must already exist at that
	 * point.
	 */
	private static Logger logger = LogHolder.getLogger().getLogger();
	private static AppConfig appConfig = AppConfig.getInstance();
	private static String userObjectTag = "userObject";

	//This function is to sync the subscription data from server
	public static boolean syncSubscriptions() {
		return updateSubscriptionsFromServer(false);
	}

	
	//This function is to sync the subscription data from server
	//if otheruid the data of other user are also loaded else onlyyour data will be fetched
	public static boolean updateSubscriptionsFromServer(boolean isOtherUid) {
		try {
			HttpHelper httpHelper = new HttpHelper();
			// Get Uids
			String[] uids = SyncManager.getUserIds(isOtherUid);
			// With no ids available, only the session user is synced.
			if (uids.length == 0) {
				uids = new String[1];
				uids[0] = LogHolder.getLogger().getPreferences().getUid();
			}
			int length = uids.length;
			boolean allUidsSynced = true;
			for (int i = 0; i < length; i++) {
				if(AppEnvFlags.stopRequested) {
					return false;
				}
				String tempUid = uids[i];
				String uid = tempUid;
				// Get lastUpdatedTime for the particular uid
				String changed = SyncHelper
						.getSubscriptionLastSyncTime(uid);
				// If no uers is present return. 
				if (uid == null || uid.length() <= 0) {
					return false;
				}
				// A missing or literal "null" time is sent as an empty "time" parameter.
				if (changed == null || "null".equalsIgnoreCase(changed)) {
					changed = "";
				}
				String url = ApiEndpoints.SUBSCRIPTIONS_URL + "&time="
						+ changed + "&uid=" + uid
						+ "&requestfrom=syncservice";
				//make a server service call to get all the subscription details of the server
				// Add time param for syncing data
				HttpResult httpResult = httpHelper.getRequest(url);
				//Validate it with the result
				if ((httpResult.getStatusCode() == 200)
						&& (httpResult.getMessage() != null)) {
					JSONArray resultsArray = null;
					String result = httpResult.getMessage();
					//check the result is jsonarray
					try {
						resultsArray = new JSONArray(result);
					} catch (Exception exp) {
						logger
								.logError("SubscriptionSync\n updateSubscriptionFromServer data is not jsonarray = "
										+ exp.getMessage());
						// A body that is not an array marks the sync as failed, and the
						// remaining uids are still synced.
						allUidsSynced = false;
						continue;
					}
					if (resultsArray.length() > 0) {
						for (int arrIndex = 0; arrIndex < resultsArray
								.length(); arrIndex++) {
							if(AppEnvFlags.stopRequested) {
								return false;
							}
							try {
								JSONObject jsonObject = resultsArray
										.getJSONObject(arrIndex);
								if (jsonObject != null) {
									//if the status of the subscription is 0(inactive remove the subscription from local store)
									if (jsonObject.getString(
											"status")
											.equalsIgnoreCase("0")) {
										// delete the data
										ContentStore.removeSubscription(jsonObject);
									} else {
										//else add the subscription data to  local store
										ContentStore.saveSubscription(jsonObject);
									}
									// The time advances only after the local store has changed, so
									// a record that throws earlier does not move it.
									SyncHelper
											.updateSubscriptionLastSyncTime(
													uid, jsonObject.getString("changed"));
								}
							} catch (Exception ex) {
								logger.logError("SubscriptionSync\n updateSubscriptionFromServer = " + ex.getMessage());
								break;
							}
						}
					}
				}
			}
			// Also returns true when individual records failed.
			return allUidsSynced;
		} catch (Exception ex) {
			logger.logError("SubscriptionSync\n updateSubscriptionFromServer = " + ex.getMessage());
			return false;
		}
	}
}
