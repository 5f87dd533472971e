/*
 * Runs app start-up and per-user bootstrap. initialize loads config.txt from the assets, prepares
 * the document root, sets the encryption patterns, loads the databases, picks the port, and starts
 * a LocalServer with its request handlers. bootstrapApp then reuses or installs the user's
 * database through initDatabase. For a newly installed database, downloadKeyStore syncs server
 * data, stores an encryption key and starts a background sync thread. saveUserObject handles a
 * returning user whose database is already open, and the remaining methods start or stop services,
 * block users and wipe local data. The static context and the singleton instance are shared by all
 * of these, so initialize must run before any method that touches context or LogHolder.
 */
package app.bootstrap;

import guard.ConfigHolder;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.DownloadForegroundService;
import com.elvonia.core.activity.InAppReviewHelper;
import com.elvonia.core.services.CategoryDownloadService;
import com.elvonia.core.webshell.BrowserShell;

import app.sync.ExpiryUpdater;
import app.sync.OldDatabaseMigrator;
import app.sync.UpgradeManager;

import app.support.AppUtils;

import app.form.ContentStore;

import app.LogHolder;
import app.LocalServer;
import app.FileUtils;

import app.db.DatabaseManager;
import app.db.DatabaseUpgrader;
import app.db.SqlUtils;

import crypto.CipherFactory;
import crypto.CryptoUtils;

import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;

import app.platform.ServiceRegistry;

import app.common.BackgroundDownloader;

import app.http.CookieStoreWrapper;

import sync.LearningPathSync;
import sync.NotificationSync;
import sync.ProductSync;
import sync.SubscriptionSync;
import sync.SyncManager;

import handlers.ApiListHandler;
import handlers.MediaFileHandler;
import handlers.RoleplayFileHandler;

import app.handler.LocalAuthHandler;
import app.handler.StaticFileHandler;

import media.MediaRequestHandler;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BootstrapManager — the engine that powers every user's app launch.
 *
 * Responsible for: starting the local web server, loading config, downloading the
 * encrypted database and key store, saving user sessions, managing the background
 * service, and coordinating cleanup on logout or data wipe.
 */
public class BootstrapManager {

    /**
     * Set by showDeviceMessage through the singleton and read back with getMessage and
     * isShowDialog. The constructor starts them as an empty string and false.
     */
    private String message;
    private boolean showDialog;
    /**
     * Raised only by requireReLogin in this class and read through isLoginRequired.
     */
    private boolean loginRequired;
    /**
     * Prefix for log lines written through the LogHolder logger.
     */
    private static String TAG = "MobilePlatform";
    /**
     * Created once by ensureDataHelper and installed with LogHolder.setLogger. The many
     * LogHolder.getLogger() calls depend on initialize having done this first.
     */
    private ServiceRegistry dataHelper;
    /**
     * bootstrapApp stores the active database name here before it runs initDatabase. A local
     * variable of the same name inside that method holds the status JSON instead.
     */
    private String currentDatabase;
    /**
     * Set true by startBackgroundJob and at the end of downloadKeyStore. resetBackgroundJob clears
     * it just before starting the job again.
     */
    private boolean jobRunning;

    /**
     * Null until setupCookies runs, so clearCookies does nothing before initialize has reached
     * that step.
     */
    private CookieManager cookieManager;

    /**
     * Non-null only after startServer succeeds. initialize treats a non-null server as already
     * initialized, and getServerPort dereferences it without a check.
     */
    private LocalServer server;
    private final int DEFAULT_PORT = 9999;
    /**
     * Public and mutable, and starts at DEFAULT_PORT. initialize replaces it with the
     * application_port config value when that value parses and lies in 0..65535.
     */
    public int port = DEFAULT_PORT;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static BootstrapManager instance = null;
    /**
     * Assigned on every initialize call, even the early-return path. Service, preference and
     * notification methods dereference it, so they need initialize to have run first.
     */
    private static Context context;

    public BootstrapManager() {
        this.showDialog = false;
        this.message = "";
        this.loginRequired = false;
        this.jobRunning = false;
        this.currentDatabase = "";
    }

