/*
 * Parcelable holder for a name and a long timestamp; the private Parcel constructor, used by
 * CREATOR, reads the string then the long, the same order writeToParcel writes them, and the two
 * must stay in step.
 */
package com.gallevo.sdk.detection;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedTimestamp implements Parcelable {

    private String name;
    private long timestamp;

    public String getName() {
        return name;
    }

    /**
     * The primitive field is boxed on return, so the result is never null.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public NamedTimestamp(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    private NamedTimestamp(Parcel in) {
        this.name = in.readString();
        this.timestamp = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null name is written as null and read back as null by readString.
        dest.writeString(this.name != null ? this.name : null);
        dest.writeLong(this.timestamp);
    }

    public static final Creator<NamedTimestamp> CREATOR = new Creator<NamedTimestamp>() {
        public NamedTimestamp createFromParcel(Parcel source) {
            return new NamedTimestamp(source);
        }

        public NamedTimestamp[] newArray(int size) {
            return new NamedTimestamp[size];
        }
    };
}
