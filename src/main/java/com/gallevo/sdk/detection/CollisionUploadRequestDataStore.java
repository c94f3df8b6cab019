/*
 * Persists collision upload requests in a SQLite table keyed by trip timestamp and data type name,
 * with a long upload watermark in each row. The constructor builds the SQL text once, and
 * createTable must run before the other calls on a fresh database. Every method except createTable
 * first checks that the database is open. A closed database becomes an empty list, a -1 watermark
 * or a silent no-op. Rows map to CollisionRequest objects: the data type is stored as its enum
 * name and turned back with SdkDataType.valueOf when read.
 */
package com.gallevo.sdk.detection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.CollisionRequest;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.ranges.LongRange;

/**
 * Keeps track of each collision upload request along with its upload watermark.
 */
public final class CollisionUploadRequestDataStore {
    private final SQLiteDatabase database;

    private final String tableName = "CollisionUploadRequest";

    private final String timestampColumn = "tripTimestamp";

    private final String dataTypeColumn = "dataType";

    private final String watermarkColumn = "uploadWatermark";

    /**
     * Built in the constructor; the composite primary key allows one row for each pair of trip
     * timestamp and data type.
     */
    private final String createTableSql;

    /**
     * Shared by getUploadWatermark and updateUploadWatermark, so both address a row by the same
     * two bind arguments: timestamp first, then the data type name.
     */
    private final String keyWhereClause;

    public CollisionUploadRequestDataStore(SQLiteDatabase db) {
        database = db;

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(tableName).append(" (")
                .append(timestampColumn).append(" INTEGER, ")
                .append(dataTypeColumn).append(" TEXT, ")
                .append(watermarkColumn).append(" INTEGER, PRIMARY KEY (")
                .append(timestampColumn).append(", ")
                .append(dataTypeColumn).append("))");
        createTableSql = builder.toString();

        builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(tableName).append(" WHERE ")
                .append(timestampColumn).append(" BETWEEN ? AND ?");
        builder.toString();

        builder = new StringBuilder();
        builder.append(timestampColumn).append(" = ? AND ").append(dataTypeColumn).append(" = ?");
        keyWhereClause = builder.toString();
    }

    /**
     * The data type is stored by name(), so renaming an SdkDataType constant leaves older rows
     * that valueOf in getAllRequests can no longer resolve.
     */
    private ContentValues toContentValues(long timestamp,
        SdkDataType dataType, long uploadWatermark) {
        ContentValues values = new ContentValues();
        values.put(timestampColumn, timestamp);
        values.put(dataTypeColumn, dataType.name());
        values.put(watermarkColumn, uploadWatermark);
        return values;
    }

    /**
     * A closed database yields an empty list. A null timeRange selects every row. Otherwise getFirst()
     * and getLast() bind as the lower and upper bounds of BETWEEN, which includes both ends.
     */
    public final List<CollisionRequest> getAllRequests(LongRange timeRange) {
        if (!database.isOpen()) {
            Logger.d("CollisionUploadRequestDataStore", "getAllRequests",
                "Db is closed, returning empty collision requests");
            List<CollisionRequest> emptyList = Collections.emptyList();
            return emptyList;
        }

        List<CollisionRequest> reqList = new ArrayList<CollisionRequest>();
        // For a range of 100..200, the selection becomes tripTimestamp BETWEEN with arguments
        // "100" and "200".
        Cursor cursor = database.query(tableName, null /* columns */,
            (timeRange == null ? null : timestampColumn + " BETWEEN ? AND ?"),
            (timeRange == null ? null : new String[]{
                String.valueOf(timeRange.getFirst()), String.valueOf(timeRange.getLast())}),
            null /* groupBy */, null /* having */, null /* orderBy */, null /* limit */);
        try {
            // moveToFirst returns false on an empty result, so no matching rows yields an empty
            // ArrayList, not the immutable list returned for a closed database.
            if (cursor.moveToFirst()) {
                do {
                    long timestamp = cursor.getLong(
                        SdkHelper.getColumnIndexOrThrow(cursor, timestampColumn));
                    String dataTypeStr = cursor.getString(
                        SdkHelper.getColumnIndexOrThrow(cursor, dataTypeColumn));
                    long uploadWatermark = cursor.getLong(
                        SdkHelper.getColumnIndexOrThrow(cursor, watermarkColumn));
                    // An unknown stored name makes valueOf throw IllegalArgumentException. The
                    // catch closes the cursor and rethrows it, so one bad row fails the whole
                    // call.
                    SdkDataType dataType = SdkDataType.valueOf(dataTypeStr);
                    reqList.add(new CollisionRequest(timestamp, dataType, uploadWatermark));
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // closeFinally closes the cursor and keeps the original exception primary, as
            // try-with-resources would; the success path closes it with no cause.
            CloseableKt.closeFinally(cursor, e);
            throw e;
        }
        CloseableKt.closeFinally(cursor, null);
        return reqList;
    }

    public final void createTable() {
        database.execSQL(createTableSql);
    }

    public final void deleteRequest(long timestamp, SdkDataType type) {
        if (!database.isOpen()) {
            return;
        }
        // Deleting a missing key is not an error here; a count of zero is only logged.
        int count = database.delete(tableName,
            timestampColumn + "=? AND " + dataTypeColumn + "=?",
            new String[] { String.valueOf(timestamp), type.name() });
        if (count == 0) {
            Logger.d("CollisionUploadRequestDataStore", "deleteRequest",
                "Failed deleting collision request: " +  timestamp + ", " + type);
        }
    }

    public final void insertRequest(CollisionRequest request) {
        if (!database.isOpen()) {
            return;
        }
        // CONFLICT_ABORT keeps an existing row with the same timestamp and data type instead of
        // replacing it, so re-inserting a request cannot reset its stored watermark;
        // updateUploadWatermark changes it instead.
        database.insertWithOnConflict(tableName, null /* nullColumnHack*/,
            toContentValues(request.getTimestamp(), request.getDataType(), request.getUploadWatermark()),
            SQLiteDatabase.CONFLICT_ABORT);
    }

    public final long getUploadWatermark(long timestamp, SdkDataType zdrDataType) {
        if (!database.isOpen()) {
            Logger.d("CollisionUploadRequestDataStore", "getUploadWatermark",
                "Db is closed, returning -1 as upload watermark");
            // -1 means no watermark is available. The same value comes back below when no row
            // matches the key or the cursor is null, and callers cannot tell these cases apart.
            return -1;
        }
        Cursor cursor = database.query(tableName, new String[] { watermarkColumn },
            keyWhereClause, new String[] { String.valueOf(timestamp), zdrDataType.name() },
            null, null, null);
        if (cursor != null) {
            long uploadWatermark = -1;
            try {
                if (cursor.moveToFirst()) {
                    uploadWatermark = cursor.getLong(
                        SdkHelper.getColumnIndexOrThrow(cursor, watermarkColumn));
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            return uploadWatermark;
        }
        return -1;
    }

    public final void updateUploadWatermark(long timestamp, SdkDataType dataType,
        long uploadWatermark) {
        if (!database.isOpen()) {
            return;
        }

        // All three columns are written, but timestamp and data type equal the where arguments, so
        // only the watermark changes. A key with no row stays absent, since update never inserts.
        ContentValues updatedWatermark = toContentValues(timestamp, dataType, uploadWatermark);
        database.update(tableName, updatedWatermark, keyWhereClause,
            new String[] { String.valueOf(timestamp), dataType.name() });
    }
}
