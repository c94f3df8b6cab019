package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.CLoggerConfig;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripProcessor;
import com.gallevo.sdk.cdetectorlib.CTripStats;
import com.gallevo.sdk.cdetectorlib.LogLevel;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.TravelMode;
import com.gallevo.sdk.detection.TripDetectionSdkConfig;
import com.gallevo.sdk.detection.TripStopReason;
import com.gallevo.sdk.utilities.JLoggerSink;
import com.gallevo.sdk.utilities.Logger;

/**
 * The facade over the detector library's trip processor: it starts, feeds and stops a trip and
 * its detectors, and answers the trip checks, stats, detector ids and features. The events its
 * detectors find are stored in the data store (again found in a replay, they replace the ones
 * stored before); collisions go to a CollisionEventHandler, which also keeps the accident motion
 * and accelerometer around them. Callers name the same operation in several ways; each name here
 * is one of them.
 */
public class DetectorSession extends CTripProcessor {
    private static final String TAG = "DetectorSession";

    private final DataStore dataStore;
    private final CollisionEventHandler collisionEventHandler;
    private long tripTimestamp = -1;
    private TripDetectionSdkConfig tripDetectionConfig;
    /**
     * Set while stored data is fed again: events found then replace the ones stored before.
     */
    private boolean replaying;

    private DetectorSession(DataStore dataStore, GallevoScheduler scheduler, Context context) {
        super(new CLoggerConfig(LogLevel.LOGLEVEL_INFO, JLoggerSink.instance));
        this.dataStore = dataStore;
        this.collisionEventHandler = new CollisionEventHandler(dataStore, scheduler, context);
    }

    public static DetectorSession create(DataStore dataStore, GallevoScheduler scheduler, Context context) {
        return new DetectorSession(dataStore, scheduler, context);
    }

    /**
     * @param tripDetectionConfig the trip detection config of an auto trip, null otherwise
     * @param mainTrip true for the trip's own processing, false for the analyzers that replay it
     * @param generateFeatures whether the trip's features are computed
     */
    public synchronized void startTrip(long timestamp, EventTrigger trigger,
                                       TripDetectionSdkConfig tripDetectionConfig,
                                       boolean isAutoStart, boolean mainTrip,
                                       boolean generateFeatures) {
        this.tripTimestamp = timestamp;
        this.tripDetectionConfig = tripDetectionConfig;
        Logger.d(TAG, "startTrip", "Starting %s trip at %d (%s)",
                isAutoStart ? "auto" : "manual", timestamp, trigger);
        startTrip(timestamp, generateFeatures);
    }

    public void configure(long timestamp, EventTrigger trigger,
                          TripDetectionSdkConfig tripDetectionConfig, boolean isAutoStart,
                          boolean mainTrip, boolean generateFeatures) {
        startTrip(timestamp, trigger, tripDetectionConfig, isAutoStart, mainTrip, generateFeatures);
    }

    public void onTripStart(long timestamp, EventTrigger trigger,
                            TripDetectionSdkConfig tripDetectionConfig, boolean isAutoStart,
                            boolean mainTrip, boolean generateFeatures) {
        startTrip(timestamp, trigger, tripDetectionConfig, isAutoStart, mainTrip, generateFeatures);
    }

    public void start(long timestamp, EventTrigger trigger,
                      TripDetectionSdkConfig tripDetectionConfig, boolean isAutoStart,
                      boolean mainTrip, boolean generateFeatures) {
        startTrip(timestamp, trigger, tripDetectionConfig, isAutoStart, mainTrip, generateFeatures);
    }

    /**
     * Ends the trip at endTimestamp, the last high frequency fix (if any) fed first, and returns
     * its travel mode.
     */
    public synchronized TravelMode stopTrip(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        if (lastGps != null) {
            addHighFreqGps(lastGps);
        }
        int travelMode = stopTrip(endTimestamp);
        Logger.d(TAG, "stopTrip", "Stopped trip %d at %d (%s): travel mode %d",
                tripTimestamp, endTimestamp, reason, travelMode);
        for (TravelMode mode : TravelMode.values()) {
            if (mode.value == travelMode) {
                return mode;
            }
        }
        return TravelMode.Invalid;
    }

    public TravelMode endTrip(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        return stopTrip(endTimestamp, lastGps, reason);
    }

    public TravelMode computeTripType(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        return stopTrip(endTimestamp, lastGps, reason);
    }

    public TravelMode onTripEnd(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        return stopTrip(endTimestamp, lastGps, reason);
    }

    public TravelMode stop(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        return stopTrip(endTimestamp, lastGps, reason);
    }

    public TravelMode finish(long endTimestamp, HighFreqGps lastGps, TripStopReason reason) {
        return stopTrip(endTimestamp, lastGps, reason);
    }

