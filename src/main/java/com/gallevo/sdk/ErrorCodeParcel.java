/*
 * Wraps a single ErrorCode so it can travel in a Parcel, sending the constant by its name.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorCodeParcel implements Parcelable {

  public static final Creator<ErrorCodeParcel> CREATOR =
    new Creator<ErrorCodeParcel>() {
      @Override
      public ErrorCodeParcel createFromParcel(Parcel in) {
        return new ErrorCodeParcel(in);
      }

      @Override
      public ErrorCodeParcel[] newArray(int size) {
        return new ErrorCodeParcel[size];
      }
    };

  public final ErrorCode errorCode;

  public ErrorCodeParcel(ErrorCode code) {
    errorCode = code;
  }

  ErrorCodeParcel(Parcel source) {
    // Enum.valueOf throws IllegalArgumentException for a name that is not a constant of ErrorCode.
    errorCode = ErrorCode.valueOf(source.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null errorCode makes name() throw NullPointerException here.
    dest.writeString(errorCode.name());
  }
}
