/*
 * Coordinates the trip lifecycle on one device by turning incoming sensor points and start/stop
 * requests into active trips that are stored and reported. The constructor builds the detector
 * session, trip state machine, broadcast receiver, partial-trip fixer and detection-state tracker.
 * Once built, startNewActiveDrive or resumeActiveDrive creates the ActiveTrip, trip recorder,
 * sensors and wake lock. The processGps, processHighFreqGps, processMotion and
 * processRecognizedActivity methods send each point to the detector, the state machine and the
 * active trip. stopAndSaveActiveDrive ends the trip, saves it with its debug and feature data, and
 * releases what the start acquired. dispose or finish then tears the manager down and sets the
 * stopped flag; most public methods synchronize on the instance.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripFeatures;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DataConstants;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.BluetoothDeviceRecorder;
import com.gallevo.sdk.detection.CallbackRegistrar;
import com.gallevo.sdk.detection.ComponentFactory;
import com.gallevo.sdk.detection.DataPointIterator;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.DvpConfig;
import com.gallevo.sdk.detection.EventActionMapper;
import com.gallevo.sdk.detection.EventListener;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.GpsBuffer;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.LocationUpdateManager;
import com.gallevo.sdk.detection.MotionManager;
import com.gallevo.sdk.detection.NamedTimestamp;
import com.gallevo.sdk.detection.NoOpLocationListener;
import com.gallevo.sdk.detection.PhoneScreenTapDetector;
import com.gallevo.sdk.detection.SdkConfig;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.TravelMode;
import com.gallevo.sdk.detection.TripDetectionSdkConfig;
import com.gallevo.sdk.detection.TripDetectionState;
import com.gallevo.sdk.detection.TripStateMachine;
import com.gallevo.sdk.detection.VehicleType;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.services.LongPendingJobTask;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one ActiveTrip at a time. Both start paths return early while one exists, and only
 * stopAndSaveActiveDrive clears it.
 */
public class TripManager {
    private static final String TAG = "TripManager";

    /**
     * Interval between DriveCheckTask runs, 10 000 ms. The published trip summary is rebuilt every
     * 10 seconds for as long as the trip lasts.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Set from getApplicationContext() in the constructor, so the manager keeps the application
     * context rather than the caller's context.
     */
    private Context context;
    /**
     * The latest DriveCheckTask. Each task reschedules itself only while the active trip's start
     * timestamp matches its own, so tasks left over from earlier trips stop by themselves.
     */
    private Runnable driveTask;
    /**
     * Store used for partial trips, data points, events and replay buffers. ingestGpsBatch turns
     * its recording back on, and disableRecording turns it off.
     */
    private DataStore tripStore;

    /**
     * Required for invoking CallbackRegistrar
     */
    private GallevoScheduler callback;

    /**
     * Shared instance used to register dataCollector and to send the wake lock and drive-resume
     * intents.
     */
    private LocalBroadcaster localBroadcaster;

    /**
     * Constructed with this manager and registered on localBroadcaster in the constructor. dispose
     * and finish unregister it and drop the reference.
     */
    private DataPointReceiver dataCollector;

    /**
     * Tracks current active trip
     */
    private ActiveTrip activeTrip = null;

    /**
     * Receives motion, GPS and activity points plus manual and maybe-in-drive start/stop calls. It
     * is null after dispose or finish, which is why the point-processing methods check it before
     * use.
     */
    TripStateMachine tripProcessor;

    /**
     * Set to null by dispose and finish. The processing methods therefore check both null and
     * isRunning() before feeding it points.
     */
    private DetectorSession detector;

    /**
     * Created lazily by createTripRecorder at each trip start and cleared after stopEventDetection
     * when the trip is saved, so every trip gets a fresh recorder.
     */
    private EventActionMapper tripRecorder;

    /**
     * Recreated by startScheduler only while null. Trip start calls stopScheduler first so that a
     * new instance is built for the trip.
     */
    private MotionManager scheduler;

    /**
     * Four sensor sources, each non-null only while running. startSensors creates them;
     * stopSensors stops them and shutdownSensors tears them down, and both set them back to null.
     */
    private ServiceLifecycle locationSensors;
    private ServiceLifecycle activitySensors;
    private ServiceLifecycle motionSensors;
    private ServiceLifecycle secondaryMotionSensors;

    /**
     * Used to measure GPS gaps when resuming and to mark a leftover partial trip complete. It
     * receives startTimestamp so it knows when this manager began.
     */
    private PartialTripFixer tripRepository;
    private SensorRegistry sensorRegistry;

    /**
     * Helps clients track and control phone screen taps during trip
     */
    private PhoneScreenTapManager tripNotifier;

    /**
     * Tags data from startTagging at trip start until saveTagsForDrive and stopTagging at trip
     * end.
     */
    private TripDetectionState tripStatus;

    /**
     * Creation time of this manager; bounds the partial trip lookup and the resume replay.
     */
    private long startTimestamp;

    /**
     * Set by dispose and finish. Once set, startManualDrive, stopManualDrive and
     * processRecognizedActivity throw IllegalStateException instead of touching released members.
     */
    private boolean stopped;


    /**
     * The wake lock is created at trip start
     * We release the wakelock at the end of the trip
     */
    private WakeLockHolder wakeLockHolder;

    /**
     * This is used to decide whether a drive is being tracked or not in the maybe in drive state
     */
    private boolean maybeInDriveTripStarted;

