package com.gallevo.sdk.data;

/**
 * Possible event types of a trip, each with a numeric value.
 */
public enum TripEventType {
    /**
     * Each constant carries an explicit value that does not depend on declaration order.
     */
    TRIP_START(0),
    ACCIDENT(1),
    TRIP_END(2),
    TRIP_ANALYZED(3);

    private TripEventType(int value) {
        this.value = value;
    }

    private final int value;

    public final int getValue() {
        return value;
    }
}
