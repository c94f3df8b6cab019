/*
 * Location permission levels, each carrying the fixed int returned by ValueHolder.getValue.
 */
package com.gallevo.sdk.detection;

public enum LocationPermission implements ValueHolder {
    Always(0),
    WhileUsing(1),
    AllowOnce(2),
    Deny(3);

    public final int value;
    LocationPermission(int value){
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
