/*
 * Merges the per-user data of several source databases into one target database, then switches the
 * app to that target. migrate is the single entry point: it runs each table's merge step in a
 * fixed order, and each step reads rows from every source into string maps. Duplicates are
 * resolved per table, and the rows are written into the target through insertRow. Object values
 * too large for a cursor window are read in pieces with substr. The merge changes the sources as
 * well: empty object types are rewritten, sync times are stored in each source, and the source's
 * schema tables are dropped at the end.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;

import app.LogHolder;
import app.db.DatabaseManager;
import app.db.ManagedDatabase;
import app.db.SqlUtils;
import app.form.ContentStore;
import app.model.ObjectModel;
import app.util.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import schema.UserSchema;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Merges the tables of the source databases into the target database. */
public class DatabaseMerger {
    /**
     * Prefix for log messages from queryRowChunked and readLargeObjectValue; assigned "h" in the
     * static block.
     */
    private static final String TAG;
    /**
     * Target database that every merged row is inserted into.
     */
    private ManagedDatabase helper;
    /**
     * Databases whose rows are merged; migrate and readSubscriptions use the first entry, so the
     * list must not be empty.
     */
    private List<ManagedDatabase> sources;

    static {
        TAG = "h";
    }

    public DatabaseMerger(ManagedDatabase managedDatabase, List<ManagedDatabase> list) {
        this.helper = managedDatabase;
        this.sources = list;
    }

