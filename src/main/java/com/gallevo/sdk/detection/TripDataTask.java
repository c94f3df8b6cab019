/*
 * Runnable that hands its payload, data store and trip to PostTripAnalyzer.replayWithSpeedLimits.
 * A zero-length payload is passed as null.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Trip;

class TripDataTask implements Runnable {

  final PostTripAnalyzer handler;
  final byte[] payload;
  final DataStore dataStore;
  final Trip trip;

  TripDataTask(PostTripAnalyzer handler, byte[] payload, DataStore dataStore, Trip trip) {
    this.handler = handler;
    this.payload = payload;
    this.dataStore = dataStore;
    this.trip = trip;
  }

  @Override public void run() {
    byte[] bytes = payload;
    // Zero-length payloads become null, so the analyzer sees the same value for "no data" every
    // time.
    if (bytes.length == 0) {
      handler.replayWithSpeedLimits(null, dataStore, trip);
    } else {
      handler.replayWithSpeedLimits(bytes, dataStore, trip);
    }
  }
}
