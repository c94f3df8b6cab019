/*
 * Enumerates sampling periods as integer codes 1 to 3 plus Invalid as -1, exposed through
 * ValueHolder.getValue.
 */
package com.gallevo.sdk.detection;

public enum SamplingPeriod implements ValueHolder {
    Invalid(-1),
    Period1(1),
    Period2(2),
    Period3(3);

    public final int value;

    private SamplingPeriod(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
