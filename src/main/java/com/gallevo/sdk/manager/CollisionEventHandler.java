/*
 * Processes accident and near-accident events from collision detection. Each event passes
 * configuration gates keyed on its collision order, may be turned into an AccidentInfo delivered
 * through ManagerFacade, and is always written to the DataStore once it gets past those gates.
 * Qualifying non-first events also copy buffered accelerometer and motion samples from within ten
 * seconds either side of the event, queue collision upload requests and send a local broadcast.
 * Samples reach the two buffers through recordAccelerometer and recordMotion, so they must be
 * recorded before the event is handled to be saved with it. dispatchAccidentCallback builds
 * synthetic accident events from a timing config and feeds them through the same path.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.CollisionTimingConfig;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.cdetectorlib.CCollisionEvent;
import com.gallevo.sdk.cdetectorlib.EventSeverity;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.CallbackRegistrar;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.EventActionMapper;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.SdkConfig;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.UploadFilter;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.DetectorDefaults;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.TimedPointBuffer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CollisionEventHandler {

    /**
     * Half-width of the sample window: an event at t collects points from t - 10000 ms to t +
     * 10000 ms.
     */
    private static final long accidentWindowMillis = TimeUnit.SECONDS.toMillis(10);
    private Context context;
    private DataStore dataStore;
    private GallevoScheduler scheduler;
    /**
     * Shared sample buffers, written by the record methods and read only by the window filter in
     * handleAccidentEvent; each is constructed with 150 and its element class.
     */
    private TimedPointBuffer<AccidentRawAccelerometer> accelerometerBuffer =
        new TimedPointBuffer<>(150, AccidentRawAccelerometer.class);
    private TimedPointBuffer<AccidentMotion> motionBuffer =
        new TimedPointBuffer<>(150, AccidentMotion.class);

    public CollisionEventHandler(DataStore dataStore, GallevoScheduler scheduler, Context context) {
        this.dataStore = dataStore;
        this.context = context;
        this.scheduler = scheduler;
    }

    /**
     * Fills label, position, time, the session and tracking ids, and a confidence derived from the
     * event severity. The accident id comes from the "accidentId" key in the event's JSON data.
     * When that data is not valid JSON or lacks the key, an id is generated from the event
     * timestamp and the stored driver id. Severity is taken from the collision confidence number
     * when it is set, and otherwise derived from the confidence level.
     */
    static AccidentInfo buildAccidentBroadcast(Context context,
                                               CCollisionEvent collisionEvent,
                                               Event event,
                                               long tripTimestamp) {
        GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
        AccidentInfo accidentInfo = new AccidentInfo();
        // The trip start timestamp is written as a plain decimal string, for example 12345 becomes
        // "12345".
        accidentInfo.label = Long.valueOf(tripTimestamp).toString();
        accidentInfo.position = new GeoPoint2(event.latitudeStart, event.longitudeStart);
        accidentInfo.timestampMillis = event.timestamp;
        accidentInfo.source = gallevoPreferences.getSessionId();
        accidentInfo.description = gallevoPreferences.getTrackingId();
        accidentInfo.confidence = DetectorDefaults.toAccidentConfidence(EventSeverity.fromValue(event.severity));

        try {
            accidentInfo.note =
                    new JSONObject(event.data)
                            .getString("accidentId");
        } catch (JSONException e) {
            Logger.d("EventManagerUtil", "getAccidentIdFromEvent",
                    "Cannot fetch accidentId from accident event");
            accidentInfo.note = DetectorDefaults.generateAccidentId(event.timestamp,
                    GallevoImpl.currentInstance().getStorage().getDriverId());
        }

        // -1 is treated as "no confidence number". Any other value is copied into severity: 73
        // gives severity 73 with the confidence left unchanged, while 0 gives severity 0 and also
        // marks the confidence INVALID.
        short collisionConfidenceLevel = collisionEvent.getConfidenceNumber();
        if (collisionConfidenceLevel != -1) {
            accidentInfo.severity = collisionConfidenceLevel != 0 ? collisionConfidenceLevel : 0;
            if (collisionConfidenceLevel == 0) {
                accidentInfo.confidence = GallevoAccidentConfidence.INVALID;
            }
        } else {
            // Without a confidence number, severity comes from the confidence level: HIGH gives
            // 90, LOW gives 50, and any other level is logged and also gets 50.
            switch (accidentInfo.confidence) {
                case HIGH: {
                    accidentInfo.severity = 90;
                    break;
                }
                case LOW: {
                    accidentInfo.severity = 50;
                    break;
                }
                default: {
                    Logger.d("CollisionEventHandler", "getConfidenceNumber", "Cannot calculate " +
                            "confidenceNumber; defaulting to LOW. Unknown confidence: " + accidentInfo.confidence);
                    accidentInfo.severity = 50;
                }
            }
        }
        return accidentInfo;
    }

    /**
     * Round-trips the event through collision data so the confidence number and collision type can
     * be stamped in, then rebuilds an Event from the modified data. The confidence is narrowed to
     * short, so values outside the short range wrap.
     */
    private Event rebuildEvent(Event event, int confidenceNumber, CollisionOrder type) {
        CCollisionEvent collisionEvent = new CCollisionEvent(DetectorDefaults.toCollisionData(event));
        collisionEvent.setConfidenceNumber((short) confidenceNumber);
        // collision orders map to collision types by declaration order
        CCollisionEvent.CollisionType collisionType;
        // Order ordinals 0, 1 and 2 map to UNKNOWN, FIRST and SECOND; any later ordinal becomes
        // THIRD. Reordering either enum silently changes this mapping.
        switch (type.ordinal()) {
            case 0:
                collisionType = CCollisionEvent.CollisionType.UNKNOWN;
                break;
            case 1:
                collisionType = CCollisionEvent.CollisionType.FIRST;
                break;
            case 2:
                collisionType = CCollisionEvent.CollisionType.SECOND;
                break;
            default:
                collisionType = CCollisionEvent.CollisionType.THIRD;
                break;
        }
        collisionEvent.setCollisionType(collisionType);
        return DetectorDefaults.eventFromData(collisionEvent.getData(), true);
    }

    /**
     * Returns true only for an Accident event whose collision type has ordinal 1. Near-accidents
     * and every other type return false.
     */
    public static boolean isFirstAccidentCallback(Event event) {
        if (event.eventType == EventType.Accident ) {
            // collision types map to collision orders by declaration order
            CollisionOrder order;
            // This is the reverse of the mapping in rebuildEvent: ordinals 1 to 3 map to FIRST,
            // SECOND and THIRD, and ordinal 0 or any higher ordinal maps to UNKNOWN.
            switch (DetectorDefaults.toCollisionEvent(event).getCollisionType().ordinal()) {
                case 1:
                    order = CollisionOrder.FIRST;
                    break;
                case 2:
                    order = CollisionOrder.SECOND;
                    break;
                case 3:
                    order = CollisionOrder.THIRD;
                    break;
                default:
                    order = CollisionOrder.UNKNOWN;
                    break;
            }
            if (CollisionOrder.FIRST == order) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synthesizes accident events from the config, all sharing eventTimestamp and location, and
     * passes each through handleAccidentEvent. With sendFirstCallback, a FIRST event is handled at
     * once and a THIRD event is posted to a background handler after the configured delay. Without
     * it, only the THIRD event is handled, synchronously on the caller's thread. The runnable
     * always builds THIRD-order data despite its name.
     */
    public void dispatchAccidentCallback(CollisionTimingConfig config,
                                         long tripTimestamp,
                                         GeoPoint2 location,
                                         long eventTimestamp,
                                         boolean sendFirstCallback) {
        final Runnable secondCallbackRunnable = new Runnable() {
            @Override
            public void run() {
                Event secondCallback = DetectorDefaults.createAccidentEvent(eventTimestamp,
                        config.getThirdCallbackData(), location);
                handleAccidentEvent(rebuildEvent(secondCallback, config.getThirdCallbackConfidence(),
                        CollisionOrder.THIRD), tripTimestamp);
            }
        };

        if (sendFirstCallback) {
            Event firstCallback = DetectorDefaults.createAccidentEvent(eventTimestamp,
                    config.getFirstCallbackData(), location);
            handleAccidentEvent(rebuildEvent(firstCallback, config.getFirstCallbackConfidence(),
                    CollisionOrder.FIRST), tripTimestamp);
            // The delay is converted from seconds, so 5 becomes 5000 ms. The delayed event still
            // carries the original eventTimestamp, not the time it actually runs.
            BackgroundHandlers.postDelayed(context,
                    secondCallbackRunnable,
                    TimeUnit.SECONDS.toMillis(config.getThirdCallbackDelaySeconds()));
        } else {
            secondCallbackRunnable.run();
        }
    }

    /**
     * Appended points become visible to the ±10 s window read when a later event is handled.
     */
    void recordMotion(AccidentMotion am) {
        motionBuffer.addPoint(am);
    }

    void recordAccelerometer(AccidentRawAccelerometer raw) {
        accelerometerBuffer.addPoint(raw);
    }

    /**
     * Order of work: reject other event types, short-circuit mock events, read config, apply three
     * early-return gates, broadcast to the app, persist the event, and then, for
     * non-first-accident events, save sensor windows, queue uploads and broadcast locally.
     */
    public void handleAccidentEvent(Event event, long tripTimestamp) {
        if (event.eventType != EventType.NearAccident && event.eventType != EventType.Accident) {
            Logger.d("CollisionEventHandler", "handleAccidentEvent",
                    "Cannot process event of type: " + event.eventType);
            return;
        }

        CCollisionEvent collisionEvent = DetectorDefaults.toCollisionEvent(event);

        // Mock events skip every config gate and all sensor, upload and local-broadcast steps.
        // They are broadcast with their own collision order, saved, and handling stops.
        if (event.eventDetectorId.equals("mock_collision")) {
            AccidentInfo accidentInfo = buildAccidentBroadcast(context, collisionEvent, event, tripTimestamp);
            Logger.d("CollisionEventHandler", "handleFakeAccidentEvent",
                    "Broadcasting fake accident event: " + event.toString());
            ManagerFacade.onAccidentInfo(context, accidentInfo, CollisionOrder.fromEvent(collisionEvent));
            dataStore.saveEvent(event);
            return;
        }

        CollisionOrder collisionOrder = CollisionOrder.fromEvent(collisionEvent);

        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        SdkConfig config = preferences.getSdkConfig();
        GallevoConfiguration gallevoConfiguration = preferences.getGallevoConfiguration();

        // Falls back to HighSeverityNearAccident whenever any link in the config chain is null.
        UploadFilter uploadFilter =
            config.eventDetection != null && config.eventDetection.v4Config != null && config.eventDetection.v4Config.accidentConfig != null ?
            config.eventDetection.v4Config.accidentConfig.accidentLevelForRawDataUpload :
            UploadFilter.HighSeverityNearAccident;

        boolean isAccident = event.eventType == EventType.Accident;

        // Defaults to true when the config chain is missing. When the chain is present, a null
        // flag counts as false because of Boolean.TRUE.equals.
        boolean sendThirdCallback =
            config.eventDetection != null && config.eventDetection.v4Config != null && config.eventDetection.v4Config.accidentConfig != null ?
            Boolean.TRUE.equals(config.eventDetection.v4Config.accidentConfig.sendMaxAccuracyConfirmationCallback) : true;

        // The nested multi-callback behaviour needs both the SDK config and the application
        // configuration to enable it.
        boolean nestedFeatureEnabled =
            (SdkHelper.isNestedFeatureEnabled(config) && gallevoConfiguration.getImplementsMultipleAccidentCallbacks());

        // The three gates below run in this order and each returns early. A FIRST accident is
        // dropped when nested callbacks are off. Any THIRD event is dropped when the third
        // callback is disabled. A SECOND accident is dropped when the third is enabled, because
        // the third replaces it. For example, a SECOND near-accident passes all three gates, while
        // a SECOND accident with sendThirdCallback true does not.
        boolean isFirstCallback = collisionOrder == CollisionOrder.FIRST;
        boolean isAfterFirst = collisionOrder.isAfterFirst();

        // Ignore intermediate callback if config says so
        if (isAccident && isFirstCallback && !nestedFeatureEnabled) {
            Logger.d("CollisionEventHandler", "handleAccidentEvent", "Ignoring intermediate accident " +
                    "since config is disabled");
            return;
        }

        // Ignore the third callback if config says so
        if (collisionOrder == CollisionOrder.THIRD && !sendThirdCallback) {
            Logger.d("CollisionEventHandler", "handleAccidentEvent", "Ignoring third " +
                    "collision/NC callback, as second is the confirmation");
            return;
        }

        // Ignore the second callback as we will be sending the third callback
        if (isAccident && collisionOrder == CollisionOrder.SECOND && sendThirdCallback) {
            Logger.d("CollisionEventHandler", "handleAccidentEvent", "Ignoring second collision " +
                    "callback since third is configured to be send");
            return;
        }

        // Every accident that survived the gates reaches the app. A near-accident reaches it only
        // when nested callbacks are on and its order is after the first; otherwise it is only
        // stored.
        if (isAccident || (nestedFeatureEnabled && isAfterFirst)) {
            AccidentInfo accidentInfo = buildAccidentBroadcast(context, collisionEvent, event, tripTimestamp);
            Logger.d("CollisionEventHandler", "handleAccidentEvent",
                    "Broadcasting accident callback of type: " + collisionOrder.name() +
                            ", timestamp: " + event.timestamp + " to application");

            // FIRST accidents are dropped above when nested callbacks are off, so an app that
            // implements multiple callbacks gets a FIRST callback here, carrying the same
            // AccidentInfo, before the real one. This happens for UNKNOWN accidents, and for
            // later-order accidents when nested callbacks are off. For example, a THIRD accident
            // with nested callbacks off produces a FIRST callback and then a THIRD.
            if (!isFirstCallback) {
                boolean sendFirstCallback = false;
                if (isAccident) {
                    if (collisionOrder == CollisionOrder.UNKNOWN) {
                        sendFirstCallback = gallevoConfiguration.getImplementsMultipleAccidentCallbacks();
                    } else if (collisionOrder.isAfterFirst() && gallevoConfiguration.getImplementsMultipleAccidentCallbacks() &&
                            !SdkHelper.isNestedFeatureEnabled(config)) {
                        sendFirstCallback = true;
                    }
                }
                if (sendFirstCallback) {
                    ManagerFacade.onAccidentInfo(context, accidentInfo, CollisionOrder.FIRST);
                }
            }

            ManagerFacade.onAccidentInfo(context, accidentInfo, collisionOrder);
        }

        // Later-order events with nested callbacks on are upserted; every other event is saved
        // with saveEvent.
        if (!isAfterFirst || !nestedFeatureEnabled) {
            dataStore.saveEvent(event);
        } else {
            dataStore.upsertEvent(event);
        }

        // The store is marked dirty for every event that reached this point, whether or not
        // anything was broadcast.
        dataStore.markDirty(true);

        // A first-order Accident stops after persistence: no sensor data, upload requests or local
        // broadcast.
        boolean isFirstAccidentCallback = isFirstCallback && isAccident;

        if (!isFirstAccidentCallback) {
            // Data is saved only for events that reach the configured upload level;
            // levels are matched by their declaration order
            boolean shouldSaveData;
            // Filter ordinal 1 saves accidents only; 2 saves accidents and high-severity
            // near-accidents; 3 saves every accident or near-accident; 0 or any other ordinal
            // saves nothing.
            if (event.eventType == EventType.Accident || event.eventType == EventType.NearAccident) {
                switch (uploadFilter.ordinal()) {
                    case 1:
                        shouldSaveData = event.eventType == EventType.Accident;
                        break;
                    case 2:
                        shouldSaveData = event.eventType == EventType.Accident || DetectorDefaults.isHighSeverity(event);
                        break;
                    case 3:
                        shouldSaveData = true;
                        break;
                    default:
                        shouldSaveData = false;
                        break;
                }
            } else {
                shouldSaveData = false;
            }

            // store sensor data (accel and motion) for accident
            if (shouldSaveData) {
                // Both windows are centred on this timestamp. For an event at 50000 they span
                // 40000 to 60000.
                long timestamp = event.timestamp;

                {
                    // The cast assumes filterPoints returns an ArrayList at runtime; any other
                    // List type would throw ClassCastException here.
                    ArrayList<AccidentRawAccelerometer> points = (ArrayList<AccidentRawAccelerometer>) accelerometerBuffer.filterPoints(timestamp - accidentWindowMillis, timestamp + accidentWindowMillis, true, true);
                    for (AccidentRawAccelerometer point : points) {
                        dataStore.insertAccidentRawAccelerometer(point);
                    }

                    // The first and last points are logged only when the list is non-empty, which
                    // avoids an index error on an empty window.
                    final int size = points.size();
                    if (size == 0) {
                        Logger.d("CollisionEventHandler", "saveDataOnAccident", "No accidentRawAcc points found");
                    } else {
                        Logger.d("CollisionEventHandler", "saveDataOnAccident", "Saved " + size + " accidentRawAcc points from: "
                                + points.get(0).timestamp + ", to: " + points.get(size - 1).timestamp);
                    }
                }

                {
                    ArrayList<AccidentMotion> points = (ArrayList<AccidentMotion>) motionBuffer.filterPoints(timestamp - accidentWindowMillis, timestamp + accidentWindowMillis, true, true);
                    for (AccidentMotion point : points) {
                        dataStore.insertAccidentMotion(point);
                    }

                    final int size = points.size();
                    if (size == 0) {
                        Logger.d("CollisionEventHandler", "saveDataOnAccident", "No accident motion points found");
                    } else {
                        Logger.d("CollisionEventHandler", "saveDataOnAccident", "Saved " + size + " accident motion points from: "
                                + points.get(0).timestamp + ", to: " + points.get(size - 1).timestamp);
                    }
                }

                dataStore.markDirty(true);

                // The flag is true only for a first-order near-accident, since first-order
                // accidents never reach this block.
                CollisionUploader.getOrCreateInstance().saveNewCollisionRequests(
                        dataStore, tripTimestamp, (isFirstCallback && !isAccident));

                // schedule the collision summary upload for callbacks after the first
                if (isAfterFirst) {
                    Logger.d("CollisionEventHandler", "uploadOnAccident", "Scheduling accident summary upload on collision");
                    CollisionUploader.getOrCreateInstance();
                    // Only callbacks after the first launch an active-trip upload for this event
                    // and register the upload callback with the same scheduler.
                    scheduler.launch(new CollisionUploader.ActiveTripUploader(context, dataStore, tripTimestamp, event));
                    CallbackRegistrar.registerUploadCallback(context, scheduler);
                }

                // Send local broadcast about the accident event.
                if (event.eventType == EventType.NearAccident || event.eventType == EventType.Accident) {
                    // The intent action comes from the event type, and the intent carries the
                    // event, the trip start timestamp and the raw event data as extras.
                    String action = EventActionMapper.eventName(event.eventType);
                    Intent intent = new Intent(action);
                    intent.putExtra("DATA_POINT_EXTRA_KEY", event);
                    intent.putExtra("EventTripStartTimestamp", tripTimestamp);
                    intent.putExtra("EVENT_DATA_EXTRA_KEY", event.data);
                    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }
}
