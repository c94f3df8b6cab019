package com.gallevo.sdk;

import android.os.Parcel;

/**
 * Summary of a drive after its analysis, with score, ratings and tags.
 */
public class AnalyzedDriveInfo extends DriveInfo {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<AnalyzedDriveInfo> CREATOR = new Creator<AnalyzedDriveInfo>() {
    @Override
    public AnalyzedDriveInfo createFromParcel(Parcel in) {
      return new AnalyzedDriveInfo(in);
    }

    @Override
    public AnalyzedDriveInfo[] newArray(int size) {
      return new AnalyzedDriveInfo[size];
    }
  };

  public AnalyzedDriveInfo() {
    // field constructor; no operations needed
  }

  protected AnalyzedDriveInfo(Parcel in) {
    super(in);
  }
}
