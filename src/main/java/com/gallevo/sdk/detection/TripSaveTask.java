/*
 * Callable that, when called, runs PostTripAnalyzer.replayData on its stored owner with the stored
 * DataStore and trip, then null and false, and returns null.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

class TripSaveTask implements Callable {
  final PostTripAnalyzer owner;
  final DataStore database;
  final Trip trip;

  TripSaveTask(PostTripAnalyzer owner, DataStore database, Trip trip) {
    this.owner = owner;
    this.database = database;
    this.trip = trip;
  }

  @Override
  public Object call() {
    owner.replayData(database, trip, null, false);
    return null;
  }
}
