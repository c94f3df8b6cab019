/*
 * Implements the SDK on a device: it ties the stored preferences and a per-driver DataStore to the
 * detection managers (activity, geofence, HMS variants and no-power location) and drives them from
 * the stored drive detection mode and the SdkConfig rules. The constructor builds the store, the
 * settings manager and the drive state manager. startTracking schedules background work and then
 * startGallevoService reconciles detection, starts the service and sets the wakeup alarm. Trips
 * are created lazily by dispatchEvent, and several steps may block on sessionLock, setupLock,
 * beaconLock or vehicleLock until another component notifies them. Driver records are written only
 * when a hash key built from their inputs changes, and teardownInternal releases the managers,
 * closes the store and clears preferences.
 */
package com.gallevo.sdk.detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.Data;

import com.gallevo.sdk.CollisionTimingConfig;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.GallevoVehicleBeacon;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.CollisionEventHandler;
import com.gallevo.sdk.manager.CollisionUploader;
import com.gallevo.sdk.manager.DebugDataManager;
import com.gallevo.sdk.manager.DriveInfoHolder;
import com.gallevo.sdk.manager.DriveStateManager;
import com.gallevo.sdk.manager.GeofenceManager;
import com.gallevo.sdk.manager.ManagerLifecycle;
import com.gallevo.sdk.manager.ServiceLifecycle;
import com.gallevo.sdk.manager.SettingsManager;
import com.gallevo.sdk.manager.TripInitializer;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.ValueHolder;
import com.gallevo.sdk.manager.WakeupAlarmManager;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityUtils;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.JniLoader;
import com.gallevo.sdk.utilities.LogLevel;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from newInstance, because the constructor is private.
 */
public class ProdGallevoImpl extends GallevoImpl {
    private static final String TAG = "ProdGallevoImpl";

    /**
     * Application context, so this long-lived object never holds a shorter-lived context passed
     * into its methods.
     */
    private Context appContext;
    private GallevoPreferences preferences;
    /**
     * Opened for the driver id stored in preferences at construction. teardownInternal closes it
     * and sets it to null, so methods that write to it must not run after teardown.
     */
    private DataStore database;
    /**
     * Null until dispatchEvent creates one. release disposes it and teardownInternal finishes it,
     * and both set it back to null so that the next dispatchEvent builds a fresh manager.
     */
    private TripManager tripManager;
    private DriveStateManager driveStateManager;
    /**
     * This field and the four after it are created on first use by their getters. teardownInternal
     * sets each to null, so a later getter call builds a new one.
     */
    private ManagerLifecycle activityManager;
    private ManagerLifecycle hmsActivityManager;
    private BaseManager geofenceManager;
    private BaseManager hmsGeofenceManager;
    private ServiceLifecycle noPowerLocationManager;
    private DebugDataManager debugDataManager;
    /**
     * Non-null from construction onwards, because the constructor calls getScheduler, until
     * teardownInternal shuts it down and clears it.
     */
    private GallevoScheduler scheduler;
    private SettingsManager uploadManager;
    /**
     * Final and registered for the object's lifetime. Only teardownInternal unregisters it.
     */
    private final EventReceiver storageCleaner;
    /**
     * Fetched lazily and cached by startTracking.
     */
    private PreferentialJobScheduler workScheduler;
    /**
     * Set only through setEventManager. getDriveInfo returns null while it is null, which
     * triggerMockAccidentInternal reports as no trip in progress.
     */
    private ValueHolder tripTracker = null;

    /**
     * Must run on the main looper, as the first call asserts. The native loader runs before any
     * store or manager is created.
     */
    private ProdGallevoImpl(Context context) {
        SdkUtils.assertOnMainLooper();

        JniLoader.initialize(context);

        this.appContext = context.getApplicationContext();

        // The stored driver id chooses which database DataStore.create opens.
        preferences = GallevoPreferences.getInstance(appContext);
        this.database = DataStore.create(appContext, preferences.getDriverId());
        // getDebugDataManager() reads database.getDebugDataStore(), so the data store must be assigned
        // before this line.
        this.uploadManager = new SettingsManager(preferences, getDebugDataManager(), getScheduler());
        // The drive state manager receives the upload manager, so the upload manager is built first.
        this.driveStateManager = new DriveStateManager(context, preferences, uploadManager);
        this.storageCleaner = new EventReceiver(appContext, database);
    }

