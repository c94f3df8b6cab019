/*
 * Gives each trip transition phase a fixed integer code, with Invalid as -1, read through
 * ValueHolder.
 */
package com.gallevo.sdk.detection;

public enum TransitionPhase implements ValueHolder {
    Invalid(-1),
    Start(1),
    End(2);

    public final int value;

    TransitionPhase(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
