/*
 * Gives GallevoImpl a test-only body that keeps a Context, the GallevoPreferences for it and a
 * replay state. startReplay stores a DriveInfo, a time scale and the clock reading at that moment;
 * getDriveInfo and copyDriveInfoInto read that state, and resetState clears it. startTracking,
 * setSessionId and applyDriveDetectionMode look up GallevoMock by class name on every call and
 * pass preference values or arguments to it, so forwarding takes effect only when that class can
 * be loaded.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.CollisionTimingConfig;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.Waypoint;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.GallevoVehicleBeacon;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.DebugDataManager;
import com.gallevo.sdk.manager.DriveStateManager;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.manager.ManagerLifecycle;
import com.gallevo.sdk.manager.ServiceLifecycle;
import com.gallevo.sdk.manager.SettingsManager;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.ValueHolder;
import com.gallevo.sdk.utilities.Clock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation for the testing library. Manager getters return null, most lifecycle calls do
 * nothing, and drive operations return UNSUPPORTED_OPERATION. The only working parts are replay of
 * a given DriveInfo and forwarding to GallevoMock by reflection.
 */
public class TestingSdkImpl extends GallevoImpl {

  /**
   * Kept from construction and returned by getContext; context arguments of other methods are not
   * stored.
   */
  private Context context;
  /**
   * Source of every value forwarded to GallevoMock; teardownInternal clears it.
   */
  private GallevoPreferences preferences;
  /**
   * The drive being replayed; null before startReplay and after resetState, which makes
   * getDriveInfo return null.
   */
  private DriveInfo driveInfo;
  /**
   * Waypoint timestamps in the order of driveInfo.waypoints; getDriveInfo binary-searches it, so
   * it must be ascending for the lookup to give a meaningful index.
   */
  private ArrayList<Long> waypointTimes;
  /**
   * Divides elapsed wall time; zero or less turns off the position part of getDriveInfo.
   */
  private double timeScale;
  /**
   * Clock.now() taken in startReplay; -1 means no replay has started.
   */
  private long startClockMillis;

  private TestingSdkImpl(Context context) {
    // resetState runs first, so a new instance starts with no replay.
    resetState();
    this.context = context;
    this.preferences = GallevoPreferences.getInstance(context);
  }

  /**
   * Package-private factory; each call returns a new instance with its own replay state.
   */
  static GallevoImpl create(Context context) {
    return new TestingSdkImpl(context);
  }

  @Override
  public void release() {}

  /**
   * Clears only the replay fields; context and preferences stay.
   */
  public void resetState() {
    this.driveInfo = null;
    this.waypointTimes = null;
    this.timeScale = 0;
    this.startClockMillis = -1;
  }

  @Override
  protected void initialize(String username, GallevoConfiguration config, String s1,
                            SensorDataStore sensorDataStore, String s2) {
    // ignore
  }

  @Override
  public void setDriverAttributes(GallevoDriverAttributes attributes) {
    // ignore
  }

  /**
   * Clears the stored preferences and the static GallevoImpl.instance, so that field no longer
   * refers to this object.
   */
  @Override
  public OperationResult teardownInternal(Context context) {
    preferences.clear();

    GallevoImpl.instance = null;
    return OperationResult.success();
  }

  @Override
  public void flush() {}

  @Override
  public void dispatchEvent(int i, DetectionState state, String s, DriveEvent details) {}

  @Override
  public void notifyStatus(Context context, int status) {}

  @Override
  public BaseManager getGeofenceManager() {
    return null;
  }

  @Override
  public DebugDataManager getDebugDataManager() {
    return null;
  }

  /**
   * A new SettingsManager is built on every call, so callers never share one instance.
   */
  @Override
  public SettingsManager getSettingsManager() {
    return new SettingsManager(preferences, null, null);
  }

  @Override
  public ManagerLifecycle getActivityManager() {
    return null;
  }

  @Override
  public ServiceLifecycle getNoPowerLocationManager() {
    return null;
  }

  @Override
  public ManagerLifecycle getHmsActivityManager() {
    return null;
  }

  @Override
  public DriveStateManager getDriveStateManager() {
    return null;
  }

  @Override
  public BaseManager getHmsGeofenceManager() {
    return null;
  }

  public BaseManager getActivityDetector() {
    return null;
  }

