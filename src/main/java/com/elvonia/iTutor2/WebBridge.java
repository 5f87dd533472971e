/*
 * Exposes three JavaScript-callable methods to the page. Preference reads and writes go straight
 * to a single WebAppInterface built on the application context, and records are saved directly
 * through ContentStore.
 */
package com.elvonia.iTutor2;

import android.webkit.JavascriptInterface;

import com.elvonia.core.CoreApplication;

import app.form.ContentStore;
import app.webshell.WebAppInterface;

/**
 * The app's own JavaScript object, bound as "Client" once the platform has started. The main page
 * stores its records and preferences through it, handing the preferences on to the page API that
 * the secondary page's bridges give (WebAppInterface, WebViewJsBridge). Its records are stored as
 * theirs are, the signed-in user ("currentuser") included, which those bridges refuse.
 */
public class WebBridge {

	/**
	 * Built when the bridge is constructed, so CoreApplication's app context must already be
	 * available at that point.
	 */
	private final WebAppInterface page = new WebAppInterface(CoreApplication.getAppContext());

	@JavascriptInterface
	public String getPreference(String key) {
		return page.getPreference(key);
	}

	@JavascriptInterface
	public void setPreference(String key, String value) {
		page.setPreference(key, value);
	}

	@JavascriptInterface
	public boolean saveObject(String uniqueId, String fileName, String value, String overwrite) {
		// Always passes false and an empty string for the last two store arguments. The overwrite
		// flag arrives from JavaScript as a string, not a boolean.
		return ContentStore.saveContent(uniqueId, fileName, value, overwrite, false, "");
	}
}
