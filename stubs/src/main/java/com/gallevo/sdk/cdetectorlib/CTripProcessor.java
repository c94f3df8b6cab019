// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native detector library (no served package replaces it): the trip processor.
 * It is plain by design and says here what it does.
 *
 * <p>Between startTrip and stopTrip it takes the trip's data points: GPS and high-frequency GPS
 * fixes (one stream, in time order; a fix not later than the last one is dropped), motion samples
 * and raw accelerometer samples. The detectors registered with addDetector (the ids of
 * cdetectorlibJNI) find events in them and hand each to onEvent, which a subclass overrides:
 * <ul>
 *   <li>hard brake / rapid acceleration: the change of speed between fixes up to 5 s apart,
 *   -3.0 m/s2 or less (from 2 m/s) / 2.5 m/s2 or more (HIGH from 3.5); a run of such steps is one
 *   event with its extreme value as magnitude_mps2;</li>
 *   <li>hard turn: the change of heading between fixes at 5 m/s or more, as lateral acceleration
 *   (speed times turn rate) of 3.0 m/s2 or more; left or right by the sign of the change;</li>
 *   <li>speeding: above the limit for more than 15 s (a gap over 60 s ends a run), against the
 *   posted limits given with addSpeedLimitData (JSON array of speed_limit_begin_timestamp and
 *   speed_limit_mph) or, without posted speeds, the detector config's speed_limit_mph (75);</li>
 *   <li>stop sign violation: passing within 30 m of a stop sign given with addStopSignData (JSON
 *   array of latitude and longitude) without slowing below 5 mph;</li>
 *   <li>collision: a raw acceleration of 4 g or more. Its confidence (0-100) comes from the peak
 *   (2.5 g gives 0, 8 g gives 100), a FIRST event at once; at 10 s (SECOND) and 30 s (THIRD) it is
 *   raised by 50 if the vehicle, at 5 m/s or more before, stood still after, and halved if it kept
 *   70% of its speed. 50 or more is an accident, less a near accident; 75 or more is HIGH.</li>
 * </ul>
 * It also keeps the trip's statistics, its classification (a drive needs 4 m/s and 200 m; live:
 * invalid after 120 s of fixes below 4 m/s, walking at 0.5-2.5 m/s for 30 s after driving, low
 * displacement within 150 m for 10 minutes), the dvp features, the PGR fraction and, from the
 * railway nodes given with addGridData, whether the trip ran along a railway.
 */
public class CTripProcessor {

  private static final String TAG = "CTripProcessor";
  private static final double MPS_TO_MPH = 2.2369362920544;
  private static final double G = 9.80665;

  private final CLoggerConfig loggerConfig;
  private final Map<String, Detector> detectors = new LinkedHashMap<>();
  private final List<double[]> speedLimits = new ArrayList<>();
  private final List<double[]> stopSigns = new ArrayList<>();
  private final List<double[]> railwayNodes = new ArrayList<>();

  private boolean running;
  private boolean stopped;
  private boolean generateFeatures;
  private Fix lastFix;
  private final ArrayDeque<Fix> recentFixes = new ArrayDeque<>();
  private long firstFixTimestamp = -1;
  private long lastTimestamp = -1;
  private long lastMovingTimestamp = -1;
  private long lastEventTimestamp = -1;
  private double distance;
  private double maxSpeed;
  private double speedSum;
  private int fixCount;
  private long nonIdleTimeMillis;
  private int movingMotionSamples;
  private int steadyMotionSamples;
  private boolean phoneSteady;
  private int fixesNearRailway;
  private int travelMode = -1;
  private boolean computingPgr;
  private double pgrDistance = -1;
  private double pgrSteadyDistance;
  private CTripFeatures endedTripFeatures = new CTripFeatures();
  private CDataSource dataSource;

  public CTripProcessor(CLoggerConfig loggerConfig) {
    this.loggerConfig = loggerConfig;
  }

  /**
   * Called with each event the active detectors find; isProd is the flag the detector was added
   * with. This base drops it.
   */
  public void onEvent(CEvent event, boolean isProd) {
  }

