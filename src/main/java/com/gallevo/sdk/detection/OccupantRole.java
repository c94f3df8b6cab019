/*
 * Occupant roles with int codes exposed through ValueHolder. Invalid uses -1, below the real
 * roles.
 */
package com.gallevo.sdk.detection;

public enum OccupantRole implements ValueHolder {
    Invalid(-1),
    Driver(0),
    Passenger(1);

    public final int value;
    OccupantRole(int value){
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
