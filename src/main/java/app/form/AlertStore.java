/*
 * Reads and writes small lookup rows through SqlUtils: a downloaded file's id found by its server
 * url, and alert message text keyed by message id. Each method catches and logs its own
 * exceptions. So a lookup returns an empty string both when no row matches and when the query
 * fails, and a failed insert is only logged.
 */
package app.form;

import android.content.ContentValues;
import android.database.Cursor;

import app.LogHolder;
import app.db.SqlUtils;

public abstract class AlertStore {


    /**
     * Returns the id column of the first filedownload row whose server_url equals the url. If
     * several rows share that url, the query decides which comes first.
     */
    public static String getDownloadedFileId(String url) {

        Cursor cursor = null;
        try {
            cursor = SqlUtils.query("filedownload", new String[]{"id"},
                    "server_url=?",
                    new String[]{url}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("getDownloadedFileId getDownloadedFileIdError" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return "";
    }

    public static String getNotificationMessage(String messageId) {
        Cursor cursor = null;

        try {
            cursor = SqlUtils.query("alertmessages", new String[]{"messageid", "message"},
                    "messageid=?",
                    new String[]{messageId}, null, null, null);
            // Column index 1 is message, the second projected column. The cursor is closed before
            // returning, and finally only closes it if still open.
            if (cursor.moveToFirst()) {
                String message = cursor.getString(1);
                cursor.close();

                return message;
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("getNotificationMsg getNotificationError" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return "";

    }

    public static void insertNotification(String id, String message) {
        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("messageid", id);
            contentValues.put("message", message);

            // No check is made for an existing row with the same messageid.
            SqlUtils.insertSafe("alertmessages", null, contentValues);

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("NotificationMessageHandler  InsertNotificationError" + e.getMessage());
        }
    }
}
