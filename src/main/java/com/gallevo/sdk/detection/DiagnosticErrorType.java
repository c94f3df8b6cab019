/*
 * Names diagnostic conditions, each bound to a fixed integer code from 0 to 11 that getValue
 * returns through ValueHolder. The codes are assigned explicitly, so they stay the same if the
 * constants are reordered.
 */
package com.gallevo.sdk.detection;

public enum DiagnosticErrorType implements ValueHolder
{
    PowerSaverMode(0),
    BackgroundRestriction(1),
    LocationPermission(2),
    LocationSettings(3),
    WifiScanning(4),
    PlayServicesConnectionError(5),
    ActivityRecognitionPermission(6),
    OverlayPermission(7),
    BatteryOptimization(8),
    OnePlusDeepOptimization(9),
    AirplaneMode(10),
    Bluetooth(11);

    public final int value;

    private DiagnosticErrorType(int value){
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    @Override
    public int getValue(){
        return value;
    }
}
