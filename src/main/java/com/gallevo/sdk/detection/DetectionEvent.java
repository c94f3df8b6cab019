/*
 * DetectionEvent is an immutable record that crosses process or component boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * The two enum fields travel as constant names and are turned back into constants with valueOf.
 * Any other code that needs one of these events gets it through CREATOR.
 */
package com.gallevo.sdk.detection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a MAYBE_IN_DRIVE detection ended: the state it moved to and why, how long it took, how many
 * GPS points it saw, and the in-vehicle confidences of the activities that started it. Sent with
 * the local "in_detection_event" broadcast.
 */
public class DetectionEvent implements Parcelable {
    private final DetectionState nextState;
    private final long duration;
    private final EventTrigger trigger;
    private final int numGpsPoints;
    private final String nextStateReason;
    private final int previousConfidence;
    private final int currentConfidence;
    private final long startTimestamp;
    private final String tripStartDetectorId;

    public DetectionEvent(DetectionState nextState, long duration, EventTrigger trigger,
                          int numGpsPoints, String nextStateReason, int previousConfidence,
                          int currentConfidence, long startTimestamp, String tripStartDetectorId) {
        this.nextState = nextState;
        this.duration = duration;
        this.trigger = trigger;
        this.numGpsPoints = numGpsPoints;
        this.nextStateReason = nextStateReason;
        this.previousConfidence = previousConfidence;
        this.currentConfidence = currentConfidence;
        this.startTimestamp = startTimestamp;
        this.tripStartDetectorId = tripStartDetectorId;
    }

    private DetectionEvent(Parcel parcel) {
        // The valueOf calls throw if the name read back is null or names no constant, so nextState
        // and trigger must be non-null whenever the event is written.
        this.nextState = DetectionState.valueOf(parcel.readString());
        this.duration = parcel.readLong();
        this.trigger = EventTrigger.valueOf(parcel.readString());
        this.numGpsPoints = parcel.readInt();
        // nextStateReason and tripStartDetectorId may be null, because writeString and readString
        // carry null through unchanged.
        this.nextStateReason = parcel.readString();
        this.previousConfidence = parcel.readInt();
        this.currentConfidence = parcel.readInt();
        this.startTimestamp = parcel.readLong();
        this.tripStartDetectorId = parcel.readString();
    }

    /**
     * The metrics are kept per trip start trigger.
     */
    public String getCategory() {
        // The category is the trigger constant's name, for example "Manual" for
        // EventTrigger.Manual, so a null trigger fails here.
        return trigger.name();
    }

    public DetectionState getNextState() {
        return nextState;
    }

    public long getDuration() {
        return duration;
    }

    public int getNumGpsPoints() {
        return numGpsPoints;
    }

    public String getNextStateReason() {
        return nextStateReason;
    }

    public int getPreviousConfidence() {
        return previousConfidence;
    }

    public int getCurrentConfidence() {
        return currentConfidence;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getTripStartDetectorId() {
        return tripStartDetectorId;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the read order in the Parcel constructor.
        parcel.writeString(nextState.name());
        parcel.writeLong(duration);
        parcel.writeString(trigger.name());
        parcel.writeInt(numGpsPoints);
        parcel.writeString(nextStateReason);
        parcel.writeInt(previousConfidence);
        parcel.writeInt(currentConfidence);
        parcel.writeLong(startTimestamp);
        parcel.writeString(tripStartDetectorId);
    }

    /**
     * Android finds the unparcelling factory by the exact public static field name CREATOR, so
     * renaming it breaks unparcelling.
     */
    public static final Parcelable.Creator<DetectionEvent> CREATOR = new Parcelable.Creator<DetectionEvent>() {
        @Override
        public DetectionEvent createFromParcel(Parcel parcel) {
            return new DetectionEvent(parcel);
        }

        @Override
        public DetectionEvent[] newArray(int size) {
            return new DetectionEvent[size];
        }
    };
}
