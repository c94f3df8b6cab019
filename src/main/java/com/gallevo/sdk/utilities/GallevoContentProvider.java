/*
 * Holds the application context captured when Android creates this content provider and exposes it
 * statically through getAppContext. It serves no data: every query and change operation returns
 * null or 0.
 */
package com.gallevo.sdk.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class GallevoContentProvider extends ContentProvider {

  /**
   * Stays null until onCreate runs, so getAppContext returns null before then.
   */
  private static Context appContext;

  public static Context getAppContext(){
    return appContext;
  }

  @Override
  public boolean onCreate() {
    appContext = getContext();
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public int delete(Uri uri, String s, String[] strings) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s,
                    String[] strings) {
    return 0;
  }
}
