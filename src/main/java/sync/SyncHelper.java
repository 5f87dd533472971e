/*
 * Reads and writes per-user last-sync timestamps kept as columns of the syncsettings table, one
 * row per uid, and decides whether the current hour falls inside a configured sync window. Each
 * getter runs a parameterised single-column select, reads only the first row, and turns a missing
 * row, a SQL NULL or the text "null" into a fallback value. Most updaters upsert: they query for
 * the uid row, insert uid plus the column when none exists, and otherwise update only that column.
 * The review and scorm updaters only update an existing row and return the affected-row count as a
 * string. Exceptions inside each method's try block are caught and logged or printed, not passed
 * to the caller.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;

import org.json.JSONObject;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.db.SqlUtils;

/**
 * Declared abstract and holding only static members, so callers use it through the class name and
 * share no instance state.
 */
public abstract class SyncHelper {

	/**
	 * Prefix placed at the start of every message this class sends to the shared error logger.
	 */
	static String TAG = "SyncHelper";

	/**
	 * Returns false only for an hour strictly between end_hour and start_hour, which describes a
	 * window that wraps past midnight. Example: start_hour 22, end_hour 6. At hour 10, 10 > 6 and
	 * 10 < 22, so it returns false. At hour 23 or 6 it returns true, so both boundary hours count
	 * as inside. Any failure reading or parsing the config also yields true.
	 */
	public static boolean isWithinSyncWindow() {
		try {
			JSONObject jsonObject = new JSONObject(AppConfig.getInstance().getValue("sync_time"));
			// optInt gives 0 for a missing key, so an absent start_hour or end_hour still lets the
			// comparison run.
			int startHour = jsonObject.optInt("start_hour");
			int endHour = jsonObject.optInt("end_hour");
			Calendar calendar = Calendar.getInstance();
			// HOUR_OF_DAY is 0 to 23 in the device's default time zone.
			int currentTime = calendar.get(Calendar.HOUR_OF_DAY);

			if (currentTime > endHour && currentTime < startHour) {
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * An empty or null uid short-circuits to "" without touching the database. The fallback is ""
	 * for a missing row, NULL, the text "null", or a query failure.
	 */
	public static String getDeletedQuizLastSyncTime(String userId) {

		if (userId == null || userId.length() == 0) {
			return "";
		}

		String sql = "SELECT deleted_quiz_last_sync_time FROM syncsettings where uid = ?";

		Cursor cursor = null;

		String lastSyncTime = "";
		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			// moveToFirst is false when no row exists for this uid, so lastSyncTime keeps its ""
			// default.
			if (cursor.moveToFirst()) {
				String time = cursor.getString(0);

				// The string "null" is compared case-insensitively and treated the same as a real
				// SQL NULL.
				if (time != null && !time.equalsIgnoreCase("null")) {
					lastSyncTime = time;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n uid = " + userId + " getDeletedQuizLastSyncTime = " + e.getMessage());
		} finally {
			// Runs on both the normal and the exception path, so the cursor is released even when
			// the query or read throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSyncTime;
	}

	/**
	 * Same read pattern as the other timestamp getters, applied to notes_last_sync_time.
	 */
	public static String getNotesLastSyncTime(String userId) {
		if (userId == null || userId.length() == 0) {
			return "";
		}
		String sql = "SELECT notes_last_sync_time FROM syncsettings where uid = ?";
		Cursor cursor = null;
		String lastSyncTime = "";
		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {
				String time = cursor.getString(0);

				if (time != null && !time.equalsIgnoreCase("null")) {
					lastSyncTime = time;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n uid " + userId + " getNotesLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSyncTime;
	}

	/**
	 * Same read pattern, applied to notification_last_sync_time; the logged error omits the uid.
	 */
	public static String getNotificationLastSyncTime(String userId) {

		if (userId == null || userId.length() == 0) {
			return "";
		}

		Cursor cursor = null;
		String lastSync = "";
		String sql = "SELECT notification_last_sync_time FROM syncsettings where uid = ?";

		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {
				String syncTime = cursor.getString(0);

				if (syncTime != null && !syncTime.equalsIgnoreCase("null")) {
					lastSync = syncTime;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n getNotificationLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSync;
	}

	/**
	 * Unlike the sibling getters, this one has two fallbacks. A missing row or an exception leaves
	 * "". A row whose value is NULL, "null" or empty becomes "0". Examples: no row returns "", a
	 * NULL column returns "0", and "1700" returns "1700".
	 */
	public static String getPdfLastSyncTime(String userId) {

		if (userId == null || userId.isEmpty()) {
			return "";
		}

		String sql = "SELECT pdf_last_sync_time FROM syncsettings where uid = ?";

		Cursor cursor = null;

		String lastSyncTime = "";
		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {

				lastSyncTime = cursor.getString(0);

				if (lastSyncTime == null || lastSyncTime.equalsIgnoreCase("null") || lastSyncTime.isEmpty()) {
					lastSyncTime = "0";
				}

			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n uid = " + userId + " getVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSyncTime;
	}

	/**
	 * No uid guard, so a null or empty uid is passed straight to the query as a bind argument.
	 * Every failure path returns "0" rather than "", and exceptions go to the stack trace rather
	 * than the logger.
	 */
	public static String getQuizInprogressLastSyncTime(String uid) {
		try {
			String syncTime = "0";
			Cursor cursor = SqlUtils.rawQuery("select quiz_inprogress_last_sync_time from syncsettings where uid = ?", new String[] { uid });
			String tempSyncTime = "";
			if (cursor.moveToFirst()) {
				tempSyncTime = cursor.getString(0);
			}
			cursor.close();
			// Keeps the stored value unless CommonUtils.isNullOrEmptyValue treats it as blank, in
			// which case the "0" default stands.
			syncTime = !CommonUtils.isNullOrEmptyValue(tempSyncTime) ? tempSyncTime : syncTime;
			return syncTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * Same read pattern as the other getters, with an extra null check on the cursor before
	 * moveToFirst.
	 */
	public static String getQuizLastSyncTime(String userId) {

		if (userId == null || userId.length() == 0) {
			return "";
		}

		Cursor cursor = null;

		String lastSync = "";

		String sql = "SELECT quiz_last_sync_time FROM syncsettings where uid = ?";

		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor != null && cursor.moveToFirst()) {
				String syncTime = cursor.getString(0);
				if (syncTime != null && !syncTime.equalsIgnoreCase("null")) {
					lastSync = syncTime;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n getQuizLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSync;
	}

	/**
	 * Skips the uid guard the other getters use, so a null or empty uid still reaches rawQuery.
	 * Any resulting exception is printed and "" is returned.
	 */
	public static String getReviewLastSyncTime(String userId) {
		Cursor cursor = null;
		String lastSync = "";

		String sql = "SELECT review_last_sync_time FROM syncsettings where uid = ?";

		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {

				String syncTime = cursor.getString(0);
				if (syncTime != null && !syncTime.equalsIgnoreCase("null")) {
					lastSync = syncTime;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes without an isClosed check, because this cursor is closed in only one place.
			if (cursor != null) {
				cursor.close();
			}
		}

		return lastSync;
	}

	/**
	 * Same read pattern, applied to scorm_last_sync_time.
	 */
	public static String getScormLastSyncTime(String userId) {
		if (userId == null || userId.length() == 0) {
			return "";
		}
		String sql = "SELECT scorm_last_sync_time FROM syncsettings where uid = ?";
		Cursor cursor = null;
		String lastSync = "";

		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {

				String syncTime = cursor.getString(0);

				if (syncTime != null && !syncTime.equalsIgnoreCase("null")) {
					lastSync = syncTime;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n getScormLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSync;
	}

	/**
	 * Same read pattern, applied to subscription_last_sync_time.
	 */
	public static String getSubscriptionLastSyncTime(String userId) {

		if (userId == null || userId.length() == 0) {
			return "";
		}
		String sql = "SELECT subscription_last_sync_time FROM syncsettings where uid = ?";
		Cursor cursor = null;
		String lastSync = "";

		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {

				String syncTime = cursor.getString(0);

				if (syncTime != null && !syncTime.equalsIgnoreCase("null")) {
					lastSync = syncTime;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n getSubscriptionLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSync;
	}

	/**
	 * Same read pattern, applied to video_feedback_last_sync_time.
	 */
	public static String getVideoFeedbackLastSyncTime(String userId) {
		if (userId == null || userId.length() == 0) {
			return "";
		}
		String sql = "SELECT video_feedback_last_sync_time FROM syncsettings where uid = ?";
		Cursor cursor = null;
		String lastSyncTime = "";
		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {
				String time = cursor.getString(0);

				if (time != null && !time.equalsIgnoreCase("null")) {
					lastSyncTime = time;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n getVideoFeedbackLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSyncTime;
	}

	/**
	 * Same read pattern, applied to video_last_sync_time.
	 */
	public static String getVideoLastSyncTime(String userId) {

		if (userId == null || userId.length() == 0) {
			return "";
		}

		String sql = "SELECT video_last_sync_time FROM syncsettings where uid = ?";

		Cursor cursor = null;

		String lastSyncTime = "";
		try {
			cursor = SqlUtils.rawQuery(sql, new String[] { userId });

			if (cursor.moveToFirst()) {

				String time = cursor.getString(0);

				if (time != null && !time.equalsIgnoreCase("null")) {
					lastSyncTime = time;
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n uid = " + userId + " getVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastSyncTime;
	}

	/**
	 * Upserts deleted_quiz_last_sync_time for the uid. It writes nothing when the uid is blank or
	 * when the global stop flag is set.
	 */
	public static void updateDeletedQuizLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {
			// Checked before any database work, so a pending stop request leaves the stored
			// timestamp untouched.
			if (Constants.AppEnvFlags.stopRequested) {
				return;
			}

			ContentValues values = new ContentValues();
			// uid is put into the values so that the insert branch creates a row keyed by this
			// user; on update it rewrites uid with the same value.
			values.put("uid", userId);
			values.put("deleted_quiz_last_sync_time", lastSyncTime);

			// Selects every column only to test whether a row for this uid exists.
			cursor = SqlUtils.query("syncsettings", null, "uid =?", new String[] { userId }, null, null, null);

			// A null cursor means neither the insert nor the update runs.
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					// A newly inserted row carries only uid and this one timestamp; other columns
					// take whatever the table defines.
					SqlUtils.insertSafe("syncsettings", null, values);
				} else {
					SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Upserts notes_last_sync_time the same way, but without the stop-flag check.
	 */
	public static void updateNotesLastSyncTime(String userId, String lastSyncTime) {
		if (userId == null || userId.length() == 0) {
			return;
		}
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("notes_last_sync_time", lastSyncTime);

			cursor = SqlUtils.query("syncsettings", null, "uid = ?", new String[] { userId }, null, null, null);

			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					SqlUtils.insertSafe("syncsettings", null, values);
				} else {
					SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateNotesLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
	}

	/**
	 * Upserts notification_last_sync_time without the stop-flag check.
	 */
	public static void updateNotificationLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("notification_last_sync_time", lastSyncTime);
			cursor = SqlUtils.query("syncsettings", null, "uid = ?", new String[] { userId }, null, null, null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					SqlUtils.insertSafe("syncsettings", null, values);
					// insert values
				} else {
					SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n uid = " + userId + " updateNotificationLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Upserts pdf_last_sync_time. There is no null check on the cursor, so a null result throws
	 * inside the try and is only logged.
	 */
	public static void updatePdfLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("pdf_last_sync_time", lastSyncTime);

			cursor = SqlUtils.query("syncsettings", null, "uid =?", new String[] { userId }, null, null, null);
			if (!cursor.moveToFirst()) {
				SqlUtils.insertSafe("syncsettings", null, values);
			} else {
				SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts quiz_inprogress_last_sync_time using the same existence-check-then-insert-or-update
	 * steps.
	 */
	public static void updateQuizInprogressLastSyncTime(String uid, String syncTime) {
		if (uid == null || uid.length() == 0) {
			return;
		}
		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();
			values.put("uid", uid);
			values.put("quiz_inprogress_last_sync_time", syncTime);
			cursor = SqlUtils.query("syncsettings", null, "uid = ?", new String[] { uid }, null, null, null);
			if (!cursor.moveToFirst()) {
				SqlUtils.insertSafe("syncsettings", null, values);
			} else {
				SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { uid });
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateQuizInprogressLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts quiz_last_sync_time using the same steps, with no cursor null check.
	 */
	public static void updateQuizLastSyncTime(String userId, String lastSync) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("quiz_last_sync_time", lastSync);

			cursor = SqlUtils.query("syncsettings", null, "uid = ?", new String[] { userId }, null, null, null);

			if (!cursor.moveToFirst()) {
				SqlUtils.insertSafe("syncsettings", null, values);
			} else {
				SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Update-only: if no row for this uid exists yet, nothing is stored and the method returns
	 * "0". It returns "" for a blank uid or a set stop flag. If the update throws, result stays 0,
	 * so the caller also sees "0".
	 */
	public static String updateReviewLastSyncTime(String userId, String syncTime) {

		int result = 0;

		if (userId == null || userId.length() == 0) {
			return "";
		}

		try {
			if (Constants.AppEnvFlags.stopRequested) {
				return "";
			}

			String[] selectionArgs = new String[] { userId };

			ContentValues values = new ContentValues();
			values.put("review_last_sync_time", syncTime);

			// The affected-row count, for example 1 when the uid row exists, is what the method
			// returns as text.
			result = SqlUtils.updateSafe("syncsettings", values, "uid=?", selectionArgs);

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateScormLastSyncTime = " + e.getMessage());
		}

		return String.valueOf(result);
	}

	/**
	 * Update-only like the review updater, but an exception returns "" instead of "0". A uid with
	 * no row therefore gives "0", and a failure gives "".
	 */
	public static String updateScormLastSyncTime(String userId, String syncTime) {

		if (userId == null || userId.length() == 0) {
			return "";
		}

		try {
			if (Constants.AppEnvFlags.stopRequested) {
				return "";
			}

			String[] selectionArgs = new String[] { userId };

			ContentValues values = new ContentValues();
			values.put("scorm_last_sync_time", syncTime);

			return String.valueOf(SqlUtils.updateSafe("syncsettings", values, "uid=?", selectionArgs));

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateScormLastSyncTime = " + e.getMessage());
			return "";
		}
	}

	/**
	 * Upserts subscription_last_sync_time. The existence check projects only the uid column.
	 */
	public static void updateSubscriptionLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("subscription_last_sync_time", lastSyncTime);

			cursor = SqlUtils.query("syncsettings", new String[] { "uid" }, "uid = ?", new String[] { userId }, null, null,
					null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					SqlUtils.insertSafe("syncsettings", null, values);
				} else {
					SqlUtils.updateSafe("syncsettings", values, "uid = ? ", new String[] { userId });
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateSubscriptionLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts video_feedback_last_sync_time, and honours the stop flag before any database work.
	 */
	public static void updateVideoFeedbackLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {

			if (Constants.AppEnvFlags.stopRequested) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("video_feedback_last_sync_time", lastSyncTime);

			cursor = SqlUtils.query("syncsettings", null, "uid =?", new String[] { userId }, null, null, null);

			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					SqlUtils.insertSafe("syncsettings", null, values);
				} else {
					SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
				}
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts video_last_sync_time without the stop-flag check or a cursor null check.
	 */
	public static void updateVideoLastSyncTime(String userId, String lastSyncTime) {

		if (userId == null || userId.length() == 0) {
			return;
		}

		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();
			values.put("uid", userId);
			values.put("video_last_sync_time", lastSyncTime);

			cursor = SqlUtils.query("syncsettings", null, "uid =?", new String[] { userId }, null, null, null);

			if (!cursor.moveToFirst()) {
				SqlUtils.insertSafe("syncsettings", null, values);
			} else {
				SqlUtils.updateSafe("syncsettings", values, "uid = ?", new String[] { userId });
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
