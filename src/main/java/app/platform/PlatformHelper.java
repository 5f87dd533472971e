/*
 * Implements DeviceInfo for Android by reading state through the CoreApplication context, shared
 * AppConfig values and ContentStore. Several methods build on each other: isOnline checks that the
 * conf.txt path from getDeviceName exists, getLocalUrl reads that file only when it does, and
 * getLocale prefers that URL before falling back to a bootstrap page on external storage.
 * showMessage and the download-tracking method drive the BrowserShell WebView from the UI thread.
 * Notifications carry the target URL and body in the app's launch intent. The requested URL is a
 * static field, so every instance shares it.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.services.InternetStateService;
import com.elvonia.core.webshell.BrowserShell;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.DeviceInfo;
import app.config.FileExpiryManager;
import app.config.FileManager;
import app.form.ContentStore;
import app.storage.StorageUtils;
import app.support.AppUtils;
import app.support.InstallationId;
import notify.NotificationHelper;

import java.io.File;

import org.json.JSONObject;

public class PlatformHelper implements DeviceInfo {
	private static String baseUrl = "";
	// Tag prefixed to error log messages
	private static final String logTag = "a";

	public PlatformHelper() {

	}

	@Override
	public boolean isConnected() {
		// Returns true only when some network reports CONNECTED and InternetStateService then
		// confirms internet access; the loop stops at the first connected network, so that check
		// runs at most once. A null manager or array yields false.
		ConnectivityManager connMgr = (ConnectivityManager) CoreApplication
				.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline = false;
		if (connMgr != null) {
			NetworkInfo netInfo[] = connMgr.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						isOnline = InternetStateService.isInternetAvailable();
						break;
					}
				}
			}
		}
		return isOnline;
	}

	@Override
	public boolean hasPermission(String permission) {
		// The result depends only on connectivity, not on the permission argument.
		return isConnected();
	}

	@Override
	public String getBasePath() {
		try {
			// Uses getLocale from the device info registered in LogHolder; when that is empty the
			// path is /app/ followed by the client_name setting, and any exception yields an empty
			// string.
			String macAddr = LogHolder.getLogger().getDeviceInfo().getLocale();
			if(!"".equalsIgnoreCase(macAddr)) {
				return macAddr;
			} else {
				return "/app/"+ AppConfig.getInstance().getValue("client_name");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public String getDeviceId() {
		String androidId = "";
		try {
			// Failures are printed and leave the empty string as the result.
			androidId = InstallationId
					.getInstallationId(CoreApplication.getAppContext());
		} catch (Exception ex) {
			System.out.println("MAC Address Failed" + ex.toString());
		}
		return androidId;
	}

	@Override
	public String getAppVersion() {
		String appVersion = "";
		return appVersion;
	}

	@Override
	public void showMessage(String path) {
		// With no local root available, a path lacking the LOCALDOMAIN value gets it prepended; a
		// path already containing it, or any path when a local root exists, is used as is.
		if("".equalsIgnoreCase(LogHolder.getLogger().getDeviceInfo().getLocale()) && !path.contains(AppConfig.getInstance().getValue("LOCALDOMAIN"))) {
			path = AppConfig.getInstance().getValue("LOCALDOMAIN") + path;
		}

		final String loadUrl = path;
		System.out.println("Url Loaded = "+ loadUrl);
		final String authUrl = AppUtils.appendAuthParams(loadUrl);
		// WebView calls must run on the UI thread, so the load is posted to the current activity
		// with the final URL captured for the Runnable.
		CoreApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().loadUrl(authUrl);
			}
		});

	}

	@Override
	public boolean isRooted() {
		return isConnected();

	}

	@Override
	public String getOsVersion() {
		// Returns the package versionName, or an empty string when the package lookup fails.
		PackageManager manager = CoreApplication.getAppContext()
				.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(CoreApplication.getAppContext()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}

		return info.versionName;

	}

	@Override
	public void showNotification(String title, String url, String body) {
		Context context = CoreApplication.getAppContext();
		// For one specific client_name the url argument is also parsed as JSON to send a
		// download-tracking event before the notification is built.
		if (AppConfig.getInstance()
				.getValue("client_name")
				.equalsIgnoreCase("exampleclient")) {
			sendMoengageDownloadContentData(url);
		}
		String packageName = context.getPackageName();
		// This app's own launch intent carries the URL and body as extras for the activity that
		// opens on tap.
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		intent.putExtra("NOTIFICATION_URL", url);
		intent.putExtra("body", body);
		// Reuse the running activity instead of stacking a new one
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A null or empty body is passed on as an empty string; this kind of notification uses
		// type 0 with no object id.
		if (body != null && body.length() > 0) {
			NotificationHelper.show(context, title, body, intent,
					0, "");
		} else {
			NotificationHelper.show(context, title, "", intent,
					0, "");
		}

	}

	/**
	 * Prefers the local URL from conf.txt. Otherwise it returns a file URL under external storage,
	 * but only if html/bootstrap.html exists under that directory. It returns "" when
	 * neither applies or on error.
	 */
	@Override
	public String getLocale() {
		String filePath = "";
		try {
			String str = this.getLocalUrl();

			if (str.length() > 0) {
				return str;
			} else {
				String localRoot = Environment.getExternalStorageDirectory()
						+ File.separator + "examplecorp" + File.separator
						+ AppConfig.getInstance().getValue("client_name");
				if (FileManager.fileExists(localRoot + File.separator
						+ "html" + File.separator + "bootstrap.html")) {
					// The returned URL names the client root directory, not the bootstrap page
					// that was checked.
					filePath = "file:///"
							+ Environment.getExternalStorageDirectory()
							+ File.separator + "examplecorp" + File.separator
							+ AppConfig.getInstance().getValue("client_name");
				}
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger().logError(
					"loadFileFormLocalUrl " + ex.toString());
		}
		return filePath;
	}

	@Override
	public void clearDownloads() {
		// Measures the documentroot folder and stores its size under documentrootsize in
		// AppConfig.
		String documentRootPath = AppConfig.getInstance().getValue(
				"documentroot");
		String documentRootSize = StorageUtils.getFolderSize(new File(
				documentRootPath));
		AppConfig.getInstance().putValue(
				"documentrootsize",
				documentRootSize);
	}

	@Override
	public boolean isOnline() {
		try {
			// True when the conf.txt file named by getDeviceName exists; any error is logged and
			// counts as false.
			String deviceName = getDeviceName();
			return FileManager.fileExists(deviceName);

		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError("isExamplecorpFolder Exception " + ex.getMessage());
			return false;
		}

	}

	@Override
	public boolean isNetworkAvailable() {
		try {
			// Reports whether the bootstrap job is running; if that check throws, the result is
			// true.
			return BootstrapManager.getInstance().isJobRunning();
		} catch (Exception ex) {

		}
		return true;
	}

	@Override
	public void saveDownloadInfo(String strMessage, String url, String object_id, String body) {
		Context context = CoreApplication.getAppContext();
		String packageName = context.getPackageName();
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		// Built like the intent in showNotification, but shown with type 2 and the given object
		// id.
		intent.putExtra("NOTIFICATION_URL", url);
		intent.putExtra("body", body);
		// Reuse the running activity instead of stacking a new one
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (body != null && body.length() > 0) {
			NotificationHelper.show(context, strMessage, body, intent,
					2, object_id);
		} else {
			NotificationHelper.show(context, strMessage, "", intent,
					2, object_id);
		}
	}

	@Override
	public File getStorageDir() {
		return CoreApplication.getAppContext().getExternalFilesDir(null);
	}

	@Override
	public String getRequestedUrl() {
		return baseUrl;
	}

	@Override
	public String getVersion() {
		PackageManager manager = CoreApplication.getAppContext()
				.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(CoreApplication.getAppContext()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns the integer versionCode as text, or "0" when the package lookup fails.
			return "0";
		}

		return String.valueOf(info.versionCode);
	}

	@Override
	public String getPrivateIp() {
		String ipaddress = "";
		try {
			WifiManager wm = (WifiManager) CoreApplication.getAppContext()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			// The IPv4 address is packed with the first octet in the lowest byte, so each shift
			// and mask extracts one octet in order; for example 0x04030201 yields 1.2.3.4. Masking
			// with 0xff keeps each octet in 0 to 255 even when the int is negative.
			int ipAddress = info.getIpAddress();
			int address = ipAddress & 0xff;
			int districtNum = (ipAddress >> 8) & 0xff;
			int branchNo = (ipAddress >> 16) & 0xff;
			int user = (ipAddress >> 24) & 0xff;
			ipaddress = address + "." + districtNum + "." + branchNo + "."
					+ user;
		} catch (Exception ex) {
			// Failures, such as a null WifiManager, are printed and leave the result empty.
			System.out.println("IP Address" + ex.toString());
		}
		return ipaddress;
	}

	@Override
	public String getDeviceName() {
		String result = "";
		try {
			String folderPath = getStorageDir().getAbsolutePath();

			String fileName = "conf.txt";

			// Builds the path of conf.txt inside a fixed subfolder of the storage directory;
			// nothing is checked for existence here, and if getStorageDir returns null the error
			// is logged and the result stays empty.
			result = folderPath + File.separator + "examplecorp" + File.separator
					+ fileName;

		} catch (Exception ex) {

			LogHolder.getLogger().getLogger()
					.logError("getExamplecorpFolderPath Exception " + ex.getMessage());
		}
		return result;
	}

	@Override
	public void removeFile(final String contentUri) {
		CoreApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the argument text itself as a short toast on the UI thread.
				Toast.makeText(CoreApplication.getAppContext(), contentUri, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String getLocalPath(String url) {
		String result = "0";
		try {
			// The argument is parsed as a JSON object and registered with FileManager; parse or
			// registration errors are swallowed, and the result is always "0".
			JSONObject jsonObject = new JSONObject(url);
			FileManager.addDownloadFile(jsonObject);
		} catch (Exception ex) {

		}
		return result;
	}

	@Override
	public String getUserAgent() {
		// Joins a fixed client prefix, the app version name, the Android release and the device
		// model with '/' separators.
		String userAgent = "examplecorphttpmobileclient/android/"+AppUtils.getAppVersionName(CoreApplication.getAppContext())+ '/' + Build.VERSION.RELEASE + '/'
				+ Build.MODEL;
		return userAgent;
	}

	@Override
	public boolean isLoggedIn() {
		boolean isLoggedIn = ContentStore.isLoggedIn();
		return isLoggedIn;
	}

	@Override
	public void setRequestedUrl(String url) {
		baseUrl = url;
	}

	public String getLocalUrl() {
		String result = "";
		try {
			// The conf file is read only when it exists; without a localurl key the result stays
			// empty.
			if (isOnline()) {
				JSONObject jsonObject = CommonUtils
						.readJsonFile(getDeviceName());
				if (jsonObject != null && jsonObject.has("localurl")) {
					String unifiedPlatform = AppConfig
							.getInstance()
							.getValue("ui_unified_platform");
					// When ui_unified_platform is "true" in any case the localurl is used as is;
					// otherwise the client_name is appended after a separator, so localurl X and
					// client_name C give X/C.
					if (!CommonUtils.isNullOrEmptyValue(unifiedPlatform)
							&& unifiedPlatform.equalsIgnoreCase("true")) {
						result = jsonObject.getString("localurl");
					} else {
						result = jsonObject.getString("localurl")
								+ File.separator
								+ AppConfig.getInstance().getValue(
								"client_name");
					}
				}
			}
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError("isLocalURLConfigAvailable Exception " + ex.getMessage());
		}
		return result;
	}
	public void sendMoengageDownloadContentData(String objectID){
		try{
			// The argument is the notification's JSON, whose object_id object must carry an nid;
			// that id selects the stored download details.
			JSONObject notificationJsonObject = new JSONObject(objectID);
			final JSONObject trackingData = new JSONObject();
			if(notificationJsonObject.has("object_id")){
				String content_id = notificationJsonObject.getJSONObject("object_id").getString("nid");
				JSONObject jsonObject = FileExpiryManager.getFileDownloadDetails(content_id);
				JSONObject jsonObjectUser = new JSONObject(ContentStore.getContentJson("currentuser", "1", "content"));
				String username = jsonObjectUser.getString("username");
				String content_group_id = "", course_id = "", module_id = "", contentiId = "";
				if (jsonObject.has("groupid")) {
					content_group_id = jsonObject.getString("groupid");
				}
				if (jsonObject.has("categoryid")) {
					course_id = jsonObject.getString("categoryid");
				}
				if (jsonObject.has("courseid")) {
					module_id = jsonObject.getString("courseid");
				}
				if (jsonObject.has("contentid")) {
					contentiId = jsonObject.getString("contentid");
				}
				// An event is sent only when all four ids are present; each then needs a stored
				// node JSON with a title, and any missing key or node ends in the catch below.
				if(!content_group_id.isEmpty() && !course_id.isEmpty() && !contentiId.isEmpty() && !module_id.isEmpty()){
					JSONObject contentGroupObject = new JSONObject(ContentStore.getNodeJson(content_group_id));
					String content_group_title = contentGroupObject.getString("title");

					JSONObject courseObject = new JSONObject(ContentStore.getNodeJson(course_id));
					String course_title = courseObject.getString("title");

					JSONObject moduleObject = new JSONObject(ContentStore.getNodeJson(module_id));
					String module_title = moduleObject.getString("title");

					JSONObject contentObject = new JSONObject(ContentStore.getNodeJson(contentiId));
					String content_title = contentObject.getString("title");

					trackingData.put("event_name", "VIDEO_DOWNLOADED")
							.put("group_id", content_group_id)
							.put("course_id", course_id)
							.put("module_id", module_id)
							.put("content_id", contentiId)
							.put("content_group_title", content_group_title)
							.put("course_title", course_title)
							.put("module_title", module_title)
							.put("content_title", content_title)
							.put("username", username);

					// post runs the JavaScript call on the WebView's UI thread, with the tracking
					// JSON inlined as the function argument.
					final Context activityContext = BrowserShell.getBorwserShellActivity();
					((BrowserShell) activityContext).getWebview().post(
							new Runnable() {
								@Override
								public void run() {
									((BrowserShell) activityContext).getWebview().evaluateJavascript("javascript:trackEventAttributes(" + trackingData +  ")",
											null);
								}
							});
				}
			}
		}catch (Exception ex){
			LogHolder.getLogger().getLogger()
					.logError(logTag + " sendMoengageDownloadContentData " + ex.getMessage());
		}
	}

	@Override
	public boolean isNotificationDisabled() {
		// True when notifications for this app are turned off.
		return !NotificationManagerCompat.from(CoreApplication.getAppContext()).areNotificationsEnabled();
	}

	@Override
	public boolean isUserBlocked() {
		String uid = LogHolder.getLogger().getPreferences().getUid();
		// A user counts as blocked when the blocked_users content stored for the current uid is
		// non-empty.
		return ContentStore.getContentJson("blocked_users", uid, "content").length() > 0;
	}

	@Override
	public String getLicenseKey() {
		return AppConfig.getInstance().getValue("license_key");
	}
}
