/*
 * Recovers trips whose recording was cut off, working from the PartialTrip rows left in the
 * DataStore. The static path, handlePartialTripOnProcessStart, uses getLastValidPartialTrip to
 * find the newest partial trip with no Trip stored from its start onward, and resumes it through
 * GallevoImpl.dispatchEvent. The instance path, savePartialTripAsComplete, turns a partial trip
 * into an ended Trip. It picks an end from stored GPS and replays stored sensor data through a
 * DetectorSession when the trip is recent. It then fills in distance, speeds and debug data,
 * passes the trip to ManagerFacade.endTrip and deletes partial trips. Every instance query is
 * bounded by the tripEndTimestamp given to the constructor.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import androidx.core.content.PermissionChecker;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.CallbackRegistrar;
import com.gallevo.sdk.detection.DataPointIterator;
import com.gallevo.sdk.detection.SensorDataProcessor;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventActionMapper;
import com.gallevo.sdk.detection.EventListener;
import com.gallevo.sdk.detection.GpsBuffer;
import com.gallevo.sdk.detection.GpsUsageEvent;
import com.gallevo.sdk.detection.PermissionUtils;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.TripStopReason;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.SpeedStats;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Recovery code for partial trips: resumes them or saves them as completed trips.
 */
public class PartialTripFixer {

  private final Context appContext;
  private final DataStore tripDatabase;
  private final GallevoPreferences sdkSettings;

  private final GallevoScheduler tripCallback;

  /**
   * Upper bound of the recovery window. GPS queries stop at it, it becomes the trip's end decision
   * timestamp, and partial trips up to it are deleted at the end.
   */
  private final long tripEndTimestamp;

  /**
   * @param tripDatabase DB instance
   * @param sdkSettings SdkSettings
   */
  PartialTripFixer(
      Context context,
      DataStore tripDatabase,
      GallevoPreferences sdkSettings,
      GallevoScheduler tripCallback,
      long tripEndTimestamp) {
    this.appContext = context.getApplicationContext();
    this.tripDatabase = tripDatabase;
    this.sdkSettings = sdkSettings;
    this.tripCallback = tripCallback;
    this.tripEndTimestamp = tripEndTimestamp;
  }

  /**
   * Returns the newest partial trip before now. It returns null if there is none, or if any Trip
   * is stored from that partial trip's start onward, since that trip was already followed by a
   * full one. The second query runs up to Clock.now(), not up to the now argument.
   */
  public static PartialTrip getLastValidPartialTrip(DataStore tripDatabase, long now) {
    PartialTrip partialTrip = null;
    List<PartialTrip> partialTrips = tripDatabase.getDataPoints(
        PartialTrip.class, 0, now - 1, 1, DataStore.SortOrder.DESC);

    if (!partialTrips.isEmpty() && partialTrips.get(0) != null) {
      partialTrip = partialTrips.get(0);
    }

    if (partialTrip == null) {
      return null;
    }

    List<Trip> trips = tripDatabase.getDataPoints(Trip.class, partialTrip.timestamp, Clock.now(), 1);
    if (!trips.isEmpty()) {
      Logger.debug("PartialTripFixer", "getLastValidPartialTrip", "Partial trips are old. Ignoring them");
      return null;
    }

    return partialTrip;
  }

  /**
   * When the trip controller has not yet started, and the app is started this will handle errors of
   * partial trips.
   */
  public static void handlePartialTripOnProcessStart(Context context) {
    final GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo == null) {
      return;
    }

    // Runs only while no trip manager exists. Otherwise it returns without touching the partial
    // trip or its stored flag.
    if (gallevo.getTripManager() != null) {
      return;
    }

    final PartialTrip partialTrip =
        getLastValidPartialTrip(gallevo.getDataStore(), Clock.now());
    if (partialTrip == null) {
      // With nothing to recover, the stored flag is cleared so it matches the data store.
      gallevo.getStorage().setPartialTripExists(false);
      return;
    }

    Logger.debug(
        "PartialTripFixer", "handlePartialTripOnProcessStart",
        "Partial trip found on external api or baseSetUp receiver call");

    // Auto-started trips are resumed at once, with no permission check. The manual path below uses
    // a different event code and may check location first.
    if (partialTrip.isAutoStart()) {
      gallevo.dispatchEvent(4,
          DetectionState.PARTIAL_TRIP, null, new DriveEvent(partialTrip.tripStartReason));
      return;
    }

