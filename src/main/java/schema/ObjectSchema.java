/*
 * Builds the shared content database on Android SQLite: createSchema creates the form, upload,
 * cron, object store, relation, event, language, sync and tag tables and an fts3 copy of the
 * object store, then adds extra pending_event columns. Every statement runs so that its failure is
 * swallowed, so the same call can be repeated on an existing database. getObjectTypes caches
 * object type keys read from AppConfig plus three literal ones. getTableNames builds a fresh list
 * of table names on each call.
 */
package schema;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;

public abstract class ObjectSchema {

	/**
	 * Cache filled by getObjectTypes; it is null until the first call and is refilled whenever it
	 * is found empty.
	 */
	private static List objectTypes;

	/**
	 * Each statement sits in its own try so one failing table does not stop the rest. Every create
	 * uses if not exists, so on an existing database the existing tables stay as they are and gain
	 * no columns they lack.
	 */
	private static void createTables(SQLiteDatabase db) {
		try {
			db
			.execSQL("create table if not exists formupload(id integer primary key autoincrement,form_id text not null,status integer,url text,data text)");
		} catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists form(id integer primary key autoincrement,form_id text not null,url text,status integer,adaptive text)");
		} catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists cron(id integer primary key autoincrement,url text not null,frequency integer not null,cron_id text not null)");
		} catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists fileupload(id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,upload_id text not null)");
		} catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists objectstore(id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text,file_type text,type text,isAdaptive text)");
		} catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists objectrelation(id integer primary key autoincrement,object_id text not null  ,object_type text not null,relation_object_id text not null ,relation_object_type text not null ,offset integer,uid text,isAdaptive text)");
		} catch(Exception e) {}		
		try {
			db
			.execSQL("create table if not exists pending_event(id integer primary key autoincrement,event_type text not null,event_url text not null,event_name text not null,data_file text not null,object_type text,created_timestamp text,modified_timestamp text,adaptive text)");
		} catch(Exception e) {}
		try {
			// objectstorefts is an fts3 virtual table holding the objectstore text columns for
			// full-text search; as with the other tables, a failure here is ignored.
			db
			.execSQL("create VIRTUAL table if not exists objectstorefts USING fts3 (id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text)");
		} catch(Exception e) {}
		// These CREATE INDEX statements lack if not exists, so they throw on a database that
		// already has the index; execSafely swallows that error and the following statements still
		// run.
		execSafely(db, "CREATE INDEX index_objectstore on objectstore (object_id, object_type,object_name)");
		execSafely(db, "CREATE INDEX index_objectstorerel on objectrelation (object_id, object_type,relation_object_id,relation_object_type)");
		execSafely(db, "CREATE INDEX index_crontable on cron (cron_id)");
		try {
			db
			.execSQL("create table if not exists objectlanguage(id integer primary key autoincrement,object_id text,object_type text,lang text,timestamp)");
		}catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists metasyncsettings(cron_last_sync_time text,adaptive_last_sync_time text)");
		}catch(Exception e) {}
		try {
			db
			.execSQL("create table if not exists objecttags(id integer primary key autoincrement,tag_id text not null,tag_value text not null,tag_title text not null,created_time text not null ,updated_time text not null )");			
		}catch(Exception e) {}
		
	}

	/**
	 * Runs one statement and discards any exception, so the caller cannot tell a failure from
	 * success.
	 */
	private static void execSafely(SQLiteDatabase db,String query) {
		try {
			db.execSQL(query);
		} catch(Exception e) {
		}
	}

	public static List getObjectTypes() {
		// The list is built only when the cache is null or empty, so later calls return the same
		// instance; a caller that changes the returned list changes what every later call sees.
		if(objectTypes == null || objectTypes.size() ==0) {
			objectTypes = new ArrayList();
		// Most keys come from the client-constants section via getNestedValue, while OBJECT_GROUP,
		// OBJECT_VIDEO and OBJECT_VIDEO_INDEX are top-level values read with getValue; whatever
		// these lookups return is added without a check.
		objectTypes.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_CATEGORY"));
		objectTypes
				.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_COURSE"));
		objectTypes.add(AppConfig.getInstance().getValue("OBJECT_GROUP"));
		objectTypes.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_QUIZ"));
		objectTypes
				.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_RESOURCE"));
		objectTypes.add(AppConfig.getInstance().getValue("OBJECT_VIDEO"));
		objectTypes.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_BOOK"));
		objectTypes.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_CHAPTER"));
		objectTypes
				.add(AppConfig.getInstance().getNestedValue("client-constants","OBJECT_SUPPORT_DOCS"));
		objectTypes.add(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"));
		objectTypes.add("cronUpdate");
		objectTypes.add("test_collection");
		objectTypes.add("webinar_record");
		}
		return objectTypes;
	}

	/**
	 * Returns a new list on each call, so callers may change it freely; it names nine of the
	 * tables createTables makes, leaving out metasyncsettings and objecttags.
	 */
	public static List getTableNames() {
		List list = new ArrayList();
		list.add("formupload");
		list.add("form");
		list.add("cron");
		list.add("fileupload");
		list.add("objectstore");
		list.add("objectstorefts");
		list.add("objectrelation");
		list.add("objectlanguage");
		list.add("pending_event");
		return list;
	}

	/**
	 * createTables has to run first, because the ALTERs need pending_event to exist.
	 */
	public static void createSchema(SQLiteDatabase db) {
		createTables(db);
		addPendingEventColumns(db);
	}

	/**
	 * A freshly created pending_event already declares these three columns, so each ALTER throws
	 * and is ignored. Where the table existed earlier without them, create if not exists left it
	 * unchanged, and these statements add the columns. Each runs on its own, so one column that is
	 * already present does not block the others.
	 */
	private static void addPendingEventColumns(SQLiteDatabase db) {
		try { db.execSQL("ALTER TABLE pending_event ADD object_type text"); } catch(Exception e) {}
		try { db.execSQL("ALTER TABLE pending_event ADD created_timestamp text"); } catch(Exception e) {}
		try { db.execSQL("ALTER TABLE pending_event ADD modified_timestamp text"); } catch(Exception e) {}
	}
	
}