    /**
     * Copies relations into the target's userobjectrelation table, skipping any whose four key
     * columns already match a target row. The lookup selects the column names of the target's
     * objectrelation table. Each cursor is closed before the next loop pass; the finally block
     * only covers the last one if a query throws.
     */
    private void insertObjectRelations(List<Map<String, String>> list) {
        Cursor cursor = null;
        try {
            String[] columnNames = getColumnNames(this.helper, "objectrelation");
            for (Map<String, String> relation : list) {
                ContentValues contentValues = new ContentValues();
                for (String key : relation.keySet()) {
                    contentValues.put(key, relation.get(key));
                }
                // The four values form the identity of a relation, so the same link coming from
                // two sources is inserted once.
                String[] selectionArgs = {relation.get("object_id"), relation.get("object_type"),
                        relation.get("relation_object_id"), relation.get("relation_object_type")};
                cursor = this.helper.getDatabase().query("userobjectrelation", columnNames,
                        "object_id = ? AND object_type = ?  AND relation_object_id = ? AND relation_object_type = ?",
                        selectionArgs, null, null, null);
                boolean exists = cursor != null && cursor.moveToFirst();
                if (cursor != null) {
                    cursor.close();
                }
                // relations already present in the target are skipped
                if (exists) {
                    continue;
                }
                this.helper.getDatabase().insert("userobjectrelation", null, contentValues);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the autoincrement counter for the table in SQLITE_SEQUENCE. The update is sent through
     * rawQuery, and when the returned cursor has no first row a new sequence row is inserted
     * instead. Any error is only printed.
     */
    private void updateSequence(int seq, String table) {
        try {
            String sql = "UPDATE SQLITE_SEQUENCE SET seq = " + seq + " WHERE name = ?";
            Cursor cursorRawQuery = this.helper.getDatabase().rawQuery(sql, new String[]{table});
            if (cursorRawQuery == null || !cursorRawQuery.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("seq", Integer.valueOf(seq));
                contentValues.put("name", table);
                this.helper.getDatabase().insert("SQLITE_SEQUENCE", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the given database's metasyncsettings table, not into the target;
     * mergeSyncSettings passes each source here.
     */
    private void insertSyncTime(ManagedDatabase managedDatabase, String syncTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cron_last_sync_time", syncTime);
        managedDatabase.getDatabase().insert("metasyncsettings", null, contentValues);
    }

    /**
     * Adds the object unless an object with the same id and type is already in the list.
     * The current user object of the chosen group is added in any case.
     */
    private void addIfNotCurrentUserGroup(List<Map<String, String>> list, Map<String, String> map) throws JSONException {
        // A row whose id or type is null never counts as a duplicate, so it is always added.
        String objectId = map.get("object_id");
        String objectType = map.get("object_type");
        boolean duplicate = false;
        for (Map<String, String> existing : list) {
            String existingId = existing.get("object_id");
            String existingType = existing.get("object_type");
            if (objectType != null && objectId != null && objectId.equals(existingId) && objectType.equals(existingType)) {
                duplicate = true;
                break;
            }
        }
        boolean chosenGroupUser = false;
        // The type match ignores case, so "CurrentUser" is treated like "currentuser".
        if (objectType != null && objectType.equalsIgnoreCase("currentuser")) {
            // The group is read from app preferences at each call, so every currentuser row is
            // checked against the same chosenDbGroup value.
            String chosenGroup = LogHolder.getLogger().getPreferences().getString("chosenDbGroup");
            // The object_value of a currentuser row should be JSON with a groups array. Otherwise
            // the row is treated as not being in the chosen group.
            try {
                JSONArray groups = new JSONObject(map.get("object_value")).getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) {
                    if (groups.getString(i).equals(chosenGroup)) {
                        chosenGroupUser = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A currentuser row in the chosen group is added even after an earlier row with the same
        // id and type; every other row is added only once, and the first source keeps it.
        if (chosenGroupUser || !duplicate) {
            list.add(map);
        }
    }

    /**
     * Renumbers file rows from 1 and inserts them into the target's fileexpirytable. It then
     * stores the next number as the filedownload sequence. Example: statuses "2", "1", null give
     * file_id 1, then 2 on the skipped "1" row, then 2 on the null row. Two rows are inserted and
     * the sequence gets 3.
     */
    private void assignFileIds(List<Map<String, String>> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        int fileId = 1;
        for (Map<String, String> row : list) {
            // Rows with no objectid are left out and do not use up a number.
            if (row.get("objectid") == null) {
                continue;
            }
            row.put("file_id", String.valueOf(fileId));
            // The source row id is dropped so the target assigns its own and ids from different
            // sources cannot clash.
            row.remove("id");
            String status = row.get("status");
            // Only rows with status "2" or no status are inserted. The map of a skipped row
            // already has its file_id set, but the counter does not advance.
            if (status != null && !status.equals("2")) {
                continue;
            }
            rows.add(row);
            fileId++;
        }
        insertAll(rows, "fileexpirytable");
        updateSequence(fileId, "filedownload");
    }

    /**
     * Collects fileexpirytable rows from every source in list order and hands them to
     * assignFileIds; any failure is printed and ends this step.
     */
    private void mergeFileExpiry() {
        try {
            new ArrayList();
            List<Map<String, String>> rows = new ArrayList<>();
            for (ManagedDatabase managedDatabase : this.sources) {
                rows.addAll(queryRows(managedDatabase, "fileexpirytable", null));
            }
            assignFileIds(rows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts notifications with one row per object_id, keeping the first seen in source order. A
     * row with a null object_id throws inside the loop. The catch then ends this step before
     * anything is inserted.
     */
    private void mergeNotifications() {
        try {
            List<Map<String, String>> notifications = new ArrayList<>();
            for (ManagedDatabase managedDatabase : this.sources) {
                for (Map<String, String> map : readNotifications(managedDatabase)) {
                    String objectId = map.get("object_id");
                    boolean found = false;
                    for (Map<String, String> existing : notifications) {
                        if (objectId.equals(existing.get("object_id"))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        notifications.add(map);
                    }
                }
            }
            insertAll(notifications, "usernotification");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers relations from each source whose related type is one of the schema store names, then
     * inserts the new ones into the target.
     */
    private void mergeObjectRelations() {
        try {
            List<String> storeNames = UserSchema.getStoreNames();
            List<Map<String, String>> relations = new ArrayList<>();
            for (ManagedDatabase managedDatabase : this.sources) {
                relations.addAll(readRelations(managedDatabase, storeNames));
            }
            insertObjectRelations(relations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the object store of each source and inserts the deduplicated rows into
     * userobjectstore. Before reading, it fills empty object types with the default type in the
     * source itself. The relation table is rewritten too, so mergeObjectRelations, run after this
     * in migrate, sees the same types.
     */
    private void mergeObjectStore() {
        try {
            List<String> storeNames = UserSchema.getStoreNames();
            List<Map<String, String>> objects = new ArrayList<>();
            for (ManagedDatabase managedDatabase : this.sources) {
                ContentValues contentValues = new ContentValues();
                String defaultType = ObjectModel.Type.DEFAULT_TYPE;
                contentValues.put("object_type", defaultType);
                // The update changes the source database, not the target, and applies to both
                // objectstore and objectrelation.
                managedDatabase.getDatabase().update("objectstore", contentValues, "object_type = ''", new String[0]);
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("relation_object_type", defaultType);
                managedDatabase.getDatabase().update("objectrelation", contentValues2, "relation_object_type = ''", new String[0]);
                for (Map<String, String> map : readObjectStore(managedDatabase, storeNames)) {
                    addIfNotCurrentUserGroup(objects, map);
                }
            }
            insertAll(objects, "userobjectstore");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one product_expiry row into the target settings table. The value comes from the last
     * source whose settings table has a row, or an empty string when none has. Only the first
     * settings row of each source is read.
     */
    private void mergeProductExpiry() {
        Cursor cursor = null;
        try {
            String productExpiry = "";
            for (ManagedDatabase managedDatabase : this.sources) {
                cursor = managedDatabase.getDatabase().query("settings", new String[]{"product_expiry"}, "1=1",
                        new String[0], null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    productExpiry = cursor.getString(0);
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("product_expiry", productExpiry);
            this.helper.getDatabase().insert("settings", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Saves each source's settings key and algo as a JSON string under the source's base name. The
     * call uses the "enc_key" and "content" arguments. A failure is logged and stops the remaining
     * sources.
     */
    private void copySdCardKeys() {
        try {
            for (ManagedDatabase managedDatabase : this.sources) {
                Map<String, String> settingsKeys = readSettingsKeys(managedDatabase);
                JSONObject jSONObject = new JSONObject();
                for (String key : settingsKeys.keySet()) {
                    jSONObject.put(key, settingsKeys.get(key));
                }
                ContentStore.saveContent("enc_key", managedDatabase.getBaseName(), "content", jSONObject.toString(), false, "");
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logDebug(" copySdCardKeys " + e.getMessage());
        }
    }

    /**
     * Combines the sync settings of all sources into one target syncsettings row. For each time
     * column it keeps the earliest non-zero time; uid comes from the last source that has a
     * settings row. cron_last_sync_time is not merged but written into each source's own
     * metasyncsettings table.
     */
    private void mergeSyncSettings() {
        try {
            Map<String, String> merged = new HashMap<>();
            for (ManagedDatabase managedDatabase : this.sources) {
                Map<String, String> syncSettings = readSyncSettings(managedDatabase);
                for (String key : syncSettings.keySet()) {
                    // Each source replaces uid, so the last source with a row decides it.
                    if (key.equals("uid")) {
                        merged.put(key, syncSettings.get("uid"));
                        continue;
                    }
                    if (key.equals("cron_last_sync_time")) {
                        continue;
                    }
                    String value = syncSettings.get(key);
                    long syncTime;
                    // An empty or null time counts as 0; a value that is not a number throws and
                    // ends the whole step before the insert.
                    if (value != null && value.length() > 0) {
                        syncTime = Long.parseLong(value);
                    } else {
                        syncTime = 0L;
                    }
                    // keep the earliest non-zero sync time
                    if (merged.containsKey(key)) {
                        String mergedValue = merged.get(key);
                        long mergedTime;
                        if (mergedValue != null && mergedValue.length() > 0) {
                            mergedTime = Long.parseLong(mergedValue);
                        } else {
                            mergedTime = 0L;
                        }
                        // Keeps an earlier real time when the current source has none, so 0 never
                        // replaces a real time.
                        if (syncTime == 0L && mergedTime > 0L) {
                            syncTime = mergedTime;
                        }
                        if (mergedTime > 0L && mergedTime < syncTime) {
                            syncTime = mergedTime;
                        }
                    }
                    merged.put(key, String.valueOf(syncTime));
                }
                insertSyncTime(managedDatabase, syncSettings.get("cron_last_sync_time"));
            }
            List<Map<String, String>> rows = new ArrayList<>();
            // The merged map becomes a single row; if no source had a settings row, an empty row
            // is inserted.
            rows.add(merged);
            insertAll(rows, "syncsettings");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies subscriptions from the first source only; the other sources' subscriptions are not
     * read.
     */
    private void mergeSubscriptions() {
        try {
            insertAll(readSubscriptions(), "usersubscription");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one view history row per resource_id, with later sources overwriting earlier ones.
     * Rows with no resource_id are dropped. The row id is removed so the target assigns a new one.
     * Insert order follows the HashMap, not the source order. Unlike the other steps, an error
     * here is not caught and ends migrate.
     */
    private void mergeVideoHistory() {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, Map<String, String>> byResource = new HashMap<>();
        for (ManagedDatabase managedDatabase : this.sources) {
            for (Map<String, String> row : queryRows(managedDatabase, "videoviewhistory", null)) {
                String resourceId = row.get("resource_id");
                if (resourceId != null && resourceId.length() != 0) {
                    row.remove("id");
                    byResource.put(resourceId, row);
                }
            }
        }
        for (String resourceId : byResource.keySet()) {
            rows.add(byResource.get(resourceId));
        }
        insertAll(rows, "videoviewhistory");
    }

    /**
     * Drops every schema table except log, plus testseries, from each source. Each drop is tried
     * on its own, so a missing table is printed and the rest still go. It must run after all merge
     * steps, since they read these tables.
     */
    private void dropTables() {
        for (ManagedDatabase managedDatabase : this.sources) {
            for (String tableName : UserSchema.getTableNames()) {
                if (tableName.equals("log")) {
                    continue;
                }
                try {
                    managedDatabase.getDatabase().execSQL("DROP TABLE " + tableName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                managedDatabase.getDatabase().execSQL("DROP TABLE testseries");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private String[] getColumnNames(ManagedDatabase managedDatabase, String table) {
        Cursor cursor = null;
        try {
            List<String> names = new ArrayList<>();
            cursor = managedDatabase.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", new String[0]);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    names.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            String[] columnNames = new String[names.size()];
            names.toArray(columnNames);
            return columnNames;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps each value in single quotes and joins them with commas for an IN list: ["a","b"] gives
     * "'a','b'". An empty list makes substring(0, -1) throw, so queryRows and readObjectStore
     * check the size first. readRelations relies on its catch.
     */
    private String joinQuoted(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            sb.append("'");
            sb.append(str);
            sb.append("'");
            sb.append(",");
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Reads every column of the table as strings, one map per row. A non-empty type list limits
     * rows to those types and sorts them by object_id; otherwise it reads all rows unsorted. A row
     * too large for the cursor window is rebuilt through queryRowChunked.
     */
    private List<Map<String, String>> queryRows(ManagedDatabase managedDatabase, String table, List<String> objectTypes) {
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selection = "1=1";
            String[] selectionArgs = new String[0];
            String orderBy;
            // Sorting by object_id only when types are given keeps the cursor position in step
            // with the object_id order that queryRowChunked uses.
            if (objectTypes != null && objectTypes.size() > 0) {
                selection = "object_type in (" + joinQuoted(objectTypes) + ")";
                orderBy = "object_id";
            } else {
                orderBy = "";
            }
            String[] columnNames = getColumnNames(managedDatabase, table);
            cursor = managedDatabase.getDatabase().query(table, columnNames, selection, selectionArgs, null, null, orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                boolean hasNext;
                do {
                    try {
                        Map<String, String> row = new HashMap<>();
                        for (int i = 0; i < columnNames.length; i++) {
                            row.put(columnNames[i], cursor.getString(i));
                        }
                        rows.add(row);
                        hasNext = cursor.moveToNext();
                    } catch (SQLiteBlobTooBigException e) {
                        e.printStackTrace();
                        // the row is too big for the cursor window, read it in chunks instead
                        int position = cursor.getPosition();
                        Map<String, String> row = new HashMap<>();
                        try {
                            JSONObject chunkedRow = queryRowChunked(managedDatabase, columnNames, selection, selectionArgs, position);
                            Iterator<String> keys = chunkedRow.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                row.put(key, chunkedRow.getString(key));
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // The map is added even if the chunked read failed, so the row count still
                        // matches the cursor; such a row is an empty map.
                        rows.add(row);
                        hasNext = cursor.moveToPosition(position + 1);
                    }
                } while (hasNext);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Reads the object store row at the given offset, fetching its object value in chunks.
     * Returns null if the row cannot be read.
     */
    public static JSONObject queryRowChunked(ManagedDatabase managedDatabase, String[] columns, String selection, String[] selectionArgs, int offset) {
        // The query reads every column except object_value and skips to the row at the offset. Its
        // non-null values then form a WHERE clause to fetch the value through
        // readLargeObjectValue. The value must parse as a JSON object and is stored as a nested
        // object, not a string. Any error is logged and gives null.
        JSONObject result = new JSONObject();
        int count = columns.length - 1;
        String[] plainColumns = new String[count];
        Cursor cursor = null;
        try {
            int index = 0;
            for (String column : columns) {
                if (!column.equals("object_value")) {
                    plainColumns[index] = column;
                    index++;
                }
            }
            cursor = managedDatabase.getDatabase().query("objectstore", plainColumns, selection, selectionArgs, null, null, "object_id");
            // moveToFirst puts the cursor at 0, so the relative move lands on the row at the
            // offset; an offset past the end returns null.
            if (cursor == null || !cursor.moveToFirst() || !cursor.move(offset)) {
                return null;
            }
            cursor.getString(0);
            cursor.getString(1);
            cursor.getString(2);
            cursor.getString(3);
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<>();
            // Example: a row with object_id "7", object_type "note" and a null column gives
            // "object_id = ? AND object_type = ? AND " with args ["7", "note"]; the trailing " AND
            // " is cut off below.
            for (int i = 0; i < count; i++) {
                if (cursor.getString(i) != null) {
                    sb.append(plainColumns[i]);
                    sb.append(" = ?");
                    args.add(cursor.getString(i));
                    sb.append(" AND ");
                }
            }
            String where = sb.toString();
            String rowSelection = where.endsWith(" AND ") ? where.substring(0, where.length() - 5) : where;
            String[] rowArgs = new String[args.size()];
            args.toArray(rowArgs);
            sb.delete(sb.length() - 5, sb.length());
            JSONObject objectValue = new JSONObject(readLargeObjectValue(managedDatabase, rowSelection, rowArgs));
            for (int i = 0; i < count; i++) {
                result.put(plainColumns[i], cursor.getString(i));
            }
            result.put("object_value", objectValue);
            return result;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + "\n getQuizResult = " + e.getLocalizedMessage());
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /** Reads a large object value piece by piece with substr. */
    private static String readLargeObjectValue(ManagedDatabase managedDatabase, String selection, String[] selectionArgs) {
        // Gets the value's length first, then fetches it with substr in pieces of 1000000
        // characters that are appended in order. An error is logged and returns whatever was read
        // so far; no matching row gives an empty string.
        StringBuilder sb = new StringBuilder();
        Cursor cursor = null;
        try {
            String lengthQuery = String.format("Select length(object_value) from %s where %s", "objectstore", selection);
            cursor = managedDatabase.getDatabase().rawQuery(lengthQuery, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                // The length is for the first matching row; if the selection matches several rows,
                // each piece is read from the first one as well.
                int length = Integer.parseInt(cursor.getString(0));
                // The substr positions are bound before the caller's args, so the selection's
                // placeholders follow them.
                String chunkQuery = String.format("Select substr(object_value, ?, ?) from %s where %s ", "objectstore", selection);
                int end = 0;
                do {
                    int start = end;
                    // Example: length 2500000 reads substr(1, 1000000), then substr(1000001,
                    // 1000000), then the last branch gives end 2500001 and substr(2000001,
                    // 500001), which returns the remaining 500000 characters.
                    int next = 1000000 + end;
                    if (length > next) {
                        end = next;
                    } else {
                        // A value of at most 1000000 characters is read in one pass. Example:
                        // length 10 gives substr(object_value, 1, 11), which returns all 10
                        // characters, and the loop ends because 10 is not greater than 11.
                        end = end + length - start + 1;
                    }
                    cursor = managedDatabase.getDatabase().rawQuery(chunkQuery,
                            (String[]) ArrayHelper.concat(new String[]{String.valueOf(start + 1), String.valueOf(end - start)}, selectionArgs));
                    // If a piece cannot be read, the loop stops and the pieces read so far are
                    // returned.
                    if (cursor == null || !cursor.moveToFirst()) {
                        break;
                    }
                    sb.append(cursor.getString(0));
                } while (length > end);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logDebug(TAG + " getLargeObjectValue " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return sb.toString();
    }

    /**
     * Reads every usernotification row of the source as a column-to-string map. A missing table or
     * other error is printed and gives an empty or partial list.
     */
    private List<Map<String, String>> readNotifications(ManagedDatabase managedDatabase) {
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] columnNames = getColumnNames(managedDatabase, "usernotification");
            cursor = managedDatabase.getDatabase().query("usernotification", columnNames, "1=1", new String[0], null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < columnNames.length; i++) {
                        row.put(columnNames[i], cursor.getString(i));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Reads the source's relations whose relation_object_type is in the given list. An empty list
     * makes joinQuoted throw; the catch then returns an empty list, so no relations are merged
     * from that source.
     */
    private List<Map<String, String>> readRelations(ManagedDatabase managedDatabase, List<String> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] columnNames = getColumnNames(managedDatabase, "objectrelation");
            String selection = "relation_object_type in (" + joinQuoted(list) + ")";
            cursor = managedDatabase.getDatabase().query("objectrelation", columnNames, selection, new String[0], null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < columnNames.length; i++) {
                        row.put(columnNames[i], cursor.getString(i));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Reads the object store of a source, optionally limited to the given types and then sorted by
     * object_id. The other columns come from one query, and object_value is read separately per
     * row. A single oversized value then falls back to the chunked read without losing the rest of
     * the rows.
     */
    private List<Map<String, String>> readObjectStore(ManagedDatabase managedDatabase, List<String> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[0];
            String selection;
            String orderBy;
            if (list != null && list.size() > 0) {
                selection = "object_type in (" + joinQuoted(list) + ")";
                orderBy = "object_id";
            } else {
                selection = "1=1";
                orderBy = "";
            }
            String[] columnNames = getColumnNames(managedDatabase, "objectstore");
            // The plain column array is one shorter than the column list; it assumes the table has
            // an object_value column.
            int count = columnNames.length - 1;
            String[] plainColumns = new String[count];
            int index = 0;
            for (String column : columnNames) {
                if (!column.equals("object_value")) {
                    plainColumns[index] = column;
                    index++;
                }
            }
            cursor = managedDatabase.getDatabase().query("objectstore", plainColumns, selection, selectionArgs, null, null, orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < count; i++) {
                        row.put(plainColumns[i], cursor.getString(i));
                    }
                    // Object id and type locate the row's value; if several rows share both, each
                    // gets the value of the first match.
                    String[] keyArgs = {row.get("object_id"), row.get("object_type")};
                    try {
                        row.put("object_value", readObjectValue(managedDatabase, "object_id = ? AND object_type = ? ", keyArgs));
                    } catch (SQLiteBlobTooBigException e) {
                        row.put("object_value", readLargeObjectValue(managedDatabase, "object_id = ? AND object_type = ? ", keyArgs));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Returns the object_value of the first row matching the selection, or null if none matches.
     * SQLiteBlobTooBigException from getString reaches the caller, which then reads in chunks.
     */
    private String readObjectValue(ManagedDatabase managedDatabase, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = managedDatabase.getDatabase().query("objectstore", new String[]{"object_value"}, selection, selectionArgs, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns key and algo from the first settings row, or an empty map when the table is empty; a
     * query error is not caught here.
     */
    private Map<String, String> readSettingsKeys(ManagedDatabase managedDatabase) {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            String[] columns = {"key", "algo"};
            cursor = managedDatabase.getDatabase().query("settings", columns, "1=1", new String[0], null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < 2; i++) {
                    map.put(columns[i], cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Reads all usersubscription rows from the first source. An empty source list throws, which
     * mergeSubscriptions catches.
     */
    private List<Map<String, String>> readSubscriptions() {
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            ManagedDatabase managedDatabase = this.sources.get(0);
            String[] columnNames = getColumnNames(managedDatabase, "usersubscription");
            cursor = managedDatabase.getDatabase().query("usersubscription", columnNames, "1=1", new String[0], null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 0; i < columnNames.length; i++) {
                        row.put(columnNames[i], cursor.getString(i));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Returns the seven sync columns from the first syncsettings row, or an empty map if there is
     * none. A missing table or column throws to mergeSyncSettings.
     */
    private Map<String, String> readSyncSettings(ManagedDatabase managedDatabase) {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            String[] columns = {"uid", "notification_last_sync_time", "quiz_last_sync_time", "subscription_last_sync_time", "scorm_last_sync_time", "deleted_quiz_last_sync_time", "cron_last_sync_time"};
            cursor = managedDatabase.getDatabase().query("syncsettings", columns, "1=1", new String[0], null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < 7; i++) {
                    map.put(columns[i], cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Inserts each map as a row, in list order.
     */
    private void insertAll(List<Map<String, String>> list, String table) {
        Iterator<Map<String, String>> it = list.iterator();
        while (it.hasNext()) {
            insertRow(it.next(), table);
        }
    }

    /**
     * Every key becomes a column with its string value; a key the target table lacks makes the
     * insert fail, which SQLiteDatabase.insert reports by returning -1 rather than throwing.
     */
    private void insertRow(Map<String, String> map, String table) {
        ContentValues contentValues = new ContentValues();
        for (String column : map.keySet()) {
            contentValues.put(column, map.get(column));
        }
        this.helper.getDatabase().insert(table, null, contentValues);
    }

    /**
     * Runs the merge steps, drops the source tables, and makes the first source's base name the
     * active database. mergeObjectStore must come before mergeObjectRelations, because it rewrites
     * the empty relation types that the relation merge filters on. dropTables must come after all
     * steps that read the sources. Each step except mergeVideoHistory catches its own errors, so
     * one failing step does not stop the others.
     */
    public void migrate() {
        mergeObjectStore();
        mergeObjectRelations();
        mergeSyncSettings();
        mergeProductExpiry();
        mergeSubscriptions();
        mergeNotifications();
        mergeVideoHistory();
        mergeFileExpiry();
        copySdCardKeys();
        dropTables();
        // Needs at least one source; an empty list throws here after the tables are dropped.
        String baseName = this.sources.get(0).getBaseName();
        // The active name is set both in the database manager and in preferences, so both report
        // the same database.
        DatabaseManager.getInstance().setActiveDbName(baseName);
        LogHolder.getLogger().getPreferences().setActiveDbName(baseName);
    }
}
