/*
 * Stores app preferences in two places. Most setters and getters use the default
 * SharedPreferences, written with apply. putValue and getStoredString instead keep a JSON object
 * as the single "data" property of db.properties in the database directory. setTheme and
 * setActiveDbName write into that file, and getUserName reads its "database" key back. Getters
 * return "" or a default instead of null when a value is absent.
 */
package app.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvonia.core.CoreApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.json.JSONObject;

import app.LogHolder;
import app.db.DatabaseManager;

import app.config.Constants;
import app.config.Preferences;

public class PreferenceStorage implements Preferences {
	private String logTag = "Preference";
	private Context context;

	/**
	 * context is always null at this point on a new instance, so it is taken from the application.
	 */
	PreferenceStorage() {
		if (context == null)
			context = CoreApplication.getAppContext();
	}

	@Override
	public boolean setAppState(String url) {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			android.content.SharedPreferences.Editor editor = pref.edit();
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so the method returns true without waiting; it returns false only if an
			// exception is thrown.
			editor.putString("bootStrap", url).apply();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void setUid(String theme) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		new StringBuilder().append("user id is set as -").append(theme);
		editor.putString("userid", theme).apply();
	}

	@Override
	public void setTheme(String uid) {
		// Goes to db.properties under the database_swap_timestamp key, not to SharedPreferences.
		putValue("database_swap_timestamp", uid);
	}

	@Override
	public void setSessionToken(String username) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		new StringBuilder().append("user name is set as -").append(username);
		editor.putString("username", username).apply();
	}

	@Override
	public void setFlag(String flag) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		editor.putString("messageNo", flag).apply();
	}

	@Override
	public void setActiveDbName(String locale) {
		// Saved in db.properties under "database", which getUserName reads back.
		putValue("database", locale);
	}

	@Override
	public void setPendingUrl(String url) {
		new StringBuilder().append("set last url called with url -").append(url);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		editor.putString("lastUri", url).apply();
	}

	@Override
	public void putString(String key, String value) {
		new StringBuilder().append("setPreference -").append(key);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value).apply();
	}

	@Override
	public String getUid() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String username = pref.getString("userid", "");
		return username;
	}

	@Override
	public String getSyncStatus() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String syncRequest = pref.getString("bootStrap",
				Constants.DefaultValues.BOOTSTRAP);
		return syncRequest;
	}

	@Override
	public String getPendingUrl() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String url = "";
		url = pref.getString("lastUri", url);
		new StringBuilder().append("set last url called with url -").append(url);
		return url;
	}

	@Override
	public void remove(String key) {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			android.content.SharedPreferences.Editor editor = pref.edit();
			editor.remove(key).apply();
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError(logTag + " deletePreference " + ex.getMessage());
		}
	}

	@Override
	public String getString(String key) {
		String temp = "";
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// An absent key gives "".
			temp = (String) pref.getString(key, "");
		} catch (Exception ex) {
			LogHolder.getLogger().getLogger()
					.logError(logTag + " getPreference " + ex.getMessage());
		}
		return temp;
	}

	@Override
	public void clearAll() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = pref.edit();
		// Clears SharedPreferences only; db.properties is left untouched.
		editor.clear().apply();
	}

	@Override
	public String getStoredString(String pid) {
		Properties prop = new Properties();
		String configFilename = DatabaseManager.dbDirectory + "db.properties";

		InputStream propertiesStream = null;
		try {
			File file = new File(configFilename);
			// A missing file reads as "", which putValue treats as an empty object.
			if (!file.exists()) {
				return "";
			}
			propertiesStream = new FileInputStream(configFilename);
			prop.load(propertiesStream);
			JSONObject configValue = new JSONObject(prop.getProperty("data"));
			// A null or empty pid returns the whole stored object as JSON text; otherwise the
			// result is that key's value, or "" if the key is absent.
			if (pid != null && pid.length() != 0) {
				if (configValue.has(pid)) {
					String value = configValue.getString(pid);
					return value;
				} else {
					return "";
				}
			} else {
				return configValue.toString();
			}
		} catch (Exception e) {
			LogHolder.getLogger()
					.getLogger()
					.logError(
							"AndroidPreference getProperty "
									+ e.getMessage());
		} finally {
			if (propertiesStream != null) {
				try {
					propertiesStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	@Override
	public void putValue(String pid, String publicKey) {

		OutputStream output = null;
		try {
			JSONObject storedObjectRit = null;
			try {
				// Read-modify-write: the whole stored object is loaded, one key is set, and the
				// file is rewritten with only the "data" property. Any read failure returns "", so
				// in that case the file is rewritten holding just this key.
				String storedValue = getStoredString("");
				if (storedValue == null || storedValue.length() == 0) {
					storedObjectRit = new JSONObject();
				} else {
					storedObjectRit = new JSONObject(storedValue);
				}
				storedObjectRit.put(pid, publicKey);
				String configFilename = DatabaseManager.dbDirectory
						+ "db.properties";
				Properties prop = new Properties();

				// save modified property file
				output = new FileOutputStream(configFilename);
				prop.setProperty("data", storedObjectRit.toString());
				prop.store(output, null);
			} catch (IOException io) {
				io.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public String getUserName() {
		String user = getStoredString("database");
		// Adds the .db suffix when it is missing, e.g. "main" becomes "main.db"; "main.db" and ""
		// are returned as they are.
		if (user != null && user.length() != 0) {
			if (!user.endsWith(".db")) {
				user += ".db";
			}
		}
		return user;
	}
}
