package com.elvonia.iTutor2;

import android.webkit.JavascriptInterface;

import app.LogHolder;
import app.config.Constants;
import app.form.ContentStore;

/**
 * The app's own JavaScript object, bound as "Client" once the platform has started. The main page
 * stores its records and preferences (the signed-in user among them) through it, as the
 * secondary page does through WebViewJsBridge.
 */
public class WebBridge {

	private static final String TAG = "WebBridge ";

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
	public boolean saveObject(String uniqueId, String fileName, String value, String overwrite) {
		try {
			if(uniqueId.equals(Constants.KeyConstants.RESERVED_KEY)) {
				return false;
			}

			return ContentStore.saveContent(uniqueId, fileName, value, overwrite, false, "");
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("Exception in saveObj = " + e.getMessage());
			return false;
		}

	}
}
