package com.gallevo.sdk.detection;

/**
 * The vehicle a trip is recorded for. It is stored by name() in the preferences and carried as
 * its code from GallevoVehicleType.getValue().
 */
public enum VehicleType {
    Unknown(0),
    Car(1),
    Motorcycle(2);

    public final int value;

    VehicleType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code no constant carries.
     */
    public static VehicleType fromValue(int value) {
        for (VehicleType vehicleType : values()) {
            if (vehicleType.value == value) {
                return vehicleType;
            }
        }
        return null;
    }
}
