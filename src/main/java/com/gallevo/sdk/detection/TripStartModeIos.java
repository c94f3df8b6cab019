package com.gallevo.sdk.detection;

/**
 * The iOS trip start mode of the server config. It is only read and written back here.
 */
public enum TripStartModeIos {
    Default(0);

    public final int value;

    TripStartModeIos(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code no constant carries.
     */
    public static TripStartModeIos fromValue(int value) {
        for (TripStartModeIos mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
