package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of a drive's route and the time it was passed.
 */
public class Waypoint implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
    @Override
    public Waypoint createFromParcel(Parcel in) {
      GeoPoint2 location = in.readParcelable(GeoPoint2.class.getClassLoader());
      return new Waypoint(location, in.readLong());
    }

    @Override
    public Waypoint[] newArray(int size) {
      return new Waypoint[size];
    }
  };
  /**
   * location of the waypoint
   */
  public GeoPoint2 accuracy;
  /**
   * time the waypoint was passed
   */
  public long timeMillis;

  public Waypoint(GeoPoint2 location, long timeMillis) {
    this.accuracy = location;
    this.timeMillis = timeMillis;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(accuracy, flags);
    dest.writeLong(timeMillis);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Waypoint waypoint = (Waypoint) o;
    if (timeMillis != waypoint.timeMillis) {
      return false;
    }
    return accuracy != null ? accuracy.equals(waypoint.accuracy) : waypoint.accuracy == null;
  }

  @Override
  public int hashCode() {
    int result = accuracy != null ? accuracy.hashCode() : 0;
    return 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
  }
}
