package com.gallevo.sdk.detection;

import android.location.Location;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.manager.location.LocationHandler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Stores received locations as high frequency GPS points.
 */
public final class HighFreqGpsListener implements LocationHandler {
  final DataStore store;

  HighFreqGpsListener(DataStore store) {
    this.store = store;
  }

  /**
   * Stores the location as a high frequency GPS point.
   */
  public void processLocation(Location location) {
    // The received-at time is set to the moment this call runs.
    GPS gps = new GPS.Builder(SdkUtils.toGps(location))
            .setReceivedAtTimestamp(Clock.now()).build();
    HighFreqGps highFreqGps = new HighFreqGps.Builder(gps).build();
    // Each location becomes one stored point. No filtering or deduplication happens here.
    store.insertDataPoint(highFreqGps, true);
  }

  @Override
  public void handleStop() {
    // Nothing to stop.
  }
}
