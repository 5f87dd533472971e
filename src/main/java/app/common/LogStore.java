/*
 * Keeps log lines as rows of the log table, with log_message, a log_type of "0" for plain messages
 * or "1" for web console messages, and log_created in epoch milliseconds. Writers insert through
 * SqlUtils, and when the insert returns -999 or throws FileNotFoundException they append the row's
 * text to log.txt instead. logMessage is the only place that sets the shared logger and file path,
 * so the file fallback and getLogsByType's error logging rely on it having run first.
 */
package app.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.ConsoleMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

import app.LogHolder;

import app.FileUtils;

import app.config.CommonUtils;
import app.config.Constants;
import app.config.Logger;

import app.db.SqlUtils;

public abstract class LogStore {

    /**
     * sink and logFilePath are set on every logMessage call and stay null until the first one.
     */
    private static Logger sink;
    private static String logFilePath;

    public static void clearLogs(String logType) {
        // A null type deletes every row; any other value deletes only rows whose log_type matches,
        // so "0" clears plain messages and "1" console ones.
        if (logType == null) {
            SqlUtils.delete("log", null, null);
            return;
        }
        SqlUtils.delete("log", "log_type = ?", new String[]{logType});
    }

    /**
     * The cutoff is measured from the newest row, not from the current time. With the newest row
     * at T, rows older than T minus days * 24 hours are removed. An empty table deletes
     * nothing, and failures are printed and swallowed.
     */
    public static void deleteOldLogs(int days) {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.rawQuery("select log_created from log order by log_created DESC limit 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                long dateinMillis = cursor.getLong(0);
                // The cursor is closed and nulled before the delete, so the finally block does not
                // close it a second time.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = null;
                // With days = 7 the hours string is "168"; the newest timestamp is formatted,
                // shifted back 168 hours, and turned back into a millisecond string that serves as
                // the cutoff.
                SqlUtils.delete("log", "log_created < ?", new String[]{CommonUtils.dateStringToMillis(CommonUtils.subtractHoursFromDate(CommonUtils.formatMillisUs(dateinMillis), String.valueOf(days * 24)))});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
    }

    public static ArrayList getLogsByType(String logType) {
        Cursor cursor = null;
        ArrayList arrayList = null;
        try {
            arrayList = new ArrayList();
            // Column 0 is seconds and column 1 the local-time text; only the 100 newest rows of
            // the given type are read.
            cursor = SqlUtils.rawQuery("select log_created/1000, strftime('%Y-%m-%d %H:%M:%S',log_created/1000,'unixepoch','localtime') , log_message from log " + " where log_type = ? " + " order by log_created DESC" + " limit 100", new String[]{logType});
            if (cursor != null && cursor.moveToFirst()) {
                long j = cursor.getLong(0);
                do {
                    try {
                        arrayList.add("created : " + cursor.getString(1) + " \n " + cursor.getString(2));
                    } catch (Exception e) {
                        // A row that fails to read is logged through sink and skipped, so the list
                        // can hold fewer entries than rows read.
                        LogStore.sink.logInfo("Log activity Log error" + e.getMessage());
                    }
                } while (cursor.moveToNext());
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
                // j is the newest row's time in seconds; 864000 is subtracted and the result
                // scaled to milliseconds, so j = 2,000,000 gives 1,136,000,000. The filter has no
                // log_type, so older rows of every type are removed, and it runs only when a row
                // was found.
                SqlUtils.delete("log", "log_created < ?", new String[]{String.valueOf((j - 864000) * 1000)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arrayList;
    }

    public static void logConsoleMessage(ConsoleMessage consoleMessage) {
        String message;
        if (consoleMessage.messageLevel().toString().contains("LOG")) {
            message = ((((" error_source : " + consoleMessage.sourceId() + "\n line_no : " + consoleMessage.lineNumber())
                    + "\n message_level : " + consoleMessage.messageLevel()) + "\n message : " + consoleMessage.message()));
        } else {
            message = ((((" error_source : " + consoleMessage.sourceId() + "\n line_no : " + consoleMessage.lineNumber())
                    + "\n message_level : " + consoleMessage.messageLevel()) + "\n message : " + consoleMessage.message()));
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("log_message", message);
        contentValues.put("log_type", "1");
        contentValues.put("log_created", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        try {
            // Only FileNotFoundException is caught here, so any other exception from the insert
            // reaches the caller, unlike in logMessage.
            if (SqlUtils.insertOrThrow("log", null, contentValues) == -999L) {
                writeToFile(contentValues);
            }
        } catch (FileNotFoundException e) {
            writeToFile(contentValues);
        }
    }

    public static void logMessage(String message) {
        // The logger and path are refreshed before the insert so that writeToFile below uses the
        // current log directory.
        sink = LogHolder.getLogger().getLogger();
        logFilePath = Constants.StorageLocations.getLogDirectory() + File.separator + "log.txt";
        ContentValues contentValues = new ContentValues();
        contentValues.put("log_message", message);
        contentValues.put("log_type", "0");
        contentValues.put("log_created", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        try {
            if (SqlUtils.insertOrThrow("log", null, contentValues) == -999L) {
                writeToFile(contentValues);
            }
        } catch (FileNotFoundException e) {
            writeToFile(contentValues);
        } catch (Exception ignored) {
        }
    }

    public static void writeToFile(ContentValues contentValues) {
        boolean isParentDirectoriesCreated;
        boolean isDBFileCreated;

        try {
            // The row is appended only when both directory and file creation report true;
            // ContentValues.toString() gives the text written, and any exception is dropped.
            isParentDirectoriesCreated = FileUtils.createParentDirectories(logFilePath);
            if (isParentDirectoriesCreated) {
                isDBFileCreated = FileUtils.createFile(logFilePath);
                if (isDBFileCreated) {
                    FileUtils.writeStringToFile(logFilePath, contentValues.toString(), true);
                }
            }
        } catch (Exception exception) {
        }

    }
}
