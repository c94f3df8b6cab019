// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native detector library (no served package replaces it): scores a trip from its
 * events, category by category. A category is scored when a detector of it is given, with or
 * without events. Acceleration, braking and speeding count events per 100 km (a trip shorter than
 * 1 km counts as 1 km): the score is exp(-rate / 20), so none gives 1 and 10 per 100 km about
 * 0.6. Hard turns count against the turns made when the trip counted any (1 - hard / all), else
 * per distance, and are not scored for motorcycles. Phone use counts the share of the non-idle
 * time spent on the phone when that time is known, else events per distance.
 */
public class CTripScorer {

  public static class Config {
    private CLoggerConfig loggerConfig;

    public void setLoggerConfig(CLoggerConfig loggerConfig) {
      this.loggerConfig = loggerConfig;
    }
  }

  /** The SDK's own detectors, whose events the scorer is given beside the library's. */
  private static final Map<String, Integer> SDK_DETECTORS = new HashMap<>();

  static {
    SDK_DETECTORS.put("sdk_hard_brake_v1", cdetectorlibJNI.HARD_BRAKE);
    SDK_DETECTORS.put("sdk_phoneuse_v1", cdetectorlibJNI.PHONE_USE);
    SDK_DETECTORS.put("sdk_phone_tap_v1", cdetectorlibJNI.PHONE_TAP);
    SDK_DETECTORS.put("sdk_speeding_v1", cdetectorlibJNI.OVER_SPEEDING);
  }

  private final Config config;

  public CTripScorer(Config config) {
    this.config = config;
  }

  public CTripScore score(CTripInfo tripInfo, CEventDataList eventDataList) {
    int[] counts = new int[5];
    boolean[] scored = new boolean[5];
    long phoneUseMillis = 0;
    for (int i = 0; i < eventDataList.size(); i++) {
      CEventData eventData = eventDataList.get(i);
      CEventList events = eventData.getEvents();
      Integer type = cdetectorlibJNI.DETECTORS.get(eventData.getDetectorId());
      if (type == null) {
        type = SDK_DETECTORS.get(eventData.getDetectorId());
      }
      if (type == null && events.size() > 0) {
        type = events.get(0).getEventType();
      }
      int category = type == null ? -1 : category(type);
      if (category < 0) {
        continue;
      }
      scored[category] = true;
      counts[category] += events.size();
      if (category == 3) {
        for (int j = 0; j < events.size(); j++) {
          phoneUseMillis += Math.max(0, events.get(j).getTimestampEnd() - events.get(j).getTimestamp());
        }
      }
    }
    double per100Km = 100000.0 / Math.max(tripInfo.distance, 1000.0);
    double[] scores = new double[5];
    for (int category = 0; category < 5; category++) {
      scores[category] = scored[category] ? Math.exp(-counts[category] * per100Km / 20.0) : -1;
    }
    int turns = tripInfo.numLeftTurns + tripInfo.numRightTurns;
    if (tripInfo.vehicleType == DetectorVehicleType.MOTORCYCLE) {
      scores[2] = -1;
    } else if (scored[2] && turns > 0) {
      scores[2] = Math.max(0.0, 1.0 - (double) counts[2] / turns);
    }
    if (scored[3] && tripInfo.nonIdleTimeMillis > 0) {
      scores[3] = Math.max(0.0, 1.0 - (double) phoneUseMillis / tripInfo.nonIdleTimeMillis);
    }
    CTripScore score = new CTripScore(scores[0], scores[1], scores[2], scores[3], scores[4]);
    if (config.loggerConfig != null) {
      config.loggerConfig.log(LogLevel.LOGLEVEL_INFO, "CTripScorer", String.format(
          java.util.Locale.US, "distance=%.0f m, events (accel, brake, turn, phone, speeding)=%d,%d,%d,%d,%d, score=%.3f",
          tripInfo.distance, counts[0], counts[1], counts[2], counts[3], counts[4], score.getGallevoScore()));
    }
    return score;
  }

  /** 0 rapid acceleration, 1 hard brake, 2 hard turn, 3 phone use, 4 speeding; -1 unscored. */
  private static int category(int eventType) {
    switch (eventType) {
      case cdetectorlibJNI.AGGRESSIVE_ACCELERATION:
        return 0;
      case cdetectorlibJNI.HARD_BRAKE:
        return 1;
      case cdetectorlibJNI.HARD_TURN:
        return 2;
      case cdetectorlibJNI.PHONE_USE:
      case cdetectorlibJNI.PHONE_TAP:
        return 3;
      case cdetectorlibJNI.OVER_SPEEDING:
        return 4;
      default:
        return -1;
    }
  }
}
