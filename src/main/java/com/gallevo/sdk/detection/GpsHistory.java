/*
 * Keeps the newest GPS fix and its timestamp; update sets only the latest pair and leaves the
 * previous fields alone.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;

public class GpsHistory {
    public long latestTimestamp = -1;
    public long previousTimestamp = -1;
    public GPS latest;
    public GPS previous;

    public void update(GPS currentGps) {
        latestTimestamp = currentGps.timestamp;
        latest = currentGps;
    }
}
