/*
 * Lists resource and instrumentation categories, each tied to a fixed integer returned by
 * getValue; the numbers run 0 to 15 in declaration order, with no gaps or repeats.
 */
package com.gallevo.sdk.detection;

public enum ResourceUsageType implements ValueHolder {
  NetworkUsage(0),

  GpsUsage(1),

  RecognizedActivityUsage(2),

  CPU(3),

  Geofence(4),

  InDetectionState(5),

  DistanceFromPreviousTrip(6),

  GeofenceRemoval(7),

  SignificantLocationIgnore(8),

  JobScheduler(9),

  TripStateMachineTransition(10),

  DriveResume(11),

  StorageUsage(12),

  PlayApiClient(13),

  PublicApiInstrumentation(14),

  CollisionCallbackLatency(15);

  public final int value;

  private ResourceUsageType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
