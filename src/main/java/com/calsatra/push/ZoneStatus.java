/*
 * Position relative to a zone, where each state's stored number equals its declaration order from
 * 0 to 3.
 */
package com.calsatra.push;

public enum ZoneStatus {
    INSIDE(0),
    ENTERED(1),
    OUTSIDE(2),
    UNKNOWN(3);

    private int value;

    ZoneStatus(int value) {
        this.value = value;
    }

    /**
     * Returns the explicit number instead of relying on ordinal.
     */
    public final int getValue() {
        return value;
    }
}
