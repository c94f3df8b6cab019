package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bare geographic point (latitude and longitude, in degrees).
 *
 * @see GeoPoint
 */
public class GeoPoint2 implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<GeoPoint2> CREATOR = new Creator<GeoPoint2>() {
    @Override
    public GeoPoint2 createFromParcel(Parcel in) {
      return new GeoPoint2(in.readDouble(), in.readDouble());
    }

    @Override
    public GeoPoint2[] newArray(int size) {
      return new GeoPoint2[size];
    }
  };
  /**
   * latitude of the point, measured in degrees
   */
  public double latitude;
  /**
   * longitude of the point, measured in degrees
   */
  public double longitude;

  public GeoPoint2(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GeoPoint2 that = (GeoPoint2) o;
    return Double.compare(that.latitude, latitude) == 0
        && Double.compare(that.longitude, longitude) == 0;
  }

  @Override
  public int hashCode() {
    long temp = Double.doubleToLongBits(latitude);
    int result = (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    return 31 * result + (int) (temp ^ (temp >>> 32));
  }

  @Override
  public String toString() {
    return "GeoPoint2{latitude=" + latitude + ", longitude=" + longitude + '}';
  }
}
