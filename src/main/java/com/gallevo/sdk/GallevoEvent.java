/*
 * Describes one event recorded during a trip and carries it between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle fields in the same
 * order. Type and severity go by enum name, times as longs and locations as nested parcelables.
 * Turn direction, vector and speeding info follow, each behind an int flag that is 1 when present
 * and 0 when null. Vector3D and SpeedingInfo are plain holders nested inside the event.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event during a trip.
 */
public class GallevoEvent implements Parcelable {

    /**
     * Vector recorded during the observation of an event.
     */
    public static class Vector3D {
        public double x;
        public double y;
        public double z;

        public Vector3D() {
        }

        /**
         * Reads x, y, z in the order writeToParcel writes the vector's fields, right after its
         * presence flag.
         */
        private Vector3D(Parcel source) {
            this.x = source.readDouble();
            this.y = source.readDouble();
            this.z = source.readDouble();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Vector3D vector3D = (Vector3D) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            if (Double.compare(vector3D.x, x) != 0) return false;
            if (Double.compare(vector3D.y, y) != 0) return false;
            return Double.compare(vector3D.z, z) == 0;

        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // Folds each double's bit pattern into 32 bits by XOR of its high and low halves, as
            // Double.hashCode does, then chains the results with 31.
            temp = Double.doubleToLongBits(x);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(y);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(z);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }

    /**
     * Speeds of a speeding event, in meters per second; -1 where unknown.
     */
    public static class SpeedingInfo {
        public double speedLimit;
        public double maxUserSpeed;
        public double userSpeed;
    }

    /**
     * Type of this event.
     */
    public GallevoEventType type;

    /**
     * Timestamp for the beginning of the event.
     */
    public long startTime;

    /**
     * Timestamp for the end of the event.
     */
    public long endTime;

    /**
     * Location at the beginning of the event.
     */
    public GeoPoint2 startLocation;

    /**
     * Location at the end of the event.
     */
    public GeoPoint2 endLocation;

    /**
     * Severity of the event.
     */
    public GallevoEventSeverity severity;

    /**
     * Turn direction of the event, if any.
     */
    public GallevoTurnDirection turnDirection;

    /**
     * Vector recorded for the event, if any.
     */
    public Vector3D vector;

    /**
     * Speeds of the event, if it is a speeding event.
     */
    public SpeedingInfo speedingInfo;

    public GallevoEvent() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GallevoEvent event = (GallevoEvent) o;

        if (startTime != event.startTime) return false;
        if (endTime != event.endTime) return false;
        if (type != event.type) return false;
        if (startLocation != null ? !startLocation.equals(event.startLocation) :
                event.startLocation != null)
            return false;
        if (endLocation != null ? !endLocation.equals(event.endLocation) :
                event.endLocation != null)
            return false;
        if (severity != event.severity) return false;
        if (turnDirection != null ? !turnDirection.equals(event.turnDirection) :
                event.turnDirection != null)
            return false;
        return !(vector != null ? !vector.equals(event.vector) : event.vector != null);

    }

    @Override
    public int hashCode() {
        // type and severity are hashed without null checks, so both must be set before hashing.
        int result = type.hashCode();
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
        result = 31 * result + (endLocation != null ? endLocation.hashCode() : 0);
        result = 31 * result + severity.hashCode();
        result = 31 * result + (vector != null ? vector.hashCode() : 0);
        result = 31 * result + (turnDirection != null ? turnDirection.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type and severity are written with name(), so both must be non-null; the reader rebuilds
        // them with valueOf, so a parcel holding a renamed constant's old name fails to read.
        dest.writeString(this.type.name());
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeParcelable(this.startLocation, flags);
        dest.writeParcelable(this.endLocation, flags);
        dest.writeString(this.severity.name());
        // Optional fields carry an int flag first: 1 followed by the value, or 0 alone. For
        // example, an event with speeding info but no turn direction or vector writes 0, 0, 1 and
        // then three doubles.
        if (this.turnDirection != null) {
            dest.writeInt(1);
            dest.writeString(this.turnDirection.name());
        } else {
            dest.writeInt(0);
        }
        if (this.vector != null) {
            dest.writeInt(1);
            dest.writeDouble(this.vector.x);
            dest.writeDouble(this.vector.y);
            dest.writeDouble(this.vector.z);
        } else {
            dest.writeInt(0);
        }
        if (this.speedingInfo != null) {
            dest.writeInt(1);
            // Speeding values go in the order speedLimit, maxUserSpeed, userSpeed, which is the
            // same order the reader uses.
            dest.writeDouble(this.speedingInfo.speedLimit);
            dest.writeDouble(this.speedingInfo.maxUserSpeed);
            dest.writeDouble(this.speedingInfo.userSpeed);
        } else {
            dest.writeInt(0);
        }
    }

    private GallevoEvent(Parcel in) {
        this.type = GallevoEventType.valueOf(in.readString());
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        // GeoPoint2's class loader lets readParcelable find its CREATOR; null locations written by
        // writeParcelable come back as null.
        this.startLocation = in.readParcelable(GeoPoint2.class.getClassLoader());
        this.endLocation = in.readParcelable(GeoPoint2.class.getClassLoader());
        this.severity = GallevoEventSeverity.valueOf(in.readString());
        // Any nonzero flag means the value follows; absent fields stay null.
        if (in.readInt() != 0) {
            this.turnDirection = GallevoTurnDirection.valueOf(in.readString());
        }
        if (in.readInt() != 0) {
            this.vector = new Vector3D(in);
        }
        if (in.readInt() != 0) {
            this.speedingInfo = new SpeedingInfo();
            this.speedingInfo.speedLimit = in.readDouble();
            this.speedingInfo.maxUserSpeed = in.readDouble();
            this.speedingInfo.userSpeed = in.readDouble();
        }
    }

    /**
     * The CREATOR Android uses to rebuild events, including arrays of them, from a Parcel.
     */
    public static final Creator<GallevoEvent> CREATOR =
            new Creator<GallevoEvent>() {
                @Override
                public GallevoEvent createFromParcel(Parcel source) {
                    return new GallevoEvent(source);
                }

                @Override
                public GallevoEvent[] newArray(int size) {
                    return new GallevoEvent[size];
                }
            };
}
