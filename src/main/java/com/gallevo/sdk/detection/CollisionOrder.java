/*
 * Names the position of a collision as first, second, third or unknown, and converts to it from a
 * stored integer or from a native collision event's order. fromValue folds any unrecognized
 * integer into UNKNOWN. fromEvent instead throws when the event has no order or its order lies
 * past the fourth constant.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.cdetectorlib.CCollisionEvent;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum CollisionOrder {
    UNKNOWN(0),
    FIRST(1),
    SECOND(2),
    THIRD(3);

    /**
     * The integer code for each constant, which matches its ordinal here.
     */
    private final int value;
    CollisionOrder(int value) { this.value = value; }

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final int getValue() {
        return value;
    }

    /**
     * True only for SECOND and THIRD; UNKNOWN and FIRST both give false.
     */
    public final boolean isAfterFirst() {
        return this == SECOND || this == THIRD;
    }

    /**
     * Values outside 0 to 3, such as -1 or 4, map to UNKNOWN rather than failing.
     */
    public static final CollisionOrder fromValue(int value) {
        switch (value) {
            case 0:
                return UNKNOWN;
            case 1:
                return FIRST;
            case 2:
                return SECOND;
            case 3:
                return THIRD;
            default:
                return UNKNOWN;
        }
    }

    public static final CollisionOrder fromEvent(CCollisionEvent collisionEvent) {
        CCollisionEvent.Order order = collisionEvent.getOrder();
        if (order != null) {
            // Maps the native order by position, so both enums must keep the same constant order.
            switch (order.ordinal()) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return FIRST;
                case 2:
                    return SECOND;
                case 3:
                    return THIRD;
            }
        }
        // Reached when the event's order is null or has an ordinal above 3.
        throw new NoWhenBranchMatchedException();
    }
}
