/*
 * Exposes native actions to JavaScript running in a WebView through @JavascriptInterface methods:
 * showing and dismissing progress and loader dialogs, switching fragments, zoom and orientation on
 * the current WebViewActivity, opening URLs and image viewers, and reading or writing preferences
 * and stored content. Most methods look up the current activity through
 * WebViewActivity.getCurrentActivity() at call time. The constructor's context is used for
 * starting intents, system services and building dialogs. Many calls catch exceptions so the
 * JavaScript caller receives a default such as "" or false instead of an error.
 */
package com.elvonia.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.imageannotation.ImageViewActivity;
import com.elvonia.core.webshell.BrowserShell;

import app.LogHolder;
import app.common.DrawableResources;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.dialogs.FileChooserDialog;
import app.dialogs.ImageDialog;
import app.dialogs.LoaderDialogManager;
import app.dialogs.ProgressDialogHelper;
import app.form.ContentStore;
import app.support.AppUtils;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewJsBridge {

	private static final String TAG = "i0";
	
	/**
	 * One shared helper instance; showProgressBar points it at whichever activity is current
	 * before each show.
	 */
	ProgressDialogHelper progressBar = ProgressDialogHelper.getInstance();

	/**
	 * Captured once by the package-private constructor and used by openBrowser,
	 * openFileExplorerByType, showImageDialog and openImageView.
	 */
	Context context;
	WebViewJsBridge(Context context) {
		this.context = context;
	}
	
	@JavascriptInterface
	public void showProgressBar(String message) {
		// The held dialog reference is cleared before the helper is bound to the current activity
		// and the message is shown through its UI-thread path.
		progressBar.dialog = null;
		progressBar.setActivity(WebViewActivity.getCurrentActivity());
		progressBar.showOnUiThread(message);
	}
	
	@JavascriptInterface
	public void closeProgressBar() {
		progressBar.dismissOnUiThread();
	}
	
	/**
	 * Not wrapped in try/catch, so a current activity of another type throws ClassCastException
	 * back to the bridge call.
	 */
	@JavascriptInterface
	public void recordVideo() {
		((WebViewActivity)WebViewActivity.getCurrentActivity()).activateWebFragment();
	}
	
	@JavascriptInterface
	public void removeCameraView() {
		((WebViewActivity)WebViewActivity.getCurrentActivity()).removeWebFragment();
	}
	@JavascriptInterface
	public void openDash(String data) {
		// The raw data string is passed through untouched; any failure, including the cast, is
		// caught and dropped.
		try {
			WebViewActivity current  = ((WebViewActivity)WebViewActivity.getCurrentActivity());
			current.openDash(data);
		} catch (Exception e) {
			e.getMessage();
		}
	}
	@JavascriptInterface
	public void closeDash() {
		try {
			WebViewActivity current  = ((WebViewActivity)WebViewActivity.getCurrentActivity());
			current.popFragments();
		} catch (Exception e) {
			e.getMessage();
		}
	}
	@JavascriptInterface
	public void enableZoom(boolean flag) {
		try{
			WebViewActivity webviewActivity = ((WebViewActivity)WebViewActivity.getCurrentActivity());
			// handleEvents takes a string payload, so the boolean arrives as "true" or "false".
			String zoomFlag = String.valueOf(flag);
			webviewActivity.handleEvents(4 , zoomFlag);  /*Handling zoom option*/
		}catch(Exception e){ }
		
	}
	@JavascriptInterface
	public void openBrowser(String url) {
		
		try {
			if(!url.trim().toLowerCase().startsWith("http://") && !url.trim().toLowerCase().startsWith("https://") ) {
				
				AppConfig config = AppConfig.getInstance();
				String domainSplit =  config.getValue("APIDOMAIN");
				url = domainSplit + url;
			}
			// ACTION_VIEW hands the URL to whichever installed app handles it; a null url fails at
			// trim and is logged.
			Intent httpIntent = new Intent(Intent.ACTION_VIEW);
			httpIntent.setData(Uri.parse(url));
			context.startActivity(httpIntent);
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void finishActivity() {		
		WebViewActivity webViewActivityObj = ((WebViewActivity)WebViewActivity.getCurrentActivity());
		webViewActivityObj.closeActivity();
	}
	
	@JavascriptInterface
	public void openFileExplorerByType(final String extensions) {
		try{
			// Bridge calls come on a background thread; a dialog is made and shown on the UI thread.
			WebViewActivity.getCurrentActivity().runOnUiThread(() -> {
				FileChooserDialog dialog = new FileChooserDialog(context,extensions);
				dialog.show();
			});
		}catch (Exception e){
			LogHolder.getLogger().getLogger().logError("openFileExplorer = " + e.getMessage());
		}
	}

	/**
	 * Any failure yields "" so JavaScript always receives a string.
	 */
	@JavascriptInterface
	public String getPreference(String key) {
		try {
			return LogHolder.getLogger().getPreferences().getString(key);
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "getPreference"+ e.getLocalizedMessage() );
		}
		return "";
	}
	
	@JavascriptInterface
	public void setPreference(String key,String value) {
		try {
			LogHolder.getLogger().getPreferences().putString(key, value);
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("setPreference"+ e.getLocalizedMessage() );
		}
	}
	@JavascriptInterface
	public void setDeviceOrientation(String deviceMode) {
		try {
			WebViewActivity webviewActivity = ((WebViewActivity)WebViewActivity.getCurrentActivity());
			
			webviewActivity.handleEvents(3 , deviceMode);  /*Handling device orientation*/
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "setDeviceOriendation"+ e.getLocalizedMessage() );
		}
	}
	@JavascriptInterface
	public String getAppLocalURL(){
		String localURL = "";
		try{
			String configuredUrl = AppUtils.getUrlParams();

			// The current BrowserShell activity turns the URL parameters into its default URL; if
			// anything throws, localURL stays "".
			localURL = ((BrowserShell)BrowserShell.getBorwserShellActivity()).getDefaultURL(configuredUrl);
		} catch (Exception e){
			LogHolder.getLogger().getLogger().logError("getAppLocalURL = " + e.getMessage());
		}
		LogHolder.getLogger().getLogger().logError(TAG + " getAppLocalURL =" + localURL);
		return localURL;
	}
	@JavascriptInterface
	public boolean saveObject(String uniqueId, String fileName, String value, String overwrite) {
		try {
			// Writes under the reserved key are refused with false before reaching ContentStore; a
			// null uniqueId throws here and also ends in false.
			if(uniqueId.equals(Constants.KeyConstants.RESERVED_KEY)) {
				return false;
			}

			// The two trailing arguments are fixed at false and "" for every bridge save.
			return ContentStore.saveContent(uniqueId, fileName, value, overwrite, false, "");
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("Exception in saveObj = " + e.getMessage());
			return false;
		}

	}
	@JavascriptInterface
	public String getLocalServerPath(){
		
		try {
			AppConfig config = AppConfig.getInstance();
			
			// A non-empty LOCALDOMAIN setting wins; an empty value or an exception falls through
			// to the fixed localhost address.
			if(!"".equals(config.getValue("LOCALDOMAIN"))) {
				return config.getValue("LOCALDOMAIN");
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "getLocalServerPath"+ e.getLocalizedMessage() );
		}
		return "http://localhost:9999";		    
	}
	
	
	@JavascriptInterface
	public void showImageDialog(String url){
		// Bridge calls come on a background thread; a dialog is made and shown on the UI thread.
		WebViewActivity.getCurrentActivity().runOnUiThread(() -> {
			// The dialog is shown first and its image source is set afterwards, inside the same
			// UI-thread task.
			ImageDialog imageDialogObject = new ImageDialog(context);
			imageDialogObject.show();
			imageDialogObject.setImageSource(url);
		});
	}
	@JavascriptInterface
	public void removeInternetNotAvailableError() {
		// Mirrors showInternetNotAvailableError: dismiss the loader, restore the normal loader
		// drawable, then reset the manager.
		if (LoaderDialogManager.getInstance() != null) {
			LoaderDialogManager.getInstance().dismissOnUiThread();
			CoreApplication.setLoader(DrawableResources.loader);
			LoaderDialogManager.getInstance().reset();
		}
	}	
	@JavascriptInterface
	public void showInternetNotAvailableError() {
		// Unlike the removal method, there is no null check on the manager here; it is reset,
		// bound to the application's activity, given the error drawable and shown with an empty
		// message.
		LoaderDialogManager.getInstance().reset();
		LoaderDialogManager.getInstance().resolveTopActivity(CoreApplication.getActivity());
		CoreApplication.setLoader(DrawableResources.internet_error_gif);
		LoaderDialogManager.getInstance().showOnUiThread("");
	}
	@JavascriptInterface
	public void openImageView(String data) {
		try {
			// data must parse as a JSON object with a non-empty "url"; otherwise the call returns
			// without opening anything.
			JSONObject detailsJobj = new JSONObject(data);
			if(CommonUtils.isJsonFieldEmpty(detailsJobj, "url")){
				return;
			}
			ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
			// If the top activity of the running task is already ImageViewActivity, the method
			// returns so a second viewer is not stacked on it.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			String activityClassName = cn.getClassName();
			if(activityClassName.equalsIgnoreCase(ImageViewActivity.class.getName())){
				return;
			}
			Intent imageViewIntent = new Intent(WebViewActivity.getCurrentActivity(), ImageViewActivity.class);
			imageViewIntent.putExtra("url",detailsJobj.getString("url"));
			// Optional fields are passed as "" when absent from the JSON.
			imageViewIntent.putExtra("showBackButton",detailsJobj.has("showBackButton") ? detailsJobj.getString("showBackButton"): "");
			imageViewIntent.putExtra("title",detailsJobj.has("title") ? detailsJobj.getString("title"): "");
			imageViewIntent.putExtra("username",detailsJobj.has("username") ? detailsJobj.getString("username"): "");
			imageViewIntent.putExtra("title",detailsJobj.has("title") ? detailsJobj.getString("title"): "");
			WebViewActivity.getCurrentActivity().startActivity(imageViewIntent);
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("openImageView = " + e.getMessage());
		}
	}

}
