/*
 * Keeps app objects, their relations, caches, settings and per-feature records (notes,
 * notifications, view and PDF history, subscriptions, course status) in SQLite through SqlUtils,
 * and hands them back as JSON text or arrays. Reads go through queryColumn and queryRows, which
 * log any failure and return an empty result, so getters answer "" or [] instead of throwing.
 * Writes that replace a row run delete-then-insert or update-then-insert under one static lock.
 * Store and relation tables are picked per type, with any lookup failure treated as a content
 * type. Many feature columns arrive from the server without underscores and are mapped both ways
 * by fromJson and toServerRows.
 */
package app.form;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants.DbType;
import app.config.Constants.KeyConstants;
import app.db.DatabaseManager;
import app.db.SqlUtils;

/**
 * Static layer over the object tables. An object is a row of objectstore (content types) or
 * userobjectstore (user store names), keyed by object_type, object_id and object_name, with its
 * JSON text in object_value. Relations link (object_type, object_id) to (relation_object_type,
 * relation_object_id) in objectrelation or userobjectrelation. The store is picked from the
 * types through DatabaseManager. Reads return "" when nothing is stored.
 */
public abstract class ContentStore {
	private static final String TAG = "ContentStore";
	/**
	 * Serializes the read-modify-write paths of this class: saveContent, saveRelation, putCache,
	 * upsert and saveNotification. Without it, two threads could both find no row and both insert.
	 * Plain deletes and updates do not take it.
	 */
	private static final Object lock = new Object();

	private static void logError(String message) {
		LogHolder.getLogger().getLogger().logError(TAG + " " + message);
	}

