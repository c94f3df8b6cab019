package com.gallevo.sdk.detection;

/**
 * The trip start rules the server config lists for Android (trip_start_mode_android). Each
 * constant carries its wire code; the code matches the position the rules are switched on.
 */
public enum FallbackMode {
    Default(0),
    NoGoogleActivityRecognitionMode(1),
    FallbackNoPowerLocation(2),
    Geofence(3),
    DeviceBasedGeofence(4);

    public final int value;

    FallbackMode(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code no constant carries.
     */
    public static FallbackMode fromValue(int value) {
        for (FallbackMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
