/*
 * Checks the signed-in user's session with the server and logs the user off when the server
 * answers 403. The call returns early, without a request, if the logger is missing, the
 * OBJECT_VIDEO setting is unset, any of that setup fails, or no uid is stored.
 */
package sync;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.config.Constants.ApiEndpoints;
import app.config.HttpHelper;
import app.config.HttpResult;

/**
 * This class creates a method to get users session if it is valid.
 * If the session is not valid the user is auto logged out
 *
 */
public abstract class UserSessionSync {

	public static void checkUserSession() {
			try {
				if(LogHolder.getLogger() == null) {
					return;
				}
				AppConfig appConfig = AppConfig.getInstance();
				String obj = appConfig.getValue("OBJECT_VIDEO");
				if(obj == null) {
					return;
				}
			} catch (Exception ex) {
				return;
			}
			String url;
			HttpHelper httpHelper = new HttpHelper();
			String uid = LogHolder.getLogger().getPreferences().getUid();
			if (uid.length() <= 0) {
				LogHolder.getLogger().getLogger().logError(logTag + "\n checkUserSession UID is not set ");
				return;
			}
			try {
					url = ApiEndpoints.USER_SESSION_URL + "&uid=" + uid + "&requestfrom=syncservice";
					HttpResult httpResult = httpHelper.getRequest(url);
					// A 200 with a body leaves the session as it is. Any other status, or a 200
					// without a body, is ignored, so only a 403 logs the user off.
					if (httpResult.getStatusCode() == 200 && httpResult.getMessage() != null) {
						
					} else if (httpResult.getStatusCode() == 403) {
						LogHolder.getLogger().getLogger().logError(logTag + "\n Session Not valid ");
						BootstrapManager.getInstance().logOffUser();
					}
			} catch (Exception ex) {
				LogHolder.getLogger().getLogger().logError(logTag + "\n checkUserSession = " + ex.getMessage());
			}
	}

	private static String logTag = "SyncUserSession";

}
