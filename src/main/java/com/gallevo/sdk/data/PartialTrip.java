package com.gallevo.sdk.data;

/**
 * The state of a trip still being recorded, saved so that the trip can be resumed or finished
 * after the process restarts.
 */
public class PartialTrip extends Trip {

  public PartialTrip() {
  }

  public PartialTrip(Trip trip) {
    super(trip);
  }
}
