package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

/**
 * Lets one trip be replayed as a Callable by calling PostTripAnalyzer.replayData with the given
 * DataStore, a null third argument and false. It always returns null.
 */
class TripTask implements Callable {
  final PostTripAnalyzer owner;
  final DataStore callback;
  final Trip trip;

  TripTask(final PostTripAnalyzer owner, final DataStore callback, final Trip trip) {
    this.owner = owner;
    this.callback = callback;
    this.trip = trip;
  }

  @Override
  public Object call() {
    owner.replayData(callback, trip, null, false);
    return null;
  }
}
