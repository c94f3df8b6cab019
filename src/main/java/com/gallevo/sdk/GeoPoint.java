package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GeoPoint is a Gallevo data type, which represents a geographic point (latitude and longitude).
 *
 * @see GeoPoint2
 */
public class GeoPoint implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
    @Override
    public GeoPoint createFromParcel(Parcel in) {
      return new GeoPoint(in);
    }

    @Override
    public GeoPoint[] newArray(int size) {
      return new GeoPoint[size];
    }
  };
  /**
   * location provider of this point
   */
  public String provider;
  /**
   * timestamp of the point
   */
  public long timeMillis;
  /**
   * latitude of the point, measured in degrees
   */
  public double latitude = -1;
  /**
   * longitude of the point, measured in degrees
   */
  public double longitude = 0;

  /**
   * Accuracy of the point
   */
  public GeoPoint2 accuracy;
  /**
   * address that is associated with the point (if any)
   */
  public String address;
  /**
   * supplementary information about the geopoint, if any
   */
  public String extra;

  /**
   * insurance period of the point, if any
   */
  public InsurancePeriod type;

  /**
   * latitude starts at -1 and longitude at 0. A point left unset compares and hashes with those
   * values.
   */
  public GeoPoint() {
    // field constructor; no operations needed
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them, since a Parcel stores no
   * field names.
   */
  private GeoPoint(Parcel in) {
    provider = in.readString();
    timeMillis = in.readLong();
    latitude = in.readDouble();
    longitude = in.readDouble();
    accuracy = in.readParcelable(GeoPoint2.class.getClassLoader());
    address = in.readString();
    extra = in.readString();
    // type is optional. A null is written as a null string and restored as null rather than passed
    // to valueOf, which would throw.
    String rawType = in.readString();
    type = rawType != null ? InsurancePeriod.valueOf(rawType) : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || GeoPoint.class != o.getClass()) {
      return false;
    }

    GeoPoint geoPoint = (GeoPoint) o;

    if (timeMillis != geoPoint.timeMillis) {
      return false;
    }
    // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
    // agrees with doubleToLongBits in hashCode.
    if (Double.compare(geoPoint.latitude, latitude) != 0) {
      return false;
    }
    if (Double.compare(geoPoint.longitude, longitude) != 0) {
      return false;
    }
    // provider must be non-null on this point for equals and hashCode. A null provider on the
    // other point only yields false.
    if (!provider.equals(geoPoint.provider)) {
      return false;
    }
    if (accuracy != null ? !accuracy.equals(geoPoint.accuracy) : geoPoint.accuracy != null) {
      return false;
    }
    if (address != null ? !address.equals(geoPoint.address) : geoPoint.address != null) {
      return false;
    }
    if (type != null ? !type.equals(geoPoint.type) : geoPoint.type != null) {
      return false;
    }
    return extra != null ? extra.equals(geoPoint.extra) : geoPoint.extra == null;

  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = provider.hashCode();
    result = 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
    // Folds the 64-bit pattern of the double into 32 bits. For example, 1.0 is 0x3FF0000000000000,
    // which gives 0x3FF00000.
    temp = Double.doubleToLongBits(latitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (accuracy != null ? accuracy.hashCode() : 0);
    result = 31 * result + (address != null ? address.hashCode() : 0);
    result = 31 * result + (extra != null ? extra.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(provider);
    dest.writeLong(timeMillis);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeParcelable(accuracy, flags);
    dest.writeString(address);
    dest.writeString(extra);
    // Mirrors the null handling used when reading type.
    dest.writeString(type != null ? type.name() : null);
  }
}
