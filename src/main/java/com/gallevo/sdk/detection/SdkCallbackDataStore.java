/*
 * Stores DataRecord callbacks in the SQLite table SdkCallback, keyed by trip timestamp and event
 * type. Saving a record with an existing key replaces that row. Loading returns every row ordered
 * by ascending trip timestamp, and deleting removes one row by key. Every operation except
 * createTable does nothing when the database is closed, and loading then returns an empty list.
 */
package com.gallevo.sdk.detection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.DataRecord;
import com.gallevo.sdk.data.TripEventType;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkCallbackDataStore {

  private final SQLiteDatabase db;
  private final String tableName;
  private final String tripTimestampColumn;
  private final String typeColumn;
  private final String dataColumn;
  private final String createTableSql;
  private final String selectAllSql;

  public SdkCallbackDataStore(SQLiteDatabase db) {
    this.db = db;
    tableName = "SdkCallback";
    tripTimestampColumn = "tripTimestamp";
    typeColumn = "type";
    dataColumn = "data";
    // The composite primary key allows one stored callback per trip timestamp and type.
    createTableSql = "CREATE TABLE " + "SdkCallback" + " ("
        + "tripTimestamp" + " INTEGER, "
        + "type" + " TEXT, "
        + "data" + " TEXT, PRIMARY KEY ("
        + "tripTimestamp" + ", " + "type" + "))";
    selectAllSql = "SELECT * FROM " + "SdkCallback" + " ORDER BY " + "tripTimestamp" + " ASC";
  }

  private final void log(String methodName, String message) {
    String logTag = "SdkCallbackDataStore";
    Logger.d(logTag, methodName, message);
  }

  /**
   * Has no IF NOT EXISTS, so execSQL throws if the table already exists.
   */
  public final void createTable() {
    db.execSQL(createTableSql);
  }

  public void deleteCallback(long timestamp, TripEventType type) {
    // A null type makes the delete a silent no-op.
    if (db.isOpen() && type != null) {
      String methodName = "deleteCallback";
      String message =
          "deleting callback with tripTimestamp: "
              + timestamp
              + ", type: "
              + type;
      log(methodName, message);
      String[] selectionArgs = {String.valueOf(timestamp), type.name()};
      // delete returns the number of rows removed. Zero means no row matched the key.
      if (db.delete(tableName, tripTimestampColumn + "=? AND " + typeColumn + "=?", selectionArgs) == 0) {
        log("deleteCallback", "Failed deleting callback");
      }
    }
  }

  public void saveCallback(DataRecord callback) {
    if (db.isOpen()) {
      ContentValues cv = new ContentValues();
      cv.put(tripTimestampColumn, callback.getTimestamp());
      cv.put(typeColumn, callback.getType().name());
      cv.put(dataColumn, callback.getData());
      String methodName = "saveCallback";
      String message =
          "Saving callback with tripTimestamp: "
              + callback.getTimestamp()
              + ", type: "
              + callback.getType().name();
      log(methodName, message);
      // 5 = SQLiteDatabase.CONFLICT_REPLACE
      if (db.insertWithOnConflict(tableName, null, cv, 5) == -1) {
        log("saveCallback", "Failed saving callback");
      }
    }
  }

  public final List<DataRecord> loadCallbacks() {
    if (!db.isOpen()) return Collections.emptyList();
    // try-with-resources closes the cursor even if reading a row throws.
    try (Cursor cursor = db.rawQuery(selectAllSql, null)) {
      ArrayList<DataRecord> callbacks = new ArrayList<>();

      while (cursor.moveToNext()) {
        String timestampColumnIndex = tripTimestampColumn;
        int tripTimestampIndex = SdkHelper.getColumnIndexOrThrow(cursor, timestampColumnIndex);
        String typeColumnIndex = typeColumn;
        int typeIndex = SdkHelper.getColumnIndexOrThrow(cursor, typeColumnIndex);
        String dataColumnIndex = dataColumn;
        int dataIndex = SdkHelper.getColumnIndexOrThrow(cursor, dataColumnIndex);
        long timestamp = cursor.getLong(tripTimestampIndex);
        String callbackData = cursor.getString(dataIndex);
        String callbackType = cursor.getString(typeIndex);
        // valueOf throws IllegalArgumentException for a stored type name the enum lacks, which
        // aborts the whole load.
        TripEventType type = TripEventType.valueOf(callbackType);
        callbacks.add(new DataRecord(timestamp, callbackData, type));
      }

      return callbacks;
    }
  }
}
