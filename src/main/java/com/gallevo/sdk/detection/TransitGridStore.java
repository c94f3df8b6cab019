package com.gallevo.sdk.detection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gallevo.sdk.data.GridKey;

import java.io.File;

/**
 * Transit grid data lives in the grids table, with blob files in the app files directory under the
 * gallevo_transit_ prefix.
 */
public class TransitGridStore extends BaseGridDataStore {

  public TransitGridStore(Context context, SQLiteDatabase db) {
    super(context, db);
  }

  @Override
  public GridKey createPoint(long id,
                             long timestamp) {
    return new GisGrid(id, timestamp, 0L, null);
  }

  @Override
  protected String blobPrefix() {
    return "gallevo_transit_";
  }

  /**
   * Returns the directory to put blob files in.
   */
  @Override
  protected File blobDir() {
    return context.getFilesDir();
  }

  @Override
  protected String tableName() {
    return "grids";
  }
}
