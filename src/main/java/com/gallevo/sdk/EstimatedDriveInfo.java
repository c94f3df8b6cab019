package com.gallevo.sdk;

import android.os.Parcel;

/**
 * Summary of a drive at its end, before it is analyzed: it carries no score, ratings or tags yet.
 */
public class EstimatedDriveInfo extends DriveInfo {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<EstimatedDriveInfo> CREATOR = new Creator<EstimatedDriveInfo>() {
    @Override
    public EstimatedDriveInfo createFromParcel(Parcel in) {
      return new EstimatedDriveInfo(in);
    }

    @Override
    public EstimatedDriveInfo[] newArray(int size) {
      return new EstimatedDriveInfo[size];
    }
  };

  public EstimatedDriveInfo() {
    // field constructor; no operations needed
  }

  protected EstimatedDriveInfo(Parcel in) {
    super(in);
  }
}
