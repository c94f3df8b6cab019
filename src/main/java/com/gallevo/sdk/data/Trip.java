package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.PhonePositionType;
import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.TravelMode;
import com.gallevo.sdk.detection.VehicleType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A trip, keyed by its start time. Distances are in meters, speeds in meters per second, times in
 * seconds where the name does not say milliseconds; -1 where a speed is unknown.
 */
public class Trip extends DataPoint {

  /**
   * How far a trip has come: recorded until it ENDED, then ANALYZED.
   */
  public enum TripStatus {
    ENDED,
    ANALYZED
  }

  public long timestampEnd;
  public String trackingId;
  public String sessionId;
  public SamplingPeriod insurancePeriod;
  public int accelerometerFrequency;
  public String buildNumber;
  public String deviceMode;
  public String deviceVersion;
  public String deviceType;
  public int playServicesVersion;
  public float minDriveSpeedMPS;
  public int maxIdleTimeSeconds;
  public EventTrigger tripStartReason;
  public String tripEndReason;
  public long tripEndDecisionTimestamp;
  public TravelMode tripTypeV2;
  public String countryCode;
  public boolean isDedicatedVehicleType;
  public VehicleType vehicleType;
  public boolean isValid;
  public double driveTime;
  public double distance;
  public double pgrDistance;
  public double averageSpeed = -1;
  public double maxSpeed = -1;
  public TripStatus state;
  public long nonIdleTimeMillis;
  public double mountFraction;
  public PhonePositionType phonePosition;
  public int numLeftTurns;
  public int numRightTurns;
  public int version = 1;

  public Trip() {
  }

  /**
   * A copy of the given trip (or partial trip), field for field.
   */
  public Trip(Trip trip) {
    try {
      for (Class<?> c = Trip.class; c != DataObject.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            field.set(this, field.get(trip));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Whether the SDK started the trip on its own, rather than the app through a manual start.
   */
  public boolean isAutoStart() {
    return tripStartReason != EventTrigger.Manual;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{timestamp=" + timestamp + ", timestampEnd=" + timestampEnd
        + ", state=" + state + ", isValid=" + isValid + ", tripTypeV2=" + tripTypeV2
        + ", tripStartReason=" + tripStartReason + ", tripEndReason='" + tripEndReason + '\''
        + ", distance=" + distance + '}';
  }
}
