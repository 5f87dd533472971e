package com.elvonia.iTutor2;

import android.webkit.JavascriptInterface;

import com.elvonia.core.CoreApplication;

import app.webshell.WebAppInterface;

/**
 * The app's own JavaScript object, bound as "Client" once the platform has started. The main page
 * stores its records and preferences (the signed-in user among them) through it, handing on to the
 * page API that the secondary page's bridges give (WebAppInterface, WebViewJsBridge).
 */
public class WebBridge {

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
		return page.saveObject(uniqueId, fileName, value, overwrite);
	}
}