  @Override
  public GallevoScheduler getScheduler() {
    return null;
  }

  @Override
  public TripManager getTripManager() {
    return null;
  }

  @Override
  public void restoreGeofences() {}

  @Override
  public void restoreHmsGeofences() {}

  @Override
  public void refresh() {}

  @Override
  protected OperationResult stopAndSaveInsurancePeriod() {
    // Each drive and feedback operation here reports UNSUPPORTED_OPERATION with the same message
    // instead of throwing.
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected OperationResult beginDrive(Context context, String driveId) {
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected OperationResult stopDrive(Context context) {
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected OperationResult triggerMockAccidentInternal(Context context,
      CollisionTimingConfig timingConfig) {
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected boolean verifyRegion(Context context,
      GallevoRegion region,
      boolean purge) {
    // Accepts every region, and purge has no effect.
    return true;
  }

  /**
   * Returns null rather than an empty list, so callers must check for null.
   */
  @Override
  public List<String> findOtherDriverIds(final String driverId) {
    // ignore.
    return null;
  }

  @Override
  void startGallevoService() {}

  /**
   * Each step looks up GallevoMock's static getInstance and calls it with a null receiver. Any
   * exception, such as a missing class, silently skips all later steps.
   */
  @Override
  public void startTracking() {
    Class mock;
    Method inst;
    try {
      mock = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      inst = mock.getMethod("getInstance");

      // inst.invoke(null) runs again for each step instead of reusing one result, so each step
      // talks to whatever getInstance returns at that moment.
      mock.getMethod("setAppBroadcastReceiver", Class.class)
          .invoke(inst.invoke(null), preferences.getAppIntentService());

      // A null provider class skips only this step.
      Class notificationProvider = preferences.getNotificationProviderClass();
      if (notificationProvider != null) {
        mock.getMethod("setAppNotificationProvider", String.class)
            .invoke(inst.invoke(null), notificationProvider.getName());
      }

      // Goes through applyDriveDetectionMode, which catches its own exceptions, so a failure there
      // does not stop the configuration step below; the detection mode therefore reaches
      // GallevoMock before the configuration.
      applyDriveDetectionMode(null, preferences.getGallevoConfiguration().getDriveDetectionMode());

      GallevoConfiguration config = preferences.getGallevoConfiguration();

      mock.getMethod("setGallevoConfiguration", GallevoConfiguration.class)
          .invoke(inst.invoke(null), config);

    } catch (Exception e) {
      // Ignore.
    }
  }

  @Override
  public boolean isRunning() {
    // Reports not running, and isDriving reports not driving, whatever the replay state.
    return false;
  }

  @Override
  public boolean isDriving() {
    return false;
  }

  @Override
  public void reset() {
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  protected void setSessionId(final String sessionId) {
    Class mock;
    Method inst;
    try {
      mock = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      inst = mock.getMethod("getInstance");
      // A lookup or call failure drops the session id silently; nothing is stored locally.
      mock.getMethod("setSessionId", String.class).invoke(inst.invoke(null), sessionId);
    } catch (Exception e) {
      // Ignore.
    }
  }

  @Override
  public GallevoPreferences getStorage() {
    return preferences;
  }

  @Override
  protected OperationResult submitTripFeedback(TripFeedback tripFeedback) {
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected OperationResult submitEventFeedback(EventFeedback event) {
    return OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public ValueHolder getEventManager() {
    return null;
  }

  @Override
  public void setEventManager(ValueHolder eventManager) {
    // Ignore.
  }

  @Override
  public DataStore getDataStore() {
    return null;
  }

  @Override
  public void setBeacons(final List<GallevoVehicleBeacon> beacons) {
    // Ignore.
  }

  @Override
  public void setVehicles(final List<VehicleInfo> vehicles) {
    // Ignore.
  }

  @Override
  public OperationResult applyDriveDetectionMode(Context context, GallevoDriveDetectionMode detectionMode) {
    Class mock;
    Method inst;
    try {
      mock = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      inst = mock.getMethod("getInstance");
      // The context parameter is never used, which is why startTracking can pass null for it.
      mock.getMethod("setDriveDetectionMode", GallevoDriveDetectionMode.class).invoke(inst.invoke(null), detectionMode);
    } catch (Exception e) {
      // Ignore.
    }
    // Success is returned even when the call never reached GallevoMock.
    return  OperationResult.success();
  }

  /**
   * Needs a replay started by startReplay, since every copied value except sessionId comes from
   * this.driveInfo.
   */
  public void copyDriveInfoInto(DriveInfo driveInfo) {
    // trackingId is cleared and sessionId comes from preferences, not from the replayed drive.
    driveInfo.trackingId = null;
    driveInfo.sessionId = preferences.getSessionId();
    driveInfo.averageSpeed = this.driveInfo.averageSpeed;
    driveInfo.distanceMeters = this.driveInfo.distanceMeters;
    driveInfo.driveId = this.driveInfo.driveId;
    driveInfo.driveType = this.driveInfo.driveType;
    driveInfo.endTimeMillis = this.driveInfo.endTimeMillis;
    driveInfo.maxSpeed = this.driveInfo.maxSpeed;
    driveInfo.phonePosition = this.driveInfo.phonePosition;
    // Copies into the target's existing score object, so target.score must be non-null; events,
    // waypoints and eventRatings become shared references, while tags get a new ArrayList so
    // changes to one tag list do not reach the other.
    driveInfo.score.value = this.driveInfo.score.value;
    driveInfo.events = this.driveInfo.events;
    driveInfo.startTimeMillis = this.driveInfo.startTimeMillis;
    driveInfo.userMode = this.driveInfo.userMode;
    driveInfo.waypoints = this.driveInfo.waypoints;
    driveInfo.eventRatings = this.driveInfo.eventRatings;
    driveInfo.tags = new ArrayList<>(this.driveInfo.tags);
    driveInfo.vehicleType = this.driveInfo.vehicleType;
  }

  /**
   * Replaces any replay in progress; the clock reading taken here is the zero point for
   * getDriveInfo's elapsed time.
   */
  public void startReplay(DriveInfo driveInfo, double timeScale) {
    this.driveInfo = driveInfo;
    this.timeScale = timeScale;
    this.startClockMillis = Clock.now();
    this.waypointTimes = new ArrayList<Long>();
    // Times are copied in list order without sorting.
    for (Waypoint waypoint : driveInfo.waypoints) {
      waypointTimes.add(waypoint.timeMillis);
    }
  }

  /**
   * Returns a new GeoPoint on each call; accuracy and longitude stay null and 0 unless a positive
   * time scale and at least one waypoint allow the lookup below.
   */
  @Override
  public GeoPoint getDriveInfo() {
    if (driveInfo == null) {
      return null;
    }
    GeoPoint gps = new GeoPoint();
    gps.address = this.driveInfo.trackingId;
    gps.provider = this.driveInfo.driveId;
    gps.timeMillis = this.driveInfo.startTimeMillis;
    gps.latitude = this.driveInfo.averageSpeed;
    gps.extra = this.driveInfo.sessionId;
    gps.accuracy = null;
    gps.longitude = 0;
    // Without waypoints there is no entry for get to return, so the lookup is skipped.
    if (timeScale > 0 && waypointTimes.size() > 0) {
      // Find timestamp at which we need the data.
      long dt = (long)((Clock.now() - startClockMillis) / timeScale);
      long timestamp = this.driveInfo.startTimeMillis + dt;
      // binarySearch on the boxed array returns the match index or minus the insertion point minus
      // one; the two steps below turn a miss into the insertion point, the first waypoint at or
      // after the timestamp. With times 100, 200, 300 and timestamp 250: -3, then -2, then 2.
      int index = Arrays.binarySearch(waypointTimes.toArray(), timestamp);
      if (index < 0) {
        index++;
        index *= -1;
      }
      // A timestamp past the last waypoint gives an insertion point equal to the size; stepping
      // back picks the last waypoint, so with the times above 400 gives 3 and then 2.
      if (index == waypointTimes.size()) {
        index--;
      }
      gps.accuracy = this.driveInfo.waypoints.get(index).accuracy;
      // Distance is prorated by index over count: index 2 of 3 waypoints with distanceMeters 900
      // gives 600, so the value stays below distanceMeters even at the last waypoint.
      gps.longitude = index * 1.0 / waypointTimes.size() * this.driveInfo.distanceMeters;
    }
    return gps;
  }
}
