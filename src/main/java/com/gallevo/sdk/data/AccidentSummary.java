package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.utilities.Clock;

import java.util.List;

/**
 * What is uploaded right after a collision: the collision event's time, the trip so far with its
 * events and trail, and the sensor data around the collision.
 */
public class AccidentSummary extends DataPoint {

  public static final long TWENTY_MINS_MILLIS = 20 * 60 * 1000L;

  /**
   * Sensor data is taken from this long before the collision to this long after it.
   */
  private static final long SENSOR_WINDOW_MILLIS = 10 * 1000L;

  public Trip trip;
  public List<Event> events;
  public List<TripTrail> tripTrail;
  public CollisionSensorData collisionSensorData;

  /**
   * Builds the summary for the given collision event of the given trip; the trip's data is read
   * up to its end if it has ended, else up to now.
   */
  public static AccidentSummary createAccidentSummary(
      Event event, DataStore dataStore, Trip trip, boolean tripEnded) {
    long end = tripEnded ? trip.timestampEnd : Clock.now();
    AccidentSummary summary = new AccidentSummary();
    summary.timestamp = event.timestamp;
    summary.trip = trip;
    summary.events = dataStore.getEvents(trip.timestamp, end, -1, false);
    summary.tripTrail = dataStore.getDataPoints(TripTrail.class, trip.timestamp, end, -1);

    long from = event.timestamp - SENSOR_WINDOW_MILLIS;
    long to = event.timestampEnd + SENSOR_WINDOW_MILLIS;
    CollisionSensorData sensorData = new CollisionSensorData();
    sensorData.timestamp = event.timestamp;
    sensorData.setGpsList(dataStore.getDataPoints(GPS.class, from, to, -1));
    sensorData.setRawAccelerometerList(
        dataStore.getDataPoints(AccidentRawAccelerometer.class, from, to, -1));
    sensorData.setAccidentMotionList(dataStore.getDataPoints(AccidentMotion.class, from, to, -1));
    summary.collisionSensorData = sensorData;
    return summary;
  }
}