    // if Auto on-off is false, check for location permissions
    if (GallevoDriveDetectionMode.AUTO_OFF
        == GallevoPreferences.getInstance(context).getDriveDetectionMode()) {
      // Only in AUTO_OFF mode is fine location checked. If app ops deny it, a complete settings
      // check runs instead and the manual trip is not resumed.
      boolean locationDeniedByAppOp =
          PermissionChecker.PERMISSION_DENIED_APP_OP ==
              PermissionUtils.checkPermissionStatus(context, "android.permission.ACCESS_FINE_LOCATION");
      if (locationDeniedByAppOp) {
        Logger.debug("PartialTripFixer", "handlePartialTripOnProcessStart",
            "Unable to resume drive due to location not available");
        gallevo.getSettingsManager().maybeExecuteCompleteSettingsCheck(context, null);
        return;
      }
    }

    // The partial-trip broadcast flag is reset before the manual trip is resumed.
    gallevo.getSettingsManager().setPartialTripBroadcastSent(false);
    // Resume the manual partial trip
    gallevo.dispatchEvent(2, DetectionState.PARTIAL_TRIP, null,
        new DriveEvent(partialTrip.tripStartReason));
  }

  /**
   * Selects the last element of {@code gpsList} if {@code isLast} is true, else the last GPS with a
   * valid speed. Returns null if there is none.
   */
  GPS selectGps(List<GPS> gpsList, boolean isLast) {
    // With isLast false the whole list is scanned and the last point with a valid speed wins. For
    // example, with valid speeds at indexes 0 and 2 and an invalid one at 3, index 2 is returned.
    // An empty list gives null in both modes.
    GPS gps = null;
    if (isLast) {
      gps = gpsList.isEmpty() ? null : gpsList.get(gpsList.size() - 1);
    } else {
      for (int idx = 0; idx < gpsList.size(); idx++) {
        GPS gpsCandidate = gpsList.get(idx);
        if (SdkUtils.isValidSpeed(gpsCandidate)) {
          gps = gpsCandidate;
        }
      }
    }

    return gps;
  }

  /**
   * Gap from the last valid-speed GPS in the window to tripEndTimestamp. The window runs from the
   * partial trip's start to tripEndTimestamp - 1. For example, a last valid fix at 1,000 and an
   * end at 61,000 give 60,000. With no such fix, tripEndTimestamp itself is returned. Manual trips
   * give -1.
   */
  Long getMissingGpsDuration(PartialTrip partialTrip) {
    // Don't calculate this value for manual trips.
    if (!partialTrip.isAutoStart()) {
      return -1L;
    }
    GPS gps = selectGps(
        tripDatabase.getDataPoints(
            GPS.class, partialTrip.timestamp, tripEndTimestamp - 1, -1),
        false);

    return gps != null ? tripEndTimestamp - gps.timestamp : tripEndTimestamp;
  }

  /**
   * Only the single newest GPS in the window is fetched. If that fix has no valid speed, selectGps
   * returns null and tripEndTimestamp itself is returned, even when older fixes were valid.
   */
  public long getTimeSinceLastGps(PartialTrip partialTrip) {
    List<GPS> gpsList = tripDatabase.getDataPoints(
        GPS.class, partialTrip.timestamp, tripEndTimestamp - 1, 1, DataStore.SortOrder.DESC);
    GPS gps = selectGps(gpsList, false);
    return gps != null ? tripEndTimestamp - gps.timestamp : tripEndTimestamp;
  }

  /** Convert {@link PartialTrip} to {@link Trip} and save it. */
  void savePartialTripAsComplete(PartialTrip partialTrip) {
    // Recover the events if any
    int buffer = 2000;
    long start = partialTrip.timestamp;
    long end = tripEndTimestamp;

    // GPS from the partial trip's start to tripEndTimestamp. The trip end, the max speed and the
    // after-trip GPS usage report are all derived from this list.
    List<GPS> gpsList = tripDatabase.queryGps(
        start, end, -1, 65
    );

    Trip t = new Trip(partialTrip);
    // A trip with a non-empty tracking id ends at the last fix whatever its speed. Others end at
    // the last fix with a valid speed. With no fix the end equals the start, so driveTime is 0.
    boolean isLast = t.trackingId != null && !"".equals(t.trackingId);
    GPS lastGps = selectGps(gpsList, isLast);
    t.timestampEnd = (lastGps == null) ? t.timestamp : lastGps.timestamp;
    // driveTime is in seconds: a span of 1,800,000 ms gives 1800.0.
    t.driveTime = (t.timestampEnd - t.timestamp) / 1000.0;
    t.tripEndReason = "PartialTrip"; // Hard code the trip end reason.
    t.state = Trip.TripStatus.ENDED;
    t.isDedicatedVehicleType = partialTrip.isDedicatedVehicleType;
    t.vehicleType = partialTrip.vehicleType;
    t.tripEndDecisionTimestamp = tripEndTimestamp;

    DetectorSession detectorSession =
        DetectorSession.create(tripDatabase, tripCallback, appContext);

    // Replay only if the partial trip started within the last 90 minutes.
    boolean tripFixingChange = Clock.now() - partialTrip.timestamp <= 5400000L;

    // Both buffers are bounded by the trip start and the end chosen above. The replay may later
    // move timestampEnd past that end.
    GpsBuffer gpsBuffer =
        new GpsBuffer<>(
            tripDatabase, t.timestamp, t.timestampEnd, buffer, true,
            GPS.class);
    GpsBuffer highFreqGpsBuffer =
        new GpsBuffer<>(
            tripDatabase,
            t.timestamp,
            t.timestampEnd,
            buffer,
            false,
            HighFreqGps.class);

    // For an older trip, GPS, motion and tap data are not replayed. Only the high-frequency buffer
    // is fed in, with no event listeners, and the trip is always marked valid.
    if (!tripFixingChange) {
      Logger.debug("PartialTripFixer", "recoverEventsAndAttributes",
          "Skipping data replay on partial trip end");
      detectorSession.configure(t.timestamp, t.tripStartReason,
          null, false, true, false);
      SensorDataProcessor dataPointListener =
          new DataPointListener(
              null, detectorSession, Collections.emptyList());
      // setReplaying brackets the process call, so the session is in replay mode only while stored
      // data is being fed in.
      detectorSession.setReplaying(true);
      dataPointListener.process(null, null, null, highFreqGpsBuffer);
      detectorSession.setReplaying(false);
      // The session may have seen data later than the end chosen from GPS, and the later of the
      // two timestamps is kept.
      t.timestampEnd = Math.max(detectorSession.getLastTimestamp(), t.timestampEnd);
      detectorSession.computeTripType(
          t.timestampEnd, (HighFreqGps) highFreqGpsBuffer.getCurrent(), TripStopReason.PartialTrip);
      t.isValid = true;
      t.tripTypeV2 = SdkUtils.resolveTripType(appContext, t);
      t.nonIdleTimeMillis = detectorSession.getTripStats().getNonIdleTimeMillis();
      t.mountFraction = detectorSession.getTripStats().getMountFraction();
    } else {
      DataPointIterator<Motion> motionIterator = null;
      DataPointIterator<PhoneScreenTap> tapIterator = null;

      // The trip's vehicle type is written to the settings before any replay starts.
      sdkSettings.setCurrentVehicleType(t.vehicleType);

      Logger.debug("PartialTripFixer", "recoverEventsAndAttributes",
          "Replaying data on partial trip end");
      List<EventListener> listeners =
          EventActionMapper.createListeners(
              tripDatabase, t.timestamp, appContext, detectorSession);
      boolean isFeatureEnabled = SdkUtils.isRemoteFeatureEnabled(appContext);
      detectorSession.configure(t.timestamp, t.tripStartReason,
          SdkUtils.getTripDetectionConfig(t, appContext), t.isAutoStart(), true, isFeatureEnabled);
      DataPointListener dataPointListener =
          new DataPointListener(null, detectorSession, listeners);

      // The tap and motion iterators are built only when a listener needs them; otherwise process
      // gets null. Taps are read from SdkUtils.getLastPhoneTapEnd rather than from the trip start.
      if (dataPointListener.hasTapListener()) {
        long startTime = SdkUtils.getLastPhoneTapEnd(tripDatabase, t.timestamp, t.timestampEnd);
        tapIterator =
            new DataPointIterator<>(
                tripDatabase, PhoneScreenTap.class, startTime, t.timestampEnd, 2000);
      }

      if (dataPointListener.hasMotionDetection()) {
        motionIterator =
            new DataPointIterator<>(
                tripDatabase, Motion.class,
                t.timestamp, t.timestampEnd, 2000);
      }

      detectorSession.setReplaying(true);
      dataPointListener.process(
          gpsBuffer, motionIterator, tapIterator, highFreqGpsBuffer);
      detectorSession.setReplaying(false);
      t.timestampEnd = Math.max(detectorSession.getLastTimestamp(), t.timestampEnd);
      t.tripTypeV2 = detectorSession.computeTripType(
          t.timestampEnd, (HighFreqGps) highFreqGpsBuffer.getCurrent(), TripStopReason.PartialTrip);
      // After the replay, each listener gets one final tick at the trip end.
      for (EventListener listener : listeners) {
        listener.onTick(t.timestampEnd);
      }

      // Automatic trips are valid only if the detector session accepts them
      t.isValid = t.isAutoStart() ? detectorSession.isValidTrip() : true;
      t.tripTypeV2 = SdkUtils.resolveTripType(appContext, t);
      t.nonIdleTimeMillis = detectorSession.getTripStats().getNonIdleTimeMillis();
      t.mountFraction = detectorSession.getTripStats().getMountFraction();
    }

    // Update the phone position.
    t.phonePosition = SdkUtils.getMountPosition(t);

    // End of the data after the trip: the timestamp of the last queried GPS, or the trip end if
    // none was found. It sets the duration of the afterTripEnd usage report.
    long rightBufferEnd = !gpsList.isEmpty()
        ? gpsList.get(gpsList.size() - 1).timestamp
        : t.timestampEnd;
    GpsUsageEvent.broadcast(
        appContext,
        GpsUsageEvent.UsageType.inTrip,
        t.timestampEnd - t.timestamp,
        t.tripStartReason.name(),
        tripDatabase.getDataPoints(GPS.class, t.timestamp, t.timestampEnd, -1).size());
    GpsUsageEvent.broadcast(
        appContext,
        GpsUsageEvent.UsageType.afterTripEnd,
        rightBufferEnd - t.timestampEnd,
        t.tripEndReason,
        tripDatabase.getDataPoints(GPS.class, t.timestampEnd, rightBufferEnd, -1)
            .size());

    // Compute the trip distance and average speed
    t.distance = SdkUtils.computeTripDistance(tripDatabase, t);
    // A zero driveTime, as when no usable GPS was found, skips the division. For example, distance
    // 9000 over driveTime 1800 gives 5.0, and a max speed below that average is then stored as -1.
    if (t.driveTime != 0) {
      t.averageSpeed = t.distance / t.driveTime;
    }

    // Compute the max speed of the trip.
    double maxSpeed = new SpeedStats(gpsList).getMaxSpeed();
    // Set the max speed value of the trip = maxSpeed, but only if not below the average speed
    t.maxSpeed = (maxSpeed >= t.averageSpeed) ? maxSpeed : -1;
    SdkUtils.saveAdditionalInfoToDebugData(sdkSettings, t, appContext);
    // Tag and Bluetooth debug data are saved only when the trip feature is enabled in the stored
    // config. The generated Bluetooth device ids are cleared either way.
    if (SdkHelper.isTripFeatureEnabled(sdkSettings.getSdkConfig())) {
      SdkUtils.saveTagInfoToDebugData(appContext, sdkSettings, tripDatabase, t);

      JSONObject btInfo =
          SdkUtils.buildBluetoothDebugInfo(appContext, sdkSettings, tripDatabase, t);

      SdkUtils.saveBluetoothActiveDurations(appContext, sdkSettings, t, btInfo);
    }
    sdkSettings.clearGeneratedBluetoothDeviceIds();
    SdkUtils.setDebugTimestampOnAccident(sdkSettings, tripDatabase, t);

    // The data store is marked fixed before the trip is handed to endTrip.
    tripDatabase.markFixed(true);

    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
    if (t.isValid) {
      Logger.debug("PartialTripFixer", "savePartialTripAsComplete",
          "Partial trip saved from " + timeFormat.format(new Date(t.timestamp))
              + " to " + timeFormat.format(new Date(t.timestampEnd))
              + " d=" + Double.valueOf(t.distance).toString());
    } else {
      Logger.debug("PartialTripFixer", "savePartialTripAsComplete",
          "Partial trip is invalid and discarded from " +
              timeFormat.format(new Date(t.timestamp)) + " to " +
              timeFormat.format(new Date(t.timestampEnd)) +
              " d=" + Double.valueOf(t.distance).toString());
    }

    String externalId = sdkSettings.getDriverId();
    // endTrip gets the trip whether it is valid or not. Only valid trips may register the upload
    // callback below.
    ManagerFacade.endTrip(appContext, t, externalId);

    // For valid trips, register the upload callback if the config enables it.
    if (t.isValid) {
      Context context = appContext;
      GallevoScheduler scheduler = GallevoImpl.getInstance(context).getScheduler();
      if (Boolean.TRUE.equals(GallevoPreferences.getInstance(context).getSdkConfig().upload.uploadAtEndOfTrip)) {
        CallbackRegistrar.registerUploadCallback(context, scheduler);
      }
    }

    // Delete the partial trips up to the trip end.
    tripDatabase.deleteDataPoints(PartialTrip.class, 0, tripEndTimestamp, -1);

    // Runs after the partial trip rows up to tripEndTimestamp have been deleted, so the flag and
    // the store agree.
    sdkSettings.setPartialTripExists(false);
  }
}
