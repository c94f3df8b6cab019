/*
 * Stores DataPoint records in SQLite by reflection. ensureTable builds or widens a table per class
 * on first use, insert turns each supported field into a column value, and query rebuilds objects
 * through a no-argument constructor and readColumn. create sets up one shared instance, which
 * getInstance and forDriver return, while forDriver with a Context can open another driver's store
 * beside it. Writes come in two kinds: insert appends rows, so equal timestamps pile up, while
 * replace first deletes the rows with the same timestamp. Flags and upload watermarks live as
 * integer rows in the metadata table through putLong and getLong, and table creation, inserts,
 * deletes and queries all run under the store's monitor.
 */
package com.gallevo.sdk.detection;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GallevoBluetoothDevice;
import com.gallevo.sdk.data.GeofenceBreach;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The per-driver SQLite store of the SDK ("com.gallevo.sdk.db." + driver id). Each DataPoint class
 * has its own table, named after the class, with one column per field (SdkHelper's
 * getDataPointFields) and rows ordered by timestamp. The debug data, the SDK callbacks and the
 * collision upload requests live in the same database, and a small key/value table keeps the
 * upload watermarks and the store's flags.
 * <p>
 * GPS, high frequency GPS, motion and phone tap points can also be handed on as local broadcasts
 * ("com.gallevo.sdk." + type, the point in DATA_POINT_EXTRA_KEY), which is how the trip manager
 * and the event detectors receive them.
 */
public class DataStore {

    private static final String TAG = "DataStore";

    /**
     * The driver id is appended to this prefix, so each driver gets a separate database file.
     */
    private static final String DATABASE_PREFIX = "com.gallevo.sdk.db.";

    /**
     * Created in onCreate. putLong and getLong read and write it, and booleans are kept there as 1
     * or 0.
     */
    private static final String METADATA_TABLE = "metadata";

    public enum SortOrder {
        ASC, DESC
    }

    /**
     * Set by create and cleared by resetInstance. A store opened by forDriver for another driver
     * is never put here.
     */
    private static DataStore instance;

    private final Context context;
    private final String driverId;
    private final SQLiteOpenHelper helper;
    private final DebugDataStore debugDataStore;
    private final SdkCallbackDataStore callbackStore;
    private final CollisionUploadRequestDataStore collisionRequestStore;
    /**
     * Names of the tables ensureTable has already set up in this store, so its CREATE and column
     * checks run once per class.
     */
    private final Set<String> tables = new HashSet<>();

    /**
     * While false (HIGH_POWER_READY_FOR_DRIVE), points are still broadcast but not stored.
     */
    private volatile boolean recordingEnabled = true;

