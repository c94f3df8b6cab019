/*
 * Lists the selectable map styles and maps each one to a style URI string. The default branch
 * throws Kotlin's NoWhenBranchMatchedException and can only be reached by a constant added without
 * its own case.
 */
package com.calsatra.push;

import kotlin.NoWhenBranchMatchedException;

public enum MapStyle {
    STREETS,
    OUTDOORS,
    LIGHT,
    DARK,
    SATELLITE,
    SATELLITESTREETS;

    public final String getStyleUrl() {
        switch (this) {
            case STREETS:
                return "mapbox://styles/mapbox/streets-v11";
            case OUTDOORS:
                return "mapbox://styles/mapbox/outdoors-v11";
            case LIGHT:
                return "mapbox://styles/mapbox/light-v10";
            case DARK:
                return "mapbox://styles/mapbox/dark-v10";
            case SATELLITE:
                return "mapbox://styles/mapbox/satellite-v9";
            case SATELLITESTREETS:
                return "mapbox://styles/mapbox/satellite-streets-v11";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
