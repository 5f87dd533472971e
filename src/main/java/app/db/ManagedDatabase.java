/*
 * Wraps one SQLite file in the databases folder, named by its base name without ".db", and tracks
 * whether it is open. open unzips a missing META_DB file from bundled assets and opens it through
 * DatabaseOpenHelper with the app's database version. It then turns on WAL, synchronous=OFF and a
 * 60-second busy timeout. installZip and downloadUpdate pass archive downloads to DatabaseLoader,
 * into the document root's database folder or its update subfolder.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.CoreApplication;

import java.io.File;

import app.config.Constants.DbType;
import app.config.Constants.StorageLocations;

public class ManagedDatabase {
	private String label = "";
	private DbType dbType;
	private int version;
	private SQLiteDatabase database;
	private String baseName;

	/**
	 * Defaults to META_DB; replace removes every ".db" in the name, not only a trailing one.
	 */
	public ManagedDatabase(String dbName) {
		baseName = dbName.replace(".db", "");
		dbType = DbType.META_DB;
		version = CoreApplication.getDatabaseVersion();
	}

	public ManagedDatabase(String dbName, DbType dbType) {
		this(dbName);
		this.dbType = dbType;
	}

	/**
	 * The handle is cleared even when closing fails, so isOpen then reports false.
	 */
	public void closeDatabase() {
		try {
			if (database != null && database.isOpen()) database.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		database = null;
	}

	/**
	 * The archive is saved as update/<baseName>.zip under the document root's database folder.
	 */
	public void downloadUpdate(String remoteUrl) {
		String destinationPath = "update/" + baseName + ".zip";
		String zipFilePath = StorageLocations.getDocumentRoot() + File.separator + "database" + File.separator + destinationPath;
		DatabaseLoader.downloadDatabase(remoteUrl, zipFilePath, baseName, true);
	}

	public SQLiteDatabase getDatabase() {
		return isOpen() ? database : null;
	}

	public String getBaseName() {
		return baseName;
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	public void open() {
		try {
			if (dbType == DbType.META_DB) {
				String databasePath = DatabaseManager.dbDirectory + baseName + ".db";
				CoreApplication.getAppContext().getAssets().list("database");
				File dbFile = new File(databasePath);
				// Only content databases are unzipped from assets; the user database is created
				// empty by the helper.
				if (!dbFile.exists()) {
					DatabaseLoader.unzipAssetDatabase(baseName, databasePath);
				}
			}
			String fullDbPath = (new File(DatabaseManager.dbDirectory, baseName + ".db")).getAbsolutePath();
			DatabaseOpenHelper helper = new DatabaseOpenHelper(CoreApplication.getAppContext(),
					fullDbPath, null, version, dbType);
			// getWritableDatabase runs onCreate for a new file and onOpen on every open. If
			// anything here throws, the exception is printed and database keeps its previous
			// value.
			database = helper.getWritableDatabase();
			database.enableWriteAheadLogging();
			// synchronous=OFF skips waiting for disk syncs; busy_timeout makes access to a locked
			// database wait up to 60000 ms.
			database.execSQL("PRAGMA synchronous=OFF");
			android.database.DatabaseUtils.longForQuery(database, "PRAGMA busy_timeout=60000;", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void installZip(String remoteUrl) {
		String localZipPath = StorageLocations.getDocumentRoot() + File.separator + "database" + File.separator + baseName + ".zip";

		DatabaseLoader.downloadDatabase(remoteUrl, localZipPath, baseName, false);
		database = new DatabaseOpenHelper(CoreApplication.getAppContext(), baseName + ".db", null,
				version, dbType).getWritableDatabase();
	}
}
