/*
 * Looks up the group ids recorded for a database in the "group-db" preference, matching names up
 * to the configured database_version tag. Only three configured client names get ids. Any other
 * client, an empty preference, no matching key or a malformed entry gives an empty string.
 */
package app.db;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;

public abstract class GroupDatabaseResolver {
	// Cuts the name right after the "_<database_version>" tag, if present.
	private static String trimToVersion(String dbName) {
		if (dbName.endsWith(".db")) {
			dbName = dbName.substring(0, dbName.length() - 3);
		}
		// Integer.parseInt normalises the configured version, e.g. "04" gives the tag "_4". A
		// non-numeric value throws NumberFormatException, which getGroupIds does not catch.
		String versionTag = "_" + Integer.parseInt(AppConfig.getInstance().getValue("database_version"));
		if (dbName.endsWith(versionTag)) {
			return dbName;
		}
		// Uses the first occurrence, e.g. "abc_4_x" with version 4 gives "abc_4".
		int versionIndex = dbName.indexOf(versionTag);
		if (versionIndex > -1) {
			return dbName.substring(0, versionIndex + versionTag.length());
		}
		return dbName;
	}

	/**
	 * Stored values are JSON-array strings of ids. The first key whose trimmed name matches is
	 * joined with commas, e.g. ["7","9"] becomes the ids 7 and 9 separated by a comma.
	 */
	public static String getGroupIds(String dbName) {
		String trimmedName = trimToVersion(dbName);
		String groupDb = LogHolder.getLogger().getPreferences().getString("group-db");
		if (!AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("iTutor2")
				&& !AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("diginerve")
				&& !AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("expert")) {
			return "";
		}
		if (CommonUtils.isNullOrEmptyValue(groupDb)) return "";
		try {
			JSONObject groupDbs = new JSONObject(groupDb);
			Iterator keys = groupDbs.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (!trimmedName.equals(trimToVersion(key))) continue;
				JSONArray groupArray = new JSONArray(String.valueOf(groupDbs.get(key)));
				return CommonUtils.joinJsonArrayComma(groupArray);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
