/*
 * Keeps SDK debug records in a SQLite table named debugData. Each item is one row holding a type,
 * a save time, and key and value stored as JSON text. The in-memory count tracks the row count and
 * drives trimming, and every insert or delete adjusts it. createTable must run on a new database,
 * and initialize must run before saves so that count starts from the real number of rows. Reads go
 * through readItems, which turns cursor rows back into DebugItem objects in the order the query
 * returns them.
 */
package com.gallevo.sdk.detection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugDataStore {

    private static final String CREATE_TABLE_SQL = String.format(Locale.US, "CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
            "debugData", "type", "timestamp", "key", "value");

    private static final String SELECT_ALL_SQL = String.format(Locale.US,
            "SELECT %s, %s, %s, %s FROM %s ORDER BY %s ASC",
            "type", "key", "value", "timestamp", "debugData", "timestamp");

    /**
     * Finds rows whose value text is longer than 900000. initialize logs these rows with their
     * value_length and then deletes them using the same length test.
     */
    private static final String BIG_VALUE_SQL = String.format(Locale.US,
            "SELECT %s, %s, length(%s) AS %s FROM %s WHERE length(%s) > %d ORDER BY %s ASC",
            "type", "timestamp", "value", "value_length", "debugData", "value", 900000, "timestamp");

    private final SQLiteDatabase database;
    /**
     * Package-visible running total of rows; it stays zero until initialize sets it.
     */
    int count;

    DebugDataStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns an empty list for a null cursor. Rows whose key or value is not valid JSON are
     * logged and skipped. A SQLiteBlobTooBigException ends reading early but keeps the items
     * collected so far. The cursor is not closed here; the callers close it.
     */
    private List<DebugItem> readItems(Cursor cursor) {
        List<DebugItem> result = new ArrayList<>(0);
        if (cursor != null) {
            try {
                result = new ArrayList<>(cursor.getCount());
                for (boolean hasEntry = cursor.moveToFirst(); hasEntry; hasEntry = cursor.moveToNext()) {
                    String key = cursor.getString(SdkHelper.getColumnIndexOrThrow(cursor, "key"));
                    String value = cursor.getString(SdkHelper.getColumnIndexOrThrow(cursor, "value"));
                    String type = cursor.getString(SdkHelper.getColumnIndexOrThrow(cursor, "type"));
                    long timestamp = cursor.getLong(SdkHelper.getColumnIndexOrThrow(cursor, "timestamp"));
                    DebugItem debugItem;
                    try {
                        debugItem = new DebugItem(type, new JSONObject(key), new JSONObject(value), timestamp);
                    } catch (JSONException e) {
                        Logger.d("DebugDataStore", "getItemsFromCursor", "Unable to parse entry from debug database: %s", e.getMessage());
                        continue;
                    }
                    result.add(debugItem);
                }
            } catch (SQLiteBlobTooBigException e) {
                Logger.e("DebugDataStore", "getItemsFromCursor", e, "Unable to read entry from debug data store");
            }
        }
        return result;
    }

    /**
     * Once count reaches 400, deletes every row stamped at or before the 200th oldest parsable
     * item. For example, 400 rows with distinct timestamps leave 200. Rows that share the 200th
     * timestamp are deleted too, so fewer may remain.
     */
    private void trimToLimit() {
        if (count >= 400) {
            List<DebugItem> debugItems = getAll();
            if (debugItems.size() >= 200) {
                deleteBefore(debugItems.get(199).getTimestamp());
            }
        }
    }

    void initialize() {
        // Count number of items in table
        Cursor countCursor = database.rawQuery("SELECT COUNT(*) FROM " + "debugData", null);
        int result = 0;
        if (countCursor != null) {
            countCursor.moveToFirst();
            result = countCursor.getInt(0);
            countCursor.close();
        }
        count = result;
        // Log and delete big value entries
        try (Cursor largeCursor = database.rawQuery(DebugDataStore.BIG_VALUE_SQL, null)) {
            boolean hasEntry = largeCursor.moveToFirst();
            int size = largeCursor.getCount();
            if (size != 0) {
                Logger.d("DebugDataStore", "logAndDeleteBigValueEntries", String.format(Locale.US,
                        "%d entries with big value JSON found, deleting them.", size));
            }
            while (hasEntry) {
                Logger.d("DebugDataStore", "logAndDeleteBigValueEntries", "%s=%s, %s=%d, %s=%d",
                        "type", largeCursor.getString(SdkHelper.getColumnIndexOrThrow(largeCursor, "type")),
                        "timestamp", largeCursor.getLong(SdkHelper.getColumnIndexOrThrow(largeCursor, "timestamp")),
                        "value_length", largeCursor.getInt(SdkHelper.getColumnIndexOrThrow(largeCursor, "value_length")));
                hasEntry = largeCursor.moveToNext();
            }
        }
        // The deleted rows are subtracted from count before trimming, so trimToLimit sees the
        // total after cleanup.
        int deletedCount = database.delete("debugData", String.format(Locale.US, "length(%s) > %d", "value", 900000), null);
        // Update count
        count -= deletedCount;
        // Trim to limit
        trimToLimit();
    }

    public void deleteBefore(long timestamp) {
        // The bound is inclusive: a row whose timestamp equals the argument is deleted as well.
        // count drops by the number of rows SQLite reports as deleted.
        count -= database.delete("debugData", "timestamp <= " + timestamp, null);
    }

    public void save(DebugItem debugItem) {
        // Size is measured in UTF-8 bytes of the serialized value JSON. A value at or over 900000
        // bytes is logged and not stored, and count is left unchanged.
        boolean isTooBig = debugItem.getValue().getBytes(StandardCharsets.UTF_8).length >= 900000;
        if (isTooBig) {
            Logger.d("DebugDataStore", "save", String.format(Locale.US, "Value JSON of Item " +
                    "type %s is too big, skipping save", debugItem.getType()));
        } else {
            // The stored timestamp is the save time from Clock.now(), not the item's own
            // timestamp, which is -1 for items built through the public constructor.
            long now = Clock.now();
            ContentValues contentValues = new ContentValues();
            contentValues.put("type", debugItem.getType());
            contentValues.put("timestamp", now);
            contentValues.put("key", debugItem.getKey());
            contentValues.put("value", debugItem.getValue());
            database.insert("debugData", null, contentValues);
            count++;
            trimToLimit();
        }
    }

    void createTable() {
        database.execSQL(CREATE_TABLE_SQL);
    }

    public List<DebugItem> getAll() {
        try (Cursor cursor = database.rawQuery(SELECT_ALL_SQL, null)) {
            return readItems(cursor);
        }
    }

    /**
     * Returns the newest SdkDiagnostic row whose key text contains "diagnosticType":0. The match
     * uses LIKE against the compact form that JSONObject.toString writes. Returns null when no row
     * matches or the row found fails to parse.
     */
    public DebugDataStore.DebugItem getLatestDiagnostic() {
        try (Cursor cursor = database.query(false, "debugData",
                new String[]{"type", "key", "value", "timestamp"},
                "type=? AND key LIKE ?",
                new String[]{"SdkDiagnostic", "%\"diagnosticType\":" + String.valueOf(0) + "%"},
                null, null, "timestamp desc", "1")) {
            List<DebugItem> items = readItems(cursor);
            if (!items.isEmpty()) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * A typed record whose key and value are JSON objects; getKey and getValue serialize them on
     * every call.
     */
    public static class DebugItem {
        private String type;
        private JSONObject keyJson;
        private JSONObject valueJson;
        private long timestamp;

        /**
         * Items built here carry timestamp -1. Only rows read back from the table get a real
         * timestamp, through the private constructor.
         */
        public DebugItem(String type, JSONObject key, JSONObject value) {
            this(type, key, value, -1);
        }

        private DebugItem(String type, JSONObject key, JSONObject value, long timestamp) {
            this.type = type;
            this.keyJson = key;
            this.valueJson = value;
            this.timestamp = timestamp;
        }

        public JSONObject getKeyJson() {
            return keyJson;
        }

        public String getKey() {
            return keyJson.toString();
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getType() {
            return type;
        }

        public JSONObject getValueJson() {
            return valueJson;
        }

        public String getValue() {
            return valueJson.toString();
        }
    }
}
