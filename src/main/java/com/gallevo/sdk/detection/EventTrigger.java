/*
 * Lists the causes that can start an event, each tied to a fixed integer code that fromValue maps
 * back to the constant.
 */
package com.gallevo.sdk.detection;

public enum EventTrigger implements ValueHolder {
    /**
     * Invalid uses -1, so the other codes run from 0 through 13 with no gaps.
     */
    Invalid(-1),
    Manual(0),
    Auto(1),
    GoogleActivity(2),
    NoActivityDisplacement(3),
    NoPowerLocationDisplacement(4),
    GeofenceBreach(5),
    SignificantLocation(6),
    InvalidGeofence(7),
    HighPowerLocationDisplacement(8),
    GeofenceEntryBreach(9),
    AppleActivity(10),
    AppleVisit(11),
    Bluetooth(12),
    Beacon(13);

    public final int value;

    private EventTrigger(int value) {
        this.value = value;
    }

    /**
     * Codes outside -1 to 13, such as 14 or -2, return null rather than throwing, so callers must
     * check the result.
     */
    public static EventTrigger fromValue(int value) {
        switch (value) {
            case -1:
                return Invalid;
            case 0:
                return Manual;
            case 1:
                return Auto;
            case 2:
                return GoogleActivity;
            case 3:
                return NoActivityDisplacement;
            case 4:
                return NoPowerLocationDisplacement;
            case 5:
                return GeofenceBreach;
            case 6:
                return SignificantLocation;
            case 7:
                return InvalidGeofence;
            case 8:
                return HighPowerLocationDisplacement;
            case 9:
                return GeofenceEntryBreach;
            case 10:
                return AppleActivity;
            case 11:
                return AppleVisit;
            case 12:
                return Bluetooth;
            case 13:
                return Beacon;
        }
        return null;
    }

    /**
     * Exposes the same integer as the public value field, through the ValueHolder interface.
     */
    @Override
    public int getValue() {
        return value;
    }
}
