/*
 * Reports a Google Play location settings failure as a DiagnosticError, always with the
 * GOOGLE_PLAY_SETTINGS_ERROR code, keeping the LocationSettingsResult so it can be parceled.
 */
package com.gallevo.sdk;

import android.os.Parcel;

import com.google.android.gms.location.LocationSettingsResult;

public final class GooglePlaySettingsError extends DiagnosticError {

  public static final Creator<GooglePlaySettingsError> CREATOR =
    new Creator<GooglePlaySettingsError>() {
      @Override
      public GooglePlaySettingsError createFromParcel(Parcel in) {
        return new GooglePlaySettingsError(in);
      }

      @Override
      public GooglePlaySettingsError[] newArray(int size) {
        return new GooglePlaySettingsError[size];
      }
    };

  public final LocationSettingsResult googlePlaySettingsResult;

  public GooglePlaySettingsError(LocationSettingsResult result) {
    // The error code is fixed, so callers only supply the LocationSettingsResult.
    super(ErrorCode.GOOGLE_PLAY_SETTINGS_ERROR);
    googlePlaySettingsResult = result;
  }

  private GooglePlaySettingsError(Parcel source) {
    // The superclass reads its part first, matching writeToParcel, which writes that part before
    // the LocationSettingsResult.
    super(source);
    googlePlaySettingsResult =
      source.readParcelable(LocationSettingsResult.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(googlePlaySettingsResult, flags);
  }
}
