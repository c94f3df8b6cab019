package com.gallevo.sdk.detection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries two DetectionState values across a Parcel by writing their constant names, first and
 * then second. Null states are written as null strings and restored as null, while any other name
 * must match a constant when read. The getters return the names and throw if the matching state is
 * null.
 */
public class StatePair implements Parcelable {
    private DetectionState first;
    private DetectionState second;

    public StatePair(DetectionState first, DetectionState second) {
        this.first = first;
        this.second = second;
    }

    public String getFirstState() {
        return this.first.name();
    }

    public String getSecondState() {
        return this.second.name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the read order in the parcel constructor: first, then second.
        parcel.writeString(
                this.first == null ? null : this.first.name());
        parcel.writeString(
                this.second == null ? null : this.second.name());
    }

    /**
     * Parcel entry point; rebuilds a pair through the private constructor.
     */
    public static final Parcelable.Creator<StatePair> CREATOR = new Parcelable.Creator() {

        @Override
        public StatePair createFromParcel(Parcel parcel) {
            return new StatePair(parcel);
        }

        @Override
        public StatePair[] newArray(int size) {
            return new StatePair[size];
        }
    };

    private StatePair(Parcel parcel) {
        // Each non-null string must be a DetectionState constant name, otherwise valueOf throws.
        String firstName = parcel.readString();
        this.first = firstName == null ? null : DetectionState.valueOf(firstName);
        String secondName = parcel.readString();
        this.second = secondName == null ? null : DetectionState.valueOf(secondName);
    }

}
