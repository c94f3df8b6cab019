package com.gallevo.sdk.manager;

import com.gallevo.sdk.GeoPoint;

/**
 * Mutable holder for one GeoPoint, null until setValue is called.
 */
public class ValueHolder {
    private GeoPoint value;

    public GeoPoint getValue() {
        return value;
    }

    public void setValue(GeoPoint value) {
        this.value = value;
    }
}
