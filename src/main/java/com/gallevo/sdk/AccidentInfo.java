package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AccidentInfo contains important information regarding an accident.
 */
public class AccidentInfo implements Parcelable {

  /**
   * Android OS specific parcelable, used to send data to Android services and activities
   */
  public static final Creator<AccidentInfo> CREATOR = new Creator<AccidentInfo>() {
    @Override
    public AccidentInfo createFromParcel(Parcel in) {
      return new AccidentInfo(in);
    }

    @Override
    public AccidentInfo[] newArray(int size) {
      return new AccidentInfo[size];
    }
  };
  /**
   * label of the accident
   */
  public String label;
  /**
   * timestamp of the detected accident
   */
  public long timestampMillis;
  /**
   * location where the accident was detected
   */
  public GeoPoint2 position;
  /**
   * description of the accident
   */
  public String description;
  /**
   * source of the accident report
   */
  public String source;
  /**
   * Gives the confidence Gallevo has on the accident.
   */
  public GallevoAccidentConfidence confidence;
  /**
   * supplementary note about the accident
   */
  public String note;
  /**
   * Severity of the accident
   */
  public int severity;

  public AccidentInfo() {
    // field constructor; no operations needed
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them. A Parcel stores no field
   * names, so one mismatch shifts every later read.
   */
  private AccidentInfo(Parcel in) {
    label = in.readString();
    timestampMillis = in.readLong();
    // position may be null. writeParcelable records a null and readParcelable returns it.
    position = in.readParcelable(GeoPoint2.class.getClassLoader());
    description = in.readString();
    source = in.readString();
    // confidence travels as its constant name. Renaming a constant makes valueOf throw
    // IllegalArgumentException on parcels written with the old name.
    confidence = GallevoAccidentConfidence.valueOf(in.readString());
    note = in.readString();
    severity = in.readInt();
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
    // Exact class check, so an instance of a subclass never equals an AccidentInfo.
    if (o == null || AccidentInfo.class != o.getClass()) {
      return false;
    }

    AccidentInfo that = (AccidentInfo) o;

    if (timestampMillis != that.timestampMillis) {
      return false;
    }
    if (severity != that.severity) {
      return false;
    }
    if (label != null ? !label.equals(that.label) : that.label != null) {
      return false;
    }
    if (position != null ? !position.equals(that.position) : that.position != null) {
      return false;
    }
    if (description != null ? !description.equals(that.description) : that.description != null) {
      return false;
    }
    if (source != null ? !source.equals(that.source) : that.source != null) {
      return false;
    }
    if (confidence != that.confidence) {
      return false;
    }
    return note != null ? note.equals(that.note) : that.note == null;

  }

  @Override
  public int hashCode() {
    int result = label != null ? label.hashCode() : 0;
    // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves. For example,
    // 0x1_0000_0002 gives 1 ^ 2 = 3.
    result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
    result = 31 * result + (position != null ? position.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (source != null ? source.hashCode() : 0);
    result = 31 * result + (confidence != null ? confidence.hashCode() : 0);
    result = 31 * result + (note != null ? note.hashCode() : 0);
    result = 31 * result + severity;
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(label);
    dest.writeLong(timestampMillis);
    dest.writeParcelable(position, flags);
    dest.writeString(description);
    dest.writeString(source);
    // confidence must be non-null before parceling, because name() is called on it without a
    // check.
    dest.writeString(confidence.name());
    dest.writeString(note);
    dest.writeInt(severity);
  }
}
