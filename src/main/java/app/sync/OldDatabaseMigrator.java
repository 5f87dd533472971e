/*
 * Uploads notes from older client databases in the app's databases directory to the server until a
 * "db_upgrade" preference records success. startMigration checks that flag, creates the task
 * scheduler and calls findDatabases, which collects matching .db names and submits
 * performDatabaseOperation. That method opens each database read-only into the shared database
 * field and calls uploadUserNotes, which reads notes through getUserNotesFromOldDb and posts them.
 * Calling findDatabases without startMigration leaves executor null, so the submit throws and is
 * caught.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.CoreApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.task.TaskScheduler;

import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.db.DatabaseManager;

///used for fetching notes from old databases on the device and uploading them to the server.
public class OldDatabaseMigrator {
    private static final String logTag = "k";
    public static OldDatabaseMigrator instance;

    /**
     * Built once at class load from the application context; the trailing slash lets a bare file
     * name be appended.
     */
    public static final String dataDirPath = CoreApplication.getAppContext().getApplicationInfo().dataDir + "/databases/";
    String clientName = AppConfig.getInstance().getValue("client_name");
    /**
     * Never cleared, so each findDatabases call on the shared instance appends to the names
     * already held.
     */
    List<String> dbNames = new ArrayList<String>();
    public static String currentDbName = "";
    private TaskScheduler executor;

    public static OldDatabaseMigrator getInstance() {
        if (instance == null) {
            instance = new OldDatabaseMigrator();
        }
        return instance;
    }


    public void findDatabases() {
        try {
            File dirPath = new File(dataDirPath);
            String listOfFiles[] = dirPath.list();
            // File.list gives null when the directory is missing or unreadable; nothing is
            // submitted then.
            if (listOfFiles == null) return;
            for (String fileName : listOfFiles) {
                // Case-insensitive prefix match: with client name "Abc", "abc_v1.db" matches while
                // "abc.db-journal" and "old_abc.db" do not; currentDbName ends as the last match
                // in listing order.
                if (fileName.endsWith(".db") && fileName.toLowerCase().startsWith(clientName.toLowerCase())) {
                    currentDbName = fileName;
                    dbNames.add(fileName);
                }
            }
            // Submitted even with no matches; the task then finds the list empty and leaves the
            // flag unset.
            executor.submit(new Runnable() {

                @Override

                public void run() {
                    performDatabaseOperation();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Written by performDatabaseOperation before each uploadUserNotes call and read by
     * getUserNotesFromOldDb, so open and read must stay in that order on one thread.
     */
    SQLiteDatabase database;


    public String getUserNotesFromOldDb() {
        JSONObject jsonObject;
        JSONArray jsonArray = null;
        try {
            Cursor cursor = database.rawQuery("select object_value from objectstore where object_id like 'temp%' and object_type='notes'", null);
            jsonArray = new JSONArray();
            // Each note is stamped with the current user's uid, not any uid in the old row, and
            // notes_text is renamed to note.
            String current_uid = LogHolder.getLogger().getPreferences().getUid();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // A missing field or bad JSON in any row ends the loop; notes already
                        // added are still returned.
                        JSONObject jsonNote = new JSONObject(cursor.getString(0));
                        JSONObject new_note = new JSONObject();
                        new_note.put("uid", current_uid);
                        new_note.put("nid", jsonNote.getString("nid"));
                        new_note.put("resourceid", jsonNote.getString("resourceid"));
                        new_note.put("duration", jsonNote.getString("duration"));
                        new_note.put("note", jsonNote.getString("notes_text"));
                        jsonArray.put(new_note);
                    } while (cursor.moveToNext());
                }

            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " getUserNotesfromOldDb. " + e.getMessage());
        }
        return jsonArray.toString();
    }

    public void startMigration() {
        try {
            String isDbUpgraded = LogHolder.getLogger().getPreferences().getString("db_upgrade");
            if (isDbUpgraded.equalsIgnoreCase("true"))
                return;
            executor = new TaskScheduler(1, 1, 10);
            findDatabases(); //if old databases are found, upload their notes
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Databases are opened read-only and uploaded one after another. The flag is set only when at
     * least one database was found, the loop finished and every upload succeeded. With none found, the search repeats on
     * every start.
     */
    public void performDatabaseOperation() {
        try {
            if (dbNames.size() > 0) {
                boolean uploaded = true;
                for (int i = 0; i < dbNames.size(); i++) {
                    // The field is replaced each pass, so one old database is read at a time.
                    database = SQLiteDatabase.openDatabase(dataDirPath + dbNames.get(i), null, SQLiteDatabase.OPEN_READONLY);
                        // A failed upload keeps the flag from being set.
                        if (!uploadUserNotes())
                            uploaded = false;
                }
                DatabaseManager.getInstance().closeAll();
                if (!uploaded)
                    return;
                LogHolder.getLogger().getPreferences().putString("db_upgrade", "true");
                // The cached old-notes entry is removed only together with setting the flag.
                LogHolder.getLogger().getPreferences().remove(Constants.DefaultValues.OLD_NOTES_CACHE_KEY);
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " performDatabaseOperation. " + e.getMessage());
        }
    }

    /** False when the notes were sent and not accepted, or sending failed. */
    public boolean uploadUserNotes() {
        try {
            String userNotes = getUserNotesFromOldDb();
            // An empty array counts as success, so a database without matching notes does not hold
            // back the flag.
            if (CommonUtils.isNullOrEmptyValue(userNotes) || userNotes.equalsIgnoreCase("[]")) {
                return true;
            }
            String uid = LogHolder.getLogger().getPreferences().getUid();
            String urlEndPoint = Constants.ApiEndpoints.UPLOAD_USER_NOTES_URL + "&uid=" + uid + "&requestfrom=syncservice";
            if (Constants.AppEnvFlags.SKIP_UPLOAD)
                return true;
            HttpResult data = new HttpHelper().postRequest(urlEndPoint, userNotes);

            LogHolder.getLogger().getLogger().logError(logTag + " uploadUserNotesfromOldDbtoServer. " + data.getStatusCode());
            // Only status 200 counts; a 201 or 204 returns false and keeps the flag unset.
            return data.getStatusCode() == 200;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " uploadUserNotesfromOldDbtoServer. " + e.getMessage());
            return false;
        }
    }

}
