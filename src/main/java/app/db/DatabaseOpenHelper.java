/*
 * SQLiteOpenHelper that builds the schema for its DbType. USER_DB files get the user schema only
 * when they are created. META_DB files get the object schema on creation and again on every open,
 * so it also runs on content files that were unzipped or downloaded rather than created here.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.AppConfig;
import app.config.Constants.DbType;
import schema.ObjectSchema;
import schema.UserSchema;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private Context context;
	private DbType dbType;
	private AppConfig settings = AppConfig.getInstance();

	public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DbType
			dbType) {
		super(context, name, factory, version);
		this.context = context;
		this.dbType = dbType;
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		if (dbType == DbType.USER_DB) {
			UserSchema.createSchema(sqLiteDatabase);
		}

		if (dbType == DbType.META_DB) {
			ObjectSchema.createSchema(sqLiteDatabase);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase sqLiteDatabase) {
		super.onOpen(sqLiteDatabase);

		if (dbType == DbType.META_DB) {
			ObjectSchema.createSchema(sqLiteDatabase);
		}
	}

	/**
	 * Version changes run no migration; this callback does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
}
