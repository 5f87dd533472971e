/*
 * Groups app-wide strings and lookups into nested holder classes. Fields computed from AppConfig
 * are set once, when their holder class is first initialized, and never refreshed, while
 * StorageLocations reads config again on every call. Fields built from other holders chain
 * initialization. Touching ContentTypes.BOOK also initializes KeyConstants, and Paths reads the
 * cache folder through StorageLocations.
 */
package app.config;

import java.io.File;

import android.content.Context;
import android.os.Environment;

import com.elvonia.core.CoreApplication;

/**
 * Names and values shared by the whole app. Nested classes that read AppConfig compute their
 * values when they are first used, so they must not be touched before
 * AppConfig.loadFromStream has run.
 */
public abstract class Constants {

	/*
	 * E-mail domains whose users are exempt from the screen-capture block. None by default.
	 */
	public static final String[] excludedEmailDomains = {};

	/**
	 * Server endpoints: APIDOMAIN from config followed by the path. Each value already holds its
	 * "?", so callers append "&name=value" (the two without "?" are noted).
	 */
	public static abstract class ApiEndpoints {
		/**
		 * Concatenates with no checks, so an APIDOMAIN of D makes COURSE_URL D +
		 * "/api/getcourse?". Config changes made after this class is first used reach no field.
		 */
		private static String api(String path) {
			return AppConfig.getInstance().getValue("APIDOMAIN") + "/api/" + path;
		}

		// content metadata
		public static final String SYNC_MODIFIED_URL = api("getobjectsmodified?");
		public static final String USER_GROUPS_URL = api("getusergroups?");
		public static final String GROUP_RELATIONS_URL = api("getgrouprelations?");
		public static final String CATEGORY_URL = api("getcategory?");
		public static final String CATEGORY_DETAILS_URL = api("getcategorydetails?");
		public static final String COURSES_FOR_CATEGORY_URL = api("getcoursesforcategory?");
		public static final String COURSE_URL = api("getcourse?");
		public static final String CHAPTER_URL = api("getchapter?");
		public static final String CHAPTER_ORDER_URL = api("getchapterorder?");
		public static final String FOLDER_URL = api("getfolder?");
		public static final String BOOKS_FOR_COURSE_URL = api("getbooksforcourse?");
		public static final String RESOURCES_FOR_CHAPTER_URL = api("getresourcesforchapter?");
		public static final String SUPPORT_DOCS_CHAPTER_URL = api("getsupportdocsforchapter?");
		public static final String RESOURCE_PATH_URL = api("getresourcepath?");
		public static final String INDEX_FOR_RESOURCE_URL = api("getindexforresource?");
		public static final String SUBTITLE_URL = api("getsubtitle?");
		public static final String VIDEO_BREAKS_URL = api("getvideobreaks?");
		public static final String TAG_PROPERTIES_URL = api("gettagproperties?");
		public static final String ILT_CONTENT_URL = api("getiltcontent?");
		public static final String WEBINAR_URL = api("getwebinar?");
		public static final String WEBINAR_RECORD_URL = api("getwebinarrecord?");
		// callers append the id itself: QUIZ_URL + quizId, QUESTION_URL + questionId
		public static final String QUIZ_URL = api("getquiz?nid=");
		public static final String QUESTION_URL = api("getquestion?nid=");
		public static final String QUIZ_ASYNC_URL = api("getquizasync?");
		public static final String QUIZ_OF_COURSE_URL = api("getquizofcourse?");
		public static final String BATCH_SCHEDULE_URL = api("getbatchschedule?");
		// databases and keys
		public static final String DATABASE_URL = api("getdatabase?");
		public static final String DATABASE_INFO_URL = api("getdatabaseinfo?");
		public static final String DATABASE_UPDATE_CHECK_URL = api("getdatabaseupdate?");
		public static final String SDCARD_KEY_URL = api("getsdcardkey?");
		public static final String SDCARD_VALIDATE_URL = api("validatesdcard?");
		public static final String userSdcardsUrl = api("getusersdcards?");
		// user, products, settings
		public static final String USER_PRODUCTS_URL = api("getuserproducts?");
		public static final String USER_SESSION_URL = api("getusersession?");
		public static final String SUBSCRIPTIONS_URL = api("getsubscriptions?");
		public static final String deviceValidateUrl = api("validatedevice?");
		public static final String syncSettingsUrl = api("getsyncsettings?");
		// no "?": the caller appends "?auth=true..."
		public static final String trailUserInfoUrl = api("gettrialuserinfo");
		public static final String learningPathUrl = api("getlearningpath?");
		public static final String programListUrl = api("getprogramlist?");
		public static final String APP_RATINGS = api("getappratings?");
		// user data, fetched and uploaded
		public static final String UPLOAD_USER_NOTES_URL = api("uploadusernotes?");
		public static final String getNotesUrl = api("getnotes?");
		public static final String createNotesUrl = api("createnotes?");
		public static final String updateNotesUrl = api("updatenotes?");
		public static final String deleteNotesUrl = api("deletenotes?");
		public static final String notificationsUrl = api("getnotifications?");
		public static final String deleteNotificationUrl = api("deletenotification?");
		public static final String GET_CONTEST_URL = api("getcontest?");
		public static final String UPLOAD_CONTEST_URL = api("uploadcontest?");
		public static final String GET_COACHMARK_URL = api("getcoachmark?");
		public static final String UPLOAD_COACHMARK_URL = api("uploadcoachmark?");
		public static final String GET_COURSE_STATUS_URL = api("getcoursestatus?");
		public static final String UPLOAD_COURSE_STATUS_URL = api("uploadcoursestatus?");
		public static final String VIDEO_VIEW_HISTORY_GET = api("getvideoviewhistory?");
		public static final String VIDEO_VIEW_HISTORY_UPLOAD = api("uploadvideoviewhistory?");
		public static final String VIDEO_VIEW_COMPLETE_UPLOAD = api("uploadvideoviewcomplete?");
		public static final String VIDEO_VIEW_SETTINGS = api("getvideoviewsettings?");
		public static final String LAST_WATCHED_STATUS = api("getlastwatchedstatus?");
		public static final String FEEDBACK_GET = api("getvideofeedback?");
		public static final String FEEDBACK_UPLOAD = api("uploadvideofeedback?");
		public static final String SCORM_RESULTS_URL = api("getscormresults?");
		public static final String SCORM_UPLOAD_URL = api("uploadscormresult?");
		public static final String ROLEPLAY_FILE_UPLOAD_URL = api("uploadroleplayfile?");
		public static final String ROLEPLAY_UPDATE_URL = api("updateroleplay?");
		public static final String ROLEPLAY_VIDEO_DETAILS_URL = api("getroleplayvideodetails?");
		public static final String SEARCH_UPLOAD_URL = api("uploadsearch?");
		public static final String reviewSyncUrl = api("getreviews?");
		public static final String reviewUploadUrl = api("uploadreviews?");
		public static final String pdfViewHistoryUrl = api("getpdfviewhistory?");
		public static final String uploadPdfViewHistoryUrl = api("uploadpdfviewhistory?");
		public static final String forumQuestionUrl = api("uploadforumquestion?");
		public static final String fileUploadUrl = api("uploadfile?");
		// no "?": the caller appends "?user_id=..."
		public static final String quizAttemptUrl = api("uploadquizattempt");
	}

