/*
 * Reports a failed Google Play services connection as a DiagnosticError, always with the
 * GOOGLE_PLAY_CONNECTION_ERROR code, keeping the ConnectionResult so it can be parceled.
 */
package com.gallevo.sdk;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;

public final class GooglePlayConnectionError extends DiagnosticError {

  public static final Creator<GooglePlayConnectionError> CREATOR =
    new Creator<GooglePlayConnectionError>() {
      @Override
      public GooglePlayConnectionError createFromParcel(Parcel in) {
        return new GooglePlayConnectionError(in);
      }

      @Override
      public GooglePlayConnectionError[] newArray(int size) {
        return new GooglePlayConnectionError[size];
      }
    };

  public final ConnectionResult connectionResult;

  public GooglePlayConnectionError(ConnectionResult result) {
    // The error code is fixed, so callers only supply the ConnectionResult.
    super(ErrorCode.GOOGLE_PLAY_CONNECTION_ERROR);
    connectionResult = result;
  }

  private GooglePlayConnectionError(Parcel source) {
    // The superclass reads its part first, matching writeToParcel, which writes that part before
    // the ConnectionResult.
    super(source);
    connectionResult =
      source.readParcelable(ConnectionResult.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(connectionResult, flags);
  }
}
