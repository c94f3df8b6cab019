package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key and value attached to a drive, for example the id of the vehicle it was tagged with.
 */
public class DriveTag implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<DriveTag> CREATOR = new Creator<DriveTag>() {
    @Override
    public DriveTag createFromParcel(Parcel in) {
      return new DriveTag(in.readString(), in.readString());
    }

    @Override
    public DriveTag[] newArray(int size) {
      return new DriveTag[size];
    }
  };
  public String key;
  public String value;

  public DriveTag(String key, String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(key);
    dest.writeString(value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DriveTag driveTag = (DriveTag) o;
    if (key != null ? !key.equals(driveTag.key) : driveTag.key != null) {
      return false;
    }
    return value != null ? value.equals(driveTag.value) : driveTag.value == null;
  }

  @Override
  public int hashCode() {
    int result = key != null ? key.hashCode() : 0;
    return 31 * result + (value != null ? value.hashCode() : 0);
  }
}
