package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.cdetectorlib.CCollisionEvent;
import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.CTripScore;
import com.gallevo.sdk.cdetectorlib.DetectorConfig;
import com.gallevo.sdk.cdetectorlib.EventSeverity;
import com.gallevo.sdk.cpp.NativeEvent;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.SdkHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The bridge between the SDK's events and the detector library: which detectors the SDK has of its
 * own, the library's detector kind for an event type, collisions as the library reads them, and the
 * library's ratings as the SDK stores and publishes them.
 */
public final class DetectorDefaults {
  /**
   * The detectors the SDK runs itself rather than through the library; the server config may name
   * them whether or not the library knows them.
   */
  public static final String[] DEFAULT_DETECTOR_IDS = {
      "sdk_phoneuse_v1", "sdk_hard_brake_v1", "sdk_phone_tap_v1", "sdk_speeding_v1"};

  public static final String[] detectorNames = DEFAULT_DETECTOR_IDS;

  /**
   * The detector id of the accidents that triggerMockAccident makes up.
   */
  private static final String MOCK_COLLISION = "mock_collision";

  private DetectorDefaults() {
  }

  /**
   * The library's kind of detector for an event type, or null where the library has none.
   */
  public static DetectorConfig getDetectorConfig(EventType eventType) {
    switch (eventType) {
      case HardBrake:
        return DetectorConfig.HARD_BRAKE;
      case AggressiveAcceleration:
        return DetectorConfig.RAPID_ACCELERATION;
      case HardTurn:
        return DetectorConfig.HARD_TURN;
      case OverSpeeding:
        return DetectorConfig.OVERSPEEDING;
      case Accident:
      case NearAccident:
        return DetectorConfig.COLLISION;
      case StopSignViolation:
        return DetectorConfig.STOP_SIGN_VIOLATION;
      default:
        return null;
    }
  }

  /**
   * The library detects an event type on this device when it has a detector for it and the device
   * has a GPS; collisions also need accident detection switched on in the SDK config.
   */
  public static boolean isDetectorEnabled(EventType eventType, SensorDataStore sensorDataStore,
      Context context) {
    DetectorConfig config = getDetectorConfig(eventType);
    if (config == null || !sensorDataStore.hasGps()) {
      return false;
    }
    return config != DetectorConfig.COLLISION || isCollisionEnabled(context);
  }

  public static boolean isCollisionEnabled(Context context) {
    return SdkHelper.isAccidentDetectionEnabled(
        GallevoPreferences.getInstance(context).getSdkConfig());
  }

  /**
   * The event as the library holds it.
   */
  public static CEvent toCollisionData(Event event) {
    return new NativeEvent(event);
  }

  public static CCollisionEvent toCollisionEvent(Event event) {
    return new CCollisionEvent(toCollisionData(event));
  }

  /**
   * The SDK event for an event the library holds.
   */
  public static Event eventFromData(CEvent data, boolean prod) {
    Event event = new Event.Builder(EventType.fromValue(data.getEventType()), data.getDetectorId(),
        data.getTimestamp(), prod)
        .setTimestampEnd(data.getTimestampEnd())
        .setStartLocation(data.getLatitudeStart(), data.getLongitudeStart())
        .setEndLocation(data.getLatitudeEnd(), data.getLongitudeEnd())
        .setData(data.getData())
        .build();
    event.severity = data.getSeverity();
    return event;
  }

  /**
   * A made-up accident at the given time and place, carrying the collision data given.
   */
  public static Event createAccidentEvent(long timestamp, String collisionData,
      GeoPoint2 location) {
    return new Event.Builder(EventType.Accident, MOCK_COLLISION, timestamp, true)
        .setTimestampEnd(timestamp)
        .setStartLocation(location.latitude, location.longitude)
        .setEndLocation(location.latitude, location.longitude)
        .setData(collisionData)
        .build();
  }

  /**
   * The same id for the same accident time and installation, so each callback of one accident
   * carries it.
   */
  public static String generateAccidentId(long timestamp, String uniqueId) {
    return UUID.nameUUIDFromBytes((uniqueId + ":" + timestamp).getBytes(StandardCharsets.UTF_8))
        .toString();
  }

  public static GallevoAccidentConfidence toAccidentConfidence(EventSeverity severity) {
    switch (severity) {
      case HIGH:
        return GallevoAccidentConfidence.HIGH;
      case LOW:
        return GallevoAccidentConfidence.LOW;
      default:
        return GallevoAccidentConfidence.INVALID;
    }
  }

  public static boolean isHighSeverity(Event event) {
    return EventSeverity.fromValue(event.severity) == EventSeverity.HIGH;
  }

  /**
   * A near accident counts as an accident when a production detector found it with high severity.
   */
  public static boolean isValidNearAccident(Event event) {
    return event.eventType == EventType.NearAccident && event.prod && isHighSeverity(event);
  }

  public static boolean isAccidentEvent(Event event) {
    return event.eventType == EventType.Accident || isValidNearAccident(event);
  }

  /**
   * The library's rating as stored with the trip: 1 to 5 stars, -1 when not available.
   */
  public static int toRating(CTripScore.Rating rating) {
    return rating == CTripScore.Rating.NOT_AVAILABLE ? -1 : rating.ordinal();
  }

  /**
   * A stored rating as the app sees it: 1 to 5 stars, -1 for anything else.
   */
  public static int toPublicRating(int rating) {
    return rating >= 1 && rating <= 5 ? rating : -1;
  }
}
