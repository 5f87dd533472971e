/*
 * Keeps one shared registry of open SQLite databases, keyed by name without ".db", and sends each
 * object type or store to either the per-user database or the active content database. The first
 * getInstance call builds the type maps, restores the active name from preferences and then runs
 * swapDatabases. That call first has DatabaseMerger.mergeUpdates copy adaptive rows into the files
 * waiting in the "update" folder. It then replaces each old file with its update and renames the
 * matching key in the "group-db" preference. isDatabaseUpdateAvailable and forceUpdateDatabase
 * queue new downloads, which are applied the next time the manager is created.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.CoreApplication;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants.ApiEndpoints;
import app.config.Constants.AppEnvFlags;
import app.config.Constants.DbType;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.form.ContentStore;
import app.cron.CronScheduler;
import schema.ObjectSchema;
import schema.UserSchema;

public class DatabaseManager {
	/**
	 * Shared with DatabaseMerger and ends with a slash, because paths below are built by plain
	 * concatenation such as dbDirectory + "update".
	 */
	public static final String dbDirectory = DatabaseMerger.dbDirectory;
	private final static String TAG = "f";
	/**
	 * Created lazily by getInstance; isInitialized reports whether it has been assigned yet.
	 */
	private static DatabaseManager instance;
	/**
	 * Active content database name without ".db". getDatabaseForObject, forceUpdateDatabase and
	 * the swap loop read it.
	 */
	private String activeDbName;
	public boolean ready = false;
	/**
	 * Keys never end in ".db" because registerDatabase strips it. closeAll replaces the map with
	 * an empty one.
	 */
	private Map databases = new HashMap();
	/**
	 * Store names go to USER_DB first and ObjectSchema tables second, so a name in both lists ends
	 * up as META_DB.
	 */
	private final Map storeDbTypes = new HashMap();
	/**
	 * Filled in the same order as storeDbTypes, so for a name found in both schemas META_DB wins.
	 */
	private final Map objectDbTypes = new HashMap();
	/**
	 * Only written, with empty values, by getObjectDbType for types that have no mapping.
	 */
	private final Map unknownObjectTypes = new HashMap();
	private DatabaseManager() {
		List userStores = UserSchema.getTableNames();
		for (int i = 0; i < userStores.size(); i++) {
			storeDbTypes.put(userStores.get(i), DbType.USER_DB);
		}
		List metaStores = ObjectSchema.getTableNames();
		for (int i = 0; i < metaStores.size(); i++) {
			storeDbTypes.put(metaStores.get(i), DbType.META_DB);
		}
		List objStores = UserSchema.getStoreNames();
		for (int i = 0; i < objStores.size(); i++) {
			objectDbTypes.put(objStores.get(i), DbType.USER_DB);
		}
		List objTypes = ObjectSchema.getObjectTypes();
		for (int i = 0; i < objTypes.size(); i++) {
			objectDbTypes.put(objTypes.get(i), DbType.META_DB);
		}
		// The stored preference value is used as the active database file name, e.g. "abc_3.db"
		// becomes "abc_3". A null or empty value leaves activeDbName null.
		String defaultDb = LogHolder.getLogger().getPreferences().getUserName();
		if (defaultDb != null && defaultDb.length() > 0) {
			if (defaultDb.endsWith(".db")) {
				defaultDb = defaultDb.substring(0, defaultDb.length() - 3);
			}
			activeDbName = defaultDb;
		}
	}

	/**
	 * Directory filter that ignores dir. It matches .db files sharing the version-stripped base,
	 * so for baseName "x_5.db" it accepts "x_4.db", since both strip to "x".
	 */
	private boolean matchesDbFile(String baseName, File dir, String name) {
		return name.startsWith(stripVersionSuffix(baseName)) && name.endsWith(".db");
	}

	private static boolean isUserDbFile(File dir, String name) {
		return name.startsWith(DbType.USER_DB.name());
	}

	/**
	 * A META_DB file is unzipped from assets when it is missing (see ManagedDatabase.open), and it
	 * is registered only if opening succeeded.
	 */
	private void loadDatabase(String baseName) {
		ManagedDatabase db;
		db = new ManagedDatabase(baseName);
		db.open();
		if (db.isOpen())
			registerDatabase(baseName, db);
	}

	/**
	 * Every call opens the same file, named after DbType.USER_DB, with the user schema. A later
	 * registration replaces an earlier one under the same key.
	 */
	private void loadUserDatabase() {
		String userDbName = DbType.USER_DB.name();
		ManagedDatabase userDb = new ManagedDatabase(userDbName, DbType.USER_DB);
		userDb.open();
		if (userDb.isOpen())
			registerDatabase(userDbName, userDb);
	}

	/**
	 * Runs when content files exist but no user file was found. It clears the update folder, opens
	 * a new user database and passes it, with every other registered database, to
	 * app.sync.DatabaseMerger.
	 */
	private void mergeUpdatedDatabases() {
		LogHolder.getLogger().getLogger().logDebug("Database: updating database");
		Set dbNames = databases.keySet();
		List otherDbs = new ArrayList();
		String itemsDir = DatabaseManager.dbDirectory;
		// Pending update downloads are removed here, so a later swapDatabases finds none of them.
		FileUtils.deleteRecursively(new File(itemsDir + "update"));
		Iterator iterator = dbNames.iterator();
		while (iterator.hasNext()) {
			String baseName = (String) iterator.next();
			if (!baseName.equals(DbType.USER_DB.name())) {
				otherDbs.add((ManagedDatabase) databases.get(baseName));
			}

		}
		// When only the user database is registered there is nothing to migrate, and no user file
		// is created.
		if (otherDbs.isEmpty()) return;
		loadUserDatabase();
		app.sync.DatabaseMerger databaseMigrator;
		databaseMigrator = new app.sync.DatabaseMerger((ManagedDatabase) databases.get(DbType.USER_DB.name()), otherDbs);
		databaseMigrator.migrate();
	}

	private void registerDatabase(String dbName, ManagedDatabase database) {
		if (dbName == null || database == null)
			return;
		String cleanName;
		// "abc.db" and "abc" share one key, so registering a second time replaces the first entry.
		cleanName = dbName.endsWith(".db") ? dbName.substring(0, dbName.length() - 3) : dbName;
		databases.put(cleanName, database);
	}

	// Deletes the database file together with its journal, or its shm and wal files.
	private boolean deleteDatabaseFiles(File dbFile) {
		String base = dbFile.getAbsolutePath();
		File mainFile = new File(base);
		File journalFile = new File(base.replace(".db", ".db-journal"));
		File shmFile = new File(base.replace(".db", ".db-shm"));
		File walFile = new File(base.replace(".db", ".db-wal"));
		// Returns true only when the main file is removed and either its journal or both its shm
		// and wal files are removed.
		if (mainFile.delete()) {
			if (journalFile.delete())
				return true;
			return shmFile.delete() && walFile.delete();
		}
		return false;
	}

	/**
	 * If no file starting with the USER_DB name exists, it returns at once and leaves the update
	 * files untouched. Any exception, including a group-db value that is not JSON, ends the whole
	 * swap in the catch below.
	 */
	private void swapDatabases() {
		try {
			LogHolder.getLogger().getLogger().logDebug("Database: doDatabaseSwap");
			if (!isUserDatabasePresent()) {
				LogHolder.getLogger().getLogger().logDebug("Database: user database is not present. Updating from an older version");
				return;
			}
			loadUserDatabase();
			String groupDb = LogHolder.getLogger().getPreferences().getString("group-db");
			JSONObject groupDbObject = new JSONObject(groupDb);
			// Listed before mergeUpdates runs, so the loop renames the same files that were just
			// filled with adaptive rows.
			List updateFiles = getPendingUpdateFiles();
			DatabaseMerger.mergeUpdates();
			for (File updateFile : (List<File>) updateFiles) {
				String fileName = updateFile.getName();
				String activeName = getActiveDbName();
				String baseName = fileName.replace(".db", "");
				String destDir = DatabaseManager.dbDirectory;
				// Finds the current file by prefix, e.g. activeName "abc_3" matches "abc_3.db".
				// The first match in directory order is used.
				String[] activeMatches = new File(destDir).list((d, n) ->
						matchesPrefixDb(activeName, d, n));
				String activeDbHash = (activeMatches != null && activeMatches.length > 0)
						? activeMatches[0] : "";
				if (CommonUtils.isNullOrEmptyValue(activeDbHash)) {
					LogHolder.getLogger().getLogger().logError(TAG + " Error switching databases. Current Database not found at path: " +
							activeDbHash);
					continue;
				}
				String currentPath = destDir + activeDbHash;
				File currentDbFile = new File(currentPath);
				if (!currentDbFile.exists()) {
					LogHolder.getLogger().getLogger().logError(TAG + " Error switching databases. Current Database not found at path: " +
							currentDbFile.getAbsolutePath());
					continue;
				}
				// Looks for an older file of the same base, e.g. update "abc_4.db" finds
				// "abc_3.db" because both strip to "abc". That file is deleted so only the new
				// version remains.
				String[] existingMatches = new File(destDir).list((d, n) ->
						this.matchesDbFile(fileName, d, n));
				String existingDbHash = (existingMatches != null && existingMatches.length > 0)
						? existingMatches[0] : "";
				if (!CommonUtils.isNullOrEmptyValue(existingDbHash)) {
					String existingPath = destDir + existingDbHash;
					File existingDb = new File(existingPath);
					deleteDatabaseFiles(existingDb);
				}
				// Moving the file out of the update folder is what marks it as applied, because
				// hasPendingUpdate only scans that folder.
				boolean renamed = updateFile.renameTo(new File(destDir, fileName));
				if (!renamed) {
					LogHolder.getLogger().getLogger().logError(TAG + " Error renaming the new database.");
					continue;
				}
				// The active name changes only when the active database has the same base, so an
				// update to another database keeps the current selection.
				if (activeDbName.startsWith(stripVersionSuffix(baseName))) {
					setActiveDbName(baseName);
				}
				// Renames only the first group-db key with the same base to the new file name and
				// saves right away. The group ids then follow the database to its new version.
				Iterator keysIterator = groupDbObject.keys();
				while (keysIterator.hasNext()) {
					String groupKey = (String) keysIterator.next();
					if (groupKey.startsWith(stripVersionSuffix(baseName))) {
						JSONArray groupIdsArray = new JSONArray(groupDbObject.getString(groupKey));
						groupDbObject.remove(groupKey);
						groupDbObject.put(baseName, groupIdsArray.toString());
						LogHolder.getLogger().getPreferences().putString("group-db", groupDbObject.toString());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized and reentrant. The instance is assigned before swapDatabases runs, so the
	 * getInstance calls made inside mergeUpdates get this instance instead of building another.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			LogHolder.getLogger().getLogger().logDebug("Database: Database Manager instance not present. Creating");
			instance = new DatabaseManager();
			instance.swapDatabases();
		}
		return instance;
	}

	/**
	 * When sync.group_sync is present and false, the stored "activegroupid" is used as the groups
	 * value. Otherwise GroupDatabaseResolver looks up the ids listed for this file in group-db.
	 */
	private String buildGroupSyncUrl(String databaseFile) throws JSONException {
		if (!databaseFile.endsWith(".db")) databaseFile += ".db";
		AppConfig appConfig = AppConfig.getInstance();
		String groupIds;
		JSONObject syncConfig = appConfig.getJsonObject("sync");
		if (syncConfig.has("group_sync") && !syncConfig.getBoolean("group_sync")) {
			groupIds = LogHolder.getLogger().getPreferences().getStoredString("activegroupid");
			if (CommonUtils.isNullOrEmptyValue(groupIds)) groupIds = "";
		} else {
			groupIds = GroupDatabaseResolver.getGroupIds(databaseFile);
		}

		String userId = LogHolder.getLogger().getPreferences().getUid();
		String version = AppConfig.getInstance().getValue("database_version");
		return ApiEndpoints.DATABASE_INFO_URL + "&groups=" + groupIds +
				"&uid=" + userId + "&version=" + version;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Matches any file whose name starts with the USER_DB name, whatever its extension, including
	 * its journal files.
	 */
	private boolean isUserDatabasePresent() {
		File dbDir = new File(dbDirectory);
		String[] userDbFiles = dbDir.list((d, n) ->
				isUserDbFile(d, n));
		return userDbFiles != null && userDbFiles.length > 0;
	}

	private static boolean matchesPrefixDb(String prefix, File dir, String name) {
		return name.startsWith(prefix) && name.endsWith(".db");
	}

	/**
	 * Opens each .db file whose name starts with the configured client name, ignoring case, and
	 * the user database. A missing or empty directory returns without opening anything, and errors
	 * are only printed.
	 */
	public void loadAllDatabases() {
		try {
			LogHolder.getLogger().getLogger().logDebug("Database: loadAllDatabases");
			File dbDir = new File(DatabaseManager.dbDirectory);
			String[] fileNames = dbDir.list();
			if (fileNames == null || fileNames.length == 0) return;
			String clientName = AppConfig.getInstance().getValue("client_name").toLowerCase();
			boolean hasClientDb = false;
			boolean hasUserDb = false;
			String[] files = fileNames;
			int fileCount = files.length;
			for (int i = 0; i < fileCount; ++i) {
				String fileName = files[i];
				if (fileName.endsWith(".db") && fileName.toLowerCase().startsWith(clientName)) {
					loadDatabase(fileName);
					hasClientDb = true;
				}

				if (fileName.endsWith(".db") && fileName.startsWith(DbType.USER_DB.name())) {
					loadUserDatabase();
					hasUserDb = true;
				}
			}

			// Content files without a user file mean the user database must be built by migration.
			if (!hasUserDb && hasClientDb) {
				LogHolder.getLogger().getLogger().logDebug("Database: userDB is not present");
				mergeUpdatedDatabases();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dbName must contain "_", since the prefix is cut at its last underscore; e.g. "abc_5" has
	 * the prefix "abc". A bundled asset "abc_4.zip" is then opened as "abc_4"; with no match the
	 * archive is downloaded from url instead.
	 */
	public void installFromAssets(String dbName, String url) throws IOException {
		List assetList;

		try {
			assetList = Arrays.asList(CoreApplication.getAppContext().
					getAssets().list("database"));
		} catch (IOException e) {
			assetList = new ArrayList();
		}

		String[] assetList1 = CoreApplication.getAppContext().getAssets().list("database");
		String prefix = dbName.substring(0, dbName.lastIndexOf("_"));
		String s = "";
		String[] database;
		database =  assetList1;
		int i = 0;
		for (int length = database.length; i < length; ++i) {
			String name = database[i];
			// If several assets match, the last one in listing order wins.
			if (name.startsWith(prefix) && name.endsWith(".zip")) s = name;
		}

		ManagedDatabase db;
		if (!CommonUtils.isNullOrEmptyValue(s)) {
			dbName = s.replace(".zip", "");
			db = new ManagedDatabase(dbName);
			db.open();
		} else {
			db = new ManagedDatabase(dbName);
			db.installZip(url);
		}
		if (db.isOpen())
			registerDatabase(dbName, db);

		// Makes sure the user database is open too, because user-type objects are routed to it.
		if (!databases.containsKey(DbType.USER_DB.name())) loadUserDatabase();

		// The user database is never made the active content database.
		if (!dbName.startsWith(DbType.USER_DB.name())) setActiveDbName(dbName);
	}

	/**
	 * Only downloads into the update folder. The file goes live when swapDatabases runs as the
	 * manager is next created.
	 */
	public void updateDatabaseFromUrl(String activeDbName1) throws JSONException {
		String sourceUrl = buildGroupSyncUrl(activeDbName1);
		(new ManagedDatabase(activeDbName1, DbType.META_DB)).downloadUpdate(sourceUrl);
	}

	public void setActiveDbName(String dbName) {
		activeDbName = dbName;
		LogHolder.getLogger().getPreferences().setActiveDbName(dbName);
	}

	/**
	 * Keeps the text before the first dot, e.g. "abc_3.db" gives "abc_3", then checks for a
	 * waiting update; any exception counts as false.
	 */
	public boolean isCurrentDbPending() {
		try {
			String dbName = LogHolder.getLogger().getPreferences().getUserName();
			if (dbName.contains(".")) dbName = dbName.split("\\.")[0];

			return hasPendingUpdate(dbName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Closes every registered database, then deletes the whole database directory, including the
	 * user file and pending updates, and starts over with an empty registry.
	 */
	public void closeAll() {
		try {
			File directory = new File(DatabaseManager.dbDirectory);
			Iterator iterator = databases.keySet().iterator();

			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				ManagedDatabase database = (ManagedDatabase) databases.get(name);
				if (database != null) {
					database.closeDatabase();
				}
			}

			FileUtils.deleteRecursively(directory);

			databases = new HashMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void forceUpdateDatabase() {
		try{
			updateDatabaseFromUrl(activeDbName);
		}catch(Exception e){
			LogHolder.getLogger().getLogger().logError(TAG + " forceUpdateDatabase " + e.getMessage());
		}
	}

	/**
	 * Returns an empty list when the update folder is missing or empty or listing it fails.
	 */
	public List getPendingUpdateFiles() {
		List result = new ArrayList();
		try {
			File updateDir = new File(DatabaseManager.dbDirectory, "update");
			File[] files = updateDir.listFiles();
			if (files == null || files.length == 0) return result;
			return Arrays.asList(files);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
	}

	public String getActiveDbName() {
		return activeDbName;
	}

	// Drops the ".db" extension and the last "_" suffix, except for iTutor names ending in the current version.
	public String stripVersionSuffix(String dbName) {
		if (dbName.endsWith(".db")) {
			dbName = dbName.substring(0, dbName.length() - 3);
		}
		String versionTag = "_" + CoreApplication.getDatabaseVersion();
		if (dbName.startsWith("iTutor") && dbName.endsWith(versionTag)) {
			return dbName;
		}
		return dbName.substring(0, dbName.lastIndexOf("_"));
	}

	/**
	 * Gives null for a null or empty name, an unregistered name or a database that is no longer
	 * open. The ".db" suffix is optional.
	 */
	public SQLiteDatabase getDatabase(String dbName) {
		if (dbName == null || dbName.length() == 0) return null;
		if (dbName.endsWith(".db")) {
			dbName = dbName.substring(0, dbName.length() - 3);
		}
		if (!databases.containsKey(dbName) || databases.get(dbName) == null) return null;
		return ((ManagedDatabase) databases.get(dbName)).getDatabase();
	}

	/**
	 * Only store names mapped to USER_DB use the user database; every other name, unknown ones
	 * included, uses the active content database.
	 */
	public SQLiteDatabase getDatabaseForObject(String objectType) {
		if (storeDbTypes.get(objectType) == DbType.USER_DB) {
			return getDatabase(DbType.USER_DB.name());
		}
		return getDatabase(activeDbName);
	}

	/**
	 * Sends the request with redirect=false and reads database_url from the first array element.
	 * It returns the last path segment minus its last four characters, e.g. ".../abc_4.zip" gives
	 * "abc_4". A status other than 200 gives null.
	 */
	public String fetchDatabaseName(String url) {
		String databaseName = null;
		try {
			String fullUrl = url + "&redirect=false";
			HttpResult httpResult = new HttpHelper().
					getRequest(fullUrl);
			if (httpResult.getStatusCode() != 200) {
				return null;
			} else {
				JSONArray jsonArray = new JSONArray(httpResult.getMessage());
				String databaseUrl = CommonUtils.decodeUrl(jsonArray.getJSONObject(0).
						getString("database_url"));
				String[] urlParts = (new URL(databaseUrl)).getPath().split("/");
				String lastPart = urlParts[urlParts.length - 1];
				databaseName = lastPart.substring(0, lastPart.length() - 4);
				return databaseName;
			}
		} catch (JSONException | MalformedURLException e) {
			e.printStackTrace();
			return databaseName;
		}
	}

	/**
	 * Unknown types default to META_DB and are recorded in unknownObjectTypes.
	 */
	public DbType getObjectDbType(String objectType) {
		DbType dbType = DbType.META_DB;
		if (objectDbTypes.containsKey(objectType)) {
			dbType = (DbType) objectDbTypes.get(objectType);
		} else {
			System.out.println("Object type " + objectType + " does not have a specified db");
			unknownObjectTypes.put(objectType, "");
		}
		return dbType;
	}

	/**
	 * USER_DB wins if either type maps to it, e.g. USER_DB with META_DB gives USER_DB.
	 */
	public DbType getCombinedDbType(String firstObjectType, String secondObjectType) {
		DbType dbType1 = getObjectDbType(firstObjectType);
		DbType dbType2 = getObjectDbType(secondObjectType);
		return dbType1 == DbType.USER_DB || dbType2 == DbType.USER_DB ? DbType.USER_DB : DbType.META_DB;
	}

	/**
	 * True as soon as one .db file starts with the client name, whether or not it is open or
	 * registered.
	 */
	public boolean isDatabaseAvailable() {
		try {
			File dbDir = new File(dbDirectory);
			String[] fileNames = dbDir.list();
			String clientName = AppConfig.getInstance().getValue("client_name").toLowerCase();
			if (fileNames == null) return false;
			String[] files = fileNames;
			int count = files.length;
			for (int i = 0; i < count; ++i) {
				String fileName = files[i];
				if (fileName.endsWith(".db") && fileName.toLowerCase().startsWith(clientName)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHolder.getLogger().getLogger().logError(TAG + " isDatabaseAvailable " + e.getMessage());
		}

		return false;
	}

	public boolean isActiveDatabaseOpen() {
		if (activeDbName == null || activeDbName.length() == 0) return false;
		return isDatabaseOpen(activeDbName);
	}

	/**
	 * Checks registration only, not whether the SQLite handle is still open; every ".db" in the
	 * name is removed first.
	 */
	public boolean isDatabaseOpen(String dbName) {
		dbName = dbName.replace(".db", "");
		return databases.containsKey(dbName) && databases.get(dbName) != null;
	}

	/**
	 * Synchronized, so checks run one at a time. It returns true only after the server reports an
	 * update and a download has been started. Any exception is logged and gives false.
	 */
	public synchronized boolean isDatabaseUpdateAvailable() {
		boolean updateAvailable = false;
		String url = "";
		try {
			if (AppEnvFlags.SKIP_DATABASE_UPDATE) return false;

			String dbName = LogHolder.getLogger().getPreferences().getUserName();
			dbName = dbName.split("\\.")[0];

			// A waiting update file means a download already happened, so nothing new is
			// requested.
			if (hasPendingUpdate(dbName)) return false;

			String userId = LogHolder.getLogger().getPreferences().getUid();
			String groupId = ContentStore.getDefaultGroupId(userId);

			String lastSyncTime = CronScheduler.getLastSyncTimestamp(userId);
			// A last sync time of "0" means no sync has happened yet, so no update is offered.
			if (lastSyncTime.equalsIgnoreCase("0")) return false;

			url = ApiEndpoints.DATABASE_UPDATE_CHECK_URL + "&uid=" + userId + "&ts=" + lastSyncTime
					+ "&dbname=" + dbName + "&requestfrom=syncservice";
			String dbVersion = AppConfig.getInstance().getValue("database_version");
			AppConfig appConfig = AppConfig.getInstance();
			JSONObject syncConfig = appConfig.getJsonObject("sync");
			// Same override as buildGroupSyncUrl: with group_sync false, the stored active group
			// replaces the default group id in both requests.
			if (syncConfig.has("group_sync") && !syncConfig.getBoolean("group_sync")) {
				groupId = LogHolder.getLogger().getPreferences().getStoredString("activegroupid");
				url += "&groups=" + groupId;
			}

			HttpHelper httpHelper = new HttpHelper();
			HttpResult httpResult = httpHelper.getRequest(url);
			if (httpResult.getStatusCode() == 200) {
				if (httpResult.getMessage() != null) {
					JSONObject response = new JSONObject(httpResult.getMessage());
					if (response.optBoolean("status")) {
						String filename = LogHolder.getLogger().getPreferences().getUserName().split("\\.")[0];
						LogHolder.getLogger().getLogger().logDebug("updateDatabase: isDatabaseUpdateAvailable containsKey Thread id: " + Thread.currentThread().getId());
						// Resolves the new file name from the info endpoint and downloads it under
						// that name into the update folder.
						updateDatabaseFromUrl(this.fetchDatabaseName(ApiEndpoints.DATABASE_INFO_URL + "&uid=" + userId + "&groups=" + groupId + "&version=" + dbVersion));
						updateAvailable = true;
					}
				}
			}
		} catch (Exception e) {
			LogHolder.getLogger().getLogger().logError(TAG + " isDatabaseUpdateAvailable " + e.getMessage());
		}

		return updateAvailable;
	}

	/**
	 * Compares version-stripped names, so any version counts, e.g. pending "abc_5.db" matches
	 * dbName "abc_4".
	 */
	public boolean hasPendingUpdate(String dbName) {
		List pendingFiles = getPendingUpdateFiles();
		Iterator iterator = pendingFiles.iterator();
		while (iterator.hasNext()) {
			File updateFile = (File) iterator.next();
			if (stripVersionSuffix(updateFile.getName()).equals(stripVersionSuffix(dbName))) {
				return true;
			}
		}
		return false;
	}

}