	/**
	 * Run-time switches. stopRequested is set when the background sync is stopped and cleared
	 * by refresh() when a new run starts.
	 */
	public static abstract class AppEnvFlags {
		/**
		 * volatile, so a change made on one thread is seen by BackgroundDownloader's queue and
		 * worker threads without locking.
		 */
		public static volatile boolean stopRequested = false;
		public static boolean restartRequested = false;
		public static boolean SKIP_DATABASE_UPDATE = false;
		public static boolean SKIP_UPLOAD = false;

		/**
		 * Clears only the two run flags; the SKIP_ switches keep their values.
		 */
		public static void refresh() {
			stopRequested = false;
			restartRequested = false;
		}
	}

	/**
	 * Object-type names and JSON keys. Those that mirror config keys read them from config.
	 */
	public static abstract class KeyConstants {
		/**
		 * Reads key from the nested "client-constants" section, unlike the getValue fields below,
		 * which read the top level.
		 */
		private static String clientConstant(String key) {
			return AppConfig.getInstance().getNestedValue("client-constants", key);
		}

		public static final String QUIZ_TYPE = clientConstant("OBJECT_QUIZ");
		public static final String RESOURCE_TYPE = clientConstant("OBJECT_RESOURCE");
		public static final String TAG_TYPE = clientConstant("OBJECT_TAG");
		public static final String CHAPTER = clientConstant("OBJECT_CHAPTER");
		public static final String BOOK = clientConstant("OBJECT_BOOK");
		public static final String SUPPORT_DOC = clientConstant("OBJECT_SUPPORT_DOCS");
		public static final String CATEGORY_OBJECT_TYPE = clientConstant("OBJECT_CATEGORY");
		public static final String DIRECT_TYPE = clientConstant("OBJECT_COURSE");
		/**
		 * Holds the same string as CATEGORY_OBJECT_TYPE. It must stay below that field, because
		 * static fields are set in textual order and placed earlier it would read null.
		 */
		public static final String EXACT_TYPE = CATEGORY_OBJECT_TYPE;
		public static final String GROUP_TYPE = AppConfig.getInstance().getValue("OBJECT_GROUP");
		public static final String CONTENT_SUBTITLE = AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
		public static final String HTML_TYPE = AppConfig.getInstance().getValue("RESOURCE_TYPE_HTML");
		public static final String FORMAT_PRIMARY = AppConfig.getInstance().getValue("RESOURCE_FORMAT");
		public static final String FORMAT_FALLBACK = AppConfig.getInstance().getValue("DOCUMENT_FORMAT");
		public static final String STREAM_FORMAT = AppConfig.getInstance().getValue("DOWNLOAD_STREAM");
		// a course's JSON lists its chapters under this key, each with "all_<key>_contents"
		public static final String CONTENT_KEY = CHAPTER;
		/**
		 * Plain literals from here down are compile-time constants, inlined into callers and
		 * readable without initializing this class or loading AppConfig.
		 */
		public static final String VIDEO_TYPE = "Video";
		public static final String HTML5_TYPE = "html5";
		public static final String HTML_ALT_TYPE = "html_zip";
		public static final String EBOOK_TYPE = "ebook";
		public static final String TEST_COLLECTION = "test_collection";
		public static final String USER_TYPE = "user";
		public static final String UID = "uid";
		public static final String itemsKey = "items";
		// the object the page may not overwrite through saveObject
		public static final String RESERVED_KEY = "currentuser";
	}