    /**
     * Acts only in AUTO_ON. Every rule returned by getRules is handled in turn, so several rules
     * can each trigger their own step within one call.
     */
    private void reconcileTripDetectionModes() {
        if (preferences.getDriveDetectionMode() != GallevoDriveDetectionMode.AUTO_ON) {
            return;
        }
        SdkConfig sdkConfig = preferences.getSdkConfig();
        for (FallbackMode detectionMode : SdkHelper.getRules(sdkConfig)) {
            // Modes are matched by their position in FallbackMode.
            switch (detectionMode.ordinal()) {
                // Dispatches a HIGH_POWER_READY_FOR_DRIVE event with no tracking id. It creates a
                // trip manager only when none exists, and it may block in notifyStatus first.
                case 1:
                    dispatchEvent(
                            4,
                            DetectionState.HIGH_POWER_READY_FOR_DRIVE,
                            null,
                            new DriveEvent(EventTrigger.NoActivityDisplacement));
                    break;
                case 2:
                    flush();
                    break;
                // Each restore call registers geofences only when isRunning is true.
                case 3:
                    restoreGeofences();
                    restoreHmsGeofences();
                    break;
                // When geofencing is not running, monitoring is stopped only for a kind whose
                // stored addition timestamp is not -1. A kind with a -1 timestamp is left alone.
                case 4:
                    if (isRunning()) {
                        restoreGeofences();
                        restoreHmsGeofences();
                    } else {
                        if (preferences.getLastGeofenceAdditionTimestamp() != -1) {
                            getGeofenceManager().stopMonitoring(appContext);
                        }

                        if (preferences.getLastHmsGeofenceAdditionTimestamp() != -1) {
                            getHmsGeofenceManager().stopMonitoring(appContext);
                        }
                    }
                    break;
                default:
                    Logger.debug(TAG, "checkConfigAndSetUpLocationAndActivityConnections",
                            "Unsupported trip detection mode: %s", detectionMode);
                    // Unsupported modes continue with the default connection setup.
                case 0:
                    // Blocks on sessionLock while the activity manager starts connecting, before
                    // the HMS activity manager is started.
                    startActivityManagerAndWait();
                    // The HMS activity manager is started without waiting, unlike the activity
                    // manager on the line above.
                    getHmsActivityManager().start(appContext);
                    break;
            }
        }
    }

    /**
     * refresh and reset act only while this returns true.
     */
    private boolean isAutoModeWithoutActivityRecognition() {
        SdkConfig sdkConfig = preferences.getSdkConfig();
        final boolean containsNoGoogleActivityRecognitionMode = SdkHelper.hasRule(sdkConfig, FallbackMode.NoGoogleActivityRecognitionMode);
        final boolean explicitlyEnabled = preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON;
        return containsNoGoogleActivityRecognitionMode && explicitlyEnabled;
    }

    /**
     * Re-runs initialize with the current stored configuration, Android id, sensor data store and
     * internal attributes. Because initialize returns early when its derived key is unchanged,
     * repeated calls with the same input write nothing.
     */
    private void refreshDriverAttributes() {
        // Needs a stored SdkConfig, because the application id is parsed from its sdkKey.
        String applicationId = SdkHelper.parseSdkKey(preferences.getSdkConfig().sdkKey).applicationId;
        initialize(applicationId, preferences.getGallevoConfiguration(), SdkUtils.getAndroidId(appContext),
                SensorDataStore.getInstance(appContext), preferences.getInternalDriverAttributes());
    }

