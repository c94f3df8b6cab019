package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sent when a drive is resumed after an interruption, for example after the app's process was
 * killed during the drive.
 */
public class DriveResumeData implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<DriveResumeData> CREATOR = new Creator<DriveResumeData>() {
    @Override
    public DriveResumeData createFromParcel(Parcel in) {
      DriveResumeData data = new DriveResumeData();
      data.driveId = in.readString();
      data.startTimeMillis = in.readLong();
      data.driveGapStartTimeMillis = in.readLong();
      data.driveGapEndTimeMillis = in.readLong();
      return data;
    }

    @Override
    public DriveResumeData[] newArray(int size) {
      return new DriveResumeData[size];
    }
  };
  /**
   * ID of the resumed drive, as in its DriveStartData.
   */
  public String driveId;
  /**
   * start time of the drive
   */
  public long startTimeMillis;
  /**
   * time of the last data recorded before the interruption
   */
  public long driveGapStartTimeMillis;
  /**
   * time the drive was resumed
   */
  public long driveGapEndTimeMillis;

  public DriveResumeData() {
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
    dest.writeLong(driveGapStartTimeMillis);
    dest.writeLong(driveGapEndTimeMillis);
  }

  @Override
  public String toString() {
    return "DriveResumeData{driveId='" + driveId + "', startTimeMillis=" + startTimeMillis
      + ", driveGapStartTimeMillis=" + driveGapStartTimeMillis
      + ", driveGapEndTimeMillis=" + driveGapEndTimeMillis + '}';
  }
}
