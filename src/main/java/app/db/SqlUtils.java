package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.FileNotFoundException;

import app.LogHolder;

public abstract class SqlUtils {
    public static final Object lock = new Object();

    public static int delete(String str, String str2, String[] strArr) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(str);
        if (databaseForObject == null) {
            return 0;
        }
        int delete;
        synchronized (lock) {
            delete = databaseForObject.delete(str, str2, strArr);
        }
        return delete;
    }

    // Returns the word following "from" in a select statement, or the default table name.
    private static String getTableName(String str) {
        String[] split = str.trim().split(" ");
        if (split[0].equalsIgnoreCase("select")) {
            int i = 0;
            Object obj = null;
            int length = split.length;
            int i2 = 0;
            while (i2 < length) {
                String str2 = split[i2];
                if (str2.length() != 0) {
                    if (obj != null) {
                        return str2;
                    }
                    if (str2.equalsIgnoreCase("from") && i < split.length - 1) {
                        obj = 1;
                    }
                }
                i2++;
                i++;
            }
            return "objectstore";
        }
        throw new SQLException("rawQuery is used to run a query other than select.");
    }

    public static long insert(SQLiteDatabase db, String s, String s2, ContentValues values) {
        long l;
        synchronized (lock) {
            l = db.insert(s, s2, values);
        }
        return l;
    }

    public static long insertSafe(String str, String str2, ContentValues contentValues) {
        try {
            return insertOrThrow(str, str2, contentValues);
        } catch (FileNotFoundException e10) {
            return 0;
        }
    }

    public static long insertOrThrow(String s, String s2, ContentValues contentValues) throws FileNotFoundException {
        if (!DatabaseManager.isInitialized()) {
            throw new FileNotFoundException("Database not initialized");
        }
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(s);
        if (databaseForObject == null) {
            throw new FileNotFoundException("Database not found");
        }
        return insert(databaseForObject, s, s2, contentValues);
    }

    public static Cursor query(String s, String[] strArr, String s2, String[] strArr2, String s3, String s4, String s5) {
        return queryFull(s, strArr, s2, strArr2, s3, s4, s5, "");
    }

    public static Cursor queryFull(String str, String[] strArr, String str2, String[] strArr2, String str3, String str4, String str5, String str6) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(str);
        if (databaseForObject == null) {
            throw new SQLiteException("Database not found");
        }
        Cursor query;
        synchronized (lock) {
            query = databaseForObject.query(str, strArr, str2, strArr2, str3, str4, str5, str6);
        }
        return query;
    }

    public static Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(table);
        if (databaseForObject == null) {
            throw new SQLiteException("Database not found");
        }
        Cursor query;
        synchronized (lock) {
            query = databaseForObject.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        return query;
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase database;
        String[] mSelectionArgs;

        if (sql.toLowerCase().startsWith("pragma")) {
            database = DatabaseManager.getInstance().getDatabase(selectionArgs[0]);
            mSelectionArgs = new String[0];
        } else {
            database = DatabaseManager.getInstance().getDatabaseForObject(getTableName(sql));
            mSelectionArgs = selectionArgs;
        }
        if (database == null) {
            return null;
        }
        synchronized (lock) {
            return database.rawQuery(sql, mSelectionArgs);
        }
    }

    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        int update;
        synchronized (lock) {
            update = db.update(table, values, whereClause, whereArgs);
        }
        return update;
    }

    public static int updateSafe(String str, ContentValues contentValues, String str2, String[] strArr) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(str);
        if (databaseForObject == null) {
            return 0;
        }
        return update(databaseForObject, str, contentValues, str2, strArr);
    }
}
