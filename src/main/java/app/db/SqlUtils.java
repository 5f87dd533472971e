/*
 * Runs SQLite delete, insert, query, raw query and update calls while holding the shared static
 * lock, and picks the database from the table name through DatabaseManager. Methods that take only
 * a table name look the database up first, while the insert and update overloads take a database
 * the caller has already resolved. When no database is found, the methods react differently:
 * delete and updateSafe return 0, rawQuery returns null, the query methods throw SQLiteException,
 * and insertOrThrow throws FileNotFoundException, which insertSafe turns into 0. Cursors are
 * handed back after the lock is released, so reading them is not serialized by it.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.FileNotFoundException;

import app.LogHolder;

public abstract class SqlUtils {
    /**
     * Single monitor shared by every method here, so only one of these statements runs at a time
     * across all databases; it is public, so other code can hold it as well.
     */
    public static final Object lock = new Object();

    /**
     * Returns the number of rows deleted, or 0 without touching any database when none is
     * registered for the table.
     */
    public static int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(table);
        if (databaseForObject == null) {
            return 0;
        }
        int delete;
        synchronized (lock) {
            delete = databaseForObject.delete(table, whereClause, whereArgs);
        }
        return delete;
    }

    // Returns the word following "from" in a select statement, or the default table name.
    private static String getTableName(String sql) {
        // Splitting on single spaces leaves empty tokens wherever spaces repeat, and the loop
        // skips them; e.g. "select * from  notes" splits into select, *, from, "", notes, and
        // notes is returned.
        String[] split = sql.trim().split(" ");
        if (split[0].equalsIgnoreCase("select")) {
            int i = 0;
            Object obj = null;
            int length = split.length;
            int i2 = 0;
            while (i2 < length) {
                String word = split[i2];
                if (word.length() != 0) {
                    if (obj != null) {
                        return word;
                    }
                    // Only a "from" that is not the last token sets the flag, so a statement
                    // ending in "from", or without it, falls back to "objectstore".
                    if (word.equalsIgnoreCase("from") && i < split.length - 1) {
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

    /**
     * Returns the row id from SQLiteDatabase.insert, which reports -1 when the insert fails; the
     * caller supplies the database.
     */
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long rowId;
        synchronized (lock) {
            rowId = db.insert(table, nullColumnHack, values);
        }
        return rowId;
    }

    /**
     * Yields 0 both when the manager is uninitialized and when no database matches the table,
     * while a failed insert still yields -1.
     */
    public static long insertSafe(String table, String nullColumnHack, ContentValues contentValues) {
        try {
            return insertOrThrow(table, nullColumnHack, contentValues);
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    public static long insertOrThrow(String table, String nullColumnHack, ContentValues contentValues) throws FileNotFoundException {
        // The initialization check comes first; only after it passes is the table's database
        // looked up.
        if (!DatabaseManager.isInitialized()) {
            throw new FileNotFoundException("Database not initialized");
        }
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(table);
        if (databaseForObject == null) {
            throw new FileNotFoundException("Database not found");
        }
        return insert(databaseForObject, table, nullColumnHack, contentValues);
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return queryFull(table, columns, selection, selectionArgs, groupBy, having, orderBy, "");
    }

    /**
     * Unlike delete and updateSafe, a missing database throws SQLiteException here instead of
     * returning a default.
     */
    public static Cursor queryFull(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(table);
        if (databaseForObject == null) {
            throw new SQLiteException("Database not found");
        }
        Cursor query;
        synchronized (lock) {
            query = databaseForObject.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        return query;
    }

    /**
     * Same lookup and locking as queryFull, with the distinct flag passed through so the query can
     * return only distinct rows.
     */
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

    /**
     * Returns the affected row count; the caller supplies the database.
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        int update;
        synchronized (lock) {
            update = db.update(table, values, whereClause, whereArgs);
        }
        return update;
    }

    /**
     * Returns 0 when no database is registered for the table, matching delete; otherwise returns
     * the row count from update.
     */
    public static int updateSafe(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        SQLiteDatabase databaseForObject = DatabaseManager.getInstance().getDatabaseForObject(table);
        if (databaseForObject == null) {
            return 0;
        }
        return update(databaseForObject, table, contentValues, whereClause, whereArgs);
    }
}
