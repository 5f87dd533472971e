/*
 * Keeps downloaded sync data as rows that point at data files, hands them back one at a time as
 * JSON, and drops them once handled. Both public readers go through next, which takes the lowest
 * id matching an adaptive filter, reads that row's file and parses it. Reading never removes
 * anything, so the same event comes back until removeEvent is called with its id.
 */
package app.form;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import app.db.SqlUtils;

/**
 * The pending_event table: downloaded sync data waiting to be applied, one row per data file.
 * Events come out in the order they were queued; adaptive ones ("1") only through
 * nextBackgroundEvent. Each event is {id, name, event_url, event_data}, where event_data is the
 * parsed content of the data file.
 */
public abstract class PendingEventQueue {
	private static final String TABLE = "pending_event";

	public static long enqueue(String eventUrl, String eventName, String eventType, String dataFile, String adaptive) {
		// One clock reading goes into both timestamps, so a freshly queued row has equal created
		// and modified values.
		String now = String.valueOf(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put("event_url", eventUrl);
		values.put("event_name", eventName);
		values.put("event_type", eventType);
		values.put("data_file", dataFile);
		values.put("adaptive", adaptive);
		values.put("created_timestamp", now);
		values.put("modified_timestamp", now);
		return SqlUtils.insertSafe(TABLE, null, values);
	}

	/** The oldest non-adaptive event as JSON text, or "" when there is none. */
	public static String nextEvent() {
		// The null test keeps rows queued without an adaptive value in this stream, because in SQL
		// "adaptive<>'1'" is not true when adaptive is null.
		return next("(adaptive is null or adaptive<>?)");
	}

	/** The oldest adaptive event as JSON text, or "" when there is none. */
	public static String nextBackgroundEvent() {
		return next("adaptive=?");
	}

	private static String next(String adaptiveWhere) {
		Cursor cursor = null;
		try {
			// Both filters bind "1" to their single placeholder. Names starting with "sync" are
			// skipped by either reader. Ordering by id with limit "1" yields the oldest queued
			// row.
			cursor = SqlUtils.queryFull(TABLE, new String[]{"id", "event_name", "event_url", "data_file"},
					adaptiveWhere + " and event_name not like 'sync%'", new String[]{"1"}, null, null, "id", "1");
			if (cursor == null || !cursor.moveToFirst()) return "";
			JSONObject event = new JSONObject();
			event.put("id", cursor.getString(0));
			event.put("name", cursor.getString(1));
			event.put("event_url", cursor.getString(2));
			String data = FileUtils.readFileToString(cursor.getString(3));
			data = data == null ? "" : data.trim();
			try {
				// Only the first character chooses the parser: "[1,2]" becomes an array, "ok"
				// stays a string, and malformed JSON falls back to the raw text.
				if (data.startsWith("[")) event.put("event_data", new JSONArray(data));
				else if (data.startsWith("{")) event.put("event_data", new JSONObject(data));
				else event.put("event_data", data);
			} catch (JSONException e) {
				LogHolder.getLogger().getLogger().logError("PendingEventQueue next " + e.getMessage());
				event.put("event_data", data);
			}
			return event.toString();
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("PendingEventQueue next " + e.getMessage());
			return "";
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/** Deletes the event and its data file; a null id does nothing. */
	public static void removeEvent(String id) {
		if (id == null) return;
		Cursor cursor = null;
		try {
			cursor = SqlUtils.query(TABLE, new String[]{"data_file"}, "id=?", new String[]{id}, null, null, null);
			// The file path is read before the row is deleted, since the row holds the only path.
			// A failed lookup is logged and the row is still deleted.
			if (cursor != null && cursor.moveToFirst()) new File(cursor.getString(0)).delete();
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError("PendingEventQueue removeEvent " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		SqlUtils.delete(TABLE, "id=?", new String[]{id});
	}
}
