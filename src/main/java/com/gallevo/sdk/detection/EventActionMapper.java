/*
 * Turns the detector list chosen by DetectorSelector into running event detection: selected
 * detectors are registered with the DetectorSession, and some IDs also get a Java EventListener
 * kept in the shared listeners list. After startEventDetection registers four broadcast filters,
 * handleIntent fans each Motion, GPS, high-frequency GPS or phone-tap data point out to those
 * listeners in list order. Speeding detectors are started separately by
 * startSpeedingEventDetection, which registers no filters itself. stopEventDetection gives
 * listeners a final tick, clears them, unregisters the receiver and stops the session and any
 * collision motion manager.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.manager.CollisionMotionManager;
import com.gallevo.sdk.manager.DetectorSession;
import com.gallevo.sdk.utilities.DetectorDefaults;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventActionMapper extends GatedBroadcastReceiver {

  private Context context;
  private LocalBroadcaster localBroadcaster;
  /**
   * Both start methods clear this list, so whichever ran last decides which listeners receive
   * data; handleIntent, getListeners, getPhoneListeners and hasTapListener all read it.
   */
  private ArrayList<EventListener> listeners;
  private DataStore dataStore;
  private SdkConfig sdkConfig;

  /**
   * Created lazily the first time an Accident detector is dispatched, and kept until
   * stopEventDetection.
   */
  private CollisionMotionManager collisionMotionManager;
  private DetectorSession detectorSession;

  public EventActionMapper(Context context, DataStore dataStore,
      LocalBroadcaster localBroadcaster, SdkConfig sdkConfig, DetectorSession detectorSession) {
    this.context = context;
    this.localBroadcaster = localBroadcaster;
    this.listeners = new ArrayList<>();
    this.dataStore = dataStore;
    this.sdkConfig = sdkConfig;
    this.detectorSession = detectorSession;
  }

  /**
   * Prefixes the enum constant name, e.g. PhoneUse becomes "com.gallevo.sdk.PhoneUse".
   */
  public static String eventName(EventType eventType) {
    return "com.gallevo.sdk." + eventType.name();
  }

  /**
   * Builds a fresh list without touching any instance, reading the config from GallevoPreferences.
   * Only phone use with ID sdk_phoneuse_v1 and phone tap with ID sdk_phone_tap_v1 produce
   * listeners; other IDs of those types are skipped. An enabled hard-turn detector is only
   * registered with the session and adds no listener, and detectors whose checks fail are ignored.
   */
  public static List<EventListener> createListeners(DataStore dataStore, long timestampMilliseconds,
      Context context, DetectorSession detectorSession) {
    SdkConfig sdkConfig = GallevoPreferences.getInstance(context).getSdkConfig();
    SensorDataStore sensorDataStore = SensorDataStore.getInstance(context);
    List<EnabledEventDetector> enabledEventDetectors =
        DetectorSelector.selectDetectors(context, sdkConfig);
    ArrayList<EventListener> listeners = new ArrayList<>();

    for (EnabledEventDetector enabledEventDetector : enabledEventDetectors) {
      // When the type matches but the enabled check fails, the else-if chain tests the other
      // types, none of which match, so the detector is dropped.
      if (enabledEventDetector.eventType == EventType.PhoneUse &&
          PhoneUseDetector.isEnabled(sensorDataStore)) {
        if (!"sdk_phoneuse_v1".equals(enabledEventDetector.eventDetectorId)) {
          continue;
        }

        listeners.add(new PhoneUseDetector(timestampMilliseconds, dataStore,
            Boolean.TRUE.equals(enabledEventDetector.isProd)));
      } else if (enabledEventDetector.eventType == EventType.PhoneTap
          && PhoneScreenTapDetector.isSupportedOnDevice(context)) {
        if (!"sdk_phone_tap_v1".equals(enabledEventDetector.eventDetectorId)) {
          continue;
        }

        listeners.add(new PhoneScreenTapDetector(dataStore, timestampMilliseconds,
            Boolean.TRUE.equals(enabledEventDetector.isProd)));
      } else if (enabledEventDetector.eventType == EventType.HardTurn &&
          DetectorDefaults.isDetectorEnabled(EventType.HardTurn, sensorDataStore, context)) {
          detectorSession.register(enabledEventDetector.eventDetectorId,
              Boolean.TRUE.equals(enabledEventDetector.isProd), enabledEventDetector.config);
      }
    }

    return listeners;
  }

  /**
   * Reports eight event types, each from its own availability check; the map is rebuilt on every
   * call.
   */
  public static Map<GallevoEventType, Boolean> getEventDetectionStates(Context context) {
    Map<GallevoEventType, Boolean> eventDetectionStates = new HashMap<>();
    SensorDataStore sensorDataStore = SensorDataStore.getInstance(context);
    eventDetectionStates.put(GallevoEventType.SPEEDING, OverSpeedingDetector.isUsable(sensorDataStore));
    eventDetectionStates.put(GallevoEventType.PHONE_HANDLING, PhoneUseDetector.isEnabled(sensorDataStore));
    eventDetectionStates.put(GallevoEventType.HARD_BRAKE, HardBrakeDetector.isEnabled(sensorDataStore));
    eventDetectionStates.put(GallevoEventType.AGGRESSIVE_ACCELERATION,
        DetectorDefaults.isDetectorEnabled(EventType.AggressiveAcceleration, sensorDataStore, context));
    eventDetectionStates.put(GallevoEventType.COLLISION, DetectorDefaults.isCollisionEnabled(context));
    eventDetectionStates.put(GallevoEventType.HARD_TURN,
        DetectorDefaults.isDetectorEnabled(EventType.HardTurn, sensorDataStore, context));
    eventDetectionStates.put(GallevoEventType.PHONE_SCREEN_INTERACTION, PhoneScreenTapDetector.isSupportedOnDevice(context));
    eventDetectionStates.put(GallevoEventType.STOP_SIGN_VIOLATION,
        DetectorDefaults.isDetectorEnabled(EventType.StopSignViolation, sensorDataStore, context));
    return eventDetectionStates;
  }

  /**
   * Handles detectors that startEventDetection does not give a Java listener. Nothing happens
   * unless the detector is enabled, and a null config is passed as an empty string. Speeding
   * detectors that need speeding data are registered with gpsBuffer. Stop-sign detection adds a
   * listener instead of reaching the final register call, and an Accident detector marked non-prod
   * is skipped.
   */
  private void dispatchDetector(SensorDataStore sensorDataStore, EnabledEventDetector detector,
                                byte[] gpsBuffer, long timestamp) {
    if (DetectorDefaults.isDetectorEnabled(detector.eventType, sensorDataStore, context)) {
      String detectorId = detector.eventDetectorId;
      String config = detector.config != null ? detector.config : "";
      if (detector.eventType == EventType.OverSpeeding) {
        boolean needsSpeedingData = cdetectorlibJNI.eventDetectorNeedsSpeedingData(detectorId);
        if (needsSpeedingData) {
          // Returns so this detector is not registered a second time by the generic call at the
          // end.
          detectorSession.register(detectorId, config, Boolean.TRUE.equals(detector.isProd),
              gpsBuffer);
          return;
        }
      } else if (detector.eventType == EventType.StopSignViolation) {
        String driverId = GallevoPreferences.getInstance(context).getDriverId();
        listeners.add(new StopSignViolationDetector(context, driverId,
            GallevoImpl.currentInstance().getScheduler(), dataStore, timestamp,
            Boolean.TRUE.equals(detector.isProd)));
        return;
      } else if (detector.eventType.equals(EventType.Accident)) {
        // A null isProd passes this check and reaches the register call below with prod false,
        // since Boolean.TRUE.equals(null) is false.
        if (Boolean.FALSE.equals(detector.isProd)) {
          return;
        }

        // Started once; later Accident detectors reuse the running manager.
        if (collisionMotionManager == null) {
          collisionMotionManager = new CollisionMotionManager(context, detectorSession);
          collisionMotionManager.start();
        }
      }
      detectorSession.register(detectorId, Boolean.TRUE.equals(detector.isProd), config);
    }
  }

  /**
   * A read-only view over the live list, so later start or stop calls change what callers see.
   */
  public List<EventListener> getListeners() {
    return Collections.unmodifiableList(listeners);
  }

  /**
   * Every selected detector except OverSpeeding is registered with the session using the start
   * timestamp before the switch. The three known IDs then get a listener if the device supports
   * them, and the rest go through dispatchDetector without a GPS buffer. The receiver filters are
   * registered only after the listener list is rebuilt.
   */
  public void startEventDetection(long timestampMilliseconds) {
    listeners.clear();
    SensorDataStore sensorDataStore = SensorDataStore.getInstance(context);
    List<EnabledEventDetector> enabledEventDetectors =
        DetectorSelector.selectDetectors(context, sdkConfig);

    for (EnabledEventDetector enabledEventDetector : enabledEventDetectors) {
      // skip over speeding
      if (enabledEventDetector.eventType == EventType.OverSpeeding) {
        continue;
      }

      final String eventDetectorId= enabledEventDetector.eventDetectorId;
      detectorSession.register(eventDetectorId, timestampMilliseconds,
          Boolean.TRUE.equals(enabledEventDetector.isProd));

      switch (eventDetectorId) {
        case "sdk_phoneuse_v1":
          if (PhoneUseDetector.isEnabled(sensorDataStore)) {
            Logger.debug("EventManager", "startEventDetection", "EventManager: Starting" +
                " PhoneUseDetector with prod = " +
                Boolean.TRUE.equals(enabledEventDetector.isProd));

            listeners.add(new PhoneUseDetector(timestampMilliseconds, dataStore,
                Boolean.TRUE.equals(enabledEventDetector.isProd)));
          }
          break;

        case "sdk_hard_brake_v1":
          if (HardBrakeDetector.isEnabled(sensorDataStore)) {
            Logger.debug("EventManager", "startEventDetection", "EventManager: Starting" +
                " HardBrakeDetector with prod = " + enabledEventDetector.isProd);

            listeners.add(new HardBrakeDetector(dataStore, timestampMilliseconds,
                Boolean.TRUE.equals(enabledEventDetector.isProd)));
          }
          break;

        case "sdk_phone_tap_v1":
          if (PhoneScreenTapDetector.isSupportedOnDevice(context)) {
            listeners.add(new PhoneScreenTapDetector(dataStore, timestampMilliseconds,
                Boolean.TRUE.equals(enabledEventDetector.isProd)));
          }
          break;

        default:
          // The null buffer is never used here, because OverSpeeding detectors were skipped above.
          dispatchDetector(sensorDataStore, enabledEventDetector, null, timestampMilliseconds);
      }
    }

    register(localBroadcaster, new IntentFilter("com.gallevo.sdk.Motion"));
    register(localBroadcaster, new IntentFilter("com.gallevo.sdk.GPS"));
    register(localBroadcaster, new IntentFilter("com.gallevo.sdk.HighFreqGps"));
    register(localBroadcaster, new IntentFilter("com.gallevo.sdk.PhoneTap"));
    Logger.debug("EventManager", "startEventDetection", "Started Event Detection");
  }

  @Override
  public synchronized void handleIntent(Context context, Intent intent) {
    if (intent.getAction().equals("com.gallevo.sdk.Motion")) {
      Motion motion = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (motion != null) {
        for (EventListener listener : listeners) {
          listener.onMotion(motion);
        }
      }
    } else if (intent.getAction().equals("com.gallevo.sdk.GPS")) {
      GPS gps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (gps != null) {
        for (EventListener listener : listeners) {
          listener.onGps(gps);
        }
      }
    } else if (intent.getAction().equals("com.gallevo.sdk.HighFreqGps")) {
      HighFreqGps gps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (gps != null) {
        for (EventListener listener : listeners) {
          listener.onHighFreqGps(gps);
        }
      }
    } else if (intent.getAction().equals("com.gallevo.sdk.PhoneTap")) {
      PhoneScreenTap phoneScreenTap = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      for (EventListener listener : listeners) {
        listener.onPhoneScreenTap(phoneScreenTap);
      }
    }
  }

  /**
   * Replaces the whole listener list with speeding detection only, for detectors of type
   * OverSpeeding that are usable. Each is registered with the session. sdk_speeding_v1 gets a Java
   * listener, while other IDs go to dispatchDetector with the sketch, which registers them again
   * with that buffer if the native library says they need speeding data.
   */
  public void startSpeedingEventDetection(byte[] sketch, long timestamp) {
    listeners.clear();
    SensorDataStore sensorDataStore = SensorDataStore.getInstance(context);
    List<EnabledEventDetector> enabledEventDetectors =
        DetectorSelector.selectDetectors(context, sdkConfig);

    for (EnabledEventDetector enabledEventDetector : enabledEventDetectors) {
      String eventType = enabledEventDetector.eventDetectorId;
      if (enabledEventDetector.eventType == EventType.OverSpeeding && OverSpeedingDetector.isUsable(sensorDataStore)) {
        detectorSession.register(enabledEventDetector.eventDetectorId, timestamp,
            Boolean.TRUE.equals(enabledEventDetector.isProd));
        if (eventType.equals("sdk_speeding_v1")) {
          listeners.add(new OverSpeedingDetector(dataStore, timestamp,
              Boolean.TRUE.equals(enabledEventDetector.isProd)));
        } else {
          dispatchDetector(sensorDataStore, enabledEventDetector, sketch, timestamp);
        }
      }
    }
    Logger.debug("EventManager",  "startSpeedingEventDetection","Started Speeding detection");
  }

  /**
   * Returns a new list holding the phone-use and phone-tap listeners, so callers can keep it after
   * the field is cleared.
   */
  public List<EventListener> getPhoneListeners() {
    ArrayList<EventListener> phoneListeners = new ArrayList<>();
    for (EventListener listener : listeners) {
      if (listener instanceof PhoneUseDetector
          || listener instanceof PhoneScreenTapDetector) {
        phoneListeners.add(listener);
      }
    }
    return phoneListeners;
  }

  /**
   * Each listener gets a last onTick with the stop time before the list is cleared, so the tick
   * must come first.
   */
  public void stopEventDetection(long timestampMilliseconds) {
    for (EventListener listener : listeners) {
      listener.onTick(timestampMilliseconds);
    }
    listeners.clear();
    unregister(localBroadcaster);
    detectorSession.stop();

    // Nulling the field lets the next Accident dispatch create and start a new manager.
    if (collisionMotionManager != null) {
      collisionMotionManager.stop();
      collisionMotionManager = null;
    }
  }

  public boolean hasTapListener() {
    for (EventListener listener : listeners) {
      if (listener instanceof PhoneScreenTapDetector) {
        return true;
      }
    }
    return false;
  }
}
