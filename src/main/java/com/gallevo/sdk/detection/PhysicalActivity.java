/*
 * Holds one detected physical activity as an immutable pair of an ActivityType and an integer
 * confidence. Equality and hashing use both fields, so two readings with the same type but
 * different confidence are distinct.
 */
package com.gallevo.sdk.detection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PhysicalActivity {

    /**
     * Each type carries an explicit numeric code; no type uses 6, so codes differ from ordinals,
     * for example WALKING has ordinal 6 but value 7.
     */
    public enum ActivityType {
        VEHICLE(0),
        BICYCLE(1),
        FOOT(2),
        STILL(3),
        UNKNOWN(4),
        TILTING(5),
        WALKING(7),
        RUNNING(8);

        public final int getValue() {
            return this.value;
        }

        private final int value;

        ActivityType(int value) {
            this.value = value;
        }

        public static final class ActivityTypeCompanion {
            private ActivityTypeCompanion() {
            }

            public ActivityTypeCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }

        public static final ActivityTypeCompanion Companion = new ActivityType.ActivityTypeCompanion((
                    DefaultConstructorMarker)null);
    }

    private final ActivityType type;

    private final int confidence;

    public final ActivityType getType() {
        return this.type;
    }

    public final int getConfidence() {
        return this.confidence;
    }

    public PhysicalActivity(ActivityType type, int confidence) {
        // A null type throws here, so every instance has a non-null type.
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.confidence = confidence;
    }

    public boolean equals(Object other) {
        if (this != other) {
            return other instanceof PhysicalActivity && Intrinsics.areEqual(this.type, ((PhysicalActivity)other).type) && this.confidence == ((PhysicalActivity)other).confidence;
        } else {
            return true;
        }
    }

    public int hashCode() {
        ActivityType activityType = this.type;
        // Example: a type whose hashCode is h with confidence 80 hashes to h * 31 + 80.
        return (activityType != null ? activityType.hashCode() : 0) * 31 + this.confidence;
    }


    public String toString() {
        return "PhysicalActivity(type=" + this.type + ", confidence=" + this.confidence + ")";
    }

}
