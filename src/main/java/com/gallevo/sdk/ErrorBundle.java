/*
 * Carries the diagnostic errors and error codes of one operation between Android components as a
 * Parcelable. The public constructor wraps the given lists in read-only views; the Parcel
 * constructor reads two lists in the order writeToParcel wrote them and wraps those.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorBundle implements Parcelable {

  public static final Creator<ErrorBundle> CREATOR = new Creator<ErrorBundle>() {
    @Override
    public ErrorBundle createFromParcel(Parcel in) {
      return new ErrorBundle(in);
    }

    @Override
    public ErrorBundle[] newArray(int size) {
      return new ErrorBundle[size];
    }
  };

  // These are immutable and non-null
  public final List<DiagnosticError> errors;
  public final List<ErrorCodeParcel> errorCodes;

  public ErrorBundle(
    List<DiagnosticError> errors,
    List<ErrorCodeParcel> codes) {
    // Collections.unmodifiableList throws NullPointerException on a null list, and the view still
    // shows later changes the caller makes to the list it passed.
    this.errors = Collections.unmodifiableList(errors);
    this.errorCodes = Collections.unmodifiableList(codes);
  }

  private ErrorBundle(Parcel source) {
    List<DiagnosticError> receivedErrors = new ArrayList<DiagnosticError>();
    List<ErrorCodeParcel> errorCodeParcels = new ArrayList<ErrorCodeParcel>();
    // Read order must match the write order, errors then codes, or each list receives the other's
    // elements.
    source.readList(receivedErrors, DiagnosticError.class.getClassLoader());
    source.readList(errorCodeParcels, ErrorCodeParcel.class.getClassLoader());

    this.errors = Collections.unmodifiableList(receivedErrors);
    this.errorCodes = Collections.unmodifiableList(errorCodeParcels);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeList keeps each element's class, so subclasses of DiagnosticError come back as
    // themselves through readList.
    dest.writeList(errors);
    dest.writeList(errorCodes);
  }
}