    /**
     * Asking for the writable database here runs onCreate on first use, so the metadata, debug,
     * callback and collision tables exist before any other method of the store runs.
     */
    private DataStore(Context context, String driverId) {
        this.context = context.getApplicationContext();
        this.driverId = driverId;
        // Version 1 with an empty onUpgrade. Data class tables are not made here but by
        // ensureTable, which also adds columns for new fields.
        this.helper = new SQLiteOpenHelper(this.context, databaseNameForDriver(driverId), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // key is the primary key, which is what lets putLong replace a value on conflict.
                // value is INTEGER, so only numbers are kept.
                db.execSQL("CREATE TABLE " + METADATA_TABLE + " (key TEXT PRIMARY KEY, value INTEGER)");
                new DebugDataStore(db).createTable();
                new SdkCallbackDataStore(db).createTable();
                new CollisionUploadRequestDataStore(db).createTable();
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase database = helper.getWritableDatabase();
        this.debugDataStore = new DebugDataStore(database);
        this.debugDataStore.initialize();
        this.callbackStore = new SdkCallbackDataStore(database);
        this.collisionRequestStore = new CollisionUploadRequestDataStore(database);
    }

    /**
     * Opens the store of the set-up driver; getInstance returns it until resetInstance.
     */
    public static synchronized DataStore create(Context context, String driverId) {
        // Each call opens a new store and makes it the shared one.
        instance = new DataStore(context, driverId);
        return instance;
    }

    public static synchronized DataStore getInstance() {
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * The open store when it belongs to driverId, else null.
     */
    public static synchronized DataStore forDriver(String driverId) {
        // The match is by string equality of the driver id.
        return instance != null && instance.driverId.equals(driverId) ? instance : null;
    }

    /**
     * The store of any driver, opened if it is not the current one (the lame duck cleanup reads
     * the stores of earlier drivers).
     */
    public static synchronized DataStore forDriver(Context context, String driverId) {
        DataStore current = forDriver(driverId);
        // A store opened here is not saved in instance, so each call for another driver builds a
        // new DataStore.
        return current != null ? current : new DataStore(context, driverId);
    }

    public static String databaseNameForDriver(String driverId) {
        return DATABASE_PREFIX + driverId;
    }

    public static File getDatabaseDirectory(Context context, String driverId) {
        // Returns the path of the driver's database file as given by the Context.
        return context.getDatabasePath(databaseNameForDriver(driverId));
    }

    public String getDatabaseName() {
        return helper.getDatabaseName();
    }

    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper keeps the open connection, so after the first call this returns the
        // same database.
        return helper.getWritableDatabase();
    }

    public synchronized void close() {
        helper.close();
    }

    public DebugDataStore getDebugDataStore() {
        return debugDataStore;
    }

    public SdkCallbackDataStore getCallbackStore() {
        return callbackStore;
    }

    public CollisionUploadRequestDataStore getCollisionRequestStore() {
        return collisionRequestStore;
    }

    // Reading

    public <T extends DataPoint> ArrayList<T> getDataPoints(Class<? extends T> type, long start, long end, int limit) {
        // Defaults to ascending timestamp order.
        return getDataPoints(type, start, end, limit, SortOrder.ASC);
    }

    /**
     * The points of type with start <= timestamp <= end, at most limit of them (-1: all), in the
     * given timestamp order.
     */
    public synchronized <T extends DataPoint> ArrayList<T> getDataPoints(Class<? extends T> type, long start, long end,
                                                                         int limit, SortOrder order) {
        // Both bounds are inclusive. For example, start 100 and end 200 also return points stamped
        // exactly 100 and 200.
        return query(type, "timestamp >= ? AND timestamp <= ?",
                new String[]{String.valueOf(start), String.valueOf(end)}, limit, order);
    }

    /**
     * The first point of type stamped exactly timestamp, or null.
     */
    public <T extends DataPoint> T findByTimestamp(Class<T> type, long timestamp) {
        // Ties are broken by rowid ascending, so of several rows with that timestamp the earliest
        // inserted is returned.
        ArrayList<T> points = getDataPoints(type, timestamp, timestamp, 1);
        return points.isEmpty() ? null : points.get(0);
    }

    /**
     * GPS points between start and end whose horizontal accuracy is at most maxAccuracy.
     */
    public synchronized ArrayList<GPS> queryGps(long start, long end, int limit, int maxAccuracy) {
        // Rows with a NULL accuracy do not match. For example, maxAccuracy 20 keeps a point with
        // accuracy 15 and drops one with 35.
        return query(GPS.class, "timestamp >= ? AND timestamp <= ? AND horizontalAccuracy <= ?",
                new String[]{String.valueOf(start), String.valueOf(end), String.valueOf(maxAccuracy)},
                limit, SortOrder.ASC);
    }

    /**
     * Events between start and end; with prodOnly, only those of production detectors.
     */
    public synchronized ArrayList<Event> getEvents(long start, long end, int limit, boolean prodOnly) {
        // insert stores true as 1, which is what the prod = 1 clause matches.
        return query(Event.class, "timestamp >= ? AND timestamp <= ?" + (prodOnly ? " AND prod = 1" : ""),
                new String[]{String.valueOf(start), String.valueOf(end)}, limit, SortOrder.ASC);
    }

    public synchronized ArrayList<Event> getEventsOfType(long start, long end, EventType eventType, int limit) {
        // Event types are matched by enum name, the form insert stores them in.
        return query(Event.class, "timestamp >= ? AND timestamp <= ? AND eventType = ?",
                new String[]{String.valueOf(start), String.valueOf(end), eventType.name()}, limit, SortOrder.ASC);
    }

    /**
     * Per data type, the upload watermark and the newest stored timestamp.
     */
    public synchronized ClientSnapshot getClientSnapshot() {
        ClientSnapshot snapshot = new ClientSnapshot();
        snapshot.timestamp = Clock.now();
        for (Class<? extends DataPoint> type : DataTypeMapper.getDataClasses()) {
            SdkDataType dataType = DataTypeMapper.toDataType(type);
            if (dataType == null) {
                continue;
            }
            // A type with no watermark row reads as 0.
            snapshot.uploadWatermarks.put(dataType, getLong("watermark_" + dataType.name(), 0L));
            // Checking the table creates it if absent, so every mapped type gets a table here.
            if (ensureTable(type)) {
                // GPS and high frequency GPS are one data type: the newest of both counts.
                try (Cursor cursor = getDatabase().rawQuery("SELECT MAX(timestamp) FROM " + tableName(type), null)) {
                    long newest = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                    // For example, if GPS holds 500 and HighFreqGps holds 700, both feed one data
                    // type and the larger value, 700, stays whichever class comes second.
                    snapshot.maxSavedTimestamps.put(dataType, Math.max(newest, snapshot.getMaxSavedTimestamp(dataType)));
                }
            }
        }
        return snapshot;
    }

    // Writing

    /**
     * Stores the point (unless recording is off) and, with broadcast, hands it on to the local
     * listeners of its type.
     */
    public void insertDataPoint(DataPoint point, boolean broadcast) {
        if (recordingEnabled) {
            insert(point);
        }
        if (broadcast) {
            String action = broadcastAction(point);
            // Types with no action are only stored.
            if (action != null) {
                // The point travels as an extra, so DataPoint must fit an Intent extra for this
                // call to compile.
                Intent intent = new Intent(action).putExtra("DATA_POINT_EXTRA_KEY", point);
                LocalBroadcaster.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public void saveEvent(Event event) {
        // Appends a row, so saving the same event twice gives two rows; upsertEvent avoids that.
        insert(event);
    }

    /**
     * Replaces the event of the same type and timestamp, if any.
     */
    public synchronized void upsertEvent(Event event) {
        if (ensureTable(Event.class)) {
            // The delete matches type and timestamp together, so an event of another type at the
            // same time stays.
            getDatabase().delete(tableName(Event.class), "timestamp = ? AND eventType = ?",
                    new String[]{String.valueOf(event.timestamp), event.eventType.name()});
        }
        insert(event);
    }

    /**
     * Saves the trip, replacing the one with the same start timestamp.
     */
    public void updateTrip(Trip trip) {
        // Keyed by start time, so a changed end time or state overwrites the earlier row rather
        // than adding one.
        replace(trip);
    }

    public void savePartialTrip(PartialTrip partialTrip) {
        replace(partialTrip);
    }

    public void saveTripInsight(TripInsight tripInsight) {
        replace(tripInsight);
    }

    public void saveSpeedLimitData(SpeedLimitDataPoint speedLimitDataPoint) {
        replace(speedLimitDataPoint);
    }

    public void saveAdditionalInfo(TripAdditionalInfo tripAdditionalInfo) {
        replace(tripAdditionalInfo);
    }

    public void saveDetectorInfo(DetectorInfo detectorInfo) {
        // Detector infos and tags are appended, so several rows may share one trip's timestamp.
        insert(detectorInfo);
    }

    public void saveTagInfo(TagInfo tagInfo) {
        insert(tagInfo);
    }

    public void saveDriver(Driver driver) {
        insert(driver);
    }

    public void saveEventFeedback(EventFeedback feedback) {
        insert(feedback);
    }

    public void saveTripFeedback(TripFeedback feedback) {
        insert(feedback);
    }

    public void saveInsurancePeriodEvent(InsurancePeriodEvent insurancePeriodEvent) {
        insert(insurancePeriodEvent);
    }

    public void saveSdkHealth(SdkHealth sdkHealth) {
        insert(sdkHealth);
    }

    public void saveGeofenceBreach(GeofenceBreach geofenceBreach) {
        insert(geofenceBreach);
    }

    public void addBluetoothDevice(GallevoBluetoothDevice bluetoothDevice) {
        insert(bluetoothDevice);
    }

    public void insertAccidentMotion(AccidentMotion accidentMotion) {
        insert(accidentMotion);
    }

    public void insertAccidentRawAccelerometer(AccidentRawAccelerometer accidentRawAccelerometer) {
        insert(accidentRawAccelerometer);
    }

    /**
     * Deletes the points of type with start <= timestamp <= end, the oldest first, at most limit
     * of them (-1: all).
     */
    public synchronized void deleteDataPoints(Class<? extends DataPoint> type, long start, long end, int limit) {
        // If the database is closed, nothing is deleted.
        if (!ensureTable(type)) {
            return;
        }
        // The subquery picks the oldest rows up to the limit, and SQLite treats a negative LIMIT
        // as none, so -1 removes the whole range. For example, start 0, end 1000 and limit 2 with
        // rows at 10, 20 and 30 removes 10 and 20.
        getDatabase().execSQL("DELETE FROM " + tableName(type) + " WHERE rowid IN (SELECT rowid FROM "
                        + tableName(type) + " WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp ASC LIMIT ?)",
                new Object[]{start, end, limit});
    }

    // Flags and watermarks

    public void setRecordingEnabled(boolean recordingEnabled) {
        // insertDataPoint reads this without the lock; volatile makes a change seen by other
        // threads at once.
        this.recordingEnabled = recordingEnabled;
    }

    /**
     * Marks that the store holds data changed since the last upload.
     */
    public void markDirty(boolean dirty) {
        // Kept as 1 or 0 under the key dirty, like the other flag setters below.
        putLong("dirty", dirty ? 1 : 0);
    }

    public void setDriveActive(boolean driveActive) {
        putLong("driveActive", driveActive ? 1 : 0);
    }

    public void setGeofenceBreachPending(boolean pending) {
        putLong("geofenceBreachPending", pending ? 1 : 0);
    }

    public void setActivityUpdated(boolean updated) {
        putLong("activityUpdated", updated ? 1 : 0);
    }

    public void setConnectionsReset(boolean reset) {
        putLong("connectionsReset", reset ? 1 : 0);
    }

    public void setInsurancePeriodActive(boolean active) {
        putLong("insurancePeriodActive", active ? 1 : 0);
    }

    public void markFixed(boolean fixed) {
        putLong("partialTripFixed", fixed ? 1 : 0);
    }

    /**
     * The points of dataType up to timestamp are uploaded.
     */
    public void setUploadWatermark(SdkDataType dataType, long timestamp) {
        // The key is watermark_ plus the type's enum name, the same key getClientSnapshot reads.
        putLong("watermark_" + dataType.name(), timestamp);
    }

    private synchronized void putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replacing on the key conflict keeps one row per key, with the newest value.
        getDatabase().insertWithOnConflict(METADATA_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private synchronized long getLong(String key, long defaultValue) {
        try (Cursor cursor = getDatabase().query(METADATA_TABLE, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            // A missing key gives defaultValue.
            return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        }
    }

    // Tables by reflection

    private static String tableName(Class<?> type) {
        // Tables are named by the simple class name alone, so GPS points go to a table named GPS.
        return type.getSimpleName();
    }

    private static String broadcastAction(DataPoint point) {
        // Checked before GPS so that, should HighFreqGps also be a GPS, it keeps its own action.
        if (point instanceof HighFreqGps) {
            return "com.gallevo.sdk.HighFreqGps";
        } else if (point instanceof GPS) {
            return "com.gallevo.sdk.GPS";
        } else if (point instanceof Motion) {
            return "com.gallevo.sdk.Motion";
        } else if (point instanceof PhoneScreenTap) {
            // Phone taps use the action suffix PhoneTap rather than their class name.
            return "com.gallevo.sdk.PhoneTap";
        }
        return null;
    }

    /**
     * The SQLite column type of a field the store keeps, or null for one it leaves out.
     */
    private static String columnType(Class<?> type) {
        // Booleans and every integer width share INTEGER. byte, char, collections and other
        // objects get null, so they are neither stored nor read.
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == boolean.class
                || type == Boolean.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == String.class || type.isEnum()) {
            // Enums are stored by constant name.
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    /**
     * Creates the table of type, or adds the columns of fields it lacks. Returns false if the
     * database is not open.
     */
    private synchronized boolean ensureTable(Class<?> type) {
        String table = tableName(type);
        if (tables.contains(table)) {
            return true;
        }
        SQLiteDatabase db = getDatabase();
        // Callers treat false as a skip: insert logs and drops the point, query returns an empty
        // list, and the deletes do nothing.
        if (!db.isOpen()) {
            return false;
        }
        // Only timestamp is declared here; the loop below adds each other column if it is missing,
        // so an older database gains columns for new fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (timestamp INTEGER)");
        // The index serves the timestamp ranges and the timestamp ordering of the reads and
        // deletes.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_timestamp ON " + table + " (timestamp)");
        for (Field field : SdkHelper.getDataPointFields(type)) {
            String columnType = columnType(field.getType());
            if (columnType != null) {
                SdkHelper.addColumnIfNotExists(db, table, field.getName(), columnType);
            }
        }
        // The table is marked done only after all of its columns exist.
        tables.add(table);
        return true;
    }

    private synchronized void insert(DataPoint point) {
        if (!ensureTable(point.getClass())) {
            Logger.d(TAG, "insert", "Database closed, %s not stored", point.getClass().getSimpleName());
            return;
        }
        ContentValues values = new ContentValues();
        try {
            // Uses the same field list and the same columnType filter as ensureTable, so every
            // value put here has a column.
            for (Field field : SdkHelper.getDataPointFields(point.getClass())) {
                if (columnType(field.getType()) == null) {
                    continue;
                }
                // Lets non-public fields be read.
                field.setAccessible(true);
                Object value = field.get(point);
                String column = field.getName();
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Boolean) {
                    // Booleans become 1 or 0, which the prod = 1 filter of getEvents relies on.
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                    // int, short and long are widened to long. float and double go in as double,
                    // so 1.5f is stored as 1.5.
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    // String fields end up here.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        getDatabase().insert(tableName(point.getClass()), null, values);
    }

    private synchronized void replace(DataPoint point) {
        if (ensureTable(point.getClass())) {
            // Deletes every row with that timestamp, whatever its other fields, before the new row
            // is appended.
            getDatabase().delete(tableName(point.getClass()), "timestamp = ?",
                    new String[]{String.valueOf(point.timestamp)});
        }
        insert(point);
    }

    private <T extends DataPoint> ArrayList<T> query(Class<? extends T> type, String selection, String[] args,
                                                     int limit, SortOrder order) {
        ArrayList<T> points = new ArrayList<>();
        if (!ensureTable(type)) {
            return points;
        }
        try (Cursor cursor = getDatabase().query(tableName(type), null, selection, args, null, null,
                "timestamp " + order.name() + ", rowid " + order.name(), limit < 0 ? null : String.valueOf(limit))) {
            Field[] fields = SdkHelper.getDataPointFields(type);
            // A class without a no-argument constructor makes this throw, which reaches the caller
            // as IllegalStateException.
            Constructor<? extends T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T point = constructor.newInstance();
                for (Field field : fields) {
                    // Fields without a matching column, or of a type the store leaves out, keep
                    // the values the constructor gave them.
                    int column = cursor.getColumnIndex(field.getName());
                    if (column < 0 || columnType(field.getType()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(point, readColumn(cursor, column, field.getType()));
                }
                points.add(point);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + type.getName(), e);
        }
        return points;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readColumn(Cursor cursor, int column, Class<?> type) {
        if (cursor.isNull(column)) {
            // A NULL in a primitive field yields false for boolean and byte 0 otherwise, which
            // Field.set widens; for example, a NULL double column sets 0.0. Wrapper and reference
            // fields get null.
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : (Object) (byte) 0) : null;
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(column);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(column);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(column);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any non-zero value reads as true.
            return cursor.getInt(column) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(column);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(column);
        } else if (type == byte[].class) {
            return cursor.getBlob(column);
        } else if (type.isEnum()) {
            // valueOf throws if the stored name is no longer a constant of the enum.
            return Enum.valueOf((Class) type, cursor.getString(column));
        }
        // String fields, and any other type columnType accepts, are read as text.
        return cursor.getString(column);
    }
}