    /**
     * Holds sessionLock and waits until another thread notifies it, but only when starting the
     * activity manager begins a connection. Without a notify the caller stays blocked. An
     * interrupt ends the wait silently and the interrupt flag is not restored.
     */
    private void startActivityManagerAndWait() {
        synchronized (sessionLock) {
            if (getActivityManager().start(appContext)) {
                try {
                    sessionLock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Both exception types propagate to verifyRegion, which turns either of them into a false
     * result.
     */
    private static void saveRegionName(Context context, GallevoRegion gallevoRegion) throws IOException, JSONException {
        // The result is filesDir/com.gallevo.sdk/regionName.json containing {"region": <value>}.
        File ze = new File(context.getFilesDir(), "com.gallevo.sdk");
        File gallevoRegionFile = new File(ze, "regionName.json");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("region", gallevoRegion.getValue());
        SdkUtils.writeFile(gallevoRegionFile, jsonObject.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * The class-level lock serialises concurrent calls, but each call still builds a new instance,
     * because nothing is cached here.
     */
    static synchronized GallevoImpl newInstance(Context context) {
        return new ProdGallevoImpl(context);
    }

    /**
     * Disposing the trip manager lets the next dispatchEvent create a new one. After the alarm and
     * the service start, refresh may dispatch that event at once when the mode is AUTO_ON without
     * activity recognition.
     */
    @Override
    public void release() {
        if (this.tripManager != null) {
            this.tripManager.dispose();
            this.tripManager = null;
        }

        WakeupAlarmManager.getInstance().setAlarm(appContext);
        GallevoServiceManager.startService(appContext);
        refresh();
    }

    @Override
    public void clearState() {
        // Only re-saves the driver record when its derived key has changed.
        refreshDriverAttributes();
    }

    @Override
    public OperationResult applyDriveDetectionMode(Context context, GallevoDriveDetectionMode gallevoDriveDetectionMode) {
        // The configuration is stored before the broadcast and before reconcileTripDetectionModes,
        // which reads the mode back through preferences and returns early unless it is AUTO_ON.
        GallevoConfiguration config = preferences.getGallevoConfiguration();
        Logger.debug(TAG, "setGallevoDriveDetectionMode", "Setting driveDetectionMode to %s", gallevoDriveDetectionMode.name());
        config.setDriveDetectionMode(gallevoDriveDetectionMode);
        GallevoPreferences.getInstance(context).setGallevoConfiguration(config);

        // The mode enum travels as an intent extra under DRIVE_DETECTION_MODE_EXTRA_KEY, and the
        // broadcast goes out before any detector is started or stopped.
        Intent intent = new Intent();
        intent.setAction("com.gallevo.sdk.DriveDetectionMode");
        intent.putExtra("DRIVE_DETECTION_MODE_EXTRA_KEY", gallevoDriveDetectionMode);
        LocalBroadcaster.getInstance(context).send(intent);

        // AUTO_ON re-applies the configured detection rules. Every other mode switches the
        // detectors off directly.
        if (gallevoDriveDetectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            reconcileTripDetectionModes();
        } else {
            getActivityManager().stop(context);
            getHmsActivityManager().stop(context);
            getNoPowerLocationManager().stop(context);

            getGeofenceManager().stopMonitoring(context);
            getHmsGeofenceManager().stopMonitoring(context);
        }
        return OperationResult.success();
    }

    @Override
    protected OperationResult triggerMockAccidentInternal(Context context, CollisionTimingConfig collisionTimingConfig) {
        OperationResult result = null;
        GeoPoint location = null;
        if (!GallevoImpl.isSetup(context)) {
            result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP, "Cannot trigger " +
                    "mock accident before setup.");
        } else {
            location = getDriveInfo();
            if (location == null) {
                result = OperationResult.error(GallevoErrorCode.MOCK_ACCIDENT_ERROR, "No trip " +
                        "in progress.");
             }
        }
        // result is still null only when setup passed and location is non-null, so
        // location.accuracy is read only in that case.
        if (result == null) {
            if (location.accuracy == null) {
                result = OperationResult.error(GallevoErrorCode.MOCK_ACCIDENT_ERROR, "No GPS points " +
                    "found. Ensure that High accuracy mode is enabled in Location Settings on this device.");
            } else {
                result = OperationResult.success();
            }
        }

        if (!result.isSuccess()) {
            SdkUtils.logResultIfFailed(result);
            return result;
        }

        GallevoConfiguration gallevoConfiguration = preferences.getGallevoConfiguration();

        // A new handler is built for each call. It receives the scheduler field directly rather
        // than going through getScheduler.
        CollisionEventHandler collisionEventHandler = new CollisionEventHandler(database, scheduler, appContext);
        collisionEventHandler.dispatchAccidentCallback(collisionTimingConfig,
                                                       location.timeMillis,
                                                       location.accuracy,
                                                       Clock.now(),
                                                       gallevoConfiguration.getImplementsMultipleAccidentCallbacks());

        return OperationResult.success();
    }

    @Override
    protected OperationResult submitEventFeedback(EventFeedback feedback) {
        preferences.setFeedbackTimestamp(feedback.timestamp);
        database.saveEventFeedback(feedback);
        database.markDirty(true);
        return OperationResult.success();
    }

    @Override
    protected OperationResult submitTripFeedback(TripFeedback feedback) {
        preferences.setFeedbackTimestamp(feedback.timestamp);
        database.saveTripFeedback(feedback);
        database.markDirty(true);
        return OperationResult.success();
    }

    @Override
    public List<String> findOtherDriverIds(String driverId) {
        String[] filesDir = appContext.databaseList();
        // The length check keeps the ArrayList capacity below at zero or more. A device with no
        // databases gets the shared empty list instead.
        if (filesDir.length > 0) {
            ArrayList<String> driverIds = new ArrayList<>(filesDir.length - 1);
            for (String dbName : filesDir) {
                String prefix = "com.gallevo.sdk.db.";
                // Only names of the form "com.gallevo.sdk.db." plus exactly 12 characters count.
                // For example, "com.gallevo.sdk.db.abcdefghijkl" yields "abcdefghijkl".
                String dbDriverId = (dbName.startsWith(prefix))
                        ? dbName.substring(prefix.length())
                        : "";
                if (12 != dbDriverId.length()) {
                    dbDriverId = "";
                }
                // driverId must be non-null. Its own database is left out of the result.
                if (!"".equals(dbDriverId) && !driverId.equals(dbDriverId)) {
                    driverIds.add(dbDriverId);
                }
            }
            return driverIds;
        }
        return Collections.emptyList();
    }

    @Override
    public void refresh() {
        if (isAutoModeWithoutActivityRecognition()) {
            dispatchEvent(
                    4,
                    DetectionState.HIGH_POWER_READY_FOR_DRIVE,
                    null,
                    new DriveEvent(EventTrigger.NoActivityDisplacement));
        }
    }

    @Override
    public void dispatchEvent(int tripEventType,
                              DetectionState currentState,
                              String trackingId,
                              DriveEvent event) {
        notifyStatus(appContext, tripEventType);

        if (tripManager == null) {
            GallevoDriveDetectionMode driveDetectionMode = preferences.getDriveDetectionMode();
            tripManager = new TripManager(appContext, driveDetectionMode, database, driveStateManager, getScheduler());
            tripManager.resumePartialTrip(currentState, trackingId, event);
        }
        WakeupAlarmManager.getInstance().setAlarm(appContext);
    }

    @Override
    public void notifyStatus(Context context, int tripEventType) {
        synchronized (vehicleLock) {
            if (GallevoServiceManager.startTripService(context, tripEventType)) {
                try {
                    vehicleLock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    @Override
    public void setEventManager(ValueHolder valueHolder) {
        tripTracker = valueHolder;
    }

    @Override
    public void setDriverAttributes(GallevoDriverAttributes attributes) {
        GallevoConfiguration gallevoConfiguration = preferences.getGallevoConfiguration();
        Logger.debug(TAG, "setDriverAttributes", "Setting the driver attributes to " + attributes.getJsonForUpload());
        gallevoConfiguration.setDriverAttributes(attributes);
        preferences.setGallevoConfiguration(gallevoConfiguration);
        refreshDriverAttributes();
    }

    @Override
    protected void initialize(String applicationId, GallevoConfiguration gallevoConfiguration, String installationId,
                              SensorDataStore sensorDataStore, String internalAttributes) {
        final String lastSavedDriverKey = preferences.getLastSavedDriverKey();

        int hashCode = applicationId.hashCode() ^ installationId.hashCode() ^ gallevoConfiguration.getDriverId().hashCode();
        String brand = Build.BRAND;
        int hashCode2 = hashCode ^ brand.hashCode();
        String manufacturer = Build.MANUFACTURER;
        int hashCode3 = hashCode2 ^ manufacturer.hashCode();
        String model = Build.MODEL;
        int hashCode4 = hashCode3 ^ model.hashCode();
        int hashCode5 = hashCode4 ^ gallevoConfiguration.getDriverAttributes().hashCode();
        int hashCode6 = hashCode5 ^ sensorDataStore.hashCode();
        // The key is the decimal text of an int, so a combined hash of -12345 becomes "-12345".
        final String driverKey = String.valueOf(hashCode6 ^ internalAttributes.hashCode());

        if (driverKey.equals(lastSavedDriverKey)) {
            return;
        }

        Driver driver = new Driver();
        driver.applicationId = applicationId;
        driver.installationId = installationId;
        driver.timestamp = Clock.now();
        driver.userId = gallevoConfiguration.getDriverId();
        GallevoRegion gallevoRegion = gallevoConfiguration.getRegion();
        RegionCode regionCode = null;
        if (gallevoRegion != null) {
            // Only ordinals 0 and 1 map to a region code. A null region or any other ordinal
            // leaves driver.region null.
            switch (gallevoRegion.ordinal()) {
                case 0:
                    regionCode = RegionCode.US;
                    break;
                case 1:
                    regionCode = RegionCode.EU;
                    break;
            }
        }
        driver.region = regionCode;
        driver.brand = brand;
        driver.manufacturer = manufacturer;
        driver.model = model;
        GallevoDriverAttributes driverAttributes = gallevoConfiguration.getDriverAttributes();
        if (driverAttributes != null) {
            driver.groupId = driverAttributes.getGroup();
        }
        // The internal attributes form the base, and the user's "attributes" entries are copied
        // over them, replacing equal keys. For example, internal {"a":1,"b":2} with user
        // attributes {"b":3} gives {"a":1,"b":3}. An unparsable internal string is logged and
        // replaced by an empty object.
        JSONObject allAttributes;
        if (!internalAttributes.isEmpty()) {
            try {
                allAttributes = new JSONObject(internalAttributes);
            } catch (JSONException e) {
                allAttributes = new JSONObject();
                Logger.error("GallevoImplHelper", "getAttributes", e, "Exception when creating internal " +
                        "driver attributes json");
            }
        } else {
            allAttributes = new JSONObject();
        }
        if (driverAttributes != null) {
            JSONObject driverAttributesJson = driverAttributes.toJson();
            if (driverAttributesJson != null) {
                JSONObject userAttributes = driverAttributesJson.optJSONObject("attributes");
                if (userAttributes != null) {
                    try {
                        Iterator<String> iterator = userAttributes.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            allAttributes.put(key, userAttributes.get(key));
                        }
                    } catch (JSONException e) {
                        Logger.error("GallevoImplHelper", "appendJson", e, "Exception when appending to json");
                    }
                }
            }
        }
        driver.attributes = allAttributes.toString();

        driver.deviceInfo = sensorDataStore.getDeviceInfo();

        Logger.debug(TAG, "saveDriverToDatastore", "Saving driver point");
        // The key is stored only after the save and markDirty, so a save that throws leaves the
        // old key in place and the next call tries again.
        database.saveDriver(driver);
        database.markDirty(true);
        preferences.setLastSavedDriverKey(driverKey);
    }

    @Override
    public void setBeacons(List<GallevoVehicleBeacon> beacons) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (GallevoVehicleBeacon beacon: beacons) {
                JSONObject beaconJson = new JSONObject();
                beaconJson.put("major", beacon.getMajor());
                beaconJson.put("minor", beacon.getMinor());
                beaconJson.put("vehicleId", beacon.getVehicleId());
                jsonArray.put(beaconJson);
            }
            JSONObject associatedBeaconJson = new JSONObject();
            associatedBeaconJson.put("uuid", preferences.getBeaconUuid().toString());
            associatedBeaconJson.put("beaconDetails", jsonArray);

            JSONObject internalDriverAttributes =
                    new JSONObject(preferences.getInternalDriverAttributes());

            internalDriverAttributes.put("com.gallevo.sdk.associatedBeacons",
                    associatedBeaconJson);
            preferences.setInternalDriverAttributes(internalDriverAttributes.toString());
            refreshDriverAttributes();
        } catch (JSONException e) {
            Logger.error(TAG, "updateAssociatedBeaconsDriverAttribute", e,
                    "Exception when updated the associated vehicles attributes json");
        }
    }

    @Override
    protected boolean verifyRegion(Context context, GallevoRegion gallevoRegion, boolean forceUpdate) {
        if (!forceUpdate) {
            try {
                saveRegionName(context, gallevoRegion);
            } catch (JSONException | IOException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public GeoPoint getDriveInfo() {
        ValueHolder eventManager = tripTracker;
        return eventManager == null ? null : eventManager.getValue();
    }

    @Override
    protected void setSessionId(String driverId) {}

    @Override
    public void setVehicles(List<VehicleInfo> vehicles) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (VehicleInfo vehicle: vehicles) {
                jsonArray.put(vehicle.toJson());
            }

            Logger.debug(TAG, "updateAssociatedVehiclesDriverAttribute",
                    "Setting the associated vehicles attribute to %s", jsonArray.toString());
            JSONObject internalDriverAttributes =
                    new JSONObject(preferences.getInternalDriverAttributes());

            internalDriverAttributes.put("com.gallevo.sdk.associatedVehicles",
                    jsonArray);
            preferences.setInternalDriverAttributes(internalDriverAttributes.toString());
            refreshDriverAttributes();
        } catch (JSONException e) {
            Logger.error(TAG, "updateAssociatedVehiclesDriverAttribute", e,
                    "Exception when updated the associated vehicles attributes json");
        }
    }

    @Override
    public ValueHolder getEventManager() {
        return tripTracker;
    }

    @Override
    protected OperationResult beginDrive(Context context, String trackingIdInput) {
        SdkUtils.assertOnMainLooper();
        OperationResult result = null;

        if (!GallevoImpl.isSetup(context)) {
            result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call " +
                    "startDrive before setup.");
            SdkUtils.logResultIfFailed(result);
            return result;
        }

        if (trackingIdInput == null || "".equals(trackingIdInput)) {
            result = OperationResult.error(GallevoErrorCode.INVALID_TRACKING_ID, "Tracking id of " +
                    "a drive cannot be null or empty.");
            SdkUtils.logResultIfFailed(result);
            return result;
        }

        if (!SdkUtils.isSafeUrlParam(trackingIdInput)) {
            result = OperationResult.error(GallevoErrorCode.INVALID_TRACKING_ID, "Not a valid " +
                    "tracking id. Please look at Gallevo.isValidInputParameter(String) for list " +
                    "of disallowed characters in tracking id.");
            SdkUtils.logResultIfFailed(result);
            return result;
        }

        final String trackingId = trackingIdInput.substring(0, Math.min(trackingIdInput.length(), 64));

        // The comparison uses the shortened id, so passing the same long id again does not stop
        // the running drive. Any failure from stopDrive is ignored here.
        String previousTrackingId = preferences.getTrackingId();
        if (previousTrackingId != null && !previousTrackingId.equals(trackingId)) {
            stopDrive(context);
        }

        // The first dispatchEvent creates the trip manager with MANUAL_DRIVE state and the
        // tracking id. Once the field is set, startManualDrive is also called on it. The second
        // dispatchEvent runs only if the field is still null.
        if (tripManager == null) {
            dispatchEvent(2, DetectionState.MANUAL_DRIVE, trackingId,
                    new DriveEvent(EventTrigger.Manual));

            if (tripManager == null) {
                dispatchEvent(2, DetectionState.MANUAL_DRIVE, trackingId,
                        new DriveEvent(EventTrigger.Manual));
            } else {
                tripManager.startManualDrive(trackingId);
            }
        } else {
            tripManager.startManualDrive(trackingId);
        }
        // Stored only after the drive starts. stopDrive needs this value to be non-empty.
        preferences.setTrackingId(trackingId);

        Logger.debug(TAG, "startDrive", "Starting drive with tracking id : " + trackingId);
        return OperationResult.success();
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public DataStore getDataStore() {
        return database;
    }

    @Override
    public DebugDataManager getDebugDataManager() {
        if (debugDataManager == null) {
            debugDataManager = new DebugDataManager(database.getDebugDataStore(), preferences);
        }
        return debugDataManager;
    }

    @Override
    public BaseManager getGeofenceManager() {
        if (geofenceManager == null) {
            geofenceManager = ConnectivityUtils.isGmsAvailable(appContext)
                    ? new GeofenceManager(appContext)
                    : new NoOpDetectionListener();
        }
        return geofenceManager;
    }

    @Override
    public ManagerLifecycle getHmsActivityManager() {
        if (hmsActivityManager == null) {
            hmsActivityManager = ConnectivityUtils.isHmsActivityAvailable(appContext)
                    ? new HmsActivityManager(ConnectivityUtils.getInstance().getHmsActivityKey())
                    : new DefaultTripListener();
        }
        return hmsActivityManager;
    }

    @Override
    public BaseManager getHmsGeofenceManager() {
        if (hmsGeofenceManager == null) {
            hmsGeofenceManager = ConnectivityUtils.isHmsGeofenceAvailable(appContext)
                    ? new HmsGeofenceManager(appContext, ConnectivityUtils.getInstance().getHmsGeofenceKey())
                    : new NoOpDetectionListener();
        }
        return hmsGeofenceManager;
    }

    @Override
    public DriveStateManager getDriveStateManager() {
        return driveStateManager;
    }

    @Override
    public ServiceLifecycle getNoPowerLocationManager() {
        if (noPowerLocationManager == null) {
            noPowerLocationManager = ComponentFactory.createLocationSource(appContext);
        }
        return noPowerLocationManager;
    }

    @Override
    protected OperationResult stopDrive(Context context) {
        SdkUtils.assertOnMainLooper();
        OperationResult result = null;
        if (!GallevoImpl.isSetup(context)) {
            result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call " +
                    "stopManualDrive before setup.");
        } else if (preferences.getTrackingId() == null || "".equals(preferences.getTrackingId())
                || tripManager == null) {
            result = OperationResult.error(GallevoErrorCode.NO_MANUAL_DRIVE, "No active drive " +
                    "present. stopManualDrive() ignored.");
        }
        if (result != null) {
            SdkUtils.logResultIfFailed(result);
            return result;
        }

        tripManager.stopManualDrive();

        Logger.debug(TAG, "stopManualDrive", "Stopped manual drive");
        preferences.setTrackingId(null);
        return OperationResult.success();
    }

    @Override
    public GallevoScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new GallevoScheduler();
        }
        return scheduler;
    }

    @Override
    public GallevoPreferences getStorage() {
        return preferences;
    }

    @Override
    public OperationResult teardownInternal(Context context) {
        if (!GallevoPreferences.getInstance(context).isSdkSetupInternally()) {
            Logger.debug(TAG, "teardown", "Calling teardown: SDK not setup or already torn down.");
        } else {
            Logger.info(TAG, "teardown", "SDK teardown");
            Logger.debug(TAG, "teardownInternal", "Calling teardownInternal");

            if (!GallevoPreferences.getInstance(context).isSdkSetupInternally()) {
                Logger.debug(TAG, "teardownInternal", "Calling teardownInternal: SDK not setup or already torn down.");
            } else {
                // Each manager is reached through its getter, which builds one if the field is
                // null, and is then cleared so that a later getter call starts fresh.
                getActivityManager().teardown(context);
                activityManager = null;

                getNoPowerLocationManager().teardown(context);
                noPowerLocationManager = null;

                getGeofenceManager().stopMonitoring(context);
                geofenceManager = null;

                getHmsActivityManager().teardown(context);
                hmsActivityManager = null;

                getHmsGeofenceManager().stopMonitoring(context);
                hmsGeofenceManager = null;

                if (tripManager != null) {
                    tripManager.finish();
                    tripManager = null;
                }

                // Started without waiting on vehicleLock, unlike the call in notifyStatus.
                GallevoServiceManager.startTripService(appContext, 3);

                // The open insurance period is closed here because stopAndSaveInsurancePeriod writes
                // to the database, which is closed further down.
                stopAndSaveInsurancePeriod();

                storageCleaner.unregister();

                // Jobs are re-enabled, and the one-time work that startTracking schedules for
                // other driver ids is cancelled.
                PreferentialJobScheduler jobScheduler = PreferentialJobScheduler.getInstance(context);
                jobScheduler.enableAllJobs();
                jobScheduler.cancelJob(PreferentialJobScheduler.WorkType.LAME_DUCK_WATERMARK.getTag());

                driveStateManager = null;

                uploadManager.cancel();

                // runBlocking holds this thread until DispatcherTeardownBlock completes. An
                // interrupt is swallowed and teardown continues.
                GallevoHandlerDispatcher dispatcher = GallevoHandlerDispatcher.getOrCreate(context);
                try {
                    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new DispatcherTeardownBlock(dispatcher, null));
                } catch (InterruptedException ignored) {}

                if (scheduler != null) {
                    // Gives the scheduler up to 5000 ms to shut down before the field is cleared.
                    scheduler.shutdown(TimeUnit.SECONDS.toMillis(5));
                    scheduler = null;
                }
                uploadManager = null;

                if (database != null) {
                    database.markDirty(true);
                    // Closing while holding the store's monitor keeps the close from interleaving
                    // with any code that synchronizes on the same object. The shared DataStore
                    // instance is reset afterwards.
                    synchronized (database) {
                        database.close();
                    }
                    DataStore.resetInstance();
                    database = null;
                }

                DriveInfoHolder.DriveInfoMap.clear();

                CollisionUploader.setInstance(null);

                // The local copy shadows the field for the alarm cancellation below.
                Context appContext = this.appContext;

                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                Logger.debug("SetupAlarmManager", "unsetAlarm", "Stopping setupAlarm");
                // AlarmManager.cancel removes alarms whose PendingIntent matches, so the request
                // code, target receiver and flags must match the ones used when the setup alarm
                // was set.
                alarmManager.cancel(
                        PendingIntent.getBroadcast(
                                appContext,
                                0,
                                new Intent(appContext, SetupReceiver.class),
                                PendingIntent.FLAG_IMMUTABLE));

                // Both setup flags are cleared before GallevoPreferences.reset.
                GallevoPreferences.getInstance(context).setSdkSetupExternally(false);
                GallevoPreferences.getInstance(context).setSdkSetupInternally(false);

                GallevoPreferences.reset();
            }

            WakeupAlarmManager.getInstance().cancelAlarm(context);
            context.stopService(new Intent(context, GallevoService.class));
            // This clears the preferences object taken at construction, after the calls above.
            preferences.clear();
            for (LogLevel logLevel : LogLevel.values()) {
                logLevel.setSink(null);
            }

            Logger.info(TAG, "teardown", "Gallevo is torn down.");
            // Clears the inherited instance reference as the last step.
            instance = null;
        }
        return OperationResult.success();
    }

    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public ManagerLifecycle getActivityManager() {
        if (activityManager == null) {
            activityManager = ConnectivityUtils.isGmsAvailable(appContext)
                    ? new UserActivityManager(appContext)
                    : new DefaultTripListener();
        }
        return activityManager;
    }

    @Override
    public SettingsManager getSettingsManager() {
        return uploadManager;
    }

    @Override
    public void reset() {
        if (isAutoModeWithoutActivityRecognition()) {
            if (tripManager == null) {
                refresh();
            } else {
                tripManager.stopSensors();
                tripManager.startSensors();
            }
        }
    }

    @Override
    public boolean isDriving() {
        Boolean bluetoothTripStartEnabled;
        SdkConfig sdkConfig;
        TripDetectionSdkConfig tripDetectionSdkConfig;
        if (preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                (sdkConfig = preferences.getSdkConfig()) != null &&
                (tripDetectionSdkConfig = sdkConfig.tripDetection) != null &&
                (bluetoothTripStartEnabled = tripDetectionSdkConfig
                        .bluetoothTripStartEnabled) != null &&
                bluetoothTripStartEnabled) {
            return preferences.getGallevoConfiguration().getEnabledBluetoothDriveStart();
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        if (preferences.getDriveDetectionMode() != GallevoDriveDetectionMode.AUTO_ON) {
            return false;
        }
        SdkConfig sdkConfig = preferences.getSdkConfig();
        boolean powerSaveMode = DeviceUtils.isPowerSaveMode(appContext);
        if (sdkConfig == null || (!SdkHelper.getRules(sdkConfig).contains(FallbackMode.Geofence) &&
                !(SdkHelper.getRules(sdkConfig).contains(FallbackMode.DeviceBasedGeofence)
                        && (OsVersionUtils.isModernOs() || !powerSaveMode)))) {
            return false;
        }
        return true;
    }

    @Override
    public void startTracking() {
        if (workScheduler == null) {
            workScheduler = PreferentialJobScheduler.getInstance(appContext);
        }
        PreferentialJobScheduler scheduler = this.workScheduler;
        scheduler.rescheduleJob(PreferentialJobScheduler.WorkType.UPLOAD, null, false);
        scheduler.rescheduleJob(PreferentialJobScheduler.WorkType.CLEANUP, null, false);
        scheduler.rescheduleJob(PreferentialJobScheduler.WorkType.KILL_SWITCH_POLLER, null, false);
        scheduler.rescheduleJob(PreferentialJobScheduler.WorkType.RESET_CONNECTIONS, null, false);
        scheduler.rescheduleJob(PreferentialJobScheduler.WorkType.SDK_HEALTH, null, false);
        List<String> otherDriverIds = this.findOtherDriverIds(preferences.getDriverId());
        androidx.work.Constraints lameDuckCleanUpTaskRequest = LameDuckCleanUpTask.workRequest;
        if (!otherDriverIds.isEmpty()) {
            scheduler.scheduleOneTimeWork(PreferentialJobScheduler.WorkType.LAME_DUCK_WATERMARK.getTag(), 3600, lameDuckCleanUpTaskRequest,
                    new Data.Builder()
                            .putString(
                                    "driver_ids_bundle_key",
                                    TextUtils.join(",", otherDriverIds))
                            .build());
        }
        // Detection setup, service start and the settings check all happen in startGallevoService.
        startGallevoService();
    }

    @Override
    void startGallevoService() {
        reconcileTripDetectionModes();
        // Checked again under beaconLock so that only one caller starts the service. Only the
        // caller that starts it waits for the service's notify on beaconLock.
        if (!DeviceUtils.isServiceRunning()) {
            synchronized (beaconLock) {
                if (!DeviceUtils.isServiceRunning()) {
                    Logger.debug("GallevoServiceManager", "startGallevoService",
                            "Starting gallevo service with command %d", 1);
                    appContext.startService(new Intent(appContext, GallevoService.class).putExtra("calledFrom", 1));
                    try {
                        beaconLock.wait();
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        // After any wait, the wakeup alarm is set when the service still reports not running or
        // when uploads are enabled in the SdkConfig.
        if (!DeviceUtils.isServiceRunning()
                || SdkHelper.isUploadEnabled(preferences.getSdkConfig())) {
            WakeupAlarmManager.getInstance().setAlarm(appContext);
        }
        uploadManager.maybeExecuteCompleteSettingsCheck(appContext, null);
        TripInitializer.initialize(appContext);
    }

    @Override
    public void restoreGeofences() {
        if (isRunning()) {
            if (!(preferences.getLastGeofenceAdditionTimestamp() != -1
                    && getGeofenceManager().getPendingIntent(appContext) != null)) {
                getGeofenceManager().startMonitoring(appContext);
            }
        }
    }

    @Override
    public void restoreHmsGeofences() {
        if (isRunning()) {
            if (!(preferences.getLastHmsGeofenceAdditionTimestamp() != -1
                    && getHmsGeofenceManager().getPendingIntent(appContext) != null)) {
                getHmsGeofenceManager().startMonitoring(appContext);
            }
        }
    }

    @Override
    public void flush() {
        SdkConfig sdkConfig = preferences.getSdkConfig();
        if (preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                SdkHelper.hasRule(sdkConfig, FallbackMode.FallbackNoPowerLocation)) {
            // Waits on setupLock when starting the no-power location manager begins a connection,
            // and only in AUTO_ON with the FallbackNoPowerLocation rule.
            synchronized (setupLock) {
                if (getNoPowerLocationManager().start(appContext)) {
                    try {
                        setupLock.wait();
                    } catch (InterruptedException ignored) { }
                }
            }
        }
    }

    @Override
    protected OperationResult stopAndSaveInsurancePeriod() {
        SamplingPeriod insurancePeriod = preferences.getInsurancePeriod();
        if (insurancePeriod != null) {
            Logger.debug(TAG, "stopAndSaveInsurancePeriod",
                    "Stopping insurance period with id : " + insurancePeriod.name());
            InsurancePeriodEvent insurancePeriodEvent = new InsurancePeriodEvent(
                    insurancePeriod, Clock.now(), TransitionPhase.End);
            this.database.saveInsurancePeriodEvent(insurancePeriodEvent);
            this.database.markDirty(true);
        }
        preferences.setInsurancePeriod(null);
        Logger.debug(TAG, "stopAndSaveInsurancePeriod", "Stopped insurance period");
        return OperationResult.success();
    }
}