    /**
     * @param context App context
     * @param deviceMode Drive detection mode
     * @param dataStore Database handler
     */
    public TripManager(Context context, GallevoDriveDetectionMode deviceMode,
                       DataStore dataStore, DriveStateManager periodManager,
                       GallevoScheduler callback) {
        // Read from the caller's context before the application context is stored; only
        // PartialTripFixer uses it.
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        this.context = context.getApplicationContext();
        this.tripStore = dataStore;
        this.callback = callback;

        localBroadcaster = LocalBroadcaster.getInstance(this.context);

        // The detector must exist before the state machine, because TripStateMachine is
        // constructed with it.
        this.detector = DetectorSession.create(dataStore, callback, this.context);
        // Started immediately and stopped only by dispose or finish, so it runs for the manager's
        // whole lifetime, independent of trips.
        this.sensorRegistry = new SensorRegistry(this.context, periodManager);
        this.sensorRegistry.start(this.context);

        this.tripProcessor = new TripStateMachine(deviceMode, this, callback, detector, this.context);

        this.dataCollector = new DataPointReceiver(this);
        this.dataCollector.register(localBroadcaster);

        // Captured before PartialTripFixer is built so both share one value. It later bounds the
        // partial-trip lookup, the resume replay window and the end of the missing trip section.
        startTimestamp = Clock.now();
        this.tripRepository = new PartialTripFixer(this.context, dataStore, preferences, callback, startTimestamp);

        this.tripStatus = new TripDetectionState(context, dataStore);
    }

