package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Score of a drive, 0 to 100; -1 when the drive has no score (yet).
 */
public class DriveScore implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<DriveScore> CREATOR = new Creator<DriveScore>() {
    @Override
    public DriveScore createFromParcel(Parcel in) {
      DriveScore score = new DriveScore();
      score.value = in.readInt();
      return score;
    }

    @Override
    public DriveScore[] newArray(int size) {
      return new DriveScore[size];
    }
  };
  public int value = -1;

  public DriveScore() {
    // field constructor; no operations needed
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    return o != null && getClass() == o.getClass() && value == ((DriveScore) o).value;
  }

  @Override
  public int hashCode() {
    return value;
  }
}
