/*
 * Builds the per-user database on Android SQLite. createSchema first creates the user data,
 * download, sync, history, note, subscription, session and user tables with their indexes, then
 * runs upgradeTables to add columns to tables that already existed. Unlike the content schema,
 * createTables lets any SQL exception escape, so a failing statement stops the rest and
 * upgradeTables is not reached. getStoreNames lazily caches store names, two of them read from the
 * client-constants JSON in AppConfig. getTableNames returns a fresh list of user table names on
 * each call.
 */
package schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.LogHolder;

import org.json.JSONObject;

import app.config.AppConfig;

public abstract class UserSchema {

	/**
	 * Cache filled by getStoreNames; it is null until the first call and is rebuilt while it is
	 * empty.
	 */
	private static List storeNames = null;	

	/**
	 * Statements run in order with no try, so if one throws, the tables and indexes after it are
	 * not created. Every statement uses if not exists, so a repeated call leaves existing tables
	 * and indexes as they are and adds no columns that older tables lack.
	 */
	public static void createTables(SQLiteDatabase db) {
		db
		.execSQL("create table if not exists userobjectstore(id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text,file_type text,type text)");
		db
		.execSQL("create table if not exists filedownload( id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,is_paused text not null,update_oncomplete text,type text,object_id type text,groups text)");
		db
		.execSQL("create table if not exists alertmessages( id integer primary key autoincrement,messageid text not null,message text not null,lastseen boolean)");
		db
		.execSQL("create table if not exists version(id integer primary key autoincrement,serverpath text,app_version text,bin_version text,app_status text,bin_status text,last_sync datetime,version_info text)");
		db
		.execSQL("create table if not exists settings(id integer primary key autoincrement,server_log_file_path text,last_sync datetime,serverpath text,is_paused text,password text,key text,product_expiry text,algo text,uid text,cron_last_sync_time text)");		
		db
		.execSQL("create table if not exists videoviewhistory( id integer primary key autoincrement,uid text,group_id text,subject_id text not null,resource_id text not null,start_time text,end_time text,agent text,course_id text,chapter_id text,created_time text,updated_time text,view_count INTEGER not null,server_time text,duration text,server_duration text default '0.0' ,status text ,view_mode text,last_seen_time text,last_viewed_status text,is_user_marked text)");
		db
		.execSQL("create table if not exists fileexpirytable( id integer primary key autoincrement,file_id text not null,local_url text not null,download_timestamp INTEGER not null,expiry_hours INTEGER not null,objectid text not null,objecttype text not null,youtubeid text,status text,poster_path text,content_path text,type text,format text,prev_youtubeid text,groupid text,categoryid text,courseid text,topicid text,expiry_timestamp INTEGER,container_id text)");
		db
		.execSQL("create table if not exists log( id integer primary key autoincrement,log_message text not null,log_type boolean ,log_created date )");
		db
		.execSQL("create table if not exists userobjectrelation(id integer primary key autoincrement,object_id text not null  ,object_type text not null,relation_object_id text not null ,relation_object_type text not null ,offset integer,uid text)");
		db
		.execSQL("create table if not exists categorydownload(id integer primary key autoincrement,categoryid text,status text,lang text,timestamp text,groupid text)");
		db
		.execSQL("create table if not exists syncsettings(id integer primary key autoincrement,uid text,notes_last_sync_time text,notification_last_sync_time text,quiz_last_sync_time text,subscription_last_sync_time text,video_last_sync_time text,cron_last_sync_time text,scorm_last_sync_time text,video_feedback_last_sync_time text,deleted_quiz_last_sync_time text,pdf_annotation_last_sync_time,quiz_inprogress_last_sync_time text,pdf_last_sync_time text,server_time text)");
		db
		.execSQL("create table if not exists usernotes(id integer primary key autoincrement,uid text,nid text,resource_id text,note text,duration text,created_time text,updated_time text,server_time text,timestamp text,delete_note text default '0')");
		db
		.execSQL("create table if not exists usernotification(id integer primary key autoincrement,uid text,object_id text,object_value text,is_read text,created_time text,updated_time text,server_time text,is_shown text)");
		db
		.execSQL("create table if not exists usersubscription(vid integer primary key autoincrement,uid text,nid text,category_id text,category_nid text,collection_id text,sku_id text,expiry text,created_time text,server_time text,group_id text,type text,status text)");
		db
		.execSQL("create table if not exists coursestatus(id integer primary key autoincrement,nid text,status text,servertimestamp text,uid text,faculty_id text,created_time text,updated_time text)");
		db
		.execSQL("create table if not exists usersession(id integer primary key autoincrement,uid text,created_time text,last_login_time text,sessionid text,expiry text,data text)");
		db
		.execSQL("create table if not exists pdfviewhistory( id integer primary key,uid text,group_id text,cat_id text,course_id text,chapter_id text,doc_id text,page_number text,action text,mode text,start_time text,end_time text,created_time text,updated_time text,duration text,server_time text)");
		// videoviewhistory gets one compound index on uid, group, subject and resource, and below
		// it single-column indexes on resource, subject, course and chapter ids.
		db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory ON videoviewhistory(uid,group_id,subject_id,resource_id) ");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel on userobjectrelation (object_id, object_type,relation_object_id,relation_object_type)");
		db
		.execSQL("create table if not exists coursedownload(id integer primary key autoincrement,courseid text,status text,lang text,timestamp text,groupid text,type text)");
		db
		.execSQL("create table if not exists learningpathtable (lp_id text,uid text,chapter_nid text,program text,title text,created_time text,updated_time text,subscription_type text)");
		db
		.execSQL("create table if not exists user( id integer primary key,userid text,username text,password text,groups text,role text,role_id text,created_time text,updated_time text,server_time text)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_resourceid ON  videoviewhistory (resource_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_subjectid ON  videoviewhistory (subject_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_courseid ON  videoviewhistory (course_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory_chapterid ON  videoviewhistory (chapter_id)");
		// The user table gets a separate single-column index on each of userid, username, password
		// and groups.
		db.execSQL("CREATE INDEX IF NOT EXISTS index_user_userid ON  user (userid)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_user_username ON  user (username)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_user_pass ON  user (password)");
		db.execSQL("CREATE INDEX IF NOT EXISTS index_user_groups ON  user (groups)");
		
	} 

	public static List getStoreNames() {
		// Once the cache is filled, the same instance is returned, even when the two config names
		// below could not be read.
		if(storeNames == null || storeNames.size() == 0) {
			// If this returns null, the getString calls below throw a NullPointerException inside
			// the try, which is ignored, and the list keeps only the literal names.
			JSONObject clientConstants = AppConfig.getInstance().getJsonObject("client-constants");
			storeNames = new ArrayList();
			storeNames.add("coachmark");
			storeNames.add("currentuser");
			storeNames.add("license");
			storeNames.add("search");
			storeNames.add("userproducts");
			storeNames.add("video_settings");
			storeNames.add("trailuserinfo");
			storeNames.add("usergroups");
			storeNames.add("lang");
			storeNames.add("device");
			storeNames.add("user");
			storeNames.add("videofeedbackoption");
			storeNames.add("videofeedback");
			storeNames.add("syncsettings");
			storeNames.add("preference");
			storeNames.add("quiz_result");
			storeNames.add("enc_key");
			storeNames.add("video_settings");
			storeNames.add("blocked_users");
			storeNames.add("notes");
			storeNames.add("sdcard");
			storeNames.add("scorm_result");
			storeNames.add("learning_path_settings");
			storeNames.add("pdfannotation");
			storeNames.add("usersearchkeywords");
			storeNames.add("quiz_log");
			storeNames.add("quiz_question_break");
			storeNames.add("roleplay");
			storeNames.add("user_roleplay");
			storeNames.add("user_group");
			storeNames.add("userProfile");
			storeNames.add("userAttributes");
			storeNames.add("banners_json");
			storeNames.add("toptenvideos");
			storeNames.add("user_info");
			storeNames.add("program_list");
			storeNames.add("quiz_question_break");
			
			// JSONObject.getString throws when a key is missing, so a missing BATCH_SCHEDULE also
			// skips OBJECT_CONTEST. The literal names already added stay, and because the list is
			// no longer empty, it is cached without these two entries.
			try {
			storeNames.add(clientConstants.getString("BATCH_SCHEDULE"));
			storeNames.add(clientConstants.getString("OBJECT_CONTEST"));
			}catch(Exception e){}
		}
		return storeNames;
	}

	/**
	 * Builds a new list on each call; the raw ArrayList is returned as List<String>, and every
	 * entry added is a string literal.
	 */
	public static List<String> getTableNames() {
		List list = new ArrayList();
		list.add("alertmessages");
		list.add("version");
		list.add("settings");
		list.add("filedownload");
		list.add("userobjectstore");
		list.add("userobjectrelation");
		list.add("log");
		list.add("fileexpirytable");
		list.add("videoviewhistory");
		list.add("usersubscription");
		list.add("usernotification");
		list.add("usernotes");
		list.add("syncsettings");
		list.add("categorydownload");
		list.add("coursedownload");
		list.add("testserieslog");
		list.add("usersession");
		list.add("coursestatus");
		list.add("pdfviewhistory");
		list.add("learningpathtable");
		list.add("user");
		
		return list;
	}

	/**
	 * upgradeTables depends on the tables made by createTables; if createTables throws, the
	 * exception leaves this method and no upgrade runs.
	 */
	public static void createSchema(SQLiteDatabase db) {
		createTables(db);
		upgradeTables(db);
	}
	/**
	 * The first block is all-or-nothing in sequence. createTables already declares
	 * usersubscription.uid, so on those tables the first ALTER throws, and the syncsettings update
	 * is skipped. The pdfviewhistory ALTER runs in its own block. The block only gets past that ALTER when
	 * usersubscription has no uid column yet. A failing uid lookup also stops it there.
	 */
	private static void upgradeTables(SQLiteDatabase db) {
		try { 
			db.execSQL("alter table usersubscription ADD uid text");
			ContentValues cv = new ContentValues();
			String uid = LogHolder.getLogger().getPreferences().getUid();
			cv.put("uid", uid);
			// A null where clause makes the update write this uid into every syncsettings row;
			// when the table has no rows, nothing changes and no error is raised.
			db.update("syncsettings", cv, null, null);
			
		} catch(Exception e) {}
		// createTables already declares duration on pdfviewhistory, so on a new table this ALTER
		// throws and is ignored. On a pdfviewhistory created earlier without the column, create if
		// not exists left the table as it was, and this statement adds the column.
		try { 
			db.execSQL("alter table pdfviewhistory "+"ADD duration text");
		} catch(Exception e) {}
		
		try { 
			// After createTables this table already exists, so the statement leaves it unchanged;
			// unlike the blocks above, a failure here prints its stack trace instead of passing
			// silently.
			db.execSQL("create table if not exists pdfviewhistory( id integer primary key,uid text,group_id text,cat_id text,course_id text,chapter_id text,doc_id text,page_number text,action text,mode text,start_time text,end_time text,created_time text,updated_time text,duration text,server_time text)");
			
		} catch(Exception e) {e.printStackTrace();}
		
	}
}