    /**
     * Runs only when the SDK config contains a phone tap event and the device supports detection.
     * The start itself is posted to the main looper, so start and stop requests run in call order
     * on one thread.
     */
    private void startSensorWatch()
    {
        if (PhoneScreenTapDetector.hasPhoneTapEvent(context,
                GallevoImpl.currentInstance().getStorage().getSdkConfig())
                && PhoneScreenTapDetector.isSupportedOnDevice(context)) {
            if (tripNotifier == null) {
                tripNotifier = new PhoneScreenTapManager(context);
            }
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Re-checked inside the runnable because a stopSensorWatch runnable posted
                    // earlier may have cleared the field. A start requested after a stop therefore
                    // still creates a new manager.
                    if (tripNotifier == null) {
                        tripNotifier = new PhoneScreenTapManager(context);
                    }
                    tripNotifier.start();
                }
            });
        }
    }

    private void stopSensorWatch()
    {
        // Posts nothing when no watcher exists at call time. The runnable reads the field again,
        // because another posted runnable may already have stopped and cleared it.
        if (tripNotifier != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PhoneScreenTapManager watchSensors = tripNotifier;
                    if (watchSensors != null) {
                        watchSensors.stop();
                        tripNotifier = null;
                    }
                }
            });
        }
    }

    /**
     * Broadcast the wake lock duration.
     *
     * @param duration duration of the wake lock event in milliseconds
     */
    private void broadcastWakeLockEvent(long duration) {
        // Sent only from WakeLockHolder.release, with the time the lock was held in milliseconds.
        Intent intent = new Intent();
        intent.setAction("wake_lock_event");
        intent.putExtra("wake_lock_duration", duration);
        this.localBroadcaster.send(intent);
    }

    /**
     * Replays stored trip data from {@code start} to {@code end}
     * @param listeners List of event listeners
     * @param start Beginning of replay period
     * @param end End of replay period
     */
    private void replayTripData(List<EventListener> listeners,
                                long start, long end, boolean sendOnlyGps) {
        Logger.debug(TAG, "replayTripData", "Replaying data");
        // Built with the current activeTrip, so callers create the ActiveTrip before replaying;
        // both start paths do so.
        final DataPointListener pointListener = new DataPointListener(activeTrip, detector, listeners);
        GpsBuffer<GPS> gpsIter = new GpsBuffer<>(tripStore, start, end,
                2000, true, GPS.class);
        GpsBuffer<HighFreqGps> highFreqGpsIter = new GpsBuffer<>(tripStore,
                start, end, 2000, false, HighFreqGps.class);
        DataPointIterator<Motion> motionIter = null;
        DataPointIterator<PhoneScreenTap> tapIter = null;

        // GPS-only replay skips the motion and tap iterators completely; the GPS and
        // high-frequency GPS buffers over [start, end] are used in both branches.
        if (sendOnlyGps) {
            Logger.debug(TAG, "replayTripData", "Replaying only GPS data");
            detector.setReplaying(true);
            pointListener.process(gpsIter, null, null, highFreqGpsIter);
        } else {
            // A motion iterator is created only when some listener uses motion detection, and a
            // tap iterator only when one listens for taps; otherwise process receives null for
            // that stream.
            if (pointListener.hasMotionDetection()) {
                motionIter = new DataPointIterator<>(tripStore, Motion.class, start, end,
                        2000);
            }

            if (pointListener.hasTapListener()) {
                // Tap replay begins where SdkUtils.getLastPhoneTapEnd says rather than at start,
                // so it may cover a different window from the GPS and motion streams.
                long tapStart = SdkUtils.getLastPhoneTapEnd(tripStore, start, end);

                tapIter = new DataPointIterator<>(tripStore, PhoneScreenTap.class, tapStart, end,
                        2000);
            }
            detector.setReplaying(true);
            pointListener.process(gpsIter, motionIter, tapIter, highFreqGpsIter);
        }
        // The detector's replay flag is cleared after either branch, so live points that follow
        // are not treated as replayed.
        detector.setReplaying(false);
    }

    /**
     * Creates and starts the trip recorder if it is not running yet
     */
    private synchronized void createTripRecorder(long startTimestamp) {
        // Idempotent: if a recorder already exists, the given timestamp is ignored and the running
        // recorder is kept.
        if (tripRecorder == null) {
            Context context = this.context;

            DataStore dataStore = this.tripStore;
            GallevoPreferences preferences = GallevoPreferences.getInstance(context);
            SdkConfig sdkConfig = preferences.getSdkConfig();
            DetectorSession detectorSession = this.detector;

            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(context);

            this.tripRecorder = new EventActionMapper(context, dataStore,
                    localBroadcaster, sdkConfig, detectorSession);
            tripRecorder.startEventDetection(startTimestamp);
        }
    }


    /**
     * Hands the active trip to the processor's timeout handling once it has lasted 16 hours.
     */
    private boolean isTripTooLong() {
        // Example: a trip started at t reaches the limit at t + 57 600 000 ms, which is 16 hours.
        // From then on every processed point asks the state machine for timeout handling, and
        // callers only log the result.
        boolean result = false;
        if (activeTrip != null &&
                Clock.now() - activeTrip.trip.timestamp >= 57600000L) {
            result = tripProcessor.processTripTimeout();
        }
        return result;
    }

    /**
     * Creates and starts {@link #scheduler} if it is not running
     */
    public synchronized void startScheduler() {
        // Creates the recorder only when none exists. A caller that wants a fresh one must call
        // stopScheduler first, as the trip start paths do.
        if (this.scheduler == null) {
            Context context = this.context;
            this.scheduler = ComponentFactory.createRecorder(context, this.tripStore);
            this.scheduler.start();
        }
    }

    /**
     * Tears down instance of TripManager. Once this is called, all member class
     * variables are released.
     */
    public synchronized void dispose() {
        // Releases members in a fixed order and calls tripProcessor.stop(). finish() is identical
        // except that it calls teardown(). The trip sensors, scheduler and wake lock are not
        // touched here.
        this.tripRepository = null;

        dataCollector.unregister(localBroadcaster);
        this.dataCollector = null;

        tripProcessor.stop();
        this.tripProcessor = null;

        sensorRegistry.stop(context);
        sensorRegistry = null;

        tripStatus.release();
        this.tripStatus = null;

        this.detector = null;

        this.stopped = true;
    }

    /**
     * Stops the location and activity sensors.
     */
    public synchronized void stopSensors() {
        // Stops each running source and nulls it. Trip start uses this to clear pre-trip sources
        // before startSensors; trip end uses it unless the reason is "Teardown", in which case
        // shutdownSensors runs instead.
        if (motionSensors != null) {
            motionSensors.stop(context);
            motionSensors = null;
        }

        if (secondaryMotionSensors != null) {
            secondaryMotionSensors.stop(context);
            secondaryMotionSensors = null;
        }

        if (locationSensors != null) {
            locationSensors.stop(context);
            locationSensors = null;
        }

        if (activitySensors != null) {
            activitySensors.stop(context);
            activitySensors = null;
        }
    }

    /**
     * Stops the current manual drive.
     */
    public synchronized void stopManualDrive() {
        // Throws once dispose or finish has run; otherwise the request goes straight to the state
        // machine.
        if (stopped) {
            throw new IllegalStateException("TripManager is stopped.");
        } else {
            Logger.debug(TAG, "stopManualDrive", "Manual drive stopped");
            tripProcessor.stopManualDrive();
        }
    }

    /**
     * Stops the scheduler without shutting down
     * instance of TripManager
     */
    public synchronized void stopScheduler() {
        // Nulling the field lets the next startScheduler build a new recorder.
        if (this.scheduler != null) {
            this.scheduler.stop();
            this.scheduler = null;
        }
    }

    /**
     * Disable recording saving any incoming data points
     */
    public synchronized void disableRecording() {
        // Stays in effect until ingestGpsBatch re-enables recording.
        this.tripStore.setRecordingEnabled(false);
    }

    /**
     * Tears down instance of TripManager. Once this is called, all member class
     * variables are released.
     */
    public synchronized void finish() {
        // Same release order as dispose, except that the state machine gets teardown() instead of
        // stop().
        this.tripRepository = null;

        dataCollector.unregister(localBroadcaster);
        this.dataCollector = null;

        tripProcessor.teardown();
        this.tripProcessor = null;

        sensorRegistry.stop(context);
        sensorRegistry = null;

        tripStatus.release();
        this.tripStatus = null;

        this.detector = null;

        this.stopped = true;
    }

    /**
     * Mirrors stopSensors but calls teardown on each source. It is chosen when a trip ends with
     * the reason "Teardown".
     */
    public synchronized void shutdownSensors() {
        if (motionSensors != null) {
            motionSensors.teardown(context);
            motionSensors = null;
        }

        if (secondaryMotionSensors != null) {
            secondaryMotionSensors.teardown(context);
            secondaryMotionSensors = null;
        }

        if (locationSensors != null) {
            locationSensors.teardown(context);
            locationSensors = null;
        }

        if (activitySensors != null) {
            activitySensors.teardown(context);
            activitySensors = null;
        }
    }

    /**
     * Starts at -1, so the first activity with any non-negative timestamp passes the ordering
     * check in processRecognizedActivity.
     */
    private long lastActivityTimestamp = -1;

    public void setLastActivityTimestamp(long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }
    /**
     * The flag makes repeat calls no-ops until endMaybeInDriveTrip clears it. Tap watching starts
     * before the state machine's startTrip callback. This method is not synchronized, unlike most
     * entry points.
     */
    public void startNewTripProcessorForMaybeInDriveState(final long timestamp) {
        if (!maybeInDriveTripStarted) {
            startSensorWatch();
            tripProcessor.callbacks.startTrip(timestamp, EventTrigger.Auto, null,
                    true, false, false);
            maybeInDriveTripStarted = true;
            Logger.debug(TAG, "startNewTripProcessorForMaybeInDriveState",
                    "Started trip for Maybe in drive state");

        } else {
            Logger.debug(TAG, "startNewTripProcessorForMaybeInDriveState",
                    "Cannot restart a trip");
        }
    }
    public void endMaybeInDriveTrip(final long timestamp, final String reason) {
        if (maybeInDriveTripStarted) {
            // The free-text reason is converted with SdkUtils.parseTripEndReason before reaching
            // the callback. Tap watching is stopped after the trip end is reported.
            tripProcessor.callbacks.endTrip(timestamp, null, SdkUtils.parseTripEndReason(reason));
            stopSensorWatch();
            maybeInDriveTripStarted = false;
            Logger.debug(TAG, "endTripProcessorForMaybeInDriveState",
                    "Stopping trip for Maybe in drive state");
        } else {
            Logger.debug(TAG, "endTripProcessorForMaybeInDriveState",
                    "Called stop trip for Maybe in drive state without start");
        }
    }

    public void dispatchGps(GPS point) {
        // Dereferences activeTrip, so it may only be called while a trip is active.
        ManagerFacade.onGps(context, activeTrip.trip, point);
    }

    /**
     * Forwards incoming high freq gps to DetectorSession and the active trip
     * @param point current high frequency gps data point
     */
    synchronized void processHighFreqGps(HighFreqGps point) {
        // The duration check runs first so timeout handling can act before the point is forwarded.
        // The point is still passed on whatever the check returns.
        if (isTripTooLong()) {
            Logger.debug(TAG, "processHighFreqGps", "Duration of trip is beyond maximum limit. Could not process the High Freq GPS point.");
        }

        // The detector is fed only while it exists and reports running, which covers both the time
        // after dispose and the time between trips.
        if (detector != null && detector.isRunning()) {
            this.detector.addHighFreqGps(point);
        }

        if (activeTrip != null) {
            activeTrip.onHighFreqGps(point);
        }
    }

    /**
     * Forwards incoming motion data to DetectorSession and the trip processor
     * @param point current motion data point
     */
    synchronized void processMotion(Motion point) {
        // Same pattern as for high-frequency GPS: the timeout check goes first, then the detector
        // and state machine, each guarded against null.
        if (isTripTooLong()) {
            Logger.debug(TAG, "processMotion", "Duration of trip is beyond maximum limit. Could not process the Motion point.");
        }

        if (detector != null && detector.isRunning()) {
            this.detector.addMotion(point);
        }
        if (tripProcessor != null) {
            tripProcessor.processMotion(point);
        }
    }

    /**
     * Example: with lastActivityTimestamp at 5000, a point generated at 4000 is dropped, while
     * another at 5000 passes because the comparison is strict.
     */
    synchronized void processRecognizedActivity(RecognizedActivity recognizedActivity) {
        if (stopped) {
            throw new IllegalStateException("TripManager is stopped.");
        } else {

            // avoid processing out of order activity points
            if (lastActivityTimestamp > recognizedActivity.generatedAtTimestamp) {
                Logger.debug(TAG, "processRecognizedActivity", "Ignoring out of order activity points");
                return;
            }

            // Points whose tilting confidence is exactly 100 are dropped before the state machine
            // and do not advance lastActivityTimestamp.
            if (recognizedActivity.getTiltingConfidence() == 100) {
                return;
            }

            tripProcessor.processRecognizedActivity(recognizedActivity);
            // The timestamp is recorded only after the state machine has processed the point, so
            // dropped points never move the ordering threshold.
            lastActivityTimestamp = recognizedActivity.generatedAtTimestamp;
        }
    }

    /**
     * Resumes the last partial trip, if any; otherwise starts the trip processor
     * in the given state.
     */
    public synchronized void resumePartialTrip(DetectionState initialState, String driveType,
                                               DriveEvent driveEvent) {
        // Get last known partial trip stored in repo
        PartialTrip pTrip = PartialTripFixer.getLastValidPartialTrip(tripStore, startTimestamp);
        // No partial trip to be resumed. Start as new trip instead
        if (pTrip == null) {
            // With no partial trip found after this manager's creation time, the state machine
            // starts in the requested state, and driveType and driveEvent are used only here.
            tripProcessor.start(initialState, driveType, driveEvent);
        } else {
            // If GPS has been missing for 5 minutes or more, complete the trip
            Long missingGpsDuration = tripRepository.getMissingGpsDuration(pTrip);
            // -1 means no gap could be measured. Example: a gap of 300 000 ms (5 minutes) ends the
            // trip, while 299 999 ms resumes it.
            boolean gpsMissingTooLong = (missingGpsDuration != -1) &&
                    (missingGpsDuration >= 300000L);
            // The state machine is still started in PARTIAL_TRIP, carrying the stored start
            // reason, before moving to END, so the leftover trip is closed through the normal path
            // and no resume broadcast is sent.
            if (gpsMissingTooLong) {
                // Start in partial trip state
                tripProcessor.start(DetectionState.PARTIAL_TRIP, null,
                        new DriveEvent(pTrip.tripStartReason));
                // Move to auto end
                tripProcessor.transitionTo(DetectionState.END);
            } else {
                // Without a missing GPS duration, use the time since the last GPS
                // as period for which trip was missing data
                String reason = EventTrigger.Auto.name();
                // When no gap was measured, the time since the last GPS fix is used as the stall
                // duration in the broadcast instead.
                if (missingGpsDuration == -1) {
                    missingGpsDuration = tripRepository.getTimeSinceLastGps(pTrip);
                }

                // If was auto, resume as auto
                if (pTrip.isAutoStart()) {
                    tripProcessor.start(DetectionState.PARTIAL_TRIP, null,
                            new DriveEvent(pTrip.tripStartReason));
                    // An auto trip goes back IN_DRIVE only if a live instance exists and its drive
                    // state manager says a new trip should start; otherwise it moves to END.
                    GallevoImpl instance = GallevoImpl.getInstance(context);
                    DetectionState nextState;
                    if (instance == null) {
                        nextState = DetectionState.END;
                    } else {
                        DriveStateManager dsm = instance.getDriveStateManager();
                        boolean inDrivePeriod = dsm.shouldStartNewTrip(context);
                        if (inDrivePeriod) {
                            nextState = DetectionState.IN_DRIVE;
                        } else {
                            nextState = DetectionState.END;
                        }
                    }
                    tripProcessor.transitionTo(nextState);
                } else {
                    tripProcessor.start(DetectionState.PARTIAL_TRIP, null,
                            new DriveEvent(pTrip.tripStartReason));
                    // Manual trips are resumed with their stored tracking id, and the broadcast
                    // reason switches from Auto to Manual.
                    reason = EventTrigger.Manual.name();
                    // Otherwise, is manual
                    tripProcessor.startManualDrive(pTrip.trackingId);
                }

                // Notify when the drive was resumed
                NamedTimestamp eventStall = new NamedTimestamp(reason, missingGpsDuration);
                Intent intent = new Intent();
                intent.setAction("drive_resumes_event");
                intent.putExtra("drive_resumes_event", eventStall);
                LocalBroadcaster.getInstance(context).send(intent);
            }
        }
    }

    /**
     * Throws after dispose or finish; otherwise the tracking id is passed to the state machine
     * unchanged.
     */
    public synchronized void startManualDrive(String trackingId) {
        if (stopped) {
            throw new IllegalStateException("TripManager is stopped.");
        } else {
            Logger.debug(TAG, "startManualDrive", "Manual drive started with : " + trackingId);
            tripProcessor.startManualDrive(trackingId);
        }
    }

    /**
     * Starts a new active drive
     */
    public synchronized void startNewActiveDrive(String trackingId, Long startTimestamp, EventTrigger tripStartReason) {
        // Must run on the main looper. The order matters: pre-trip sensors stop, then the recorder
        // and ActiveTrip are created, the detector starts, the partial trip is saved, buffered
        // data is replayed, and finally trip sensors, tap watching, tagging and the summary task
        // start.
        SdkUtils.assertOnMainLooper();
        // A second start while a trip is active is ignored, and the first trip keeps its recorder,
        // wake lock and sensors.
        if (activeTrip != null) {
            Logger.debug(TAG, "startNewActiveDrive", TripManager.class.getName() +
                    ":Tried to start a new active drive without stopping the last one");
            return;
        }

        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance != null) {
            instance.notifyStatus(context, 1);
        }

        // acquire the wakelock only if it is required
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        SdkConfig sdkConfig = preferences.getSdkConfig();
        boolean accidentDetectionEnabled = SdkHelper.isAccidentDetectionEnabled(sdkConfig);

        // A wake lock is held only when accident detection is enabled. An existing holder is kept
        // as is, and when detection is disabled any leftover lock is released.
        if (accidentDetectionEnabled) {
            Logger.debug(TAG, "startNewActiveDrive", "Acquiring wakelock");

            if (wakeLockHolder == null) {
                wakeLockHolder = new WakeLockHolder();
                wakeLockHolder.acquire();
            }
        } else {
            Logger.debug(TAG, "startNewActiveDrive", "NOT Acquiring wakelock");
            // release any wake lock state if already acquired for some reason
            if (wakeLockHolder != null) {
                wakeLockHolder.release();
                wakeLockHolder = null;
            }
        }

        // Stopping nulls the scheduler and sensor fields, which makes the later startScheduler and
        // startSensors build fresh instances for the trip.
        stopSensors();
        stopScheduler();
        stopSensorWatch();

        // Quick check to be sure that timestamp not null
        if (startTimestamp == null) {
            // A null start time is replaced with the current time, and that same value is used for
            // the recorder, ActiveTrip, detector and replay window.
            startTimestamp = Clock.now();
        }

        GallevoVehicleType vehicleType = null;
        GallevoConfiguration configuration = GallevoPreferences.getInstance(context).getGallevoConfiguration();
        // Falls back to Unknown when there is no configuration or no vehicle type. The result is
        // stored in preferences and on the ActiveTrip.
        VehicleType vt = VehicleType.Unknown;
        if (configuration != null) {
            vehicleType = configuration.getDriverAttributes().getVehicleType();
        }
        if (vehicleType != null) {
            vt = VehicleType.fromValue(vehicleType.getValue());
        }
        preferences.setCurrentVehicleType(vt);
        BluetoothDeviceRecorder.updateDevicesBeforeTripStart(context);

        // Start the trip recorder for this trip
        createTripRecorder(startTimestamp);

        // Create active trip
        this.activeTrip = ActiveTrip.create(startTimestamp, trackingId, preferences.getSessionId(),
                preferences.getInsurancePeriod(), tripStartReason, context, vt);

        // Notify detector of active trip
        detector.startTrip(startTimestamp, tripStartReason, SdkUtils.getTripDetectionConfig(activeTrip.trip, context),
                activeTrip.trip.isAutoStart(), true, SdkUtils.isRemoteFeatureEnabled(context));

        // Activate every detector for this trip
        CStringList detectorIds = detector.getDetectorIds();
        // Every detector id the session reports is activated at the trip's start timestamp.
        for (int i = 0; i < detectorIds.size(); i++) {
            String currId = detectorIds.get(i);
            detector.setDetectorActive(currId, startTimestamp, true);
        }

        // The PartialTrip record and flag are what resumePartialTrip, resumeActiveDrive and
        // finalizePartialTrip look for after a restart. Trip end deletes them again.
        preferences.setPartialTripExists(true);
        tripStore.savePartialTrip(new PartialTrip(activeTrip.trip));
        tripStore.setDriveActive(true);
        // Replay buffered data for auto-started trips
        if (activeTrip.trip.isAutoStart()) {
            // Only auto-started trips replay data from start to now, so points buffered before the
            // start decision reach the recorder's listeners; manual trips begin with live data.
            Logger.debug(TAG, "startNewActiveDrive", "Replaying data on trip start");
            replayTripData(tripRecorder.getListeners(), startTimestamp, Clock.now(), false);
        }
        startScheduler();
        startSensors();
        if (tripRecorder.hasTapListener()) {
            startSensorWatch();
        }

        tripStatus.startTagging();

        // Runs once immediately to publish a summary, then reschedules itself every TIMEOUT_MILLIS
        // while this trip stays active.
        driveTask = new DriveCheckTask(startTimestamp);
        this.driveTask.run();

        new LongPendingJobTask(context).runPendingJobs();

        Logger.debug(TAG, "startNewActiveDrive", "Started active drive.");
    }

    /**
     * Save GPS points to the DB.
     *
     * @param points List of GPS points to be added to the DB
     */
    public synchronized void ingestGpsBatch(List<GPS> points) {
        // Re-enable recording before storing the points.
        tripStore.setRecordingEnabled(true);
        // A null list only re-enables recording; each point is inserted one at a time.
        if (points != null) {
            for (GPS gps : points) {
                tripStore.insertDataPoint(gps, false);
            }
        }
    }

    /** Periodically update the trip summary */
    private class DriveCheckTask implements Runnable {

        /**
         * Ties the task to one trip. Example: a task for a trip started at 1000 stops rescheduling
         * once the active trip is null or has a start time other than 1000.
         */
        private final long driveStartTimestamp;

        private DriveCheckTask(long driveStartTimestamp) {
            this.driveStartTimestamp = driveStartTimestamp;
        }

        @Override
        public void run() {
            TripManager tripManager = TripManager.this;
            if (tripManager.activeTrip != null && tripManager.activeTrip.trip.timestamp == driveStartTimestamp) {
                // Each run installs a new holder with a fresh summary; between runs, processGps
                // updates whichever holder is currently installed.
                ValueHolder eventManager = new ValueHolder();
                eventManager.setValue(tripManager.activeTrip.buildSummary());
                GallevoImpl gallevoImpl = GallevoImpl.currentInstance();
                if (gallevoImpl != null) {
                    gallevoImpl.setEventManager(eventManager);
                }
                BackgroundHandlers.postDelayed(tripManager.context, this, TIMEOUT_MILLIS);
            }
        }
    }

    synchronized void processGps(GPS gps) {
        if (isTripTooLong()) {
            Logger.debug(TAG, "processGPS", "Duration of trip is beyond maximum limit. Could not process the GPS point.");
        }

        // Only an active trip updates its summary and stores the fix as a trail point, each one a
        // speed limit point; the detector and processor still receive the point without one.
        if (activeTrip != null) {
            // The active trip updates its summary first, so the trail point and published summary
            // reflect this fix.
            activeTrip.onGpsUpdate(gps);
            TripTrail trailPoint = TripTrail.getTripTrailPoint(gps);
            trailPoint.isSpeedLimitPoint = true;
            tripStore.insertDataPoint(trailPoint, false);
            GallevoImpl gallevoImpl = GallevoImpl.currentInstance();
            // The summary is pushed only after DriveCheckTask has installed an event manager. Trip
            // end sets it to null, which stops these updates.
            if (gallevoImpl != null && gallevoImpl.getEventManager() != null) {
                gallevoImpl.getEventManager().setValue(activeTrip.buildSummary());
            }
        }

        // The detector and state machine get every fix, with or without an active trip.
        if (detector != null && detector.isRunning()) {
            this.detector.addGps(gps);
        }
        if (tripProcessor != null) {
            tripProcessor.processGps(gps);
        }
    }

    /**
     * Resumes the last partial trip as the active drive and records the missing trip section
     */
    public synchronized void resumeActiveDrive() {
        // Must run on the main looper. Unlike a fresh start, it rebuilds the ActiveTrip from the
        // stored partial trip, does not save a new partial trip, and skips the per-detector
        // activation loop.
        SdkUtils.assertOnMainLooper();
        PartialTrip trip = PartialTripFixer.getLastValidPartialTrip(tripStore, startTimestamp);
        if (trip == null) {
            // Returns before the active-trip check, so with no partial trip nothing is logged.
            return;
        }
        if (activeTrip != null) {
            Logger.debug(TAG, "resumeActiveDrive", "Tried to resume a drive without stopping the last one");
            return;
        }

        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance != null) {
            instance.notifyStatus(context, 1);
        }

        // acquire the wakelock only if it is required
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        if (SdkHelper.isAccidentDetectionEnabled(preferences.getSdkConfig())) {
            Logger.debug(TAG, "resumeActiveDrive", "Acquiring wakelock");

            if (wakeLockHolder == null) {
                wakeLockHolder = new WakeLockHolder();
                wakeLockHolder.acquire();
            }
        } else {
            Logger.debug(TAG, "resumeActiveDrive", "NOT Acquiring wakelock");
            if (wakeLockHolder != null) {
                wakeLockHolder.release();
                wakeLockHolder = null;
            }
        }

        stopSensors();
        stopScheduler();
        stopSensorWatch();

        // The stored start time, tracking id, session, insurance period, start reason and vehicle
        // type are reused, so the resumed trip keeps its original identity.
        this.activeTrip = ActiveTrip.create(trip.timestamp, trip.trackingId, trip.sessionId,
                trip.insurancePeriod, trip.tripStartReason, context, trip.vehicleType);
        preferences.setCurrentVehicleType(trip.vehicleType);
        BluetoothDeviceRecorder.updateDevicesBeforeTripStart(context);

        createTripRecorder(trip.timestamp);

        detector.startTrip(trip.timestamp, trip.tripStartReason, SdkUtils.getTripDetectionConfig(trip, context),
                trip.isAutoStart(), true, SdkUtils.isRemoteFeatureEnabled(context));

        // Only GPS is replayed for trips that started more than 90 minutes ago
        replayTripData(tripRecorder.getPhoneListeners(), trip.timestamp, startTimestamp,
                !(Clock.now() - trip.timestamp <= 5400000L));
        startScheduler();
        startSensors();
        if (tripRecorder.hasTapListener()) {
            startSensorWatch();
        }

        tripStatus.startTagging();

        driveTask = new DriveCheckTask(trip.timestamp);
        this.driveTask.run();

        // Record the gap since the last known GPS point as a missing trip section
        GPS lastGps = activeTrip.lastGps;
        // The missing section runs from the last known fix, or from the trip start when there is
        // none, up to this manager's creation time. Both of its locations are set to the last fix.
        long sectionStart = lastGps == null ? trip.timestamp : lastGps.timestamp;
        Event.Builder builder = new Event.Builder(EventType.MissingTripSection, null, sectionStart, false)
                .setTimestampEnd(startTimestamp);
        if (lastGps != null) {
            builder.setStartLocation(lastGps.latitude, lastGps.longitude);
            builder.setEndLocation(lastGps.latitude, lastGps.longitude);
        }
        Event event = builder.build();
        // The event is saved to the store and also passed to ManagerFacade along with the resumed
        // trip.
        tripStore.saveEvent(event);
        ManagerFacade.onEvent(context, activeTrip.trip, event);

        new LongPendingJobTask(context).runPendingJobs();

        Logger.debug(TAG, "resumeActiveDrive", "Resumed active drive");
    }

    public synchronized void finalizePartialTrip() {
        // Saves tags keyed on the partial trip's start time before stopping tagging, then has the
        // fixer store the partial trip as a complete one.
        PartialTrip trip = PartialTripFixer.getLastValidPartialTrip(tripStore, startTimestamp);
        tripStatus.saveTagsForDrive(trip.timestamp);
        tripStatus.stopTagging();
        tripRepository.savePartialTripAsComplete(trip);
    }

    public synchronized void startSensors() {
        // A source with speed estimation is created only when location services are available;
        // otherwise a no-op listener is used. An existing source only has its interval reset.
        if (motionSensors == null) {
            Context context = this.context;
            motionSensors = ConnectivityUtils.isLocationServiceAvailable(context) ? LocationUpdateManager.createWithSpeedEstimation(context,
                    this.tripStore) : new NoOpLocationListener();
            motionSensors.start(this.context);
        } else {
            motionSensors.setInterval(DataConstants.getLocationInterval());
        }

        // Created and started on every call.
        locationSensors = ComponentFactory.createHmsSourceWithDefaultInterval(context, this.tripStore);
        locationSensors.start(context);

        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        SdkConfig sdkConfig = preferences.getSdkConfig();
        boolean backgroundEnabled = SdkHelper.isBackgroundEnabled(sdkConfig);

        // The fixed-interval source and the high-frequency GPS source run only when background
        // mode is enabled in the SDK config.
        if (backgroundEnabled) {
            activitySensors = ComponentFactory.createHmsSourceFixedInterval(context, this.tripStore);
            activitySensors.start(context);

            if (secondaryMotionSensors == null) {
                Context context = this.context;
                secondaryMotionSensors = ConnectivityUtils.isLocationServiceAvailable(context) ?
                        LocationUpdateManager.createHighFrequency(context, this.tripStore) : new NoOpLocationListener();
                secondaryMotionSensors.start(this.context);
            } else {
                secondaryMotionSensors.setInterval(DataConstants.highFreqGpsInterval);
            }
        }
    }

    public void stopAndSaveActiveDrive(String reason) {
        synchronized (this) {
            // Must run on the main looper. Does nothing when no trip is active, so repeated stop
            // calls are harmless.
            SdkUtils.assertOnMainLooper();

            if (activeTrip == null) {
                return;
            }

            long endTimestamp;
            // lastGpsTimestamp stays -1 for an auto trip without a valid fix after its start, so
            // the detector's last event time decides the end.
            long timeOfLastActionOrGps = detector.getLastEventTimestamp();
            long lastGpsTimestamp = -1;
            if (activeTrip.isManualTrip) {
                lastGpsTimestamp = Clock.now();
            } else {
                DataPoint lastValidGps = activeTrip.lastValidGps;
                if (lastValidGps != null && lastValidGps.timestamp > activeTrip.trip.timestamp) {
                    lastGpsTimestamp = lastValidGps.timestamp;
                }
            }

            // Example: the detector's last event is at 10 000 and the last valid GPS at 12 000,
            // giving an end of 12 000. Manual trips use the current time, so they end now.
            endTimestamp = Math.max(timeOfLastActionOrGps, lastGpsTimestamp);

            boolean isCompleteTrip;
            if (reason.equals("MaxTripTime")) {
                // Caps the end at 57 599 000 ms after the start, one second short of the 57 600
                // 000 ms limit used by isTripTooLong.
                endTimestamp = activeTrip.trip.timestamp + 57599000L;
            }

            // Manual trips are always complete and typed as Drive. For auto trips, the detector's
            // stopTrip result sets the type and isCompleteTrip sets completeness.
            if (activeTrip.isManualTrip) {
                detector.stopTrip(endTimestamp, activeTrip.getLatestHighFreqGps(), SdkUtils.parseTripEndReason(reason));
                isCompleteTrip = true;
                activeTrip.endTrip(reason, isCompleteTrip, tripStore, endTimestamp);
                activeTrip.trip.tripTypeV2 = TravelMode.Drive;
            } else {
                activeTrip.trip.tripTypeV2 = detector.stopTrip(endTimestamp, activeTrip.getLatestHighFreqGps(), SdkUtils.parseTripEndReason(reason));
                isCompleteTrip = detector.isCompleteTrip();
                activeTrip.endTrip(reason, isCompleteTrip, tripStore, endTimestamp);
            }

            // Manual trips reuse the end time as the decision time; auto trips record when the
            // decision was actually made.
            activeTrip.trip.tripEndDecisionTimestamp =
                    (activeTrip.isManualTrip) ? endTimestamp : Clock.now();

            GallevoImpl instance = GallevoImpl.getInstance(context);
            if (instance != null) {
                // Clearing the event manager stops processGps from publishing summaries.
                // DriveCheckTask stops once activeTrip becomes null.
                instance.setEventManager(null);
            }
            Trip trip = activeTrip.trip;
            long endTime = trip.timestampEnd;

            // Java monitors are reentrant, so this inner block on the lock already held does not
            // block.
            synchronized (this) {
                if (tripRecorder != null) {
                    // The recorder stops at the Trip's timestampEnd as set by endTrip, not at the
                    // locally computed endTimestamp.
                    tripRecorder.stopEventDetection(endTime);
                    this.tripRecorder = null;
                }
            }

            stopScheduler();
            stopSensorWatch();
            if ("Teardown".equals(reason)) {
                shutdownSensors();
            } else {
                stopSensors();
            }

            GallevoPreferences preferences = GallevoPreferences.getInstance(context);
            trip.state = Trip.TripStatus.ENDED;
            trip.nonIdleTimeMillis = detector.getMotionStats().getNonIdleTimeMillis();
            trip.mountFraction = detector.getMotionStats().getMountFraction();
            trip.phonePosition = SdkUtils.getMountPosition(trip);
            trip.tripTypeV2 = SdkUtils.resolveTripType(context, trip);

            // Turn counts are copied from the stored partial trip; when it is missing, a warning
            // is logged and both counts are set to 0.
            PartialTrip endingPartialTrip = tripStore.findByTimestamp(PartialTrip.class, trip.timestamp);
            if (endingPartialTrip == null) {
                String errorMessage = String.format("Partial trip not found in db for trip with start timestamp %s at trip end", trip.timestamp);
                new IllegalStateException(errorMessage);
                Logger.warn(TAG, "stopAndSaveActiveDrive", errorMessage);
                trip.numLeftTurns = 0;
                trip.numRightTurns = 0;
            } else {
                trip.numLeftTurns = endingPartialTrip.numLeftTurns;
                trip.numRightTurns = endingPartialTrip.numRightTurns;
            }

            SdkUtils.setDebugTimestampOnAccident(preferences, tripStore, trip);

            tripStore.setDriveActive(false);
            // Records the latency between the trip's end time and the moment it was saved.
            GallevoImpl.currentInstance().getDebugDataManager().saveTripInternalData("tripEndLatency", Clock.now() - trip.timestampEnd);

            DateFormat dateFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
            if (trip.isValid) {
                Logger.debug(TAG, "stopAndSaveActiveDrive", "Trip saved from " + dateFormatter.format(new Date(trip.timestamp)) + " to " + dateFormatter.format(new Date(trip.timestampEnd)) + " d=" + Double.valueOf(trip.distance).toString());
            } else {
                Logger.debug(TAG, "stopAndSaveActiveDrive", "Trip is invalid and discarded from " + dateFormatter.format(new Date(trip.timestamp)) + " to " + dateFormatter.format(new Date(trip.timestampEnd)) + " d=" + Double.valueOf(trip.distance).toString());
            }
            // PartialTrip records are deleted with bounds 0 and this trip's start, then the flag
            // is cleared, so later resume calls find no leftover trip.
            tripStore.deleteDataPoints(PartialTrip.class, 0L, trip.timestamp, -1);
            preferences.setPartialTripExists(false);
            this.activeTrip = null;

            // Tags are saved only after activeTrip is nulled, still keyed on the trip's start
            // time.
            this.tripStatus.saveTagsForDrive(trip.timestamp);
            this.tripStatus.stopTagging();

            CTripFeatures tripFeatures = detector.getTripFeatures();
            SdkUtils.saveAdditionalInfoToDebugData(preferences, trip, context);
            JSONObject bluetoothDebugInfo = SdkUtils.buildBluetoothDebugInfo(context, preferences, tripStore, trip);
            SdkUtils.saveTripFeaturesToDebugData(tripFeatures, preferences, trip, context);

            String dvpV3Key = cdetectorlibJNI.getDvpDetectorV3Id();
            // If the features are not valid JSON or a put fails, the original feature string is
            // kept and only the error is logged.
            if (tripFeatures.contains(dvpV3Key)) {
                String dvpFeaturesString = tripFeatures.get(dvpV3Key);
                try {
                    JSONObject featureJson = new JSONObject(dvpFeaturesString);
                    String vehicleId = SdkUtils.getVehicleId(tripStore, trip);
                    featureJson.put("com.gallevo.sdk.vehicleId", vehicleId);
                    featureJson.put("BluetoothActiveDurationsInfo", bluetoothDebugInfo);
                    dvpFeaturesString = featureJson.toString();
                } catch (JSONException e) {
                    Logger.error(TAG, "stopAndSaveActiveDrive", e,
                            "JsonException while adding associated vehicle to DVP Features");
                }

                TripDetectionSdkConfig tripDetectionConfig = preferences.getSdkConfig().tripDetection;
                if (tripDetectionConfig != null && tripDetectionConfig.dvpConfig != null) {
                    DvpConfig dvpConfig = tripDetectionConfig.dvpConfig;
                    // With feature generation on, production configs store the features as
                    // additional info keyed by the trip start; otherwise the DVP detector is
                    // deactivated instead.
                    if (Boolean.TRUE.equals(dvpConfig.enableFeatureGeneration)) {
                        if (Boolean.TRUE.equals(dvpConfig.isProd)) {
                            TripAdditionalInfo tripAdditionalInfo = new TripAdditionalInfo();
                            tripAdditionalInfo.tripFeaturesForDvp = dvpFeaturesString;
                            tripAdditionalInfo.timestamp = trip.timestamp;
                            tripStore.saveAdditionalInfo(tripAdditionalInfo);
                        } else {
                            detector.setDetectorActive(cdetectorlibJNI.getDvpDetectorV3Id(), trip.timestamp, false);
                        }
                    }
                }
            }

            // Tag info and Bluetooth active durations go to debug data only when trip features are
            // enabled.
            if (SdkHelper.isTripFeatureEnabled(preferences.getSdkConfig())) {
                SdkUtils.saveTagInfoToDebugData(context, preferences, tripStore, trip);
                SdkUtils.saveBluetoothActiveDurations(context, preferences, trip, bluetoothDebugInfo);
            }

            preferences.clearGeneratedBluetoothDeviceIds();
            String driverId = preferences.getDriverId();
            ManagerFacade.endTrip(context, trip, driverId);

            // The upload callback is registered only for valid trips, and only when
            // uploadAtEndOfTrip is explicitly TRUE; null counts as off.
            if (trip.isValid
                    && Boolean.TRUE.equals(GallevoPreferences.getInstance(context).getSdkConfig().upload.uploadAtEndOfTrip)) {
                CallbackRegistrar.registerUploadCallback(context, callback);
            }

            // The wake lock is released last, after the trip is saved. Releasing it broadcasts how
            // long it was held.
            if (wakeLockHolder != null) {
                Logger.debug(TAG, "stopAndSaveActiveDrive", "Releasing wakelock on trip end");
                wakeLockHolder.release();
                wakeLockHolder = null;
            }

            Logger.debug(TAG, "stopAndSaveActiveDrive", "Stopped active drive");
        }
    }


    /**
     * @return the trip detection state tracker.
     */
    public TripDetectionState getTripStatus() {return tripStatus;}

    /**
     * Acquires a partial wake lock with no timeout, so it stays held until release is called.
     * Example: acquired at 1 000 000 and released at 1 600 000 ms, it broadcasts 600 000.
     */
    private class WakeLockHolder {
        PowerManager.WakeLock wakeLock = null;
        long acquiredAt;

        void acquire() {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager nothing is acquired and acquiredAt stays unset; release then
            // does nothing because wakeLock is null.
            if (powerManager == null) {
                return;
            }
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.gallevo.sdk:zd_wakelock");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
            acquiredAt = Clock.now();
        }

        void release() {
            // Only a held lock is released and reported. Nulling it makes a second release call do
            // nothing.
            if (wakeLock != null) {
                wakeLock.release();
                broadcastWakeLockEvent(Clock.now() - acquiredAt);
                wakeLock = null;
            }
        }
    }
}
