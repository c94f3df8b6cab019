package com.gallevo.sdk.detection;

public enum RegionCode
implements ValueHolder {
    /**
     * getValue returns these fixed ints, so reordering the constants does not change the codes.
     */
    US(0),
    EU(1);

    public final int value;

    private RegionCode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
