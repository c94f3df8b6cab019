/*
 * Two item kinds, each carrying the lowercase text getValue returns, e.g. MapLayer gives
 * "map_layer".
 */
package com.calsatra.push.inspection;

public enum ItemType {
    Feature("feature"),
    MapLayer("map_layer");

    private final String value;

    ItemType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
