package com.gallevo.sdk.detection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.GridKey;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one row per grid cell, keyed by (gridLat, gridLong), with its blob in a separate file
 * named from blobPrefix() and the coordinates. Rows fetched more than MAX_AGE_MILLIS ago (60 days
 * = 5,184,000,000 ms) count as outdated.
 */
public abstract class BaseGridDataStore {
    private static final String TAG = "BaseGridDataStore";

    /**
     * The number of days of grid information to maintain. Grids with fetch timestamp
     * older than this would be assumed to be outdated.
     */
    static final long MAX_AGE_MILLIS =
            TimeUnit.MILLISECONDS.convert(60, TimeUnit.DAYS);

    /**
     * The context in which the underlying sqlite database is operating,
     * we need this to delete the files if necessary.
     */
    protected Context context;
    /**
     * The underlying sqlite database object, we use this to perform database operations.
     */
    protected SQLiteDatabase database;

    BaseGridDataStore(Context context,
                              SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * This should return the name of the table corresponding to the grid based datastore.
     */
    protected abstract String tableName();

    /**
     * This should return prefix to be used for the file names for grid blobs.
     */
    protected abstract String blobPrefix();

    /**
     * Directory holding the grid blob files.
     */
    protected File blobDir() {
        return SdkUtils.getSdkDir(this.context);
    }

    /**
     * Subclasses build their own GridKey type here; every row read or deleted goes through it.
     */
    protected abstract GridKey createPoint(long gridLat, long gridLong);

    /**
     * Creates the table backing this grid datastore.
     */
    void createTable() {
        // The primary key on (gridLat, gridLong) is what lets CONFLICT_REPLACE in savePoint
        // overwrite a cell instead of adding a second row for it.
        String createTableSql = "CREATE TABLE " + tableName() + "(" +
                "gridLat INTEGER, " +
                "gridLong INTEGER, " +
                "fetchTimestamp INTEGER, " +
                "lastVisitTimestamp INTEGER, " +
                "PRIMARY KEY (gridLat, gridLong))";
        database.execSQL(createTableSql);
    }

    /**
     * All rows are lost; blob files are not touched here.
     */
    void recreateTable() {
        SdkHelper.dropTable(database, tableName());
        createTable();
    }

    /**
     * Looks for the point indicated by specified latitude and longitude.
     *
     * @param point The point for which details are to be read.
     * @return The stored point, or null if it is not present or can't be read.
     */
    private GridKey findPoint(GridKey point) {
        String[] queryArgs = keyArgs(point);
        try (Cursor cursor = database.query(tableName(), null,
                "gridLat = ? AND gridLong = ?", queryArgs,
                null, null, null)) {
            // A null cursor is treated the same as a missing row.
            if (cursor == null) {
                return null;
            }
            return readPoint(cursor);
        }
    }

    /**
     * Reads the next row of the cursor as a point, along with its blob file.
     *
     * @param cursor Cursor positioned before the row indicating the point.
     * @return The point, or null if there is no row or the blob file can't be read.
     */
    private GridKey readPoint(Cursor cursor) {
        // Only the first row is read; the primary key allows at most one per cell.
        if (cursor.getCount() == 0)
            return null;

        if (!cursor.moveToNext())
            return null;

        long lat = cursor.getLong(
                SdkHelper.getColumnIndexOrThrow(cursor, "gridLat"));
        long lng = cursor.getLong(
                SdkHelper.getColumnIndexOrThrow(cursor, "gridLong"));
        GridKey newPoint = createPoint(lat, lng);
        newPoint.fetchTimestamp = cursor.getLong(SdkHelper.getColumnIndexOrThrow(cursor, "fetchTimestamp"));
        String filename = blobFileName(newPoint, blobPrefix());
        // A row whose blob file can't be read is reported as null, exactly like an absent row.
        try (FileInputStream fileInputStream = new FileInputStream(new File(blobDir(), filename))) {
            newPoint.blob = SdkUtils.readInputStreamAsByteArray(fileInputStream);
        } catch (IOException e) {
            Logger.d(TAG, "instantiatePoint", "Failed reading the blob file: " + e.getMessage());
            return null;
        }
        return newPoint;
    }

    /**
     * Saves a point that is supplied to this method to the database. Before saving the point
     * this method removes outdated points and points visited before the most recently
     * visited ones.
     *
     * @return True if the point was saved successfully, false otherwise.
     */
    public boolean savePoint(GridKey point) {
        int deleteCount = 0;
        String where = "fetchTimestamp < ?";
        // Find entries that are too old to save.
        long thresholdFetchTimestamp = Clock.now() - MAX_AGE_MILLIS;
        // First pass: drop rows fetched more than 60 days ago, together with their blob files.
        deleteCount += deletePoints(where, String.valueOf(thresholdFetchTimestamp));

        // Fetches the 6 most recent visit times (7 - 1), so that with the point about to be saved
        // at most 7 remain.
        try (Cursor cursor = database.query(tableName(),
                new String[]{"lastVisitTimestamp"},
                "",
                null, null, null, "lastVisitTimestamp DESC", String.valueOf(7 - 1))) {
            // With fewer than 6 rows nothing is trimmed. Example: visits 100, 90, 80, 70, 60, 50,
            // 40, 30 give threshold 50, and 40 and 30 are deleted. Rows tying the threshold
            // survive because the test is strict.
            if (cursor != null && cursor.getCount() == 6 && cursor.moveToLast()) {
                // Delete all entries whose last visit timestamp is older than the last element
                // in the results above. This way we ensure that we are only keeping a limited
                // number of grid files on the disk.
                long threshold = cursor.getLong(0);
                deleteCount += deletePoints("lastVisitTimestamp < ?",
                    String.valueOf(threshold));
            }
        }

        Logger.d(TAG, "insert", "Removed %d points", deleteCount);
        Logger.d(TAG, "insert", "Saving point: (%d, %d) lastVisitTimestamp:%d",
                point.gridLat, point.gridLong, point.lastVisitTimestamp);

        // We make sure we write the grid blob to the disk, only then do we update
        // the information in the database.
        String blobFileName = blobFileName(point, blobPrefix());
        // The file is written before the row, so a row never names a file that was not written. On
        // failure false is returned, but the trimming above has already happened.
        try {
            SdkUtils.writeFile(new File(blobDir(), blobFileName),
                    point.blob, false);
        } catch (IOException e) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("gridLat", point.gridLat);
        values.put("gridLong", point.gridLong);
        values.put("fetchTimestamp", point.fetchTimestamp);
        values.put("lastVisitTimestamp", point.lastVisitTimestamp);
        // Replaces any existing row for the same cell. True reflects the file write, not the
        // insert result.
        database.insertWithOnConflict(tableName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * Deletes the points matching the where clause along with their blob files.
     *
     * @param where Where clause for the delete query.
     * @param whereArgs Where args for the delete query.
     * @return The number of rows deleted.
     */
    int deletePoints(String where, String... whereArgs) {
        // Blob files of matching rows are deleted first, while the rows can still be queried, then
        // the rows themselves.
        int deleteCount = 0;
        // first delete the blob files of the matching rows
        try (final Cursor deleteCursor = database.query(tableName(),
                new String[] { "gridLat", "gridLong" },
                where,
                whereArgs,
                null, null, null)) {
            // With a null cursor neither files nor rows are deleted, and 0 is returned.
            if (deleteCursor == null) {
                return deleteCount;
            }

            GridKey point;
            while (deleteCursor.moveToNext()) {
                point = createPoint(
                        deleteCursor.getLong(0),
                        deleteCursor.getLong(1));
                String filename = blobFileName(point, blobPrefix());
                point.blob = null; // free this up
                point.fetchTimestamp = 0;

                this.context.deleteFile(filename);
            }
        }

        // The count is of table rows removed, not files.
        return database.delete(tableName(), where, whereArgs);
    }

    /**
     * A missing or unreadable cell gets the default blob with a fetch time 59 days back. It stays
     * valid for touchPoint for one more day under the 60-day limit. A known cell gets its fetch
     * time reset to now and is saved again with its existing blob.
     */
    public void maybeSaveDefault(GridKey point) {
        GridKey localPoint = findPoint(point);
        if (localPoint == null) {
            // Insert a dummy entry in the grid datastore that becomes outdated a day from now.
            long fetchTimestamp = Clock.now() - TimeUnit.DAYS.toMillis(59);
            GridKey dummyPoint = createPoint(point.gridLat, point.gridLong);
            dummyPoint.fetchTimestamp = fetchTimestamp;
            dummyPoint.blob = point.getBody();
            if (!savePoint(dummyPoint)) {
                Logger.d(TAG, "maybeSaveGridWithDefaultBlob",
                        "Error saving dummy blob for grid: " + point.toString());
            }
        } else {
            // We visited this grid, refresh its fetch timestamp and save it again.
            localPoint.fetchTimestamp = Clock.now();
            // The result is ignored here, unlike the default branch, which logs failures.
            savePoint(localPoint);
        }
    }

    /**
     * Writes the last visit timestamp of the stored point back to the datastore and returns
     * the stored point. This would return null in case the point is not present in the
     * datastore or is outdated.
     */
    public GridKey touchPoint(GridKey point) {
        GridKey currentPoint = findPoint(point);
        if (currentPoint == null) {
            return null;
        }

        // Converting milliseconds to milliseconds leaves the value unchanged, so this is now minus
        // 60 days.
        long thresholdTimestamp =
                Clock.now() - TimeUnit.MILLISECONDS.convert(MAX_AGE_MILLIS, TimeUnit.MILLISECONDS);
        // A point exactly at the threshold is still returned.
        if (currentPoint.fetchTimestamp < thresholdTimestamp) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("lastVisitTimestamp", currentPoint.lastVisitTimestamp);
        // The update is keyed by the requested coordinates, which are the same as the stored
        // point's.
        String[] whereArgs = keyArgs(point);
        database.update(tableName(), values,
                "gridLat = ? AND gridLong = ?",
                whereArgs);
        return currentPoint;
    }

    /**
     * Example: prefix "p" with gridLat 123 and gridLong -45 gives "p123_-45.json". Distinct
     * prefixes keep each subclass's files apart.
     */
    static String blobFileName(GridKey point, String prefix) {
        return prefix + point.gridLat + "_" + point.gridLong + ".json";
    }

    /**
     * Coordinates are bound as decimal strings. SQLite's INTEGER affinity makes them compare equal
     * to the stored numbers.
     */
    private static String[] keyArgs(GridKey point) {
        return new String[]{String.valueOf(point.gridLat), String.valueOf(point.gridLong)};
    }
}
