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
 * This Java class validates the sdcard content locations stored by the app.
 * It has validateContentDrive function which will validate the sdcard
 * 
 * It is implemented using singleton pattern
 * 
 */
public class SdCardSync {
	private static SdCardSync instance = null;
	private static String logTag = "SyncSDCardIDS";
	
	/**
	 *  The getInstance function will give the instance to this class
	 *
	 *  @return instance of this class
	 */
	public static SdCardSync getInstance() {
		if (instance == null) {
			synchronized (logTag) {
				instance = new SdCardSync();
			}
		}
		return instance;
	}
	
	
	//This function validates every stored sdcard entry with the web service. In case an entry
	//is invalid it is removed from the local storage and the error is reported
	public void validateContentDrive() {
		Logger logger = LogHolder.getLogger().getLogger();
		AppConfig appConfig = AppConfig.getInstance();
		String url = ApiEndpoints.SDCARD_VALIDATE_URL;
		try {
			HttpHelper httpHelper = new HttpHelper();
			String uid = LogHolder.getLogger().getPreferences().getUid();
			//If there is no user just return
			if (uid.length() <= 0) {
				return;
			}
			//Get the json for the list of sd cards
			String jsonValue;
			// The "systemtype" config value decides where the card list is read from. Every value
			// other than "android" uses loadStoredValue.
			if(!AppConfig.getInstance().getValue(
											"systemtype").equals(
											"android")){
				jsonValue = ContentStore.getObjectsJson("sdcard");
			} else {
				jsonValue = ContentStore.getObjectsJson("sdcard");
			}
			//if there is no sd card available just return
			if ((jsonValue != null && jsonValue.length() > 0)
					&& (!jsonValue
							.equals("{}"))) {
				JSONArray results = new JSONObject(jsonValue).getJSONArray("sdcard");
				
				//This loop will go every sdcard value validate it with the web service
				// and if its invalid just remove it from the local storage
				for (int i = 0; i < results.length(); i++) {
					JSONObject obj  = results.getJSONObject(i);
					// The base URL is reset on each pass so that parameters from the previous card
					// do not accumulate.
					url = ApiEndpoints.SDCARD_VALIDATE_URL;
					url += "&uid="
					+ uid + "&chipname="
					+ obj.getString("chipname")
					+ "&chipid="
					+ obj.getString("cid");
					//make a web service call for every sd cards
					HttpResult httpResult = httpHelper.getRequest(url);
					// This is checked after the request returns, so a response that arrives after
					// a stop is discarded.
					if(AppEnvFlags.stopRequested) {
						return;
					}
					//validate the value
					if (httpResult.getStatusCode() == 200) {
						try {
							String result = httpResult.getMessage();
							int responseStatus = 0;
							if (result != null && result.length() > 0) {
								result = result.trim();
								// Only array responses are inspected. Any other 200 body leaves
								// the card in place.
								if (result.startsWith("[")) {
									JSONArray jArrRespMsg = new JSONArray(
											result);
									JSONObject statusJObj = jArrRespMsg
											.getJSONObject(0);
									responseStatus = statusJObj
											.getInt("status");
									String printableError = statusJObj.getString("message");
									// The status inside the body decides validity, not the HTTP
									// code. Only this card's entry is removed.
									if (responseStatus != 200) {
										logger.logError(logTag + "\n isContentDriveValid "+printableError);
										//remove the invalid value and report the error
										ContentStore.deleteItem("sdcard", obj.getString("cid"));
										String errKey = LogHolder.getLogger().getDeviceInfo().getBasePath()
										+ appConfig.getValue("ERROR_DEVICE");
										LogHolder.getLogger()
										.getDeviceInfo().showMessage(errKey);
										
									}
								}
							} else {
								logger.logError(logTag + "\n isContentDriveValid result data is empty");
							}
						} catch (Exception ex) {
							logger.logError(logTag + "\n isContentDriveValid "+ex.getMessage());
						}
					}
				}
			}
		}	
		catch (Exception ex) {
			logger.logError(logTag + "\n isContentDriveValid "+ex.getMessage());
		}
	}

}
