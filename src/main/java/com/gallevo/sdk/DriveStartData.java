package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sent with the start of a drive.
 */
public class DriveStartData implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<DriveStartData> CREATOR = new Creator<DriveStartData>() {
    @Override
    public DriveStartData createFromParcel(Parcel in) {
      DriveStartData data = new DriveStartData();
      data.driveId = in.readString();
      data.startTimeMillis = in.readLong();
      data.startLocation = in.readParcelable(GeoPoint2.class.getClassLoader());
      return data;
    }

    @Override
    public DriveStartData[] newArray(int size) {
      return new DriveStartData[size];
    }
  };
  /**
   * ID of the drive: its start time in milliseconds, as a decimal string. The same ID comes with
   * the drive's end and analysis.
   */
  public String driveId;
  /**
   * start time of the drive
   */
  public long startTimeMillis;
  /**
   * location where the drive started, if known
   */
  public GeoPoint2 startLocation;

  public DriveStartData() {
    // field constructor; no operations needed
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(driveId);
    dest.writeLong(startTimeMillis);
    dest.writeParcelable(startLocation, flags);
  }

  @Override
  public String toString() {
    return "DriveStartData{driveId='" + driveId + "', startTimeMillis=" + startTimeMillis
      + ", startLocation=" + startLocation + '}';
  }
}
