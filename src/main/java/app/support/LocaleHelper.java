/*
 * Turns the locale code saved under the "lang" preference into a language code through the app's
 * code table, and applies that language to an activity's resources.
 */
package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.LogHolder;

import com.elvonia.core.CoreApplication;

import java.util.Locale;

import org.json.JSONObject;

public abstract class LocaleHelper {
	
	private static final String TAG = "d";
	
	/**
	 * Falls back to "en" when the table is missing, lacks the code or cannot be read.
	 */
	public static String getLanguageCode(String localeCode) {
		try {
			JSONObject localCodes = CoreApplication.getLocalCodes();
			if (localCodes != null && localCodes.has(localeCode)) {
				return localCodes.getString(localeCode);
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " getLanguageCode " + e.getMessage());
		}
		return "en";
	}
	
	public static String getSavedLanguageCode(Context context) {
		// An empty stored value is treated like a missing one, so both fall back to the same
		// default key.
		String localeCode = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("lang", "843");
		if ("".equals(localeCode)) {
			localeCode = "843";
		}
		return getLanguageCode(localeCode);
	}

	/**
	 * Changes the process default locale and the activity's resource configuration, then notifies
	 * the activity. Errors are printed, and any steps already done stay in effect.
	 */
	public static void setLocale(android.app.Activity activity, String languageCode) {
		Locale locale = null;
		try {
			locale = new Locale(languageCode);
			Locale.setDefault(locale);
			Resources resources = activity.getResources();
			Configuration configuration = resources.getConfiguration();
			configuration.setLocale(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			activity.onConfigurationChanged(configuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void applySavedLocale(android.app.Activity activity) {
		setLocale(activity, getSavedLanguageCode(activity));
	}
}
