/*
 * Holds five per-event ratings that start at -1 and carries them through an Android Parcel.
 * createFromParcel reads the ints in exactly the order writeToParcel writes them, so reordering
 * either side alone would swap ratings. equals and hashCode both cover all five fields, keeping
 * them consistent.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ratings of a drive per kind of event; -1 where the drive has no rating (yet).
 */
public class EventRatings implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<EventRatings> CREATOR = new Creator<EventRatings>() {
    @Override
    public EventRatings createFromParcel(Parcel in) {
      EventRatings ratings = new EventRatings();
      // This read order must match the write order in writeToParcel.
      ratings.rapidAccelerationRating = in.readInt();
      ratings.hardBrakeRating = in.readInt();
      ratings.hardTurnRating = in.readInt();
      ratings.speedingRating = in.readInt();
      ratings.phoneUseRating = in.readInt();
      return ratings;
    }

    @Override
    public EventRatings[] newArray(int size) {
      return new EventRatings[size];
    }
  };
  /**
   * The -1 defaults survive in any instance built with the no-argument constructor and never set.
   */
  public int rapidAccelerationRating = -1;
  public int hardBrakeRating = -1;
  public int hardTurnRating = -1;
  public int speedingRating = -1;
  public int phoneUseRating = -1;

  public EventRatings() {
    // field constructor; no operations needed
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(rapidAccelerationRating);
    dest.writeInt(hardBrakeRating);
    dest.writeInt(hardTurnRating);
    dest.writeInt(speedingRating);
    dest.writeInt(phoneUseRating);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass test means an instance of any subclass never equals a plain EventRatings.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventRatings that = (EventRatings) o;
    return rapidAccelerationRating == that.rapidAccelerationRating
        && hardBrakeRating == that.hardBrakeRating
        && hardTurnRating == that.hardTurnRating
        && speedingRating == that.speedingRating
        && phoneUseRating == that.phoneUseRating;
  }

  @Override
  public int hashCode() {
    // The fields are folded with multiplier 31. With all five at -1 the steps give -1, -32, -993,
    // -30784 and finally -954305.
    int result = rapidAccelerationRating;
    result = 31 * result + hardBrakeRating;
    result = 31 * result + hardTurnRating;
    result = 31 * result + speedingRating;
    result = 31 * result + phoneUseRating;
    return result;
  }

  @Override
  public String toString() {
    return "EventRatings{"
      + "rapidAccelerationRating=" + rapidAccelerationRating
      + ", hardBrakeRating=" + hardBrakeRating
      + ", hardTurnRating=" + hardTurnRating
      + ", speedingRating=" + speedingRating
      + ", phoneUseRating=" + phoneUseRating
      + '}';
  }
}
