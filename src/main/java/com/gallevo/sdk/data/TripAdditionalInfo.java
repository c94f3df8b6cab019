package com.gallevo.sdk.data;

/**
 * Extra data of a trip, keyed by its start time: the trip features the driver-versus-passenger
 * prediction is made from (JSON).
 */
public class TripAdditionalInfo extends DataPoint {

  public String tripFeaturesForDvp;
}
