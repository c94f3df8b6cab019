// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native detector library (no served package replaces it): its static entry
 * points. It names the detectors the library implements (CTripProcessor runs them), tells which
 * need posted speed limits, picks the default detector for a kind of event and decodes a hard
 * turn's direction. The SDK's own Java detectors (the sdk_* ids) are not the library's.
 */
public final class cdetectorlibJNI {

  static final String HARD_BRAKE_V1 = "hard_brake_v1";
  static final String RAPID_ACCELERATION_V1 = "rapid_acceleration_v1";
  static final String HARD_TURN_V1 = "hard_turn_v1";
  static final String COLLISION_V1 = "collision_v1";
  static final String OVERSPEEDING_V1_EXTERNAL = "overspeeding_v1_external";
  static final String OVERSPEEDING_POSTED_SPEEDS_V1 = "overspeeding_posted_speeds_v1";
  static final String OVERSPEEDING_NO_POSTED_SPEEDS_V1 = "overspeeding_no_posted_speeds_v1";
  static final String STOP_SIGN_VIOLATION_V1 = "stop_sign_violation_v1";
  static final String DVP_V3 = "dvp_v3";

  /** The stored values of the SDK's event types that the library's detectors write. */
  static final int AGGRESSIVE_ACCELERATION = 1;
  static final int HARD_BRAKE = 2;
  static final int PHONE_USE = 7;
  static final int OVER_SPEEDING = 9;
  static final int ACCIDENT = 12;
  static final int NEAR_ACCIDENT = 13;
  static final int PHONE_TAP = 17;
  static final int HARD_TURN = 18;
  static final int STOP_SIGN_VIOLATION = 19;

  /** The library's detectors and the event type each writes (-1: writes trip features only). */
  static final Map<String, Integer> DETECTORS = new HashMap<>();

  static {
    DETECTORS.put(HARD_BRAKE_V1, HARD_BRAKE);
    DETECTORS.put(RAPID_ACCELERATION_V1, AGGRESSIVE_ACCELERATION);
    DETECTORS.put(HARD_TURN_V1, HARD_TURN);
    DETECTORS.put(COLLISION_V1, ACCIDENT);
    DETECTORS.put(OVERSPEEDING_V1_EXTERNAL, OVER_SPEEDING);
    DETECTORS.put(OVERSPEEDING_POSTED_SPEEDS_V1, OVER_SPEEDING);
    DETECTORS.put(OVERSPEEDING_NO_POSTED_SPEEDS_V1, OVER_SPEEDING);
    DETECTORS.put(STOP_SIGN_VIOLATION_V1, STOP_SIGN_VIOLATION);
    DETECTORS.put(DVP_V3, -1);
  }

  private static final String TURN_TYPE_KEY = "turn_type";

  private cdetectorlibJNI() {
  }

  public static String getDvpDetectorV3Id() {
    return DVP_V3;
  }

  public static String getOverspeedingDetectorV1ExternalId() {
    return OVERSPEEDING_V1_EXTERNAL;
  }

  public static String getOverspeedingDetectorNoPostedSpeedsV1Id() {
    return OVERSPEEDING_NO_POSTED_SPEEDS_V1;
  }

  public static String getOverspeedingDetectorPostedSpeedsV1Id() {
    return OVERSPEEDING_POSTED_SPEEDS_V1;
  }

  public static String getStopSignViolationDetectorV1Id() {
    return STOP_SIGN_VIOLATION_V1;
  }

  public static boolean isSupportedEventDetector(String detectorId) {
    return DETECTORS.containsKey(detectorId);
  }

  /** The overspeeding detectors that compare speed with posted limits, which must be given. */
  public static boolean eventDetectorNeedsSpeedingData(String detectorId) {
    return OVERSPEEDING_POSTED_SPEEDS_V1.equals(detectorId)
        || OVERSPEEDING_V1_EXTERNAL.equals(detectorId);
  }

  /**
   * The library's detector for a kind of event, or "" when it has none. Motorcycles get no hard
   * turn detector: leaning through a bend gives the turn rates a car only reaches in a hard turn.
   */
  public static String getDefaultEventDetector(int vehicleType, int detectorConfig) {
    boolean motorcycle = vehicleType == DetectorVehicleType.MOTORCYCLE.swigValue();
    if (detectorConfig == DetectorConfig.HARD_BRAKE.swigValue()) {
      return HARD_BRAKE_V1;
    } else if (detectorConfig == DetectorConfig.RAPID_ACCELERATION.swigValue()) {
      return RAPID_ACCELERATION_V1;
    } else if (detectorConfig == DetectorConfig.HARD_TURN.swigValue()) {
      return motorcycle ? "" : HARD_TURN_V1;
    } else if (detectorConfig == DetectorConfig.OVERSPEEDING.swigValue()) {
      return OVERSPEEDING_POSTED_SPEEDS_V1;
    } else if (detectorConfig == DetectorConfig.COLLISION.swigValue()) {
      return COLLISION_V1;
    } else if (detectorConfig == DetectorConfig.STOP_SIGN_VIOLATION.swigValue()) {
      return STOP_SIGN_VIOLATION_V1;
    }
    return "";
  }

  /** The key under which a hard turn event's data holds its direction ("left" or "right"). */
  public static String CHardTurnEvent_turnTypeKey() {
    return TURN_TYPE_KEY;
  }

  /** The TurnType value of a direction written under the turn type key; -1 for any other text. */
  public static int CHardTurnEvent_turnTypeFromString(String turnType) {
    for (TurnType type : TurnType.values()) {
      if (turnTypeName(type).equals(turnType)) {
        return type.value();
      }
    }
    return -1;
  }

  static String turnTypeName(TurnType turnType) {
    return turnType == TurnType.LEFT ? "left" : "right";
  }
}
