package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A settings problem that keeps the SDK from detecting drives. Subclasses add what the app needs
 * to resolve it.
 */
public class DiagnosticError implements Parcelable {

  public static final Creator<DiagnosticError> CREATOR = new Creator<DiagnosticError>() {
    @Override
    public DiagnosticError createFromParcel(Parcel in) {
      return new DiagnosticError(in);
    }

    @Override
    public DiagnosticError[] newArray(int size) {
      return new DiagnosticError[size];
    }
  };

  public final ErrorCode type;

  public DiagnosticError(ErrorCode type) {
    this.type = type;
  }

  /**
   * Reads the fields writeToParcel writes; subclasses read theirs after these.
   */
  protected DiagnosticError(Parcel source) {
    type = ErrorCode.valueOf(source.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(type.name());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{type=" + type + '}';
  }
}
