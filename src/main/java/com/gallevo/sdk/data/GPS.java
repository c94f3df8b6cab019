/*
 * Holds one location fix with raw and smoothed coordinates and speeds. The Builder edits a private
 * copy of a fix, and each build copies that again, so neither the fix it started from nor any fix
 * built earlier changes when setters are called later. equals compares every field, while hashCode
 * mixes only timestamp, latitude and longitude, which equal fixes always share.
 */
package com.gallevo.sdk.data;

/**
 * A location fix. Speeds are in meters per second, course in degrees, accuracy in meters; -1
 * where the fix has none. The smoothed position and estimated speed come from the SDK's speed
 * estimation.
 */
public class GPS extends DataPoint {

  public long receivedAtTimestamp;
  public double latitude;
  public double longitude;
  public int altitude;
  public int course = -1;
  public int horizontalAccuracy = -1;
  public double rawSpeed = -1;
  public double estimatedSpeed = -1;
  public double smoothedLatitude;
  public double smoothedLongitude;

  public GPS() {
  }

  /**
   * Copies every field one by one; a field added to the class must be added here too, or builders
   * and HighFreqGps will drop it.
   */
  protected GPS(GPS gps) {
    timestamp = gps.timestamp;
    receivedAtTimestamp = gps.receivedAtTimestamp;
    latitude = gps.latitude;
    longitude = gps.longitude;
    altitude = gps.altitude;
    course = gps.course;
    horizontalAccuracy = gps.horizontalAccuracy;
    rawSpeed = gps.rawSpeed;
    estimatedSpeed = gps.estimatedSpeed;
    smoothedLatitude = gps.smoothedLatitude;
    smoothedLongitude = gps.smoothedLongitude;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GPS gps = (GPS) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
    return timestamp == gps.timestamp
        && receivedAtTimestamp == gps.receivedAtTimestamp
        && Double.compare(gps.latitude, latitude) == 0
        && Double.compare(gps.longitude, longitude) == 0
        && altitude == gps.altitude
        && course == gps.course
        && horizontalAccuracy == gps.horizontalAccuracy
        && Double.compare(gps.rawSpeed, rawSpeed) == 0
        && Double.compare(gps.estimatedSpeed, estimatedSpeed) == 0
        && Double.compare(gps.smoothedLatitude, smoothedLatitude) == 0
        && Double.compare(gps.smoothedLongitude, smoothedLongitude) == 0;
  }

  @Override
  public int hashCode() {
    int result = (int) (timestamp ^ (timestamp >>> 32));
    // doubleToLongBits gives the same bits for values Double.compare calls equal, so hashCode
    // stays consistent with equals.
    long temp = Double.doubleToLongBits(latitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    return 31 * result + (int) (temp ^ (temp >>> 32));
  }

  @Override
  public String toString() {
    // getSimpleName prints the runtime class, so a HighFreqGps shows as HighFreqGps.
    return getClass().getSimpleName() + "{timestamp=" + timestamp
        + ", latitude=" + latitude + ", longitude=" + longitude
        + ", horizontalAccuracy=" + horizontalAccuracy + ", rawSpeed=" + rawSpeed
        + ", estimatedSpeed=" + estimatedSpeed + '}';
  }

  /**
   * Each build returns a new fix with the values set so far.
   */
  public static class Builder {
    private final GPS gps;

    public Builder() {
      gps = new GPS();
    }

    /**
     * Copies the given fix, so the setters never change the caller's object.
     */
    public Builder(GPS gps) {
      this.gps = new GPS(gps);
    }

    public Builder setTimestamp(long timestamp) {
      gps.timestamp = timestamp;
      return this;
    }

    public Builder setReceivedAtTimestamp(long receivedAtTimestamp) {
      gps.receivedAtTimestamp = receivedAtTimestamp;
      return this;
    }

    public Builder setLatitude(double latitude) {
      gps.latitude = latitude;
      return this;
    }

    public Builder setLongitude(double longitude) {
      gps.longitude = longitude;
      return this;
    }

    public Builder setAltitude(int altitude) {
      gps.altitude = altitude;
      return this;
    }

    public Builder setCourse(int course) {
      gps.course = course;
      return this;
    }

    public Builder setHorizontalAccuracy(int horizontalAccuracy) {
      gps.horizontalAccuracy = horizontalAccuracy;
      return this;
    }

    public Builder setRawSpeed(double rawSpeed) {
      gps.rawSpeed = rawSpeed;
      return this;
    }

    public Builder setEstimatedSpeed(double estimatedSpeed) {
      gps.estimatedSpeed = estimatedSpeed;
      return this;
    }

    public Builder setSmoothedLatitude(double smoothedLatitude) {
      gps.smoothedLatitude = smoothedLatitude;
      return this;
    }

    public Builder setSmoothedLongitude(double smoothedLongitude) {
      gps.smoothedLongitude = smoothedLongitude;
      return this;
    }

    /**
     * Returns a fresh copy, so the builder can go on being changed and built again without
     * altering fixes it already returned.
     */
    public GPS build() {
      return new GPS(gps);
    }
  }
}
