/*
 * Holds a tagged time window with its start and end times and two flags, and is Parcelable so it
 * can travel in Intents or Bundles. The private Parcel constructor reads tag, enabled, active,
 * startTime and endTime in exactly the order writeToParcel writes them. Changing that order in
 * only one of the two garbles every field after the change.
 */
package com.gallevo.sdk.detection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a start and end time for a period of time.
 *
 * This class is parcelable
 */
public class TimeWindow implements Parcelable {

    private boolean enabled;
    private boolean active;
    private long startTime;
    private long endTime;
    private String tag;

    private TimeWindow(Parcel in) {
        tag = in.readString();
        // Booleans are stored as ints. writeToParcel writes 1 or 0, and any nonzero value reads
        // back as true.
        enabled = (in.readInt() != 0);
        active = (in.readInt() != 0);
        startTime = in.readLong();
        endTime = in.readLong();
    }

    public TimeWindow(String tag, boolean enabled, boolean active, long startTime, long endTime) {
        this.enabled = enabled;
        this.active = active;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tag = tag;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTag() {
        return tag;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    /**
     * Android uses CREATOR to rebuild TimeWindow instances and arrays from a Parcel.
     */
    public static final Creator<TimeWindow> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new TimeWindow(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new TimeWindow[size];
        }
    };
}
