/*
 * Ten map menu choices, each carrying the display text getLabel returns; labels can differ from
 * constant names, e.g. SatelliteStreets gives "Satellite Streets".
 */
package com.calsatra.push.inspection;

public enum MapOption {
    Checkin("Check in"),
    CheckinWithMessage("Check in with message"),
    EnableEmergency("Enable Emergency"),
    DisableEmergency("Disable Emergency"),
    Message("Message"),
    Streets("Streets"),
    Outdoor("Outdoor"),
    Light("Light"),
    Satellite("Satellite"),
    SatelliteStreets("Satellite Streets");

    private final String label;

    MapOption(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