	/**
	 * The session uid is written into the uid column of saved objects and relations. A null uid,
	 * or a failure reading preferences, gives "".
	 */
	private static String uid() {
		try {
			String uid = LogHolder.getLogger().getPreferences().getUid();
			return uid == null ? "" : uid;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * If DatabaseManager throws, the type counts as a content type, so its rows go to objectstore
	 * and objectrelation.
	 */
	private static boolean isUserType(String type) {
		try {
			return DatabaseManager.getInstance().getObjectDbType(type) == DbType.USER_DB;
		} catch (Exception e) {
			return false;
		}
	}

	private static String objectTable(String type) {
		return isUserType(type) ? "userobjectstore" : "objectstore";
	}

	/**
	 * A relation goes to the user table when either end is a user type. For example, a user-type
	 * group linked to a content-type course is stored in userobjectrelation.
	 */
	private static String relationTable(String type, String relationType) {
		return isUserType(type) || isUserType(relationType) ? "userobjectrelation" : "objectrelation";
	}

	/** Rows of a query as JSON objects keyed by column name; empty on any failure. */
	private static JSONArray queryRows(String table, String where, String[] args, String orderBy) {
		JSONArray rows = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = SqlUtils.query(table, null, where, args, null, null, orderBy);
			while (cursor != null && cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
				}
				rows.put(row);
			}
		} catch (Exception e) {
			logError("queryRows " + table + " " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return rows;
	}

	/** One column of a query, in row order, without repeats. */
	private static List<String> queryColumn(String table, String column, String where, String[] args, String orderBy) {
		List<String> values = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = SqlUtils.query(table, new String[]{column}, where, args, null, null, orderBy);
			while (cursor != null && cursor.moveToNext()) {
				String value = cursor.isNull(0) ? "" : cursor.getString(0);
				if (!values.contains(value)) values.add(value);
			}
		} catch (Exception e) {
			logError("queryColumn " + table + " " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return values;
	}

	/**
	 * Paired with an "id desc" query, this returns the newest stored value, or "" when there are
	 * no rows.
	 */
	private static String firstOf(List<String> values) {
		return values.isEmpty() ? "" : values.get(0);
	}

	/** JSON text becomes an object or array, anything else stays a string. */
	private static Object toJson(String value) {
		try {
			String trimmed = value.trim();
			if (trimmed.startsWith("{")) return new JSONObject(trimmed);
			if (trimmed.startsWith("[")) return new JSONArray(trimmed);
		} catch (Exception e) {
		}
		return value;
	}

	private static JSONArray toArray(List<String> values) {
		JSONArray array = new JSONArray();
		for (String value : values) array.put(value);
		return array;
	}

	/**
	 * inClause(3) gives "?,?,?". A count of 0 gives "", which would make "in ()", so callers check
	 * for an empty list first.
	 */
	private static String inClause(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}

	/** Splits "1,2", "[1,2]" or "[\"1\",\"2\"]" into ids. */
	private static List<String> splitIds(String ids) {
		List<String> list = new ArrayList<>();
		if (ids == null) return list;
		for (String id : ids.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
			if (id.trim().length() > 0) list.add(id.trim());
		}
		return list;
	}

	// ---------------------------------------------------------------- objects

	/**
	 * Stores value under (type, id, name), replacing what was there. isAdaptive is kept for
	 * content objects only ("1" or "0"); fileType goes to file_type.
	 */
	public static boolean saveContent(String type, String id, String name, String value, boolean isAdaptive, String fileType) {
		// Delete then insert gives the row a new id, so readers ordering by "id desc" see it as
		// the newest. The lock stops two saves of the same key from each inserting after the
		// other's delete. Returns true when the insert yields a positive row id; any exception is
		// logged and returns false.
		try {
			String table = objectTable(type);
			ContentValues values = new ContentValues();
			values.put("object_id", id);
			values.put("object_type", type);
			values.put("object_name", name);
			values.put("object_value", value);
			values.put("timestamp", String.valueOf(System.currentTimeMillis()));
			values.put("uid", uid());
			values.put("file_type", fileType);
			// The isAdaptive column is written only for objectstore rows; userobjectstore rows
			// never get it.
			if (table.equals("objectstore")) values.put("isAdaptive", isAdaptive ? "1" : "0");
			synchronized (lock) {
				SqlUtils.delete(table, "object_type=? and object_id=? and object_name=?", new String[]{type, id, name});
				return SqlUtils.insertSafe(table, null, values) > 0;
			}
		} catch (Exception e) {
			logError("saveContent " + type + " " + e.getMessage());
			return false;
		}
	}

	/** The value stored under (type, id, name), or "". */
	public static String getContentJson(String type, String id, String name) {
		// If several rows share the key, the newest value wins through "id desc" and firstOf.
		return firstOf(queryColumn(objectTable(type), "object_value", "object_type=? and object_id=? and object_name=?",
				new String[]{type, id, name}, "id desc"));
	}

	/** The value of the object with this id, whatever its type, or "". */
	public static String getNodeJson(String id) {
		// The user store is consulted only when objectstore has no row for the id, or its newest
		// value is "".
		String value = firstOf(queryColumn("objectstore", "object_value", "object_id=?", new String[]{id}, "id desc"));
		if (value.length() == 0)
			value = firstOf(queryColumn("userobjectstore", "object_value", "object_id=?", new String[]{id}, "id desc"));
		return value;
	}

	/** The object type stored for this id, or "". */
	public static String getContainerType(String id) {
		String type = firstOf(queryColumn("objectstore", "object_type", "object_id=?", new String[]{id}, "id desc"));
		if (type.length() == 0)
			type = firstOf(queryColumn("userobjectstore", "object_type", "object_id=?", new String[]{id}, "id desc"));
		return type;
	}

	/** The object as JSON, empty when missing or not an object. */
	public static JSONObject getObjectByKey(String type, String id) {
		// object_name is not matched, so the newest row of any name under (type, id) is used. A
		// value of "" or non-JSON text gives an empty JSONObject.
		String value = firstOf(queryColumn(objectTable(type), "object_value", "object_type=? and object_id=?", new String[]{type, id}, "id desc"));
		Object json = toJson(value);
		return json instanceof JSONObject ? (JSONObject) json : new JSONObject();
	}

	/** Every stored value of a type. */
	public static List<String> getAll(String type) {
		// queryColumn drops repeated values, so two objects with identical JSON text appear once,
		// in the order of their first row id.
		return queryColumn(objectTable(type), "object_value", "object_type=?", new String[]{type}, "id");
	}

	/** {"type":[values]} for every object of the type, or "" when there is none. */
	public static String getObjectsJson(String type) {
		// Each value is parsed with toJson, so stored text that is not JSON ends up in the array
		// as a plain string.
		List<String> values = getAll(type);
		if (values.isEmpty()) return "";
		try {
			JSONArray array = new JSONArray();
			for (String value : values) array.put(toJson(value));
			return new JSONObject().put(type, array).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The ids of every object of the type. */
	public static JSONArray getListByKey(String type) {
		// An id stored under several names appears once, at the position of its first row.
		return toArray(queryColumn(objectTable(type), "object_id", "object_type=?", new String[]{type}, "id"));
	}

	/** The values of the objects of a type related to any of the groups, as a JSON array. */
	public static String getAllByGroup(String type, String groupIds) {
		// args holds the type first and then the groups, in the same order as the placeholders.
		// For type "course" and "[5,7]" the query is relation_object_type='course' and object_id
		// in ('5','7'). A course linked to both groups is listed once, and related ids with no
		// "content" value are skipped. An empty or null group list returns "[]" without querying.
		List<String> groups = splitIds(groupIds);
		JSONArray result = new JSONArray();
		if (groups.isEmpty()) return result.toString();
		String[] args = new String[groups.size() + 1];
		args[0] = type;
		for (int i = 0; i < groups.size(); i++) args[i + 1] = groups.get(i);
		List<String> ids = queryColumn(relationTable(type, type), "relation_object_id",
				"relation_object_type=? and object_id in (" + inClause(groups.size()) + ")", args, "offset");
		for (String id : ids) {
			String value = getContentJson(type, id, "content");
			if (value.length() > 0) result.put(toJson(value));
		}
		return result.toString();
	}

	/**
	 * Removes every name stored under (type, id), for example both "content" and "timestamp" rows.
	 */
	public static void deleteItem(String type, String id) {
		SqlUtils.delete(objectTable(type), "object_type=? and object_id=?", new String[]{type, id});
	}

	/** Deletes every object with this id, in both stores. */
	public static void deleteContent(String id) {
		// Matches on id alone, so objects of any type that share this id are removed from both
		// stores.
		SqlUtils.delete("objectstore", "object_id=?", new String[]{id});
		SqlUtils.delete("userobjectstore", "object_id=?", new String[]{id});
	}

	public static void clearTable(String type) {
		SqlUtils.delete(objectTable(type), "object_type=?", new String[]{type});
	}

	/** Replaces the value of every object with this id; returns the rows changed. */
	public static int updateObjectValue(String id, String value) {
		// Every name under the id is changed in both stores. The count is the sum over both
		// tables, and 0 means nothing was stored; no row is created.
		ContentValues values = new ContentValues();
		values.put("object_value", value);
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		int count = SqlUtils.updateSafe("userobjectstore", values, "object_id=?", new String[]{id});
		return count + SqlUtils.updateSafe("objectstore", values, "object_id=?", new String[]{id});
	}

	/** Touches the object's timestamp. */
	public static void markObject(String type, String id) {
		// Updates every name of (type, id). A missing object is left missing.
		ContentValues values = new ContentValues();
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		SqlUtils.updateSafe(objectTable(type), values, "object_type=? and object_id=?", new String[]{type, id});
	}

	// ---------------------------------------------------------------- relations

	/** Adds (fromType, fromId) -> (toType, toId) once; a repeat only updates offset and flag. */
	public static void saveRelation(String fromType, String fromId, String toType, String toId, String offset, boolean isAdaptive) {
		// The four ends form the key. offset is set only when non-empty, so saving again with ""
		// keeps the stored offset. isAdaptive is written only in objectrelation.
		try {
			String table = relationTable(fromType, toType);
			ContentValues values = new ContentValues();
			values.put("object_type", fromType);
			values.put("object_id", fromId);
			values.put("relation_object_type", toType);
			values.put("relation_object_id", toId);
			if (offset != null && offset.length() > 0) values.put("offset", offset);
			values.put("uid", uid());
			if (table.equals("objectrelation")) values.put("isAdaptive", isAdaptive ? "1" : "0");
			String where = "object_type=? and object_id=? and relation_object_type=? and relation_object_id=?";
			String[] args = new String[]{fromType, fromId, toType, toId};
			synchronized (lock) {
				if (SqlUtils.updateSafe(table, values, where, args) == 0)
					SqlUtils.insertSafe(table, null, values);
			}
		} catch (Exception e) {
			logError("saveRelation " + e.getMessage());
		}
	}

	/** Removes the one relation (fromType, fromId) -> (toType, toId). */
	public static void addRelationEntry(String fromType, String fromId, String toType, String toId) {
		// All four ends must match. removeRelationsBatch calls this once for each entry it is
		// given.
		SqlUtils.delete(relationTable(fromType, toType),
				"object_type=? and object_id=? and relation_object_type=? and relation_object_id=?",
				new String[]{fromType, fromId, toType, toId});
	}

	/** Removes every relation from fromType that points at (toType, toId). */
	public static void clearRelations(String fromType, String toId, String toType) {
		// The parameters come in the order (fromType, toId, toType), unlike saveRelation's
		// (fromType, fromId, toType, toId).
		SqlUtils.delete(relationTable(fromType, toType), "object_type=? and relation_object_id=? and relation_object_type=?",
				new String[]{fromType, toId, toType});
	}

	/** Removes the children of type toType of (fromType, fromId). */
	public static void setObjectKey(String fromType, String fromId, String toType) {
		// updateResultContest calls this first, so that a quiz result is left with no contest
		// links before the new one is saved.
		SqlUtils.delete(relationTable(fromType, toType), "object_type=? and object_id=? and relation_object_type=?",
				new String[]{fromType, fromId, toType});
	}

	/** Removes every relation from or to (type, id). */
	public static void removeKeyRelation(String id, String type) {
		// Both relation tables are cleared whatever the type, since the other end may be a user
		// type that sent the row to userobjectrelation.
		String where = "(object_id=? and object_type=?) or (relation_object_id=? and relation_object_type=?)";
		String[] args = new String[]{id, type, id, type};
		SqlUtils.delete("objectrelation", where, args);
		SqlUtils.delete("userobjectrelation", where, args);
	}

	/** Entries {objecttype, objectid, relobjecttype, relobjectid, [offset], isAdaptive "0|1"}. */
	public static void saveRelationsBatch(String entries) {
		try {
			JSONArray array = new JSONArray(entries);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				saveRelation(entry.getString("objecttype"), entry.getString("objectid"), entry.getString("relobjecttype"),
						entry.getString("relobjectid"), entry.optString("offset"), "1".equals(entry.optString("isAdaptive")));
			}
		} catch (Exception e) {
			logError("saveRelationsBatch " + e.getMessage());
		}
	}

	/** Entries {objecttype, objectid, relobjecttype, relobjectid}. */
	public static void removeRelationsBatch(String entries) {
		// As in saveRelationsBatch, an entry missing a key ends the loop, and relations removed
		// before it stay removed.
		try {
			JSONArray array = new JSONArray(entries);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				addRelationEntry(entry.getString("objecttype"), entry.getString("objectid"), entry.getString("relobjecttype"),
						entry.getString("relobjectid"));
			}
		} catch (Exception e) {
			logError("removeRelationsBatch " + e.getMessage());
		}
	}

	/** Ids of relType related to (type, id) in either direction, children first, by offset. */
	private static List<String> relatedIds(String type, String id, String relType) {
		String table = relationTable(type, relType);
		List<String> ids = queryColumn(table, "relation_object_id", "object_type=? and object_id=? and relation_object_type=?",
				new String[]{type, id, relType}, "offset");
		for (String parent : queryColumn(table, "object_id", "object_type=? and relation_object_type=? and relation_object_id=?",
				new String[]{relType, type, id}, "offset")) {
			if (!ids.contains(parent)) ids.add(parent);
		}
		return ids;
	}

	/** {relType:[related objects]}; an object with no stored value is given by its id. */
	public static String getObjectField(String type, String id, String relType) {
		try {
			JSONArray array = new JSONArray();
			for (String relatedId : relatedIds(type, id, relType)) {
				String value = getContentJson(relType, relatedId, "content");
				array.put(value.length() > 0 ? toJson(value) : relatedId);
			}
			return new JSONObject().put(relType, array).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The ids related as in getObjectField, as a JSON array, or "" when there is none. */
	public static String getObjectFieldArray(String type, String id, String relType) {
		// Unlike getObjectField, an empty result is "" and not "[]".
		List<String> ids = relatedIds(type, id, relType);
		return ids.isEmpty() ? "" : toArray(ids).toString();
	}

	/** {relType:[ids]} of the children of type relType of (type, id). */
	public static String getCollectionJson(String type, String id, String relType) {
		try {
			return new JSONObject().put(relType, toArray(relatedIds(type, id, relType))).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Ids of fromType objects related to (toType, toId), as a JSON array, or "". */
	public static String getLinkedIds(String fromType, String toId, String toType) {
		// Only rows from fromType to (toType, toId) are read; links in the other direction are
		// not.
		List<String> ids = queryColumn(relationTable(fromType, toType), "object_id",
				"object_type=? and relation_object_id=? and relation_object_type=?", new String[]{fromType, toId, toType}, "offset");
		return ids.isEmpty() ? "" : toArray(ids).toString();
	}

	/** Relation rows of fromType pointing at (toType, toId), as a JSON array. */
	public static String getObjectsJson(String fromType, String toId, String toType) {
		// Returns the full rows, including uid, offset and row id, all as text. With no match it
		// gives "[]", where getLinkedIds gives "".
		return queryRows(relationTable(fromType, toType), "object_type=? and relation_object_id=? and relation_object_type=?",
				new String[]{fromType, toId, toType}, "offset").toString();
	}

	/** {courseType:[{nid}]} for the courses of the category that the group also holds. */
	public static String getRelatedIds(String groupId, String categoryType, String categoryId, String courseType) {
		// The group's type comes from the OBJECT_GROUP config value. The result is the
		// intersection, in the category's order. If the category holds courses 1, 2 and 3 and the
		// group holds 3 and 1, the result is {courseType:[{"nid":"1"},{"nid":"3"}]}.
		try {
			String groupType = AppConfig.getInstance().getValue("OBJECT_GROUP");
			List<String> groupCourses = relatedIds(groupType, groupId, courseType);
			JSONArray courses = new JSONArray();
			for (String courseId : relatedIds(categoryType, categoryId, courseType)) {
				if (groupCourses.contains(courseId)) courses.put(new JSONObject().put("nid", courseId));
			}
			return new JSONObject().put(courseType, courses).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** JSON array of the stored texts of the categoryType objects related to the group. */
	public static String getRelatedContent(String categoryType, String groupId) {
		// Values are added as raw strings, not parsed, so each element of the result is JSON text
		// inside a string. Ids with no "content" value are skipped.
		JSONArray result = new JSONArray();
		String groupType = AppConfig.getInstance().getValue("OBJECT_GROUP");
		for (String id : relatedIds(groupType, groupId, categoryType)) {
			String value = getContentJson(categoryType, id, "content");
			if (value.length() > 0) result.put(value);
		}
		return result.toString();
	}

	/** [count, ids] of the listed relType ids that are related to (type, id). */
	public static ArrayList getRelationKeys(String type, String id, String relType, String listedIds) {
		List<String> related = relatedIds(type, id, relType);
		JSONArray matches = new JSONArray();
		for (String listed : splitIds(listedIds)) {
			if (related.contains(listed)) matches.put(listed);
		}
		ArrayList result = new ArrayList();
		result.add(String.valueOf(matches.length()));
		result.add(matches.toString());
		return result;
	}

	// ---------------------------------------------------------------- user and groups

	private static JSONObject getUser(String uid) {
		// A user is the "content" object of type "user" under its uid. A missing user or
		// non-object text gives an empty object, and callers then see no groups.
		Object json = toJson(getContentJson("user", uid, "content"));
		return json instanceof JSONObject ? (JSONObject) json : new JSONObject();
	}

	/** The group ids of the session user, in stored order. */
	public static JSONArray getOrderedCourseIds() {
		// Returns the "groups" array parsed from the stored user, or a new empty array when the
		// user has none.
		JSONArray groups = getUser(uid()).optJSONArray("groups");
		return groups == null ? new JSONArray() : groups;
	}

	/** The first group of the user, or "". */
	public static String getDefaultGroupId(String uid) {
		// optString(0) turns a numeric group id into text, for example 5 into "5".
		JSONArray groups = getUser(uid).optJSONArray("groups");
		return groups == null || groups.length() == 0 ? "" : groups.optString(0);
	}

	/** The user's group ids joined with commas. */
	public static String getGroupIdsForUser(String uid) {
		// ["5",7] gives "5,7". A user with no groups array gives "".
		JSONArray groups = getUser(uid).optJSONArray("groups");
		if (groups == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < groups.length(); i++) sb.append(i == 0 ? "" : ",").append(groups.optString(i));
		return sb.toString();
	}

	/** Whether the group has been stored as one of the user's groups. */
	public static boolean isItemProcessed(String nid) {
		// Checks for a stored "content" object of type user_group with this nid.
		return getContentJson("user_group", nid, "content").length() > 0;
	}

	/** Ids of every stored user. */
	public static String[] getAllUserIds() {
		// Reads userobjectstore directly and not through objectTable. Repeated ids are dropped.
		List<String> ids = queryColumn("userobjectstore", "object_id", "object_type=?", new String[]{"user"}, "id");
		return ids.toArray(new String[0]);
	}

	/** Gives the user a syncsettings row. */
	public static void initUser(String uid) {
		// The row is created with only uid set, so its sync columns start as NULL.
		// CronScheduler.getLastSyncTimestamp reads a NULL as "0".
		if (queryRows("syncsettings", "uid=?", new String[]{uid}, null).length() > 0) return;
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		SqlUtils.insertSafe("syncsettings", null, values);
	}

	public static boolean isLoggedIn() {
		// The session user is the "content" object of type currentuser with id "1".
		return getContentJson("currentuser", "1", "content").length() > 0;
	}

	public static void blockUser(String uid, String page) {
		try {
			// Stored as a blocked_users object under the uid, so blocking the same uid again
			// replaces the page that was saved.
			saveContent("blocked_users", uid, "content", new JSONObject().put("uid", uid).put("page", page).toString(), false, "");
		} catch (Exception e) {
			logError("blockUser " + e.getMessage());
		}
	}

	public static void unblockUser(String uid) {
		// Removes every name stored under the uid in blocked_users.
		deleteItem("blocked_users", uid);
	}

	/** The session user's language, or "". */
	public static String getLanguage() {
		// A missing current user, non-object text, or a missing "language" key all give "".
		Object json = toJson(getContentJson("currentuser", "1", "content"));
		return json instanceof JSONObject ? ((JSONObject) json).optString("language") : "";
	}

	/** Locale code (tid) to language code, from the stored languages. */
	public static JSONObject getLocaleCodes() {
		// Stored languages that are not JSON objects are skipped. When two languages share a tid,
		// the later one in id order wins.
		JSONObject codes = new JSONObject();
		for (String value : getAll("lang")) {
			Object json = toJson(value);
			if (json instanceof JSONObject) {
				try {
					codes.put(((JSONObject) json).optString("tid"), ((JSONObject) json).optString("code"));
				} catch (Exception e) {
				}
			}
		}
		return codes;
	}

	// ---------------------------------------------------------------- settings and expiry

	private static void putSetting(String column, String value) {
		// settings is handled as a single-row table. The update has no WHERE and changes every
		// row, an insert happens only when the table is empty, and the other columns of a new row
		// stay NULL.
		ContentValues values = new ContentValues();
		values.put(column, value);
		if (SqlUtils.updateSafe("settings", values, null, null) == 0)
			SqlUtils.insertSafe("settings", null, values);
	}

	/**
	 * Reads the first row in id order. With no rows the answer is the text "null"; a NULL cell
	 * reads as "".
	 */
	private static String getSetting(String column) {
		List<String> values = queryColumn("settings", column, null, null, "id");
		return values.isEmpty() ? "null" : values.get(0);
	}

	/** Stores the product expiry date, yyyy-MM-dd. */
	public static void saveProductExpiry(String date) {
		putSetting("product_expiry", date);
	}

	/** The stored product expiry date, or "null". */
	public static String getProductExpiryDate() {
		// Both "no settings row" and an empty or NULL cell come back as "null".
		String date = getSetting("product_expiry");
		return date.length() == 0 ? "null" : date;
	}

	/** File expiry in hours from the stored sync settings, or "null". */
	public static String getExpiryDuration() {
		// Looks in the "content" object with id video_settings of type video_settings. "null" is
		// returned when the object or its key is missing.
		Object json = toJson(getContentJson("video_settings", "video_settings", "content"));
		if (json instanceof JSONObject && ((JSONObject) json).has("expiryduration"))
			return ((JSONObject) json).optString("expiryduration");
		return "null";
	}

	public static void saveSyncTime(long time) {
		// The time is stored as decimal text in the single settings row.
		putSetting("last_sync", String.valueOf(time));
	}

	/** Sets the incremental (modified objects) sync to start from the given time. */
	public static void resetIncrementalSync(String time) {
		// Updates every metasyncsettings row, or inserts one when there are none. CronScheduler
		// keeps the per-user cursor in syncsettings instead.
		ContentValues values = new ContentValues();
		values.put("cron_last_sync_time", time);
		if (SqlUtils.updateSafe("metasyncsettings", values, null, null) == 0)
			SqlUtils.insertSafe("metasyncsettings", null, values);
	}

	// ---------------------------------------------------------------- cache

	private static final String CACHE_TABLE = "objectcache";

	/**
	 * True when at least one row has this cache_id.
	 */
	public static boolean hasCache(String cacheId) {
		return queryColumn(CACHE_TABLE, "cache_id", "cache_id=?", new String[]{cacheId}, null).size() > 0;
	}

	/**
	 * The newest row wins. A missing id gives "".
	 */
	public static String getCache(String cacheId) {
		return firstOf(queryColumn(CACHE_TABLE, "cache_value", "cache_id=?", new String[]{cacheId}, "id desc"));
	}

	/** Stores {"cacheid","cachedata"}. */
	public static void putCache(String cacheJson) {
		// cachedata may be any JSON value and is stored as its text. Replacing the row resets
		// created_time as well. A missing key is only logged, and nothing is stored.
		try {
			JSONObject cache = new JSONObject(cacheJson);
			String now = String.valueOf(System.currentTimeMillis());
			ContentValues values = new ContentValues();
			values.put("cache_id", cache.getString("cacheid"));
			values.put("cache_value", cache.get("cachedata").toString());
			values.put("created_time", now);
			values.put("updated_time", now);
			synchronized (lock) {
				SqlUtils.delete(CACHE_TABLE, "cache_id=?", new String[]{cache.getString("cacheid")});
				SqlUtils.insertSafe(CACHE_TABLE, null, values);
			}
		} catch (Exception e) {
			logError("putCache " + e.getMessage());
		}
	}

	/** Drops every cache entry whose id mentions the key. */
	public static void clearCachedContent(String key) {
		// The key is wrapped as %key% for LIKE, so "42" also removes "course_42" and "420", and
		// any % or _ in the key works as a wildcard.
		SqlUtils.delete(CACHE_TABLE, "cache_id like ?", new String[]{"%" + key + "%"});
	}

	// ---------------------------------------------------------------- content lists for downloads

	/** Content objects below the container (category or course), walking relations downwards. */
	private static JSONArray collectContents(String containerId, String type, String excludedTypes, boolean byFormat) {
		List<String> excluded = splitIds(excludedTypes);
		JSONArray items = new JSONArray();
		List<String> visited = new ArrayList<>();
		List<String[]> queue = new ArrayList<>();
		queue.add(new String[]{"", containerId});
		while (!queue.isEmpty()) {
			String[] node = queue.remove(0);
			// Nodes are keyed "type/id". A cycle in the relations, or an object reached by two
			// paths, is visited only once.
			if (visited.contains(node[0] + "/" + node[1])) continue;
			visited.add(node[0] + "/" + node[1]);
			// The root has an empty type and is never checked as an item; only its descendants
			// are.
			if (node[0].length() > 0) {
				Object json = toJson(getContentJson(node[0], node[1], "content"));
				if (json instanceof JSONObject && (((JSONObject) json).has("filetype") || ((JSONObject) json).has("url"))) {
					JSONObject item = (JSONObject) json;
					String itemType = item.optString("type", node[0]);
					// With byFormat, an item matches when either its filetype or its type equals
					// the wanted value, ignoring case. An empty wanted value accepts every item
					// whose type is not excluded.
					String match = byFormat ? item.optString("filetype") : itemType;
					if ((type.length() == 0 || type.equalsIgnoreCase(match) || (byFormat && type.equalsIgnoreCase(itemType)))
							&& !excluded.contains(itemType)) {
						try {
							// Items whose JSON lacks nid or type get them from the relation that
							// led to them. The item is then added once.
							if (!item.has("nid")) item.put("nid", node[1]);
							if (!item.has("type")) item.put("type", node[0]);
							items.put(item);
						} catch (Exception e) {
						}
					}
				}
			}
			// Both relation tables are read for every node, since the children of one node can be
			// in either store.
			for (String table : new String[]{"objectrelation", "userobjectrelation"}) {
				JSONArray children = queryRows(table, "object_id=?" + (node[0].length() > 0 ? " and object_type=?" : ""),
						node[0].length() > 0 ? new String[]{node[1], node[0]} : new String[]{node[1]}, "offset");
				for (int i = 0; i < children.length(); i++) {
					JSONObject child = children.optJSONObject(i);
					// Relations to TAG_TYPE are not followed, so objects reached only through a
					// tag are not collected.
					if (!KeyConstants.TAG_TYPE.equals(child.optString("relation_object_type")))
						queue.add(new String[]{child.optString("relation_object_type"), child.optString("relation_object_id")});
				}
			}
		}
		return items;
	}

	/** [{CONTENT_KEY:[{"all_CONTENT_KEY_contents":[items]}]}], the shape the download manager reads. */
	private static String wrapContents(String containerId, JSONArray items) {
		try {
			String key = KeyConstants.CONTENT_KEY;
			JSONObject contents = new JSONObject().put("all_" + key + "_contents", items).put(key + "_id", containerId);
			return new JSONArray().put(new JSONObject().put(key, new JSONArray().put(contents))).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Contents below the container of the given type (any when ""), leaving out excludedTypes. */
	public static String getCourseContentIds(String groupId, String containerId, String type, String excludedTypes, String extra) {
		// The type is matched against each item's "type" field, or against the relation type when
		// the field is missing.
		return wrapContents(containerId, collectContents(containerId, type, excludedTypes, false));
	}

	/** Contents below the container whose filetype (or type) is the given one. */
	public static String getContentIdsByType(String groupId, String containerId, String fileType) {
		// byFormat is on, so fileType is matched against either "filetype" or "type", and nothing
		// is excluded.
		return wrapContents(containerId, collectContents(containerId, fileType, "", true));
	}

	/** Quizzes below the container. */
	public static String getQbankContentIds(String groupId, String containerId) {
		// Quiz items are found by their type. If OBJECT_QUIZ is not configured, the type "quiz" is
		// used.
		String quizType = AppConfig.getInstance().getValue("OBJECT_QUIZ");
		return wrapContents(containerId, collectContents(containerId, quizType == null ? "quiz" : quizType, "", false));
	}

	// ---------------------------------------------------------------- feature stores

	/** Row values from JSON, for each column taking the key with or without underscores. */
	private static ContentValues fromJson(JSONObject json, String... columns) {
		ContentValues values = new ContentValues();
		for (String column : columns) {
			if (json.has(column)) values.put(column, json.optString(column));
			else if (json.has(column.replace("_", ""))) values.put(column, json.optString(column.replace("_", "")));
		}
		return values;
	}

	/** Rows with their column names stripped of underscores, as the server names them. */
	private static JSONArray toServerRows(JSONArray rows) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			JSONObject out = new JSONObject();
			for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
				String key = keys.next();
				try {
					out.put(key.replace("_", ""), row.get(key));
				} catch (Exception e) {
				}
			}
			result.put(out);
		}
		return result;
	}

	/**
	 * The update runs first; an insert happens only when no row matched. A WHERE that matches
	 * several rows updates all of them.
	 */
	private static void upsert(String table, ContentValues values, String where, String[] args) {
		synchronized (lock) {
			if (SqlUtils.updateSafe(table, values, where, args) == 0)
				SqlUtils.insertSafe(table, null, values);
		}
	}

	/** Stores the tag details {tid|tag_tid|nid, title|name} in objecttags. */
	public static void addTags(JSONArray tagsDetails, String nid, String type) {
		String now = String.valueOf(System.currentTimeMillis());
		for (int i = 0; i < tagsDetails.length(); i++) {
			JSONObject tag = tagsDetails.optJSONObject(i);
			if (tag == null) continue;
			String tagId = tag.optString("tid", tag.optString("tag_tid", tag.optString("nid")));
			ContentValues values = new ContentValues();
			values.put("tag_id", tagId);
			values.put("tag_value", tag.toString());
			values.put("tag_title", tag.optString("title", tag.optString("name")));
			values.put("created_time", now);
			values.put("updated_time", now);
			upsert("objecttags", values, "tag_id=?", new String[]{tagId});
		}
	}

	public static void saveQuizDetails(JSONObject quiz) {
		// The id comes from the quiz's "nid", or "" when missing. The whole JSON is saved as its
		// "content".
		saveContent("quiz", quiz.optString("nid"), "content", quiz.toString(), false, "");
	}

	public static String getQuizDetails(String nid) {
		return getContentJson("quiz", nid, "content");
	}

	/** Deletes the view history at a level (subject, course, chapter or resource); returns the rows. */
	public static int deleteViewHistory(String nid, String level) {
		// level is put into the column name, not bound as an argument, so only the four known
		// levels are accepted. Any other level returns 0 without running a query.
		List<String> levels = Arrays.asList("subject", "course", "chapter", "resource");
		if (!levels.contains(level)) return 0;
		return SqlUtils.delete("videoviewhistory", level + "_id=?", new String[]{nid});
	}

	public static void deleteFileRecord(String nid) {
		// Removes the fileexpirytable rows for the object, whatever their number.
		SqlUtils.delete("fileexpirytable", "objectid=?", new String[]{nid});
	}

	// notes

	public static void saveNote(String note) {
		// Rows are keyed by nid. delete_note is reset to "0", so saving again clears a pending
		// delete mark. server_time takes "changed", or "" when missing. A note without nid, or
		// text that is not JSON, is only logged.
		try {
			JSONObject json = new JSONObject(note);
			ContentValues values = fromJson(json, "uid", "nid", "resource_id", "note", "duration", "created_time", "updated_time", "timestamp");
			values.put("server_time", json.optString("changed"));
			values.put("delete_note", "0");
			upsert("usernotes", values, "nid=?", new String[]{json.getString("nid")});
		} catch (Exception e) {
			logError("saveNote " + e.getMessage());
		}
	}

	public static void deleteNote(String nid) {
		// The row is removed outright, not marked with delete_note.
		SqlUtils.delete("usernotes", "nid=?", new String[]{nid});
	}

	public static boolean hasTempNote(String uid, String tempNoteId) {
		// True when a note with this uid and nid exists, temp or not.
		return queryRows("usernotes", "uid=? and nid=?", new String[]{uid, tempNoteId}, null).length() > 0;
	}

	/** Notes made on the device (temp ids), as a JSON array. */
	public static String getNotesToCreate(String uid) {
		return toServerRows(queryRows("usernotes", "uid=? and nid like 'temp_notes_%' and delete_note='0'", new String[]{uid}, "id")).toString();
	}

	public static String getNotesToDelete(String uid) {
		// Only rows with delete_note equal to "1" are returned, keyed without underscores.
		return toServerRows(queryRows("usernotes", "uid=? and delete_note='1'", new String[]{uid}, "id")).toString();
	}

	/** Server notes changed on the device since they were received. */
	public static String getNotesToUpdate(String uid) {
		// Both timestamps are compared as integers. updated_time "2000" against server_time "1500"
		// is included, and an empty server_time casts to 0.
		return toServerRows(queryRows("usernotes", "uid=? and nid not like 'temp_notes_%' and delete_note='0'"
				+ " and CAST(updated_time AS INTEGER) > CAST(server_time AS INTEGER)", new String[]{uid}, "id")).toString();
	}

	// notifications

	public static boolean saveNotification(String uid, String nid, String notification, String serverTime, String isShown) {
		// On update, is_read and created_time are left as stored, so the read state survives a new
		// save. Only a new row gets is_read "0". Returns true when a row was updated or the insert
		// gave a positive id.
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("object_id", nid);
		values.put("object_value", notification);
		values.put("server_time", serverTime);
		values.put("is_shown", isShown);
		values.put("updated_time", String.valueOf(System.currentTimeMillis()));
		synchronized (lock) {
			if (SqlUtils.updateSafe("usernotification", values, "uid=? and object_id=?", new String[]{uid, nid}) > 0) return true;
			values.put("created_time", String.valueOf(System.currentTimeMillis()));
			values.put("is_read", "0");
			return SqlUtils.insertSafe("usernotification", null, values) > 0;
		}
	}

	/** {"notification":[rows]} with the server's key names (servertime, isshown ...). */
	public static String getNotification(String uid, String nid) {
		// The rows are keyed without underscores. No match gives {"notification":[]}.
		try {
			return new JSONObject().put("notification", toServerRows(queryRows("usernotification", "uid=? and object_id=?",
					new String[]{uid, nid}, null))).toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getNotificationShownStatus(String uid, String nid) {
		// A missing row, or an empty or NULL is_shown, gives "0".
		String shown = firstOf(queryColumn("usernotification", "is_shown", "uid=? and object_id=?", new String[]{uid, nid}, null));
		return shown.length() == 0 ? "0" : shown;
	}

	// video view history

	private static final String[] VIDEO_COLUMNS = {"uid", "group_id", "subject_id", "resource_id", "start_time", "end_time",
			"agent", "course_id", "chapter_id", "created_time", "updated_time", "view_count", "duration", "server_duration",
			"status", "view_mode", "last_seen_time", "last_viewed_status", "is_user_marked"};

	/** Stores a record received from the server, one per user and resource. */
	public static void saveVideoViewRecord(JSONObject record) {
		// view_count 1 and subject_id "" fill gaps only when the record lacks them. server_time
		// becomes the record's timestamp, or the text "server". Either way it is not "", so the
		// row never counts as made on the device. Rows are keyed by uid and resourceid (or
		// resource_id).
		ContentValues values = fromJson(record, VIDEO_COLUMNS);
		if (!values.containsKey("view_count")) values.put("view_count", 1);
		if (!values.containsKey("subject_id")) values.put("subject_id", "");
		values.put("server_time", record.optString("timestamp", "server"));
		upsert("videoviewhistory", values, "uid=? and resource_id=?",
				new String[]{record.optString("uid"), record.optString("resourceid", record.optString("resource_id"))});
	}

	public static void deleteVideoViewRecord(String resourceId, String uid) {
		// Removes every history row of the user for this resource.
		SqlUtils.delete("videoviewhistory", "resource_id=? and uid=?", new String[]{resourceId, uid});
	}

	public static JSONArray getVideoViewedRecords(String uid) {
		// Rows are ordered by updated_time read as a number, with keys without underscores.
		return toServerRows(queryRows("videoviewhistory", "uid=?", new String[]{uid}, "CAST(updated_time AS INTEGER)"));
	}

	/** {"videoviewed":[records not yet uploaded]}, oldest change first. */
	public static String buildUploadPayload(String uid) {
		// Only rows made on the device (server_time '') are included. duration is compared as
		// text, so only the exact value '0.0' is left out. A JSON failure gives "".
		try {
			return new JSONObject().put("videoviewed", toServerRows(queryRows("videoviewhistory",
					"uid=? and server_time='' and duration!='0.0'", new String[]{uid}, "CAST(updated_time AS INTEGER)"))).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Users with records made on the device. */
	public static String[] getLocalUserIds() {
		// Each uid appears once. A NULL server_time is not equal to '', so such rows are not
		// counted.
		return queryColumn("videoviewhistory", "uid", "server_time=''", null, null).toArray(new String[0]);
	}

	/** Users with records received from the server. */
	public static String[] getServerUserIds() {
		// Each uid appears once, in the order of its first matching row.
		return queryColumn("videoviewhistory", "uid", "server_time!=''", null, null).toArray(new String[0]);
	}

	public static void clearTempVideoViewData() {
		// Deletes every object of type temp_videoview in whichever store objectTable picks for
		// that type.
		clearTable("temp_videoview");
	}

	public static void saveLastWatchedStatus(JSONObject status) {
		// Saved as the last_watched_status object of type video_settings, so each save replaces
		// the previous one.
		saveContent("video_settings", "last_watched_status", "content", status.toString(), false, "");
	}

	/** Total watched seconds of the user. */
	public static String getWatchedDuration(String uid) {
		// Each duration is summed as REAL, and text that is not a number counts as 0. With no rows
		// the sum is NULL and the result is "0"; otherwise it is the double's text, for example
		// "125.5".
		Cursor cursor = null;
		try {
			cursor = SqlUtils.rawQuery("select sum(CAST(duration AS REAL)) from videoviewhistory where uid=?", new String[]{uid});
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return String.valueOf(cursor.getDouble(0));
		} catch (Exception e) {
			logError("getWatchedDuration " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return "0";
	}

	// pdf view history

	public static void savePdfViewHistory(String history) {
		// Every call inserts a new row, with no check for repeats. A missing "timestamp" leaves
		// server_time "", so the row counts as not yet uploaded.
		try {
			ContentValues values = fromJson(new JSONObject(history), "uid", "group_id", "cat_id", "course_id", "chapter_id", "doc_id",
					"page_number", "action", "mode", "start_time", "end_time", "created_time", "updated_time", "duration");
			values.put("server_time", new JSONObject(history).optString("timestamp"));
			SqlUtils.insertSafe("pdfviewhistory", null, values);
		} catch (Exception e) {
			logError("savePdfViewHistory " + e.getMessage());
		}
	}

	/** {uid:[records made on the device]}. */
	public static JSONObject getPdfViewHistory(String uid) {
		// Rows are grouped by their uid, and an empty uid keeps all users, for example
		// {"3":[row,row],"4":[row]}. The rows keep their underscore column names and their id,
		// which deletePdfViewHistory needs.
		JSONObject result = new JSONObject();
		JSONArray rows = queryRows("pdfviewhistory", "server_time is null or server_time=''", null, "id");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (uid.length() > 0 && !uid.equals(row.optString("uid"))) continue;
			try {
				if (!result.has(row.optString("uid"))) result.put(row.optString("uid"), new JSONArray());
				result.getJSONArray(row.optString("uid")).put(row);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/** Deletes the uploaded records, given as the JSON array that was sent. */
	public static void deletePdfViewHistory(String uploaded) {
		// Expects the rows from getPdfViewHistory, each with its "id". An entry without id stops
		// the loop, and rows deleted before it stay deleted.
		try {
			JSONArray rows = new JSONArray(uploaded);
			for (int i = 0; i < rows.length(); i++)
				SqlUtils.delete("pdfviewhistory", "id=?", new String[]{rows.getJSONObject(i).getString("id")});
		} catch (Exception e) {
			logError("deletePdfViewHistory " + e.getMessage());
		}
	}

	// temporary objects made by the page before upload (contest, coachmark, video feedback)

	/** Rows {object_id, object_value ...} of a temp type, as a JSON array. */
	public static String getTempObjects(String tempType) {
		// Temp types are always read from userobjectstore, whatever objectTable would pick.
		return queryRows("userobjectstore", "object_type=?", new String[]{tempType}, "id").toString();
	}

	/** The first value of a temp type, or "". */
	public static String getTempContent(String tempType) {
		// Rows are ordered by ascending id, so this is the oldest value, or "".
		return firstOf(queryColumn("userobjectstore", "object_value", "object_type=?", new String[]{tempType}, "id"));
	}

	/** {"videofeedback":[values]} for "temp_videofeedback". */
	public static String getTempTableData(String tempType) {
		// The key is tempType with every "temp_" removed: "temp_videofeedback" becomes
		// "videofeedback". Each value is parsed with toJson.
		try {
			JSONArray values = new JSONArray();
			for (String value : queryColumn("userobjectstore", "object_value", "object_type=?", new String[]{tempType}, "id"))
				values.put(toJson(value));
			return new JSONObject().put(tempType.replace("temp_", ""), values).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The temp row is always in userobjectstore, which matches where getTempObjects reads.
	 */
	private static void deleteTemp(String tempType, String tempId) {
		SqlUtils.delete("userobjectstore", "object_type=? and object_id=?", new String[]{tempType, tempId});
	}

	/** Stores the uploaded contest under the server's id in place of the temp id. */
	public static void replaceTempContent(String type, String id, String name, String value, String tempId) {
		// The temp row is deleted only when the ids differ; when they are equal, deleting it would
		// remove the value just saved.
		saveContent(type, id, name, value, false, "");
		if (!tempId.equals(id)) deleteItem(type, tempId);
	}

	public static void deleteTempContest(String id, String tempId) {
		// Removes the temp_contest object stored under tempId.
		deleteTemp("temp_contest", tempId);
	}

	/** Points the quiz result at the contest; returns the relations written. */
	public static int updateResultContest(String resultId, String contestId) {
		// Returns 1 when any quiz_result links to the contest, which includes results other than
		// resultId.
		setObjectKey("quiz_result", resultId, "contest");
		saveRelation("quiz_result", resultId, "contest", contestId, "", false);
		return getLinkedIds("quiz_result", contestId, "contest").length() > 0 ? 1 : 0;
	}

	public static String getContestTimestamp(String uid) {
		// Uses a per-user object in the contest type, named "timestamp" and not "content".
		return getContentJson("contest", "contest_timestamp-" + uid, "timestamp");
	}

	public static void setContestTimestamp(String uid, String timestamp) {
		// saveContent replaces the previous timestamp row for the user.
		saveContent("contest", "contest_timestamp-" + uid, "timestamp", timestamp, false, "");
	}

	/** Stores the uploaded value and drops the temp entry. */
	public static void updateContentFromTemp(String type, String id, String name, String value, String tempId) {
		// Removes the tempId rows of every type beginning with "temp_" in userobjectstore.
		saveContent(type, id, name, value, false, "");
		SqlUtils.delete("userobjectstore", "object_id=? and object_type like 'temp_%'", new String[]{tempId});
	}

	/** Stores the uploaded feedback under the server's id and drops the temp record. */
	public static void updateUploadedRecord(String type, String id, String name, String value, String tempId) {
		// The temp row's type is "temp_" followed by the type, for example temp_videofeedback for
		// videofeedback.
		saveContent(type, id, name, value, false, "");
		deleteTemp("temp_" + type, tempId);
	}

	/** Points relations made to the temp feedback id at the server's id. */
	public static void updateFeedbackIdMapping(String id, String tempId) {
		// Only userobjectrelation rows that point at a videofeedback are changed; rows starting
		// from the feedback keep the temp id.
		ContentValues values = new ContentValues();
		values.put("relation_object_id", id);
		SqlUtils.updateSafe("userobjectrelation", values, "relation_object_type=? and relation_object_id=?", new String[]{"videofeedback", tempId});
	}

	// course status, downloads, subscriptions, learning path, forum

	public static void saveCourseStatus(String nid, String uid, String status, String facultyId, String timestamp) {
		// updated_time is set equal to servertimestamp, so the new row does not pass the pending
		// check in getPendingCourseStatus.
		ContentValues values = new ContentValues();
		values.put("nid", nid);
		values.put("uid", uid);
		values.put("status", status);
		values.put("faculty_id", facultyId);
		values.put("servertimestamp", timestamp);
		values.put("updated_time", timestamp);
		upsert("coursestatus", values, "nid=? and uid=?", new String[]{nid, uid});
	}

	/** Statuses changed on the device after the last one received. */
	public static JSONArray getPendingCourseStatus() {
		// A row is pending when it has no servertimestamp, or when its updated_time is greater as
		// an integer. For example, updated_time "900" against servertimestamp "800" is pending.
		return queryRows("coursestatus", "servertimestamp is null or servertimestamp='' or"
				+ " CAST(updated_time AS INTEGER) > CAST(servertimestamp AS INTEGER)", null, "id");
	}

	/**
	 * One row per course id; the timestamp is the current time in milliseconds.
	 */
	public static void updateCourseStatus(String courseId, String status) {
		ContentValues values = new ContentValues();
		values.put("courseid", courseId);
		values.put("status", status);
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		upsert("coursedownload", values, "courseid=?", new String[]{courseId});
	}

	/**
	 * One row per group and category pair, updated in place when it already exists.
	 */
	public static void updateCategoryStatus(String groupId, String categoryId, String status) {
		ContentValues values = new ContentValues();
		values.put("groupid", groupId);
		values.put("categoryid", categoryId);
		values.put("status", status);
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		upsert("categorydownload", values, "groupid=? and categoryid=?", new String[]{groupId, categoryId});
	}

	private static final String[] SUBSCRIPTION_COLUMNS = {"uid", "nid", "category_id", "category_nid", "collection_id",
			"sku_id", "expiry", "created_time", "server_time", "group_id", "type", "status"};

	/**
	 * Rows are keyed by nid and uid. Through fromJson, keys such as "categoryid" also fill
	 * category_id.
	 */
	public static void saveSubscription(JSONObject subscription) {
		upsert("usersubscription", fromJson(subscription, SUBSCRIPTION_COLUMNS), "nid=? and uid=?",
				new String[]{subscription.optString("nid"), subscription.optString("uid")});
	}

	public static void removeSubscription(JSONObject subscription) {
		// Removes the row with the subscription's nid and uid.
		SqlUtils.delete("usersubscription", "nid=? and uid=?", new String[]{subscription.optString("nid"), subscription.optString("uid")});
	}

	/** Replaces the user's learning path with the entries of the JSON array. */
	public static void saveLearningPath(String learningPath, String uid) {
		// The old rows are deleted only after the text parses. An entry that is not an object
		// stops the loop, which leaves the old path gone and the new one partly written. lp_id
		// falls back to the entry's nid.
		try {
			JSONArray entries = new JSONArray(learningPath);
			SqlUtils.delete("learningpathtable", "uid=?", new String[]{uid});
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				ContentValues values = fromJson(entry, "lp_id", "chapter_nid", "program", "title", "created_time", "updated_time", "subscription_type");
				if (!values.containsKey("lp_id")) values.put("lp_id", entry.optString("nid"));
				values.put("uid", uid);
				SqlUtils.insertSafe("learningpathtable", null, values);
			}
		} catch (Exception e) {
			logError("saveLearningPath " + e.getMessage());
		}
	}

	/** Rows {object_id, object_value ...} of the questions not yet submitted. */
	public static JSONArray getPendingForumQuestions() {
		// The query selects every forum_topic row of the chosen store; no submitted state is
		// checked here.
		return queryRows(objectTable("forum_topic"), "object_type=?", new String[]{"forum_topic"}, "id");
	}
}
