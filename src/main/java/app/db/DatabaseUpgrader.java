/*
 * Brings an installed app's two SQLite databases up to date: the user database and the active
 * content database, both fetched by name from DatabaseManager. migrate opens both databases and
 * runs applySchemaChanges only for an upgrade from version 10. applySchemaChanges issues a fixed
 * run of ALTER TABLE, CREATE TABLE, CREATE INDEX and DROP INDEX statements, each in its own try
 * block. A statement that fails, for example because a column already exists or a table is absent,
 * does not stop the rest. The whole run can therefore be repeated on a database that already has
 * some of the changes.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.config.AppConfig;
import app.config.Constants;

public abstract class DatabaseUpgrader {

    /**
     * Read from AppConfig once, when the class is initialised, under the keys "database_name" and
     * "user_db".
     */
    public static String databaseName = AppConfig.getInstance().getValue("database_name");
    public static String userDatabaseName = AppConfig.getInstance().getValue("user_db");
    public static int schemaVersion = 1;
    public static boolean migrationDone = false;

    /**
     * Exceptions from fetching either database or from applySchemaChanges are caught and
     * discarded, so migrate returns normally in every case.
     */
    public static void migrate(int oldVersion, int newVersion) {
        try {
            SQLiteDatabase userDb = DatabaseManager.getInstance().getDatabase(Constants.DbType.USER_DB.name());
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.getInstance().getActiveDbName());

            // Only an upgrade that starts at version 10 applies changes; any other oldVersion,
            // such as 9 or 11, leaves both databases as they are.
            if (oldVersion == 10) {
                applySchemaChanges(db, userDb, oldVersion, newVersion);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * db is the content database and userDb the user database, and each statement targets one of
     * them. Order matters where an index depends on a table created earlier in the run, as with
     * the objectcache and objecttags tables.
     */
    public static void applySchemaChanges(SQLiteDatabase db, SQLiteDatabase userDb, final int oldVersion, final int newVersion) {

        // SQLite rejects ADD for a column that already exists, so on a rerun this throws. The
        // exception is printed and the next step still runs.
        try {
            userDb.execSQL("alter table fileexpirytable ADD expiry_timestamp INTEGER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            userDb.execSQL("alter table videoviewhistory ADD last_seen_time text");
        } catch (Exception e) {
            e.printStackTrace();
        }

//     ObjectStoreRelation table indexes
        try {
            // IF NOT EXISTS turns each index statement into a no-op when an index of that name is
            // already present, so these do not throw on a rerun.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel_objectid  on objectrelation (object_id)");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel_relobjectid  on objectrelation (relation_object_id)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel_relobjecttype  on objectrelation (relation_object_type)");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel_objecttype  on objectrelation (object_type)");

        } catch (Exception e) {
            e.printStackTrace();
        }
//     ObjectStore indexes (created on the objectrelation table)
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstore_objectid  on objectrelation (object_id)");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstore_objectvalue  on objectrelation (object_value)");

        } catch (Exception e) {
            e.printStackTrace();
        }

// videoviewhistory index
        try {
            // These indexes target videoviewhistory in the content database, while the column
            // additions for videoviewhistory go to userDb. If db has no such table, the statement
            // throws and is skipped.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_resourceid ON  videoviewhistory (resource_id)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_subjectid ON  videoviewhistory (subject_id)");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_courseid ON  videoviewhistory (course_id)");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_chapterid ON  videoviewhistory (chapter_id)");
        } catch (Exception e) {
            e.printStackTrace();

        }


//object cache table
        try {
            // Creates the cache table with an autoincrement key; the value, expiry and timestamps
            // are all stored as text.
            db.execSQL("create table if not exists objectcache(id integer primary key autoincrement,cache_id text,cache_value text,expire_at text,created_time text,updated_time text)");
        } catch (Exception e) {
            e.printStackTrace();
        }
//object cache index
        try {
            String sql = "CREATE INDEX IF NOT EXISTS index_objectcache on objectcache (cache_id)";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without IF EXISTS, dropping an absent index throws; the catch lets the sequence
            // continue.
            String sql = "DROP INDEX index_objectstorerel";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Builds the same statement as the first objectrelation object_id index, so it has no
            // effect when that index already exists.
            String sql = "CREATE INDEX IF NOT EXISTS index_objectstorerel_objectid" + " ON " + " objectrelation (object_id" + ")";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            userDb.execSQL("alter table fileexpirytable ADD container_id text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // No column type is given; SQLite accepts this and the column has no declared type.
            userDb.execSQL("alter table syncsettings add pdf_annotation_last_sync_time");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            db.execSQL("alter table metasyncsettings add adaptive_last_sync_time");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("alter table form add adaptive text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(" alter table pending_event add adaptive text ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            userDb.execSQL("alter table syncsettings add quiz_inprogress_last_sync_time text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(" alter table objectstore add isAdaptive text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(" alter table objectrelation add isAdaptive text");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            userDb.execSQL("alter table videoviewhistory add last_viewed_status text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Every column besides id is NOT NULL, so each insert must supply all five of them.
            db.execSQL("create table if not exists objecttags(id integer primary key autoincrement,tag_id text not null,tag_value text not null,tag_title text not null,created_time text not null ,updated_time text not null )");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            userDb.execSQL("alter table videoviewhistory add is_user_marked text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String sql ="CREATE INDEX IF NOT EXISTS index_objecttags_tag_tid on objecttags (tag_id)";
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String sql = "CREATE INDEX IF NOT EXISTS index_objecttags_tag_title on objecttags (tag_title)";
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String sql ="CREATE INDEX IF NOT EXISTS index_objecttags_tag_value on objecttags (tag_value)";
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Has no primary key column. Its subscription_type column is added further down, after
            // this create.
            userDb.execSQL("create table if not exists learningpathtable (lp_id text,uid text,chapter_nid text,program text,title text,created_time text,updated_time text)");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            userDb.execSQL("alter table syncsettings add server_time text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            userDb.execSQL("alter table usernotes add timestamp text ");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Failures in these last three steps are not printed: getMessage only reads the message,
        // and the exception is then dropped.
        try {
            userDb.execSQL("alter table learningpathtable add subscription_type text");
        } catch (Exception e) {
            e.getMessage();
        }
        try {
            userDb.execSQL("alter table syncsettings add pdf_last_sync_time text");
        } catch (Exception e) {
            e.getMessage();
        }
        try {
            userDb.execSQL("alter table pdfviewhistory add server_time text");
        } catch (Exception e) {
            e.getMessage();
        }
    }

}