	public enum DbType {
		USER_DB, META_DB
	}

	public enum SyncTrigger {
		MANUAL
	}

	/**
	 * Folders on the device. The document root is config's documentroot under the app's
	 * external files folder (the app's files folder when there is no external storage), unless
	 * documentroot is already absolute.
	 */
	public static abstract class StorageLocations {
		private static Context context() {
			return CoreApplication.getAppContext();
		}

		/**
		 * Read on each call, not cached. A documentroot of "content" gives the external files
		 * folder plus "/content", and "/data/x" is returned unchanged. getExternalFilesDir returns
		 * null when shared storage is unavailable, hence the fallback to the internal files
		 * folder.
		 */
		public static String getDocumentRoot() {
			String root = AppConfig.getInstance().getValue("documentroot");
			if (root.startsWith("/"))
				return root;
			File base = context().getExternalFilesDir(null);
			if (base == null)
				base = context().getFilesDir();
			return base.getPath() + File.separator + root;
		}

		/*
		 * The path the web app is served under (see DeviceInfo.getBasePath).
		 */
		public static String getBasePath() {
			return app.LogHolder.getLogger().getDeviceInfo().getBasePath();
		}

		public static String getLogDirectory() {
			return context().getFilesDir().getPath();
		}

		public static String getTempDirectory() {
			return context().getCacheDir().getPath();
		}

		public static String formsDirectory() {
			// Follows the current document root, so it moves whenever documentroot changes.
			return getDocumentRoot() + File.separator + "forms";
		}

		/**
		 * Returns config's APPKEY as it is, read fresh on each call.
		 */
		public static String getAuthToken() {
			return AppConfig.getInstance().getValue("APPKEY");
		}

		public static File primaryStorage() {
			return new File(getDocumentRoot());
		}

		public static File secondaryStorage() {
			// Used as given, with none of the relative-path handling of getDocumentRoot.
			return new File(AppConfig.getInstance().getValue("sdcarddocumentroot"));
		}

		public static File tertiaryStorage() {
			return Environment.getExternalStorageDirectory();
		}
	}

	public static abstract class ContentTypes {
		/**
		 * ILT, ROLEPLAY and EXERCISE are literals and inlined. BOOK and OBJECT_GROUP come from
		 * KeyConstants, so reading them first initializes KeyConstants and needs AppConfig loaded.
		 */
		public static final String ILT = "ILT";
		public static final String ROLEPLAY = "roleplay";
		public static final String EXERCISE = "exercise";
		public static final String BOOK = KeyConstants.BOOK;
		public static final String OBJECT_GROUP = KeyConstants.GROUP_TYPE;
	}

	/**
	 * Values of the "bootStrap" preference.
	 */
	public static abstract class DefaultValues {
		public static final String BOOTSTRAP = "started";
		public static final String NO_DATABASE = "nodatabase";
		public static final String DATABASE_READY = "completed";
		public static final String OLD_NOTES_CACHE_KEY = "oldnotes";
	}

	public static abstract class FormTypes {
		public static final String download = "download";
		public static final String upload = "upload";
		public static final String[] keepFilesFormIds = { "roleplay" };
	}

	public static abstract class Paths {
		/**
		 * Computed once, when Paths is first used, from the cache folder at that time; the app
		 * context must be available by then.
		 */
		public static final String cameraImagePath = StorageLocations.getTempDirectory() + File.separator + "camera.jpg";
	}
}