  /**
   * Adds a detector for the trips to come; returns false for an id the library doesn't implement
   * (it is listed by getDetectorIds all the same). A detector is active from its addition.
   */
  public synchronized boolean addDetector(String detectorId, boolean isProd, String config) {
    Integer eventType = cdetectorlibJNI.DETECTORS.get(detectorId);
    if (!detectors.containsKey(detectorId)) {
      detectors.put(detectorId, createDetector(detectorId, eventType, config));
    }
    Detector detector = detectors.get(detectorId);
    detector.isProd = isProd;
    return eventType != null;
  }

  public synchronized void clearDetectors() {
    detectors.clear();
    speedLimits.clear();
  }

  /** Events of a detector count only while it is active, and only from the given time. */
  public synchronized void setDetectorActive(String detectorId, long timestamp, boolean active) {
    Detector detector = detectors.get(detectorId);
    if (detector != null) {
      detector.active = active;
      detector.activeSince = timestamp;
    }
  }

  public synchronized CStringList getDetectorIds() {
    return new CStringList(new ArrayList<>(detectors.keySet()));
  }

  public synchronized void addSpeedLimitData(byte[] data) {
    String text = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
    if (text.isEmpty()) {
      return;
    }
    try {
      JSONArray limits = new JSONArray(text);
      for (int i = 0; i < limits.length(); i++) {
        JSONObject limit = limits.getJSONObject(i);
        speedLimits.add(new double[] {limit.getLong("speed_limit_begin_timestamp"),
            limit.getDouble("speed_limit_mph")});
      }
      speedLimits.sort((a, b) -> Double.compare(a[0], b[0]));
    } catch (JSONException e) {
      log(LogLevel.LOGLEVEL_ERROR, "Speed limit data is not a JSON array of limits: " + e.getMessage());
    }
  }

  public synchronized void addStopSignData(String json, int length) {
    try {
      JSONArray signs = new JSONArray(json.substring(0, Math.min(length, json.length())));
      for (int i = 0; i < signs.length(); i++) {
        JSONObject sign = signs.getJSONObject(i);
        stopSigns.add(new double[] {sign.getDouble("latitude"), sign.getDouble("longitude")});
      }
    } catch (JSONException e) {
      log(LogLevel.LOGLEVEL_ERROR, "Stop sign data is not a JSON array of positions: " + e.getMessage());
    }
  }

  /** Railway nodes of a grid cell: a JSON object whose "nodes" are [longitude, latitude] pairs. */
  public synchronized void addGridData(byte[] gridData) {
    try {
      JSONArray nodes = new JSONObject(new String(gridData, StandardCharsets.UTF_8)).getJSONArray("nodes");
      for (int i = 0; i < nodes.length(); i++) {
        JSONArray node = nodes.getJSONArray(i);
        railwayNodes.add(new double[] {node.getDouble(1), node.getDouble(0)});
      }
    } catch (JSONException e) {
      log(LogLevel.LOGLEVEL_ERROR, "Grid data has no railway nodes: " + e.getMessage());
    }
  }

  public synchronized void clearGridData() {
    railwayNodes.clear();
  }

