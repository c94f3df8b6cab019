/*
 * Adds to a DiagnosticError an Intent that can be launched to resolve the error. Parceling writes
 * the superclass part first and then the Intent, and the Parcel constructor reads them back in
 * that same order.
 */
package com.gallevo.sdk;

import android.content.Intent;
import android.os.Parcel;

public class GallevoResolvableError extends DiagnosticError {

  public static final Creator<GallevoResolvableError> CREATOR =
    new Creator<GallevoResolvableError>() {
      @Override
      public GallevoResolvableError createFromParcel(Parcel in) {
        return new GallevoResolvableError(in);
      }

      @Override
      public GallevoResolvableError[] newArray(int size) {
        return new GallevoResolvableError[size];
      }
    };

  public final Intent navigableIntent;

  public GallevoResolvableError(ErrorCode code, Intent intent) {
    super(code);
    navigableIntent = intent;
  }

  private GallevoResolvableError(Parcel source) {
    // The superclass must consume its fields first so the stream is positioned at the Intent
    // written by writeToParcel.
    super(source);
    navigableIntent = source.readParcelable(Intent.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(navigableIntent, flags);
  }
}
