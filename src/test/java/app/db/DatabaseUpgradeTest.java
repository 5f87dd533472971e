/*
 * Covers the states in which DatabaseManager can find the databases folder at start: an older
 * content database next to an empty user database, an older database that still holds user tables
 * and rows, and a current database with a downloaded update waiting under update/. Each test
 * writes the files with plain SQLite calls after StorageTestSupport.start has reset the manager,
 * then lets loadAllDatabases or getInstance act on them. The checks go through ContentStore,
 * DatabaseManager and preferences, or open the result read-only. count is the shared helper for
 * single-number queries.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.LogHolder;
import app.config.Constants.DbType;
import app.form.ContentStore;
import schema.ObjectSchema;
import schema.UserSchema;

/** The databases as the start finds them: new, older, or with a downloaded update waiting. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * The manager's databases folder, created by StorageTestSupport.start.
     */
    private File dir;

    @Before
    public void start() throws Exception {
        StorageTestSupport.start();
        dir = new File(DatabaseManager.dbDirectory);
    }

    /**
     * Reads column 0 of the first row; a count(*) query always returns exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** A content database of the version before 11, without the columns added since. */
    private SQLiteDatabase olderContentDatabase(File file) {
        // Builds the three version 10 tables without the columns added later, adds one course row
        // with nid 31, and sets user_version to 10.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table objectstore(id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text,file_type text,type text)");
        db.execSQL("create table objectrelation(id integer primary key autoincrement,object_id text not null,object_type text not null,relation_object_id text not null,relation_object_type text not null,offset integer,uid text)");
        db.execSQL("create table pending_event(id integer primary key autoincrement,event_type text not null,event_url text not null,event_name text not null,data_file text not null)");
        db.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp) values('31','{\"nid\":\"31\"}','course','content','1')");
        db.setVersion(10);
        return db;
    }

    @Test
    public void openCreatesTheSchemaAndMigrateUpgradesAnOlderDatabase() {
        // Closed so that loadAllDatabases opens the file itself.
        olderContentDatabase(new File(dir, StorageTestSupport.CLIENT_DB + ".db")).close();
        LogHolder.getLogger().getPreferences().setActiveDbName(StorageTestSupport.CLIENT_DB);
        // An empty user database file, so this test covers the upgrade without user rows to move.
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "USER_DB.db"), null).close();

        DatabaseManager.getInstance().loadAllDatabases();
        // migrate is called with both versions, from 10 to 11.
        DatabaseUpgrader.migrate(10, 11);

        SQLiteDatabase meta = DatabaseManager.getInstance().getDatabase(StorageTestSupport.CLIENT_DB);
        // The older row is kept and gets the new isAdaptive column as null.
        assertEquals(1, count(meta, "select count(*) from objectstore where isAdaptive is null"));
        // The query runs only if pending_event has gained the adaptive and object_type columns;
        // the table itself stays empty.
        assertEquals(0, count(meta, "select count(*) from pending_event where adaptive is null and object_type is null"));
        // objectcache must exist after the upgrade and start empty.
        assertEquals(0, count(meta, "select count(*) from objectcache"));
        assertEquals("{\"nid\":\"31\"}", ContentStore.getContentJson("course", "31", "content"));
        SQLiteDatabase user = DatabaseManager.getInstance().getDatabase(DbType.USER_DB.name());
        // The user database gains the usersession table.
        assertEquals(1, count(user, "select count(*) from sqlite_master where name='usersession'"));
    }

    @Test
    public void olderUserRowsMoveIntoANewUserDatabase() throws Exception {
        SQLiteDatabase old = olderContentDatabase(new File(dir, StorageTestSupport.CLIENT_DB + ".db"));
        // Puts the user tables into the content database as well, so its user rows have to be
        // moved.
        UserSchema.createTables(old);
        old.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp) values('101','{\"uid\":\"101\",\"groups\":[\"11\"]}','user','content','1')");
        old.execSQL("insert into objectrelation(object_id,object_type,relation_object_id,relation_object_type) values('R1','quiz_result','L1','quiz_log')");
        old.execSQL("insert into settings(product_expiry,key,algo) values('2030-01-01','k1','aes')");
        old.execSQL("insert into syncsettings(uid,quiz_last_sync_time) values('101','500')");
        old.close();

        // No USER_DB file exists beforehand; the checks below read the moved rows through
        // ContentStore.
        DatabaseManager.getInstance().loadAllDatabases();

        assertEquals("11", new JSONObject(ContentStore.getContentJson("user", "101", "content")).getJSONArray("groups").getString(0));
        // The relation R1 comes back as a JSON array text holding its related id.
        assertEquals("[\"L1\"]", ContentStore.getObjectFieldArray("quiz_result", "R1", "quiz_log"));
        assertEquals("2030-01-01", ContentStore.getProductExpiryDate());
        // The settings key is read back as an enc_key object whose id is the content database's
        // name.
        assertEquals("k1", new JSONObject(ContentStore.getContentJson("enc_key", StorageTestSupport.CLIENT_DB, "content")).getString("key"));
        SQLiteDatabase source = DatabaseManager.getInstance().getDatabase(StorageTestSupport.CLIENT_DB);
        // Once its rows have moved, the settings table is gone from the content database.
        assertEquals(0, count(source, "select count(*) from sqlite_master where name='settings'"));
        assertEquals(StorageTestSupport.CLIENT_DB, DatabaseManager.getInstance().getActiveDbName());
    }

    @Test
    public void aCurrentUserWithoutGroupsDoesNotLoseTheOlderUserRows() throws Exception {
        SQLiteDatabase old = olderContentDatabase(new File(dir, StorageTestSupport.CLIENT_DB + ".db"));
        UserSchema.createTables(old);
        old.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp) values('101','{\"uid\":\"101\",\"groups\":[\"11\"]}','user','content','1')");
        // A currentuser row without groups must not replace or drop the user row that has them.
        old.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp) values('1','{\"uid\":\"101\"}','currentuser','content','1')");
        old.close();

        DatabaseManager.getInstance().loadAllDatabases();

        // Exact equality shows the user row arrived unchanged, groups included.
        assertEquals("{\"uid\":\"101\",\"groups\":[\"11\"]}", ContentStore.getContentJson("user", "101", "content"));
    }

    @Test
    public void pendingUpdateIsSwappedInWithTheAdaptiveRows() throws Exception {
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "USER_DB.db"), null).close();
        SQLiteDatabase active = SQLiteDatabase.openOrCreateDatabase(new File(dir, StorageTestSupport.CLIENT_DB + ".db"), null);
        // The current schema; row 7 is adaptive and must carry over, row 8 is not and must not.
        ObjectSchema.createSchema(active);
        active.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp,isAdaptive) values('7','{\"nid\":\"7\"}','category','content','1','1')");
        active.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp,isAdaptive) values('8','{\"nid\":\"8\"}','category','content','1','0')");
        active.execSQL("insert into objectrelation(object_id,object_type,relation_object_id,relation_object_type,isAdaptive) values('11','group','7','category','1')");
        // The adaptive sync time must carry over to the swapped-in database too.
        active.execSQL("insert into metasyncsettings(adaptive_last_sync_time) values('500')");
        active.close();
        new File(dir, "update").mkdirs();
        // The waiting update holds only the non-adaptive row 9.
        SQLiteDatabase update = SQLiteDatabase.openOrCreateDatabase(new File(dir, "update/itutor2_11.db"), null);
        ObjectSchema.createSchema(update);
        update.execSQL("insert into objectstore(object_id,object_value,object_type,object_name,timestamp,isAdaptive) values('9','{\"nid\":\"9\"}','category','content','2','0')");
        update.close();
        LogHolder.getLogger().getPreferences().setActiveDbName(StorageTestSupport.CLIENT_DB);
        // group-db maps a database name to a JSON text of group ids; the swap has to move the
        // entry to the new name.
        LogHolder.getLogger().getPreferences().putString("group-db", "{\"itutor2_10\":\"[\\\"11\\\"]\"}");

        // getInstance alone triggers the swap, because start cleared the earlier instance.
        DatabaseManager manager = DatabaseManager.getInstance();

        assertEquals("itutor2_11", manager.getActiveDbName());
        // The replaced database file is deleted.
        assertFalse(new File(dir, "itutor2_10.db").exists());
        assertTrue(new JSONObject(LogHolder.getLogger().getPreferences().getString("group-db")).has("itutor2_11"));
        SQLiteDatabase swapped = SQLiteDatabase.openDatabase(new File(dir, "itutor2_11.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Rows 7 and 9 are both present: the adaptive row was copied into the update.
        assertEquals(2, count(swapped, "select count(*) from objectstore where object_id in ('7','9')"));
        assertEquals(0, count(swapped, "select count(*) from objectstore where object_id='8'"));
        assertEquals(1, count(swapped, "select count(*) from objectrelation where relation_object_id='7'"));
        assertEquals(1, count(swapped, "select count(*) from metasyncsettings where adaptive_last_sync_time='500'"));
        swapped.close();
    }
}