    /**
     * Removes the trip's detectors; the ended trip's results stay until the next start.
     */
    public void stop() {
        clearDetectors();
    }

    /**
     * Makes the session's detectors count events from the trip start, before their data is added.
     */
    public void prepare() {
        CStringList detectorIds = getDetectorIds();
        for (int i = 0; i < detectorIds.size(); i++) {
            setDetectorActive(detectorIds.get(i), tripTimestamp, true);
        }
    }

    public void release() {
        clearDetectors();
        clearGridData();
    }

    /** Registers a detector of the library with its config. */
    public void register(String detectorId, boolean isProd, String config) {
        if (!addDetector(detectorId, isProd, config)) {
            Logger.d(TAG, "register", "Detector %s is not in the library", detectorId);
        }
    }

    /** Registers a speeding detector together with the speed limit data it needs. */
    public void register(String detectorId, String config, boolean isProd, byte[] speedLimitData) {
        register(detectorId, isProd, config);
        addSpeedLimitData(speedLimitData);
    }

    /** Records that the trip ran the detector from the given time. */
    public void register(String detectorId, long timestamp, boolean isProd) {
        dataStore.saveDetectorInfo(new DetectorInfo(detectorId, timestamp, isProd));
    }

    public void configure(String detectorId, boolean isProd, String config) {
        register(detectorId, isProd, config);
    }

    public boolean isActive() {
        return isRunning();
    }

    public void setReplaying(boolean replaying) {
        this.replaying = replaying;
    }

    public boolean isCompleteTrip() {
        return isValidTrip();
    }

    public boolean isValid() {
        return isValidTrip();
    }

    public boolean isWalking() {
        return isWalkingDetected();
    }

    /**
     * A walk in the middle of an auto trip may be a change between public transport legs when
     * the transit classifier is on: the walking end then waits longer.
     */
    public boolean isLongWalkTimeoutEnabled() {
        return tripDetectionConfig != null
                && Boolean.TRUE.equals(tripDetectionConfig.transitClassifierEnabled);
    }

    public CTripStats getMotionStats() {
        return getTripStats();
    }

    public void addGps(GPS gps) {
        addGps(gps.timestamp, gps.latitude, gps.longitude, gps.rawSpeed, gps.course,
                gps.horizontalAccuracy);
    }

    public void addHighFreqGps(HighFreqGps gps) {
        addHighFreqGps(gps.timestamp, gps.latitude, gps.longitude, gps.rawSpeed, gps.course,
                gps.horizontalAccuracy);
    }

    public void addMotion(Motion motion) {
        addMotion(motion.timestamp, motion.accelerationX, motion.accelerationY,
                motion.accelerationZ, motion.gyroscopeX, motion.gyroscopeY, motion.gyroscopeZ);
    }

    public void record(GPS gps) {
        if (gps instanceof HighFreqGps) {
            addHighFreqGps((HighFreqGps) gps);
        } else {
            addGps(gps);
        }
    }

    public void record(Motion motion) {
        addMotion(motion);
    }

    public void processHighFreqGps(HighFreqGps gps) {
        addHighFreqGps(gps);
    }

    public void onHighFreqGps(HighFreqGps gps) {
        addHighFreqGps(gps);
    }

    public void handleAccidentMotion(AccidentMotion motion) {
        collisionEventHandler.recordMotion(motion);
    }

    public void handleRawAccelerometer(AccidentRawAccelerometer accelerometer) {
        collisionEventHandler.recordAccelerometer(accelerometer);
        addRawAccelerometer(accelerometer.timestamp, accelerometer.accelerationX,
                accelerometer.accelerationY, accelerometer.accelerationZ);
    }

    /** Barometer points are kept in the store for the collision data uploads. */
    public void handleBarometer(Barometer barometer) {
        dataStore.insertDataPoint(barometer, false);
    }

    @Override
    public void onEvent(CEvent nativeEvent, boolean isProd) {
        Event event = new Event.Builder(EventType.fromValue(nativeEvent.getEventType()),
                nativeEvent.getDetectorId(), nativeEvent.getTimestamp(), isProd)
                .setTimestampEnd(nativeEvent.getTimestampEnd())
                .setStartLocation(nativeEvent.getLatitudeStart(), nativeEvent.getLongitudeStart())
                .setEndLocation(nativeEvent.getLatitudeEnd(), nativeEvent.getLongitudeEnd())
                .setData(nativeEvent.getData())
                .build();
        event.severity = nativeEvent.getSeverity();
        if (event.eventType == EventType.Accident || event.eventType == EventType.NearAccident) {
            collisionEventHandler.handleAccidentEvent(event, tripTimestamp);
            return;
        }
        if (replaying) {
            dataStore.upsertEvent(event);
        } else {
            dataStore.saveEvent(event);
        }
        dataStore.markDirty(true);
    }
}
