/*
 * Resets shared state for storage tests: the application context, database version, logger, a
 * minimal AppConfig, the stored uid, and the DatabaseManager singleton, cleared through
 * reflection. Tests call start first; openDatabases is needed only when a test wants empty
 * databases already loaded.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import com.elvonia.core.CoreApplication;

import app.LogHolder;
import app.config.AppConfig;
import app.config.Constants.DbType;
import app.platform.ServiceRegistry;

/** Brings up what the start sets before the databases open, with an empty databases folder. */
public final class StorageTestSupport {
    /**
     * The same text as the client_name and database_version set in start, joined by an underscore.
     */
    public static final String CLIENT_DB = "itutor2_10";

    public static void start() throws Exception {
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        CoreApplication.setDatabaseVersion(10);
        LogHolder.setLogger(new ServiceRegistry());
        // If the shared AppConfig was already loaded this call is ignored, so the putValue calls
        // after it set what these tests need either way.
        AppConfig.getInstance().loadFromStream(new ByteArrayInputStream("{}".getBytes()));
        AppConfig.getInstance().putValue("client_name", "itutor2");
        AppConfig.getInstance().putValue("database_version", "10");
        AppConfig.getInstance().putValue("OBJECT_GROUP", "group");
        LogHolder.getLogger().getPreferences().setUid("101");
        // Clears the private static instance so the next getInstance builds a new manager;
        // databases still open are closed first with closeAll.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) DatabaseManager.getInstance().closeAll();
        instance.set(null, null);
        // Makes sure the databases folder exists before any test writes files into it.
        new File(DatabaseManager.dbDirectory).mkdirs();
    }

    /** Opens an empty content database and the user database, the way the start loads them. */
    public static void openDatabases() {
        // Both files are created and closed at once, so loadAllDatabases finds them on disk.
        SQLiteDatabase.openOrCreateDatabase(new File(DatabaseManager.dbDirectory, DbType.USER_DB.name() + ".db"), null).close();
        SQLiteDatabase.openOrCreateDatabase(new File(DatabaseManager.dbDirectory, CLIENT_DB + ".db"), null).close();
        // The active name is set before loading, so CLIENT_DB is the database that gets loaded as
        // the content database.
        DatabaseManager.getInstance().setActiveDbName(CLIENT_DB);
        DatabaseManager.getInstance().loadAllDatabases();
    }
}
