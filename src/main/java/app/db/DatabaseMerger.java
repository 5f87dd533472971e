/*
 * Holds the shared database directory and carries adaptive data from the active content database
 * into newly downloaded ones before they replace it. mergeUpdates attaches each file in the update
 * folder to the active database and copies the objectstore and objectrelation rows flagged
 * isAdaptive='1' and the adaptive sync time. It then detaches the file and removes leftover
 * journal files. The file list and the active name come from the DatabaseManager singleton, so
 * swapDatabases calls it after that instance is assigned.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.CoreApplication;

import java.io.File;
import java.util.List;

public abstract class DatabaseMerger {
    public static final String dbDirectory =
            CoreApplication.getAppContext().getApplicationInfo().dataDir + "/databases/";
    public static String statusMessage = "";

    /**
     * Deletes files ending in ".journal" or "-journal" in the given directory. A missing directory
     * does nothing, and errors are only printed.
     */
    public static void deleteJournalFiles(String baseDirectory) {
        try {
            File dir = new File(baseDirectory);
            File[] journalFiles = dir.listFiles((d, n) ->
                    isJournalFile(d, n));
            if (journalFiles == null) {
                return;
            }

            for (File file : journalFiles) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isJournalFile(File dir, String name) {
        return name.endsWith(".journal") || name.endsWith("-journal");
    }

    // Copies the adaptive rows of the active database into each pending update database.
    public static void mergeUpdates() {
        try {
            List updateFiles = DatabaseManager.getInstance().getPendingUpdateFiles();

            for (File updateFile : (List<File>) updateFiles) {
                // Read again for each file; swapDatabases changes the active name only after this
                // method returns, so every update is filled from the same database.
                String dbName = DatabaseManager.getInstance().getActiveDbName();
                String otherDbName = updateFile.getName();
                final String otherDbPath = dbDirectory + "update/" + otherDbName;

                SQLiteDatabase mainDb = SQLiteDatabase.openDatabase(
                        dbDirectory + dbName + ".db", null, SQLiteDatabase.OPEN_READWRITE);
                SQLiteClosable sourceDb = SQLiteDatabase.openDatabase(
                        dbDirectory + "update/" + otherDbName, null, SQLiteDatabase.OPEN_READWRITE);
                // After ATTACH, one statement can read main.* and write sourcedb.*; the bound path
                // is the update file.
                mainDb.execSQL("ATTACH DATABASE ? AS sourcedb", new Object[]{otherDbPath});

                try {
                    // Only rows with isAdaptive='1' are copied. No transaction wraps these steps,
                    // so if a later step fails, the rows already inserted stay in the update file.
                    String objectStoreQuery = "INSERT INTO  sourcedb.objectstore (object_id," +
                            "object_value,object_type,object_name,timestamp,server_time,uid,file_type,"
                            + "type,isAdaptive) SELECT object_id "
                            + ",object_value,object_type,object_name,timestamp,server_time,uid,"
                            + "file_type,type,isAdaptive FROM "
                            + "main.objectstore where main.objectstore.isAdaptive ='1'";
                    mainDb.execSQL(objectStoreQuery);

                    String relationQuery = "INSERT INTO sourcedb.objectrelation (object_id," +
                            "object_type,relation_object_id,relation_object_type,offset,uid,"
                            + "isAdaptive) SELECT object_id,object_type,"
                            + "relation_object_id,relation_object_type,offset,uid,isAdaptive FROM "
                            + "main.objectrelation where isAdaptive ='1'";
                    mainDb.execSQL(relationQuery);

                    // Only the first row's adaptive_last_sync_time is copied, and it is added as a
                    // new row in the target.
                    String metaSyncQuery = "SELECT adaptive_last_sync_time FROM main" +
                            ".metasyncsettings";
                    Cursor metaSyncSettingsCursor = mainDb.rawQuery(metaSyncQuery, null);
                    if (metaSyncSettingsCursor != null && metaSyncSettingsCursor.moveToFirst()) {
                        String adaptiveLastSyncTime = metaSyncSettingsCursor.getString(0);
                        metaSyncSettingsCursor.close();
                        String insertMetaQuery = "INSERT INTO sourcedb.metasyncsettings (adaptive_last_sync_time) VALUES " +
                                "(?)";
                        mainDb.execSQL(insertMetaQuery, new String[]{adaptiveLastSyncTime});
                    }

                    if (metaSyncSettingsCursor != null) {
                        metaSyncSettingsCursor.close();
                    }

                } catch (Exception e) {
                    // On failure the file is detached and both handles are closed, and the loop
                    // goes on to the next file. The update file itself stays pending.
                    e.printStackTrace();
                    mainDb.execSQL("DETACH DATABASE sourcedb");

                    deleteJournalFiles(dbDirectory + "update");
                    sourceDb.close();
                    mainDb.close();
                    continue;
                }

                mainDb.execSQL("DETACH DATABASE sourcedb");
                deleteJournalFiles(dbDirectory + "update/");
                mainDb.close();
                sourceDb.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