  /** The source of the trip's stored fixes, read when a trip starts. */
  public synchronized void setDataSource(CDataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Starts a trip: the counts and classification start afresh; the detectors stay. With a data
   * source, its fixes from the start on are fed first.
   */
  public synchronized void startTrip(long timestamp, boolean generateFeatures) {
    running = true;
    stopped = false;
    this.generateFeatures = generateFeatures;
    if (generateFeatures) {
      addDetector(cdetectorlibJNI.DVP_V3, true, "");
    }
    lastFix = null;
    recentFixes.clear();
    firstFixTimestamp = -1;
    lastTimestamp = -1;
    lastMovingTimestamp = -1;
    lastEventTimestamp = -1;
    distance = 0;
    maxSpeed = 0;
    speedSum = 0;
    fixCount = 0;
    nonIdleTimeMillis = 0;
    movingMotionSamples = 0;
    steadyMotionSamples = 0;
    phoneSteady = false;
    fixesNearRailway = 0;
    travelMode = -1;
    endedTripFeatures = new CTripFeatures();
    for (Detector detector : detectors.values()) {
      detector.reset();
    }
    log(LogLevel.LOGLEVEL_INFO, "Trip started at " + timestamp + " with " + detectors.size() + " detectors");
    if (dataSource != null) {
      for (double[] fix : dataSource.getFixes(timestamp)) {
        addFix((long) fix[0], fix[1], fix[2], fix[3], fix[4]);
      }
    }
  }

  public synchronized boolean isRunning() {
    return running;
  }

  /**
   * Ends the trip: open runs are closed into events, and the trip is classified. Returns the
   * travel mode's value: 0 (a drive) or -1 (not a valid trip).
   */
  public synchronized int stopTrip(long timestamp) {
    if (!running) {
      return travelMode;
    }
    for (Detector detector : detectors.values()) {
      detector.finish(timestamp);
    }
    endedTripFeatures = getTripFeatures();
    running = false;
    stopped = true;
    travelMode = maxSpeed >= 4.0 && distance >= 200 ? 0 : -1;
    log(LogLevel.LOGLEVEL_INFO, String.format(Locale.US,
        "Trip stopped at %d: %.0f m, max %.1f m/s, mode %d", timestamp, distance, maxSpeed, travelMode));
    return travelMode;
  }

  public synchronized void addGps(long timestamp, double latitude, double longitude, double speed,
      double course, double horizontalAccuracy) {
    addFix(timestamp, latitude, longitude, speed, course);
  }

  public synchronized void addHighFreqGps(long timestamp, double latitude, double longitude,
      double speed, double course, double horizontalAccuracy) {
    addFix(timestamp, latitude, longitude, speed, course);
  }

  /** A motion sample: user acceleration (m/s2) and rotation rate (rad/s). */
  public synchronized void addMotion(long timestamp, double accelerationX, double accelerationY,
      double accelerationZ, double gyroscopeX, double gyroscopeY, double gyroscopeZ) {
    if (!running) {
      return;
    }
    lastTimestamp = Math.max(lastTimestamp, timestamp);
    phoneSteady = Math.sqrt(gyroscopeX * gyroscopeX + gyroscopeY * gyroscopeY
        + gyroscopeZ * gyroscopeZ) < 0.3;
    if (lastFix != null && lastFix.speed >= 1.0) {
      movingMotionSamples++;
      if (phoneSteady) {
        steadyMotionSamples++;
      }
    }
  }

  /** A raw accelerometer sample (m/s2, gravity included), for the collision detector. */
  public synchronized void addRawAccelerometer(long timestamp, double x, double y, double z) {
    if (!running) {
      return;
    }
    lastTimestamp = Math.max(lastTimestamp, timestamp);
    double g = Math.sqrt(x * x + y * y + z * z) / G;
    for (Detector detector : detectors.values()) {
      detector.onAcceleration(timestamp, g);
    }
  }

  public synchronized boolean isValidTrip() {
    if (stopped) {
      return travelMode != -1;
    }
    return lastFix == null || maxSpeed >= 4.0 || lastFix.timestamp - firstFixTimestamp < 120000L;
  }

  public synchronized boolean isWalkingDetected() {
    if (maxSpeed < 4.0 || lastFix == null) {
      return false;
    }
    int count = 0;
    for (Fix fix : recentFixes) {
      if (lastFix.timestamp - fix.timestamp > 30000L) {
        continue;
      }
      if (fix.speed < 0.5 || fix.speed > 2.5) {
        return false;
      }
      count++;
    }
    return count >= 5;
  }

  public synchronized boolean isLowDisplacement() {
    if (lastFix == null || recentFixes.isEmpty()
        || lastFix.timestamp - recentFixes.peekFirst().timestamp < 600000L) {
      return false;
    }
    for (Fix fix : recentFixes) {
      if (distance(fix.latitude, fix.longitude, lastFix.latitude, lastFix.longitude) > 150) {
        return false;
      }
    }
    return true;
  }

  /** Whether at least 80% of 10 or more fixes lay within 50 m of the railway nodes given. */
  public synchronized boolean isTripDetected() {
    return fixCount >= 10 && fixesNearRailway >= 0.8 * fixCount;
  }

  /** The later of the last fix on the move and the end of the last event; -1 for none. */
  public synchronized long getLastEventTimestamp() {
    return Math.max(lastMovingTimestamp, lastEventTimestamp);
  }

  /** The time of the last data point fed; -1 for none. */
  public synchronized long getLastTimestamp() {
    return lastTimestamp;
  }

  public synchronized CTripStats getTripStats() {
    return new CTripStats(nonIdleTimeMillis,
        movingMotionSamples == 0 ? 0.0 : (double) steadyMotionSamples / movingMotionSamples);
  }

  /**
   * The dvp detector's features (while it is active and features were asked for at the start);
   * after stopTrip, the ended trip's, until the next trip starts.
   */
  public synchronized CTripFeatures getTripFeatures() {
    if (!running) {
      return endedTripFeatures;
    }
    CTripFeatures features = new CTripFeatures();
    Detector dvp = detectors.get(cdetectorlibJNI.DVP_V3);
    if (generateFeatures && dvp != null && dvp.active) {
      try {
        JSONObject json = new JSONObject();
        json.put("distance_m", distance);
        json.put("duration_s", lastFix == null ? 0 : (lastFix.timestamp - firstFixTimestamp) / 1000.0);
        json.put("max_speed_mps", maxSpeed);
        json.put("mean_speed_mps", fixCount == 0 ? 0 : speedSum / fixCount);
        json.put("non_idle_time_ms", nonIdleTimeMillis);
        json.put("mount_fraction", getTripStats().getMountFraction());
        json.put("num_fixes", fixCount);
        features.put(cdetectorlibJNI.DVP_V3, json.toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    return features;
  }

  public synchronized void startPgrComputation() {
    computingPgr = true;
    pgrDistance = 0;
    pgrSteadyDistance = 0;
  }

  public synchronized void finishPgrComputation() {
    computingPgr = false;
  }

  public synchronized CPgrInfo getPgrInfo() {
    return new CPgrInfo(pgrDistance > 0 ? pgrSteadyDistance / pgrDistance : -1);
  }

  private void addFix(long timestamp, double latitude, double longitude, double speed, double course) {
    if (!running || (lastFix != null && timestamp <= lastFix.timestamp)) {
      return;
    }
    Fix previous = lastFix;
    double step = previous == null ? 0 : distance(previous.latitude, previous.longitude, latitude, longitude);
    long dt = previous == null ? 0 : timestamp - previous.timestamp;
    if (speed < 0) {
      speed = previous == null ? 0 : step / (dt / 1000.0);
    }
    if (course < 0 && previous != null) {
      course = step > 0 ? bearing(previous.latitude, previous.longitude, latitude, longitude) : previous.course;
    }
    Fix fix = new Fix(timestamp, latitude, longitude, speed, course);
    lastFix = fix;
    lastTimestamp = Math.max(lastTimestamp, timestamp);
    if (firstFixTimestamp < 0) {
      firstFixTimestamp = timestamp;
    }
    fixCount++;
    speedSum += speed;
    maxSpeed = Math.max(maxSpeed, speed);
    if (speed >= 1.0) {
      lastMovingTimestamp = timestamp;
    }
    if (previous != null && dt <= 60000L) {
      distance += step;
      if (speed >= 1.0 && previous.speed >= 1.0) {
        nonIdleTimeMillis += dt;
      }
      if (computingPgr) {
        pgrDistance += step;
        if (phoneSteady) {
          pgrSteadyDistance += step;
        }
      }
    }
    recentFixes.addLast(fix);
    while (timestamp - recentFixes.peekFirst().timestamp > 600000L) {
      recentFixes.removeFirst();
    }
    for (double[] node : railwayNodes) {
      if (distance(node[0], node[1], latitude, longitude) <= 50) {
        fixesNearRailway++;
        break;
      }
    }
    for (Detector detector : detectors.values()) {
      detector.onFix(previous, fix);
    }
  }

  private void emit(Detector detector, int eventType, Fix start, Fix end, int severity, JSONObject data) {
    if (!detector.active || start.timestamp < detector.activeSince) {
      return;
    }
    lastEventTimestamp = Math.max(lastEventTimestamp, end.timestamp);
    CEvent event = new CEvent(eventType, detector.id, start.timestamp, end.timestamp,
        start.latitude, start.longitude, end.latitude, end.longitude, severity, data.toString());
    log(LogLevel.LOGLEVEL_INFO, "Event " + eventType + " from " + detector.id + " at " + start.timestamp + ": " + event.getData());
    onEvent(event, detector.isProd);
  }

  private void log(LogLevel level, String message) {
    if (loggerConfig != null) {
      loggerConfig.log(level, TAG, message);
    }
  }

  private Detector createDetector(String id, Integer eventType, String config) {
    if (eventType == null) {
      return new Detector(id);
    }
    switch (id) {
      case cdetectorlibJNI.HARD_BRAKE_V1:
        return new SpeedChangeDetector(id, false);
      case cdetectorlibJNI.RAPID_ACCELERATION_V1:
        return new SpeedChangeDetector(id, true);
      case cdetectorlibJNI.HARD_TURN_V1:
        return new TurnDetector(id);
      case cdetectorlibJNI.COLLISION_V1:
        return new CollisionDetector(id);
      case cdetectorlibJNI.STOP_SIGN_VIOLATION_V1:
        return new StopSignDetector(id);
      case cdetectorlibJNI.OVERSPEEDING_NO_POSTED_SPEEDS_V1: {
        double limit = 75;
        try {
          limit = new JSONObject(config).optDouble("speed_limit_mph", limit);
        } catch (JSONException | NullPointerException e) {
          // no usable config: the default limit
        }
        return new SpeedingDetector(id, limit);
      }
      case cdetectorlibJNI.OVERSPEEDING_POSTED_SPEEDS_V1:
      case cdetectorlibJNI.OVERSPEEDING_V1_EXTERNAL:
        return new SpeedingDetector(id, -1);
      default:
        return new Detector(id);
    }
  }

  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  static double bearing(double lat1, double lon1, double lat2, double lon2) {
    double phi1 = Math.toRadians(lat1);
    double phi2 = Math.toRadians(lat2);
    double dLon = Math.toRadians(lon2 - lon1);
    double y = Math.sin(dLon) * Math.cos(phi2);
    double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  private static JSONObject json(Object... keysAndValues) {
    JSONObject json = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return json;
  }

  private static final class Fix {
    final long timestamp;
    final double latitude;
    final double longitude;
    final double speed;
    final double course;

    Fix(long timestamp, double latitude, double longitude, double speed, double course) {
      this.timestamp = timestamp;
      this.latitude = latitude;
      this.longitude = longitude;
      this.speed = speed;
      this.course = course;
    }
  }

  /** A registered detector; this base finds nothing (the SDK's own ids, the dvp features). */
  private class Detector {
    final String id;
    boolean isProd;
    boolean active = true;
    long activeSince = Long.MIN_VALUE;

    Detector(String id) {
      this.id = id;
    }

    void reset() {
    }

    void onFix(Fix previous, Fix fix) {
    }

    void onAcceleration(long timestamp, double g) {
    }

    void finish(long timestamp) {
    }
  }

  /** Hard brakes (falling speed) or rapid accelerations (rising speed) between fixes. */
  private final class SpeedChangeDetector extends Detector {
    private final boolean accelerating;
    private Fix runStart;
    private Fix runEnd;
    private double extreme;

    SpeedChangeDetector(String id, boolean accelerating) {
      super(id);
      this.accelerating = accelerating;
    }

    @Override
    void reset() {
      runStart = null;
    }

    @Override
    void onFix(Fix previous, Fix fix) {
      if (previous == null || fix.timestamp - previous.timestamp > 5000L) {
        finish(fix.timestamp);
        return;
      }
      double a = (fix.speed - previous.speed) / ((fix.timestamp - previous.timestamp) / 1000.0);
      boolean hit = accelerating ? a >= 2.5 : a <= -3.0 && previous.speed >= 2.0;
      if (!hit) {
        finish(fix.timestamp);
        return;
      }
      if (runStart == null) {
        runStart = previous;
        extreme = a;
      }
      runEnd = fix;
      extreme = accelerating ? Math.max(extreme, a) : Math.min(extreme, a);
    }

    @Override
    void finish(long timestamp) {
      if (runStart == null) {
        return;
      }
      int severity = !accelerating ? DetectorEventSeverity.NOT_AVAILABLE.value()
          : extreme >= 3.5 ? DetectorEventSeverity.HIGH.value() : DetectorEventSeverity.LOW.value();
      emit(this, accelerating ? cdetectorlibJNI.AGGRESSIVE_ACCELERATION : cdetectorlibJNI.HARD_BRAKE,
          runStart, runEnd, severity, json("magnitude_mps2", extreme,
              "start_speed_mps", runStart.speed, "end_speed_mps", runEnd.speed));
      runStart = null;
    }
  }

  /** Hard turns: lateral acceleration from the change of heading between fixes. */
  private final class TurnDetector extends Detector {
    private Fix runStart;
    private Fix runEnd;
    private double maxLateral;
    private double headingChange;

    TurnDetector(String id) {
      super(id);
    }

    @Override
    void reset() {
      runStart = null;
    }

    @Override
    void onFix(Fix previous, Fix fix) {
      if (previous == null || fix.timestamp - previous.timestamp > 5000L) {
        finish(fix.timestamp);
        return;
      }
      double change = ((fix.course - previous.course) % 360 + 540) % 360 - 180;
      double seconds = (fix.timestamp - previous.timestamp) / 1000.0;
      double speed = (fix.speed + previous.speed) / 2;
      double lateral = speed * Math.toRadians(Math.abs(change)) / seconds;
      boolean sameWay = runStart == null || Math.signum(change) == Math.signum(headingChange);
      if (speed < 5.0 || lateral < 3.0 || !sameWay) {
        finish(fix.timestamp);
        if (speed < 5.0 || lateral < 3.0) {
          return;
        }
      }
      if (runStart == null) {
        runStart = previous;
        maxLateral = 0;
        headingChange = 0;
      }
      runEnd = fix;
      maxLateral = Math.max(maxLateral, lateral);
      headingChange += change;
    }

    @Override
    void finish(long timestamp) {
      if (runStart == null) {
        return;
      }
      TurnType turnType = headingChange < 0 ? TurnType.LEFT : TurnType.RIGHT;
      emit(this, cdetectorlibJNI.HARD_TURN, runStart, runEnd, DetectorEventSeverity.NOT_AVAILABLE.value(),
          json(cdetectorlibJNI.CHardTurnEvent_turnTypeKey(), cdetectorlibJNI.turnTypeName(turnType),
              "lateral_acceleration_mps2", maxLateral, "heading_change_deg", headingChange));
      runStart = null;
    }
  }

  /** Speeding against a fixed limit (mph) or, with a negative one, the posted limits given. */
  private final class SpeedingDetector extends Detector {
    private final double fixedLimit;
    private Fix runStart;
    private Fix runEnd;
    private double runLimit;
    private double runSpeedSum;
    private int runSpeedCount;
    private double runMaxMph;

    SpeedingDetector(String id, double fixedLimit) {
      super(id);
      this.fixedLimit = fixedLimit;
    }

    private double limitAt(long timestamp) {
      if (fixedLimit >= 0) {
        return fixedLimit;
      }
      double limit = -1;
      for (double[] speedLimit : speedLimits) {
        if (speedLimit[0] <= timestamp) {
          limit = speedLimit[1];
        }
      }
      return limit;
    }

    @Override
    void reset() {
      runStart = null;
    }

    @Override
    void onFix(Fix previous, Fix fix) {
      double limit = limitAt(fix.timestamp);
      double mph = fix.speed * MPS_TO_MPH;
      boolean over = limit > 0 && mph > limit;
      if (runStart != null && (!over || limit != runLimit || fix.timestamp - runEnd.timestamp > 60000L)) {
        finish(fix.timestamp);
      }
      if (!over) {
        return;
      }
      if (runStart == null) {
        runStart = fix;
        runLimit = limit;
        runSpeedSum = 0;
        runSpeedCount = 0;
        runMaxMph = 0;
      }
      runEnd = fix;
      runSpeedSum += mph;
      runSpeedCount++;
      runMaxMph = Math.max(runMaxMph, mph);
    }

    @Override
    void finish(long timestamp) {
      if (runStart != null && runEnd.timestamp - runStart.timestamp > 15000L) {
        emit(this, cdetectorlibJNI.OVER_SPEEDING, runStart, runEnd, DetectorEventSeverity.NOT_AVAILABLE.value(),
            json("user_speed_mph", runSpeedSum / runSpeedCount, "max_user_speed_mph", runMaxMph,
                "speed_limit_mph", runLimit));
      }
      runStart = null;
    }
  }

  /** Stop signs passed within 30 m without slowing below 5 mph. */
  private final class StopSignDetector extends Detector {
    private final Map<double[], Fix> entries = new LinkedHashMap<>();
    private final Map<double[], Double> minSpeeds = new LinkedHashMap<>();

    StopSignDetector(String id) {
      super(id);
    }

    @Override
    void reset() {
      entries.clear();
      minSpeeds.clear();
    }

    @Override
    void onFix(Fix previous, Fix fix) {
      for (double[] sign : stopSigns) {
        boolean near = distance(sign[0], sign[1], fix.latitude, fix.longitude) <= 30;
        if (near) {
          entries.putIfAbsent(sign, fix);
          Double min = minSpeeds.get(sign);
          minSpeeds.put(sign, min == null ? fix.speed : Math.min(min, fix.speed));
        } else if (entries.containsKey(sign)) {
          passed(sign, fix);
        }
      }
    }

    private void passed(double[] sign, Fix exit) {
      Fix entry = entries.remove(sign);
      double minSpeed = minSpeeds.remove(sign);
      if (minSpeed * MPS_TO_MPH >= 5.0) {
        Fix at = new Fix(entry.timestamp, sign[0], sign[1], minSpeed, entry.course);
        emit(this, cdetectorlibJNI.STOP_SIGN_VIOLATION, at, new Fix(exit.timestamp, sign[0], sign[1],
                minSpeed, exit.course), DetectorEventSeverity.NOT_AVAILABLE.value(),
            json("min_speed_mph", minSpeed * MPS_TO_MPH, "stop_sign_latitude", sign[0],
                "stop_sign_longitude", sign[1]));
      }
    }

    @Override
    void finish(long timestamp) {
      for (Iterator<double[]> it = new ArrayList<>(entries.keySet()).iterator(); it.hasNext(); ) {
        double[] sign = it.next();
        passed(sign, lastFix != null ? lastFix : entries.get(sign));
      }
    }
  }

  /** Collisions: an impact from the raw acceleration, confirmed by what the speed did after it. */
  private final class CollisionDetector extends Detector {
    private long impactTimestamp = -1;
    private double peakG;
    private Fix before;
    private int stage;

    CollisionDetector(String id) {
      super(id);
    }

    @Override
    void reset() {
      impactTimestamp = -1;
    }

    @Override
    void onAcceleration(long timestamp, double g) {
      if (impactTimestamp >= 0 && timestamp - impactTimestamp <= 1000L) {
        peakG = Math.max(peakG, g);
        return;
      }
      if (g < 4.0 || lastFix == null || (impactTimestamp >= 0 && stage < 3)) {
        return;
      }
      impactTimestamp = timestamp;
      peakG = g;
      before = lastFix;
      for (Fix fix : recentFixes) {
        if (fix.timestamp <= timestamp) {
          before = fix;
        }
      }
      stage = 1;
      report(CCollisionEvent.CollisionType.FIRST, null);
    }

    @Override
    void onFix(Fix previous, Fix fix) {
      if (impactTimestamp < 0) {
        return;
      }
      if (stage == 1 && fix.timestamp - impactTimestamp >= 10000L) {
        stage = 2;
        report(CCollisionEvent.CollisionType.SECOND, fix);
      }
      if (stage == 2 && fix.timestamp - impactTimestamp >= 30000L) {
        stage = 3;
        report(CCollisionEvent.CollisionType.THIRD, fix);
      }
    }

    @Override
    void finish(long timestamp) {
      if (impactTimestamp < 0) {
        return;
      }
      while (stage < 3) {
        stage++;
        report(stage == 2 ? CCollisionEvent.CollisionType.SECOND : CCollisionEvent.CollisionType.THIRD, lastFix);
      }
    }

    private void report(CCollisionEvent.CollisionType type, Fix after) {
      double confidence = Math.max(0, Math.min(100, (peakG - 2.5) / 5.5 * 100));
      if (after != null) {
        if (before.speed >= 5.0 && after.speed < 1.0) {
          confidence = Math.min(100, confidence + 50);
        } else if (after.speed >= 0.7 * before.speed) {
          confidence = confidence / 2;
        }
      }
      int number = (int) Math.round(confidence);
      JSONObject data = json(CCollisionEvent.CONFIDENCE_KEY, number,
          CCollisionEvent.COLLISION_TYPE_KEY, type.name(), "peak_acceleration_g", peakG,
          "speed_before_mps", before.speed);
      if (after != null) {
        try {
          data.put("speed_after_mps", after.speed);
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
      }
      Fix at = new Fix(impactTimestamp, before.latitude, before.longitude, before.speed, before.course);
      emit(this, number >= 50 ? cdetectorlibJNI.ACCIDENT : cdetectorlibJNI.NEAR_ACCIDENT, at, at,
          number >= 75 ? EventSeverity.HIGH.value() : EventSeverity.LOW.value(), data);
    }
  }
}