    /**
     * Completes bootstrap for a freshly installed database. It syncs subscriptions, learning paths
     * and the license, then stores an encryption key, then starts background sync and marks the
     * app DATABASE_READY. The returned JSON always reports success, because every exception except
     * the key-store sentinel is swallowed by the catch. For that sentinel, bootstrapApp receives
     * the thrown exception instead of a result.
     */
    private String downloadKeyStore(JSONObject userJson) {
        try {
            resolveGroups(userJson);
            SubscriptionSync.updateSubscriptionsFromServer(false);

            // Each sync step runs only when SyncManager reports that sync type as enabled in the
            // configuration.
            if (SyncManager.isSyncEnabled("learning_path")) {
                LearningPathSync.getLearningPathSettings();
                LearningPathSync.getLearningPath(false);
            }
            if (SyncManager.isSyncEnabled("program_list")) {
                LearningPathSync.getProgramList();
            }
            saveLicense();

            Constants.AppEnvFlags.refresh();
            // downloadSdcardKey returns true only after it has stored a key for this uid. That key
            // is tried before any other source.
            boolean keyDownloaded = downloadSdcardKey(userJson.getString("uid"));
            // Choosing the key source. If key_url is configured or the SD-card key arrived, the
            // key URL is tried only when the SD-card attempt failed. Otherwise an existing local
            // enc_key row is activated, and failing that a random key is generated. Example:
            // key_url empty, SD-card request fails, no enc_key row, so saveDefaultKey runs.
            if ((AppConfig.getInstance().getValue("key_url").length() > 0) || keyDownloaded) {
                if (!keyDownloaded)
                    keyDownloaded = downloadKey(userJson.getString("uid"));
            } else if (isEncryptionKeyAvailable()) {
                keyDownloaded = applyEncryptionKey();
            } else {
                keyDownloaded = saveDefaultKey();
            }

            // The message text is the contract. bootstrapApp compares the exception message with
            // this string to choose the client message for a key-store failure.
            if (!keyDownloaded)
                throw new IllegalStateException("key_store_download_failed");


            // The sync work runs on its own thread, so this method returns before it finishes.
            // Only the schedule save has its own catch. An exception from the earlier calls ends
            // the thread, and the later calls in the run method are skipped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Names the thread so its work can be told apart in logs and thread dumps.
                    Thread.currentThread().setName("BACKGROUND_THREAD");

                    SyncManager.syncCoreData();
                    ProductSync.validateDevice();
                    setAppRatingStatus();
                    SyncManager.saveUserLanguage();

                    if (SyncManager.isSyncEnabled("sdcard_sync")) {
                        ProductSync.syncUserSdcards();
                    }

                    try {
                        SyncManager.saveUserSchedule(userJson.getString("uid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // The state is marked ready once a key has been stored, while the background sync may
            // still be running.
            LogHolder.getLogger().getPreferences().setAppState(Constants.DefaultValues.DATABASE_READY);
            // JSONArray.toString() is at least "[]", so the length test holds even with no groups.
            // In practice the username check is what gates the group database update.
            String groupData = getGroupData().toString();
            String dbName = LogHolder.getLogger().getPreferences().getUserName();
            if (groupData.length() > 0 && dbName != null && dbName.length() > 0) {
                CommonUtils.updateGroupDb(dbName, groupData);
            }

            ContentStore.initUser(userJson.getString("uid"));

            // Flags the job as running and stores db_upgrade as "true" in preferences after user
            // content is initialised.
            setJobRunning(true);
            LogHolder.getLogger().getPreferences().putValue("db_upgrade", "true");
        } catch (Exception e) {
            e.printStackTrace();
            // let the caller report a failed key store download
            if (e instanceof IllegalStateException && "key_store_download_failed".equals(e.getMessage()))
                throw (IllegalStateException) e;
        }

        // Produces {"bootstrap_status":"success","bootstrap_message":"Download key store
        // success"}.
        return buildStatusJson("Download key store success", "success");
    }
    /**
     * Idempotent. The registry and logger are created only on the first call.
     */
    private void ensureDataHelper() {
        if (dataHelper == null) {
            dataHelper = new ServiceRegistry();
            LogHolder.setLogger(dataHelper);
        }
    }

    /**
     * Returns the single app-wide instance of this class.
     */
    public static BootstrapManager getInstance() {
        if (instance == null) {
            instance = new BootstrapManager();
        }
        return instance;
    }

    /**
     * Clears the web view cache and loads the given error URL.
     */
    private static void showErrorPage(Context context, String url) {
        ((BrowserShell) context).getWebview().clearCache(true);
        ((BrowserShell) context).loadErrorURL(url);
    }

    /**
     * Returns a status JSON string. When the resolved database is already open, it only switches
     * the active pointer, with no download or migration. Otherwise it builds the database URL and
     * installs the database, then migrates 10 to 11 as saveUserObject also does. bootstrapApp
     * matches the exact message "Using a existing database" to skip key download, so that text
     * cannot change on its own.
     */
    private String initDatabase(JSONObject bootstrapSource) {
        try {
            String dbName = resolveDatabaseName(bootstrapSource);
            String groups = resolveGroups(bootstrapSource);
            String uid = bootstrapSource.getString("uid");
            // Here the version comes straight from config, whereas resolveDatabaseName prefers
            // AppUtils.getDatabaseVersion for its own lookup URL.
            String dbVersion = AppConfig.getInstance().getValue("database_version");

            if (DatabaseManager.getInstance().isDatabaseOpen(dbName)) {
                DatabaseManager.getInstance().setActiveDbName(dbName);
                return buildStatusJson("Using a existing database", "success");
            }

            // Every parameter starts with "&", so DATABASE_URL must already carry a query string.
            String url = Constants.ApiEndpoints.DATABASE_URL
                    + "&groups=" + groups
                    + "&uid=" + uid
                    + "&version=" + dbVersion;

            DatabaseManager.getInstance().installFromAssets(dbName, url);
            DatabaseUpgrader.migrate(10, 11);

            return buildStatusJson("Initialized a new Database", "success");

        } catch (Exception e) {
            e.printStackTrace();
            return buildStatusJson("Database download Failed", "failed");
        }
    }

    /**
     * Sends a fixed "Device" request through ApiRequestTask on the browser shell activity. Before
     * that, it copies the request's empty message and showdialog=false onto the singleton.
     * org.json accepts the single-quoted string and the unquoted callback key. Any exception is
     * dropped without logging.
     */
    private void showDeviceMessage() {
        try {
            String data = "{'data' : '' , 'message' : '', 'url' : '', 'localurl' : '', 'method' : 'Device', 'showdialog' : 'false' , callback : '' }";
            JSONObject inputJson = new JSONObject(data);
            getInstance().setMessage(inputJson.getString("message"));
            getInstance().setShowDialog(Boolean.parseBoolean(inputJson.getString("showdialog")));

            ApiRequestTask localJs = new ApiRequestTask(BrowserShell.getBorwserShellActivity());
            localJs.execute(data);
        } catch (Exception e) {
            String error = e.getMessage();
        }
    }

    /**
     * Looks for a currentuser row in userobjectstore and, when one exists, marks the currentuser
     * object with id "1" in ContentStore. A null cursor or a query error leaves everything
     * unchanged.
     */
    public static void markCurrentUser() {
        try {
            Cursor cursor = SqlUtils.rawQuery("select object_value from userobjectstore where object_type = 'currentuser' ", null);
            if (cursor == null) return;
            boolean hasCurrentUser = cursor.moveToFirst();
            if (hasCurrentUser)
                ContentStore.markObject("currentuser", "1");
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " isEncryptionKeyAvailable " + e.getMessage());
        }
    }

    /**
     * Encrypts the key and the algorithm separately with CryptoUtils.getKey() at size 256, and
     * stores both as JSON under type enc_key with the active database name as id.
     * applyEncryptionKey reverses this. An active database must be set; otherwise the
     * IllegalStateException reaches the callers, which turn it into a false result.
     */
    private void saveEncryptionKey(String key, String algo) throws JSONException {
        String encryptedKey = CryptoUtils.encryptString(CryptoUtils.getKey(), 256, key);
        String encryptedAlgo = CryptoUtils.encryptString(CryptoUtils.getKey(), 256, algo);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("key", encryptedKey);
        jsonObj.put("algo", encryptedAlgo);

        String dbName = DatabaseManager.getInstance().getActiveDbName();
        if (dbName == null || dbName.length() == 0)
            throw new IllegalStateException("Current Database not set");

        ContentStore.saveContent("enc_key", dbName, "content", jsonObj.toString(), false, "");
    }

    /**
     * Stores the device license only when it is non-empty. The whole {"key":…} JSON is encrypted
     * as one string and saved under type license with the fixed id "lic-123".
     */
    private void saveLicense() throws JSONException {
        String key = LogHolder.getLogger().getDeviceInfo().getLicenseKey();
        if (key.length() > 0) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("key", key);
            ContentStore.saveContent("license", "lic-123", "content", CryptoUtils.encryptString(CryptoUtils.getKey(), 256, jsonObj.toString()), false, "");
        }
    }

    /**
     * Writes rta_opt_out into the "RateThisApp" preferences (mode 0, private). A rating value of
     * "1", compared case-insensitively, opts out; null or any other value opts back in. commit
     * writes synchronously, which is acceptable because the call runs on the background thread
     * from downloadKeyStore.
     */
    public static void setAppRatingStatus() {
        try {
            String rateAppEnabled = AppUtils.getAppRatings();
            SharedPreferences.Editor editor = context.getSharedPreferences("RateThisApp", 0).edit();
            if (rateAppEnabled != null && rateAppEnabled.equalsIgnoreCase("1")) {
                editor.putBoolean("rta_opt_out", true);
                editor.commit();
            } else {
                editor.putBoolean("rta_opt_out", false);
                editor.commit();
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " setAppRatingStatus " + e.getMessage());
        }
    }

    /**
     * CookieHandler.setDefault is process-wide, so every HttpURLConnection in the app then uses
     * this store and accepts all cookies.
     */
    private void setupCookies() {
        cookieManager = new CookieManager(new CookieStoreWrapper(), CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * getDocumentRoot and clearStorage read this same AppConfig key back.
     */
    private void setDocumentRoot(String path) {
        AppConfig.getInstance().putValue("documentroot", path);
    }

    private void savePrivateIp() {
        String privateIp = LogHolder.getLogger().getDeviceInfo().getPrivateIp();
        AppConfig.getInstance().putValue("privateip", privateIp);
    }

    private void setLocalDomain() {
        AppConfig.getInstance().putValue("LOCALDOMAIN", "http://localhost:" + server.getPort());
    }

    /**
     * Installs a process-wide 10 MiB response cache for HttpURLConnection under cache/http. A
     * failure is only logged and start-up continues. clearCaches later deletes this directory
     * along with the rest of the cache.
     */
    private void enableHttpCache(Context ctx) {
        try {
            File httpCacheDir = new File(ctx.getApplicationContext().getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error occurred while adding cache dir" + e.getMessage());
        }
    }

    /**
     * Returns false without creating a server when the document root is empty. The encrypted-file
     * pattern passed to the server comes from setupEncryptionRules, which initialize runs earlier.
     * All handlers are registered before start is called.
     */
    private boolean startServer() {
        try {

            String docroot = getDocumentRoot();
            if (docroot.length() == 0) {
                LogHolder.getLogger().getLogger().logError("Document root is empty");
                return false;
            }

            // Falls back to an empty pattern when encryptedfilelist is absent, so the constructor
            // never receives null.
            String extList = "";
            if (AppConfig.getInstance().getValue("encryptedfilelist") != null)
                extList = AppConfig.getInstance().getValue("encryptedfilelist");

            this.server = new LocalServer(null, port, getDocumentRoot(), extList, "");
            this.server.addHandler(new MediaRequestHandler());
            this.server.addHandler(new LocalAuthHandler());
            this.server.addHandler(new ApiListHandler());
            this.server.addHandler(new RoleplayFileHandler());
            this.server.addHandler(new MediaFileHandler());
            this.server.addHandler(new StaticFileHandler());

            this.server.start();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error occurred while starting the server" + e.getMessage());
            // a server that did not start must not count as started (initialize checks server)
            this.server = null;
            return false;
        }
        return true;
    }

    /**
     * Replaces the groups of both the user record and the currentuser record with the nid of every
     * stored group object. Both records are rewritten on each pass with the list built so far, so
     * after the last pass they hold every nid. With no group objects nothing is written. Any
     * missing record or field ends the method through the logged catch.
     */
    private void updateCurrentUserGroups(String uuid) {
        try {
            String userData = ContentStore.getContentJson("user", uuid, "content");
            JSONObject userJson = new JSONObject(userData);

            String currentUser = ContentStore.getContentJson("currentuser", "1", "content");
            JSONObject currentUserJson = new JSONObject(currentUser);

            userJson.getJSONArray("groups");


            String groupData = ContentStore.getObjectsJson("group");

            JSONObject jsonObject = new JSONObject(groupData);
            JSONArray groupArray = jsonObject.getJSONArray("group");
            JSONArray newGroupIds = new JSONArray();
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupJson = groupArray.getJSONObject(i);
                newGroupIds.put(groupJson.getString("nid"));
                currentUserJson.put("groups", newGroupIds);
                userJson.put("groups", newGroupIds);

                ContentStore.saveContent("currentuser", "1", "content", currentUserJson.toString(), false, "");
                ContentStore.saveContent("user", uuid, "content", userJson.toString(), false, "");
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " updateCurrentUserGroups " + e.getMessage());
        }
    }

    /**
     * Asks the server for the database name, adding redirect=false, and uses only the first
     * element of a 200 response's JSON array. A "Database/" prefix (9 chars) is stripped, and a
     * ".zip" name is returned without its extension. Otherwise the version is appended unless the
     * part before the last underscore already ends with it. Examples: "Database/course_5_ab" with
     * version "5" stays "course_5_ab", and with version "6" becomes "course_5_ab_6". A name
     * without an underscore throws and yields "".
     */
    private String fetchDatabaseName(String baseUrl) {
        try {
            HttpResult response = new HttpHelper()
                    .getRequest(baseUrl + "&redirect=false");

            if (response.getStatusCode() == 200 && response.getMessage() != null) {
                String textResult = response.getMessage();

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(textResult);
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(TAG + "\n get database name from the admin failed = " + e.getMessage());
                    return "";
                }

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        if (jsonObj == null)
                            continue;
                        String dbName = jsonObj.getString("database_name");
                        if (dbName.startsWith("Database/"))
                            dbName = dbName.substring(9);
                        if (dbName.endsWith(".zip"))
                            return dbName.substring(0, dbName.length() - 4);

                        String lastPart = dbName.substring(0, dbName.lastIndexOf("_"));
                        String appVer = AppConfig.getInstance().getValue("database_version");
                        if (!lastPart.endsWith(appVer))
                            dbName += "_" + AppConfig.getInstance().getValue("database_version");
                        return dbName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An explicit database_name in the input wins. Otherwise only the first group is used, e.g.
     * "12,15" gives "12", to look up a local name through CommonUtils. The server is queried only
     * when that lookup is null or empty, so the result can still be "" if the server call fails.
     */
    private String resolveDatabaseName(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("database_name")) {
            return jsonObj.getString("database_name");
        }

        String groups = resolveGroups(jsonObj);
        String appDbVersion = AppUtils.getDatabaseVersion();
        String appDbName = appDbVersion == null || appDbVersion.length() == 0
                ? AppConfig.getInstance().getValue("database_version")
                : appDbVersion;
        String uuid = jsonObj.getString("uid");

        String groupFirst = groups.contains(",") ? groups.split(",")[0] : groups;
        String dbName = CommonUtils.getDatabaseNameFromGroup(groupFirst);

        if (dbName == null || dbName.length() == 0) {
            String endPoint = Constants.ApiEndpoints.DATABASE_URL
                    + "&uid=" + uuid
                    + "&groups=" + groups
                    + "&version=" + appDbName;
            dbName = fetchDatabaseName(endPoint);
        }

        return dbName;
    }

    /**
     * Returns group nids only for the three listed client names, reading objects of the type named
     * by the OBJECT_GROUP config value. Other clients get an empty array. After a parse error, the
     * nids collected so far are returned.
     */
    private JSONArray getGroupData() {
        JSONArray groupIds = new JSONArray();
        try {
            if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientAlpha") || AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientBeta") || AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientGamma")) {
                String groupData = ContentStore.getObjectsJson(AppConfig.getInstance().getValue("OBJECT_GROUP"));
                JSONObject jsonObject = new JSONObject(groupData);
                JSONArray groupArray = jsonObject.getJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP"));
                for (int i = 0; i < groupArray.length(); i++) {
                    JSONObject groupJson = groupArray.getJSONObject(i);
                    groupIds.put(groupJson.getString("nid"));
                }
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " getGroupData " + e.getMessage());
        }
        return groupIds;
    }

    /**
     * A value not starting with "[" (after trimming) is returned as is, e.g. "12,15". A bracketed
     * string is parsed and joined by CommonUtils.joinJsonArrayComma. When getString or parsing
     * fails, the value is read as a real array instead. A missing key throws JSONException to the
     * caller.
     */
    private String resolveGroups(JSONObject jsonObj) throws JSONException {
        JSONArray groupArray;

        // groups arrive either as a plain string or as a JSON array (inline or as a string)
        String groups;
        try {
            groups = jsonObj.getString("groups");
            if (!groups.trim().startsWith("["))
                return groups;

            groupArray = new JSONArray(groups);
        } catch (Exception e) {
            groupArray = jsonObj.getJSONArray("groups");
        }

        return CommonUtils.joinJsonArrayComma(groupArray);
    }

    /**
     * Writes the file-name regex patterns into AppConfig. startServer reads encryptedfilelist, and
     * applyEncryptionKey reads resource_encrypt. For example, "video/intro.mp4" matches
     * encryptedfilelist, while "style.css" matches appencryptedfilelist only when isappencrypted
     * is "true". It needs the static context set, and a missing isappencrypted value throws into
     * initialize's catch.
     */
    private static void setupEncryptionRules() {
        AppConfig.getInstance().putValue("resource_encrypt", "true");
        AppConfig.getInstance().putValue("encryptedfilelist", "(.*)(\\.ts|\\.mp4|\\.mp3|\\.png|\\.jpeg|\\.jpg|\\.toc|\\.txt|\\.quiz|\\.pdf|\\.page|\\.zip|\\.cid|\\.m3u8)");
        if (AppConfig.getInstance().getValue("isappencrypted").equals("true")) {
            AppConfig.getInstance().putValue("appencryptedfilelist", "(.*)(\\.css|\\.js|\\.html)");
        } else {
            AppConfig.getInstance().putValue("appencryptedfilelist", "");
        }
        AppConfig.getInstance().putValue("isappauthendicationenabled", "true");
        AppConfig.getInstance().putValue("downloadfilelist", "(.*)(\\.png|\\.jpeg|\\.jpg|\\.gif)");
        AppConfig.getInstance().putValue("medialist", "(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)");
        AppConfig.getInstance().putValue("package", context.getPackageName());
        AppConfig.getInstance().putValue("datadir", context.getApplicationInfo().dataDir);
    }

    /**
     * Loads the encryption key and algorithm from the local database and activates
     * the cipher for reading encrypted content files.
     */
    public boolean applyEncryptionKey() {
        // Activates content decryption from the first stored enc_key object. It does nothing and
        // returns false unless resource_encrypt parses as true. An empty key store or a decryption
        // failure is logged and also returns false.
        try {
            if (AppConfig.getInstance().getValue("resource_encrypt") != null && Boolean.parseBoolean(AppConfig.getInstance().getValue("resource_encrypt"))) {
                String dbName = DatabaseManager.getInstance().getActiveDbName();
                if (dbName.endsWith(".db"))
                    dbName.replace(".db", "");

                String keyStoreJsonString = ContentStore.getObjectsJson("enc_key");
                JSONObject jsonObject = new JSONObject(keyStoreJsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("enc_key");
                JSONObject keyObject = jsonArray.getJSONObject(0);
                String encryptedKey = keyObject.getString("key");
                String encryptedAlternateKey = keyObject.getString("algo");

                // Mirrors saveEncryptionKey, using the same device key and size 256 to recover the
                // plain key and algorithm.
                String key = CryptoUtils.decryptString(CryptoUtils.getKey(), 256, encryptedKey);
                String alternateKey = CryptoUtils.decryptString(CryptoUtils.getKey(), 256, encryptedAlternateKey);

                // Hands both values to CipherFactory; releaseResources later clears them with
                // CipherFactory.reset.
                CipherFactory.setKeys(key, alternateKey, "content");
                return true;
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error occurred while starting the server" + e.getMessage());
        }

        return false;
    }

    /**
     * Start-up path for a user whose database is already open. It applies locale codes, runs
     * upgrades and migration, refreshes learning paths for one client, applies the encryption key,
     * checks blocking, and starts the background job. The result is whether the given user's
     * username exists in the stored user records. An empty input, a closed database or any
     * exception returns false.
     */
    public boolean saveUserObject(String userObj) {
        try {
            if (userObj.length() == 0)
                return false;

            if (hasDatabase()) {
                CoreApplication.setLocaleCodes(ContentStore.getLocaleCodes());

                UpgradeManager.getInstance().runUpgrade();
                DatabaseUpgrader.migrate(10, 11);

                if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientDelta")) {
                    // The learning path is refreshed when the stored flag is not null or empty by
                    // CommonUtils' test. The flag is then stored as "false".
                    if (!CommonUtils.isNullOrEmptyValue(LogHolder.getLogger().getPreferences().getStoredString("update_learning_Path"))) {
                        LearningPathSync.getLearningPathSettings();
                        LearningPathSync.getLearningPath(false);
                        LogHolder.getLogger().getPreferences().putValue("update_learning_Path", "false");
                    }
                    if (SyncManager.isSyncEnabled("program_list")) {
                        LearningPathSync.getProgramList();
                    }
                }

                Constants.AppEnvFlags.refresh();
                NotificationSync.updateShownFcmNotifications();
                applyEncryptionKey();
                // A blocked device gets the expiry error page through blockUser, but this method
                // still goes on to start the background job.
                if (LogHolder.getLogger().getDeviceInfo().isUserBlocked())
                    blockUser(LogHolder.getLogger().getPreferences().getUid());

                startBackgroundJob();
                showDeviceMessage();

                if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientEpsilon")) {
                    ExpiryUpdater.updateContentExpiry();
                }

                return isUserExistInDb(userObj);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error occurred while saveUserObject" + e.getMessage());
        }
        return false;
    }

    public boolean hasDatabase() {
        return DatabaseManager.getInstance().isActiveDatabaseOpen() ? true : false;
    }

    /**
     * True when userobjectstore holds at least one enc_key row. downloadKeyStore uses this to
     * reuse a stored key instead of generating one. The cursor is closed in finally, and a null
     * cursor or query error counts as no key.
     */
    public boolean isEncryptionKeyAvailable() {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.rawQuery("select object_value from userobjectstore where object_type = 'enc_key' ", null);
            if (cursor == null) return false;
            return cursor.moveToFirst();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " isEncryptionKeyAvailable " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return false;
    }

    /**
     * Compares class names against ActivityManager.getRunningServices. On current Android versions
     * that list covers only this app's own services, which is all the callers here need.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares dates at day granularity by formatting today as yyyy-MM-dd and parsing it back,
     * which drops the time of day. An expiry equal to today counts as expired. It returns false
     * for clientZeta, when product_sync is off, when the expiry is empty or "null", and on any
     * parse or config error.
     */
    public boolean isProductExpired() {
        boolean isExpired = false;
        try {
            if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientZeta"))
                return false;

            if (!AppConfig.getInstance().getJsonObject("sync").getBoolean("product_sync"))
                return false;

            String expiryDate = ContentStore.getProductExpiryDate();
            if ("null".equalsIgnoreCase(expiryDate) || expiryDate == null || expiryDate.length() <= 0) {
                return isExpired;
            }

            Calendar calendar = Calendar.getInstance();
            // current date in yyyy-MM-dd pattern
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = dateFormat.format(calendar.getTime());
            Date dateExpiry = dateFormat.parse(expiryDate);
            Date dateCurrent = dateFormat.parse(currentDate);
            System.out.println(dateFormat.format(dateExpiry));
            System.out.println(dateFormat.format(dateCurrent));

            if (dateCurrent.equals(dateExpiry) || dateCurrent.after(dateExpiry)) {
                LogHolder.getLogger().getLogger().logError("ProductExpired");
                isExpired = true;
            } else {
                isExpired = false;
            }

        } catch (Exception e) {
            String error = e.getMessage();
        }

        return isExpired;

    }


    /**
     * Treats a device clock whose year is below 2015 as invalid. Any formatting or parsing failure
     * reports the date as valid.
     */
    public boolean isSystemDateInvalid() {
        boolean isInvalid = false;
        try {
            Calendar calendar = Calendar.getInstance();
            // current year
            DateFormat dateFormat = new SimpleDateFormat("yyyy");
            String currentYear = dateFormat.format(calendar.getTime());
            int currentYr = Integer.parseInt(currentYear);
            if (currentYr < 2015)
                isInvalid = true;

            return isInvalid;
        } catch (Exception e) {
            String error = e.getMessage();
            return false;
        }
    }

    /**
     * Matches usernames case-insensitively across all stored user objects. String.valueOf lets the
     * "user" value arrive either as an array or as its JSON text. Malformed input or a missing
     * username field yields false.
     */
    public boolean isUserExistInDb(String userObject) {
        try {
            if (userObject.length() == 0) {
                LogHolder.getLogger().getLogger().logError("isUserExistInDB json file is empty = " + userObject);
                return false;
            }
            JSONObject userObj = new JSONObject(userObject);
            String data = ContentStore.getObjectsJson("user");
            if (data.length() == 0) {
                LogHolder.getLogger().getLogger().logError("There is no user record in DB");
                return false;
            }

            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonUserArray = new JSONArray(String.valueOf(jsonObject.get("user")));

            for (int i = 0; i < jsonUserArray.length(); i++) {
                JSONObject userJson = jsonUserArray.getJSONObject(i);
                if (userJson.getString("username").equalsIgnoreCase(userObj.getString("username"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " isUserExistInDB " + e.getMessage());
        }
        return false;
    }

    /**
     * Sets loginRequiredOnline on the currentuser record, then reloads the default page. WebView
     * methods must run on the WebView's own thread, which is why the cache clear and reload are
     * posted rather than called directly.
     */
    public void logOffUser() {
        try {
            LogHolder.getLogger().getLogger().logError("Logging off User");

            String currenttObj = ContentStore.getContentJson("currentuser", "1", "content");
            JSONObject jsContent = new JSONObject(currenttObj);
            jsContent.put("loginRequiredOnline", true);
            ContentStore.saveContent("currentuser", "1", "content", jsContent.toString(), false, "");
            LogHolder.getLogger().getLogger().logError("Loading Default Url");
            final Context activity = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) activity).getWebview().post(new Runnable() {
                public void run() {
                    ((BrowserShell) activity).getWebview().clearCache(true);
                    ((BrowserShell) activity).loadDefaultUrl("");
                }
            });
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " logOffUser " + e.getMessage());
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public void setJobRunning(boolean jobRunning) {
        this.jobRunning = jobRunning;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * Re-entrant. Later calls only refresh the context and return true once a server exists. The
     * order matters: the logger comes before any logging, config before everything that reads it,
     * and encryption rules before startServer, which reads encryptedfilelist. The port is settled
     * before the server starts, and setLocalDomain runs only after a successful start. The return
     * value is whether the server started.
     */
    public boolean initialize(Context context) {
        try {
            BootstrapManager.context = context;
            CoreApplication.setAppContext(context);
            if (server != null)
                return true;

            ensureDataHelper();

            InputStream configStream = BootstrapManager.context.getAssets().open("config.txt");
            AppConfig.getInstance().loadFromStream(configStream);

            String docroot = Constants.StorageLocations.getDocumentRoot();
            FileUtils.createParentDirectories(docroot);
            setDocumentRoot(docroot);

            // A stored value such as "4" sets both downloadmaxthread and downloadminthread to "4";
            // an empty value keeps the config file's settings.
            String downloadThreadString = LogHolder.getLogger().getPreferences().getString("downloadmaxthread");
            if (!CommonUtils.isNullOrEmptyValue(downloadThreadString)) {
                String threadCount = downloadThreadString;
                AppConfig.getInstance().putValue("downloadmaxthread", threadCount);
                AppConfig.getInstance().putValue("downloadminthread", threadCount);
            }

            if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientAlpha")) {
                OldDatabaseMigrator.getInstance().startMigration();
            }

            setupEncryptionRules();


            // Without any database the app state becomes NO_DATABASE, and markCurrentUser checks
            // the store for a current user.
            if (!DatabaseManager.getInstance().isDatabaseAvailable()) {
                LogHolder.getLogger().getPreferences().setAppState(Constants.DefaultValues.NO_DATABASE);
                markCurrentUser();
            }

            DatabaseManager.getInstance().loadAllDatabases();

            ConfigHolder.isEnabled(BootstrapManager.context);

            BackgroundDownloader.getInstance().init(BootstrapManager.context);

            // Examples: "8080" gives 8080, "70000" falls back to 9999, and "abc" is logged and
            // leaves port at its prior value. Port 0 passes the range check.
            String appPort = AppConfig.getInstance().getValue("application_port");
            if (appPort != null && appPort.length() > 0) {
                try {
                    port = Integer.parseInt(appPort);
                    if (port < 0 || port > 65535)
                        port = DEFAULT_PORT;
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(TAG + " error getting port number " + e.getMessage());
                }
            }

            enableHttpCache(BootstrapManager.context);
            setupCookies();

            boolean serverStarted = startServer();
            if (serverStarted)
                setLocalDomain();

            savePrivateIp();

            // Copies the config's use_https value into preferences, even when that value is
            // absent.
            String useHttps = AppConfig.getInstance().getValue("use_https");
            LogHolder.getLogger().getPreferences().putValue("use_https", useHttps);

            return serverStarted;

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error occurred while initialize application" + e.getMessage());
        }
        return false;
    }

    /**
     * Shows the in-app rating dialog.
     */
    public void showRateAppDialog() {
        // Starts the in-app review request through InAppReviewHelper. Errors are printed to stdout
        // as well as logged.
        try {
            InAppReviewHelper helper = new InAppReviewHelper();
            helper.requestReviewInfo();
        } catch (Exception e) {
            System.out.println("Testing showRateAppDialog exception " + e.getMessage());
            LogHolder.getLogger().getLogger().logError(TAG + " showRateAppDialog " + e.getMessage());
        }
    }

    /**
     * The file count is parsed first, so a non-numeric count is logged and no service starts. Only
     * one CategoryDownloadService may run: a request made while it runs is skipped, not queued.
     * startForegroundService obliges the service to call startForeground soon after it starts.
     */
    public void startCategoryDownload(String categoryId, String groupId, String categoryTitle, String totalFileCount) {
        try {
            int totalFiles = Integer.parseInt(totalFileCount);
            if (isServiceRunning(CategoryDownloadService.class)) {
                LogHolder.getLogger().getLogger().logInfo("CategoryDownloadService already running. Skipping start for: " + categoryTitle);
                return;
            }
            Intent intent = new Intent(context, CategoryDownloadService.class);
            intent.setAction("START_DOWNLOAD");
            intent.putExtra("category_id", categoryId);
            intent.putExtra("group_id", groupId);
            intent.putExtra("category_title", categoryTitle);
            intent.putExtra("total_files", totalFiles);
            context.startForegroundService(intent);
            LogHolder.getLogger().getLogger().logInfo("Started CategoryDownloadService for: " + categoryTitle);
        } catch (NumberFormatException e) {
            LogHolder.getLogger().getLogger().logError("Invalid total file count for category '" + categoryTitle + "' (" + totalFileCount + "): " + e.getMessage());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error starting download service for category '" + categoryTitle + "': " + e.getMessage());
        }
    }

    /**
     * Builds the error page path from the base storage path plus the ERROR_PRODUCTEXPIRY config
     * value, and records the block in ContentStore. It then posts showErrorPage to the WebView
     * thread, which clears the cache and loads that page.
     */
    public void blockUser(String uuid) {
        try {
            String filename = Constants.StorageLocations.getBasePath() + AppConfig.getInstance().getValue("ERROR_PRODUCTEXPIRY");
            ContentStore.blockUser(uuid, filename);

            final Context activity = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) activity).getWebview().post(() ->
                    showErrorPage(activity, filename));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " blockUser " + e.getMessage());
        }
    }

    /**
     * Starts DownloadForegroundService only when it is not already running. On failure the
     * service's notification text is reset to "".
     */
    public void startDownloadService() {
        try {
            String actionText = DownloadForegroundService.notificationText;
            if (!isServiceRunning(DownloadForegroundService.class)) {
                Intent serviceIntent = new Intent(context, DownloadForegroundService.class);
                context.startForegroundService(serviceIntent);
            }
        } catch (Exception e) {
            String error = "exception " + e.getMessage();
            DownloadForegroundService.setNotificationText("");
            LogHolder.getLogger().getLogger().logError("startForegroundService" + e.getLocalizedMessage());
        }
    }

    /**
     * Generates a random key, and an algorithm value from the first 16 chars of a second random
     * key. The result is false if that key is shorter than 16 chars or if no active database is
     * set when saving.
     */
    public boolean saveDefaultKey() {
        try {
            String key = CryptoUtils.randomKey();
            String algo = CryptoUtils.randomKey().substring(0, 16);

            saveEncryptionKey(key, algo);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests key_url plus the uid, calling HttpResult.unsetResult first. Status 200, 206 or 302
     * counts as success. The body is decrypted with the device key into JSON with key and algo,
     * which are then stored. Any other status or failure returns false.
     */
    public boolean downloadKey(String userId) {
        try {
            String keyUrl = AppConfig.getInstance().getValue("key_url") + "&uid=" + userId;

            HttpHelper http = new HttpHelper();
            HttpResult.unsetResult();
            HttpResult res = http.getRequest(keyUrl);

            if (res.getStatusCode() == 200 || res.getStatusCode() == 206 || res.getStatusCode() == 302) {
                String keyData = CryptoUtils.decryptString(CryptoUtils.getKey(), 256, res.getMessage());
                JSONObject keyObj = new JSONObject(keyData);
                saveEncryptionKey(keyObj.getString("key"), keyObj.getString("algo"));
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * setPackage restricts the intent to this app, which Android requires for service intents
     * without an explicit component. setAction then replaces the constructor's action, so the
     * action actually sent is START_BACKGROUND_SERVICE.
     */
    public void startBackgroundService() {
        try {
            Intent backgroundService = new Intent(context.getPackageName() + ".ServiceClass");
            backgroundService.setPackage(context.getPackageName());
            backgroundService.setAction("com.example.core.START_BACKGROUND_SERVICE");
            context.getApplicationContext().startService(backgroundService);

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("startService" + e.getLocalizedMessage());
        }
    }


    /**
     * Accepts only status 200. An explicitly null Sdcard_Key means no SD-card key exists and
     * returns false, while a missing field throws and also returns false. Both fields are
     * decrypted before saveEncryptionKey encrypts them again for local storage.
     */
    public boolean downloadSdcardKey(String userId) {
        try {
            String keyUrl = Constants.ApiEndpoints.SDCARD_KEY_URL + "&uid=" + userId;

            HttpHelper http = new HttpHelper();
            HttpResult.unsetResult();
            HttpResult res = http.getRequest(keyUrl);

            if (res.getStatusCode() == 200) {
                JSONObject keyObj = new JSONObject(res.getMessage());
                if (keyObj.has("Sdcard_Key") && keyObj.isNull("Sdcard_Key")) {
                    return false;
                }
                saveEncryptionKey(CryptoUtils.decryptString(CryptoUtils.getKey(), 256, keyObj.getString("Sdcard_Key")),
                        CryptoUtils.decryptString(CryptoUtils.getKey(), 256, keyObj.getString("Sdcard_Algo")));

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the flag so that startBackgroundJob sets it again and restarts the service.
     */
    public void resetBackgroundJob() {
        setJobRunning(false);
        startBackgroundJob();
    }

    /**
     * Entry point after login. It returns initDatabase's failure JSON unchanged. For a database
     * already in use, it marks the app ready and applies the stored key. Otherwise the work goes
     * to downloadKeyStore. Other exceptions produce a failure with the client message for
     * "download_user_meta_failed", or the key-store failure message when the sentinel propagates.
     */
    public String bootstrapApp(String userObject) {
        Constants.AppEnvFlags.refresh();
        currentDatabase = DatabaseManager.getInstance().getActiveDbName();
        String message = "download_user_meta_failed";
        String downloadMetaStatusText = CommonUtils.getClientMessage(message);
        try {
            if (userObject.length() <= 0) {
                return buildStatusJson("Input json is empty", "failed");
            } else {

                JSONObject jsonObj = new JSONObject(userObject);
                String currentDatabase = initDatabase(jsonObj);
                // Both preference flags are reset before initialisation, so saveUserObject will
                // not repeat the learning-path refresh.
                LogHolder.getLogger().getPreferences().putValue("update_learning_Path", "false");
                LogHolder.getLogger().getPreferences().putValue("handleDiginerveDatabaseUpgradeFlow", "false");
                JSONObject jsonObject = new JSONObject(currentDatabase);
                String databaseStatus = jsonObject.getString("bootstrap_status");

                if (!databaseStatus.equalsIgnoreCase("success")) {
                    return currentDatabase;
                }
                if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("clientAlpha")) {
                    updateCurrentUserGroups(jsonObj.getString("uid"));
                }
                // This must stay identical to the message initDatabase returns for an open
                // database.
                if (jsonObject.getString(("bootstrap_message")).equals("Using a existing database")) {
                    LogHolder.getLogger().getPreferences().setAppState(Constants.DefaultValues.DATABASE_READY);
                    applyEncryptionKey();
                    return currentDatabase;
                } else {
                    return downloadKeyStore(jsonObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if ("key_store_download_failed".equals(e.getMessage())) {
                downloadMetaStatusText = CommonUtils.getClientMessage(e.getMessage());
            }
        }
        return buildStatusJson(downloadMetaStatusText, "failed");
    }

    /**
     * Sends STOP_SERVICE through startService, so the running service handles the stop in its own
     * command handling. When it is not running, only a log line is written.
     */
    public void stopCategoryDownload() {
        try {
            if (isServiceRunning(CategoryDownloadService.class)) {
                Intent intent = new Intent(context, CategoryDownloadService.class);
                intent.setAction("STOP_SERVICE");
                context.startService(intent);
                LogHolder.getLogger().getLogger().logInfo("Stopped category download service");
            } else {
                LogHolder.getLogger().getLogger().logInfo("Category download service already stopped");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error stopping download service: " + e.getMessage());
        }
    }

    /**
     * Deletes the external and internal cache directories, including the HTTP response cache
     * directory. A null directory is skipped.
     */
    public void clearCaches() {
        if (context.getApplicationContext().getExternalCacheDir() != null) {
            FileManager.deleteFile(context.getApplicationContext().getExternalCacheDir().getAbsolutePath());
        }
        if (context.getApplicationContext().getCacheDir() != null) {
            FileManager.deleteFile(context.getApplicationContext().getCacheDir().getAbsolutePath());
        }
    }

    /**
     * Stops DownloadForegroundService only when isServiceRunning finds it.
     */
    public void stopDownloadService() {
        try {
            String actionText = DownloadForegroundService.notificationText;
            if (isServiceRunning(DownloadForegroundService.class)) {
                Intent serviceIntent = new Intent(context, DownloadForegroundService.class);
                context.getApplicationContext().stopService(serviceIntent);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("stopForegroundService" + e.getLocalizedMessage());
        }
    }


    /**
     * Empties the process-wide cookie store installed by setupCookies.
     */
    public void clearCookies() {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
    }


    /**
     * Sets stopRequested before the intent is sent, so the flag holds even when stopService
     * throws. The intent is built exactly as in startBackgroundService so that it targets the same
     * service.
     */
    public void stopBackgroundService() {
        Constants.AppEnvFlags.stopRequested = true;
        try {
            Intent backgroundService = new Intent(context.getPackageName() + ".ServiceClass");
            backgroundService.setPackage(context.getPackageName());
            backgroundService.setAction("com.example.core.START_BACKGROUND_SERVICE");
            context.stopService(backgroundService);

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("stopService" + e.getLocalizedMessage());
        }
    }

    /**
     * Full local wipe. It stops the background service, deletes the document root and caches,
     * closes databases and resets the cipher, clears default preferences, cookies and
     * notifications, and reloads the default page. fcmregid is read before the preferences are
     * cleared and written back at the end, so the push registration survives. The result is true
     * only if every step ran without an exception.
     */
    public boolean deleteDatabase() {
        boolean status = false;
        try {
            stopBackgroundService();
            getInstance().clearStorage();
            getInstance().releaseResources();

            String fcmRegid = LogHolder.getLogger().getPreferences().getString("fcmregid");

            PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().clear().apply();
            getInstance().clearCaches();
            getInstance().clearCookies();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            final Context activity = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) activity).getWebview().post(new Runnable() {
                public void run() {
                    ((BrowserShell) activity).getWebview().clearCache(true);
                    ((BrowserShell) activity).loadDefaultUrl("");
                }
            });
            LogHolder.getLogger().getPreferences().putValue("fcmregid", fcmRegid);
            status = true;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("deleteDatabase =" + e.getMessage());
        }
        return status;
    }

    /**
     * Lifts the block in ContentStore, then clears the WebView cache and reloads the default page
     * on the WebView thread.
     */
    public void unblockUser(String uuid) {
        try {
            ContentStore.unblockUser(uuid);
            final Context activity = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) activity).getWebview().post(new Runnable() {
                public void run() {
                    ((BrowserShell) activity).getWebview().clearCache(true);
                    ((BrowserShell) activity).loadDefaultUrl("");
                }
            });

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " unblockUser " + e.getMessage());
        }
    }

    /**
     * Every bootstrap result uses this shape, e.g. buildStatusJson("Input json is empty",
     * "failed") gives {"bootstrap_status":"failed","bootstrap_message":"Input json is empty"}. If
     * a put fails, the fields are overwritten with failed and "unknown reason".
     */
    public String buildStatusJson(String message, String status) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("bootstrap_status", status);
            obj.put("bootstrap_message", message);

        } catch (Exception e) {
            try {
                obj.put("bootstrap_status", "failed");
                obj.put("bootstrap_message", "unknown reason");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return obj.toString();
    }


    /**
     * Forwards progress to the notification of the running category service. When the service is
     * not running, the update is only logged at debug level.
     */
    public void updateDownloadProgress(String category_id, int progress, int total) {
        try {
            if (isServiceRunning(CategoryDownloadService.class)) {
                CategoryDownloadService.updateProgressNotification(category_id, progress, total);
            } else {
                LogHolder.getLogger().getLogger().logDebug("Cannot update progress - CategoryDownloadService not running");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("Error updating download progress: " + e.getMessage());
        }
    }

    /**
     * Deletes everything under the configured document root, then the cache directories.
     */
    public void clearStorage() {
        FileManager.deleteFile(AppConfig.getInstance().getValue("documentroot"));
        clearCaches();
    }

    /**
     * Closes every database and clears the cipher keys, so applyEncryptionKey must run again
     * before encrypted content can be read.
     */
    public void releaseResources() {
        DatabaseManager.getInstance().closeAll();
        CipherFactory.reset();
    }

    /**
     * Works through the singleton rather than this, so the flag lands on the shared instance.
     */
    public void startBackgroundJob() {
        try {
            getInstance().setJobRunning(true);
            getInstance().startBackgroundService();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("startBackGroundJOB =" + e.getMessage());
        }
    }

    /**
     * Raises the login flag, then starts the background service.
     */
    public void requireReLogin() {
        setLoginRequired(true);
        startBackgroundService();
    }

    public String getMessage() {
        return message;
    }

    public String getDocumentRoot() {
        return AppConfig.getInstance().getValue("documentroot");
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean isJobRunning() {
        return jobRunning;
    }

    /**
     * Throws NullPointerException when the server never started, for example before initialize or
     * after a failed startServer.
     */
    public int getServerPort() {
        return server.getPort();
    }

    public boolean isShowDialog() {
        return showDialog;
    }
}
