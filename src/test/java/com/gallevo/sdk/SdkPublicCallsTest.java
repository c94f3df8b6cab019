package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.detection.TransitionPhase;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import sdkserver.SdkServer;

/**
 * The SDK's public calls, made by an app on an SDK set up against its
 * server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPublicCallsTest {
  private static final String KEY = "smart24-local-sdk-key";
  /**
   * Static because the nested Receiver has no link to the test instance; onAccident appends here
   * and setUp empties it before each test.
   */
  private static final List<AccidentInfo> accidents = Collections.synchronizedList(new ArrayList<>());
  private Application app;
  private SdkServer server;
  private BroadcastReceiver receiver;
  /**
   * The latitude drive last stored; it only grows within a test, and JUnit's fresh instance per
   * test starts it again at 37.0.
   */
  private double latitude = 37.0;

  @Before
  public void setUp() throws Exception {
    // What earlier tests leave in the SDK's statics: a trip manager, the instance, its store, the
    // device's sensor facts and the preferences' cache.
    SdkHost.releaseSdk();
    app = SdkHost.install();
    GallevoPreferences.getInstance(app).clear();
    // clear wipes the stored values, then reset drops the cache mentioned above, so the next
    // getInstance does not hand back the previous test's state.
    GallevoPreferences.reset();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    // The SensorDataStore singleton is nulled by reflection so the next use does not carry the
    // previous test's sensor facts.
    Field sensors = SensorDataStore.class.getDeclaredField("instance");
    sensors.setAccessible(true);
    sensors.set(null, null);
    // Activity recognition is not among these grants, which the first test relies on.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    accidents.clear();
    receiver = new Receiver();
    app.registerReceiver(receiver, new IntentFilter("com.gallevo.sdk.accident"));
    server = SdkServer.start(0);
    server.addAccount(KEY);
    // Setup gets both the receiver class and the notification provider class; a refused setup
    // fails the test with the result's message.
    OperationResult setup = call(cb -> GallevoImpl.setupWithCallback(app, new GallevoConfiguration(KEY, "driver-7"),
        Receiver.class, SdkHost.Notifications.class, cb));
    assertTrue(setup.getMessage(), setup.isSuccess());
  }

  @After
  public void tearDown() throws Exception {
    // call waits for an answer, so teardownWithMetrics must answer even after a test has already
    // torn the SDK down, or tearDown fails.
    call(cb -> GallevoImpl.teardownWithMetrics(app, cb));
    app.unregisterReceiver(receiver);
    server.stop();
  }

  @Test
  public void stateAndSettingsFollowTheModeAndTeardownComesBeforeWipeOut() {
    assertTrue(GallevoImpl.isSetup(app));
    AtomicReference<Object> state = new AtomicReference<>();
    GallevoImpl.getState(app, state::set);
    // The test expects AUTO_ON although the configuration passed to setup set no mode.
    assertEquals(GallevoDriveDetectionMode.AUTO_ON, ((TrackingState) await(state)).state.getDriveDetectionMode());
    // In AUTO_ON drives are found by activity recognition, whose permission is missing here.
    assertTrue(settingErrors().contains(ErrorCode.ACTIVITY_RECOGNITION_PERMISSION_DENIED));

    assertTrue(call(cb -> GallevoImpl.setDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_OFF, cb)).isSuccess());
    // getState without a callback answers at once, so the mode change is visible right after the
    // awaited call.
    assertEquals(GallevoDriveDetectionMode.AUTO_OFF, GallevoImpl.getState(app).state.getDriveDetectionMode());
    assertFalse(settingErrors().contains(ErrorCode.ACTIVITY_RECOGNITION_PERMISSION_DENIED));

    // wipeOut is refused while the SDK is set up; after teardown the state is null and wipeOut
    // removes the SDK's databases and directory.
    assertEquals(GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN, call(cb -> GallevoImpl.wipeOut(app, cb)).getErrorCode());
    assertTrue(call(cb -> GallevoImpl.teardown(app, cb)).isSuccess());
    assertFalse(GallevoImpl.isSetup(app));
    assertNull(GallevoImpl.getState(app));
    assertTrue(call(cb -> GallevoImpl.wipeOut(app, cb)).isSuccess());
    assertFalse(Arrays.stream(app.databaseList()).anyMatch(name -> name.startsWith("com.gallevo.sdk.db.")));
    assertFalse(SdkUtils.getSdkDir(app).exists());
  }

  @Test
  public void aManualDriveCarriesItsSessionAndInsurancePeriodToTheSavedTrip() {
    long start = Clock.now();
    // The session starts before the drive, so the drive and the saved trip carry its id.
    assertTrue(GallevoImpl.startSession(app, "commute-42").isSuccess());
    assertTrue(call(cb -> GallevoImpl.startDriveWithInsurance(app, "drive-7", SamplingPeriod.Period2, cb)).isSuccess());
    drive(31, 12.0);

    GeoPoint active = GallevoImpl.getActiveDriveInfo(app);
    assertEquals("drive-7", active.address);
    assertEquals("commute-42", active.extra);
    assertEquals(InsurancePeriod.Period2, active.type);
    // speed and distance so far, and the last position
    assertEquals(12.0, active.latitude, 0.01);
    // 31 fixes a second apart give 30 one-second gaps at 12 m/s, which is 360 m; the 10 m
    // tolerance allows for rounding in the SDK's figure.
    assertEquals(360.0, active.longitude, 10.0);
    // The accuracy field holds the last position, so its latitude is the one drive last stored.
    assertEquals(latitude, active.accuracy.latitude, 1e-6);

    assertTrue(call(cb -> GallevoImpl.stopManualDrive2(app, cb)).isSuccess());
    // A second stop finds no manual drive left and answers NO_MANUAL_DRIVE instead of success.
    assertEquals(GallevoErrorCode.NO_MANUAL_DRIVE, call(cb -> GallevoImpl.stopManualDrive2(app, cb)).getErrorCode());
    assertTrue(call(cb -> GallevoImpl.stopInsurancePeriod(app, cb)).isSuccess());
    assertTrue(GallevoImpl.stopSession(app).isSuccess());
    // Lets the SDK finish saving the trip and period events before the store is read.
    SdkHost.idle();

    DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
    // One trip is expected between start and now, so the first one is taken.
    Trip trip = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1).get(0);
    assertEquals("drive-7", trip.trackingId);
    assertEquals("commute-42", trip.sessionId);
    assertEquals(SamplingPeriod.Period2, trip.insurancePeriod);
    assertEquals("ManualStop", trip.tripEndReason);
    List<TransitionPhase> phases = new ArrayList<>();
    for (InsurancePeriodEvent event : dataStore.getDataPoints(InsurancePeriodEvent.class, start, Clock.now(), -1)) {
      assertEquals(SamplingPeriod.Period2, event.insurancePeriod);
      phases.add(event.transitionPhase);
    }
    // The insurance period leaves exactly one start event and one end event, in that order.
    assertEquals(Arrays.asList(TransitionPhase.Start, TransitionPhase.End), phases);
    assertNull(GallevoPreferences.getInstance(app).getSessionId());
  }

  @Test
  public void aMockAccidentReachesTheAppOnlyDuringADrive() {
    // Before any drive, the mock accident is refused with MOCK_ACCIDENT_ERROR.
    assertEquals(GallevoErrorCode.MOCK_ACCIDENT_ERROR, call(cb -> GallevoImpl.triggerMockAccident(app,
        new CollisionTimingConfig("{}", 60, "{}", 90, 5), cb)).getErrorCode());

    assertTrue(call(cb -> GallevoImpl.startDrive(app, "drive-9", cb)).isSuccess());
    drive(10, 10.0);
    assertTrue(call(cb -> GallevoImpl.triggerMockAccident(app,
        new CollisionTimingConfig("{}", 60, "{\"accidentId\":\"crash-1\"}", 90, 5), cb)).isSuccess());
    SdkHost.idle();

    // The receiver saw one broadcast. It carries the drive id, the accidentId from the third
    // argument's JSON, the 90 from the fourth argument and the last stored latitude.
    assertEquals(1, accidents.size());
    AccidentInfo accident = accidents.get(0);
    assertEquals("drive-9", accident.description);
    assertEquals("crash-1", accident.note);
    assertEquals(90, accident.severity);
    assertEquals(latitude, accident.position.latitude, 1e-6);
  }

  @Test
  public void feedbackOnADriveIsStoredAndABadDriveIdIgnored() {
    // Feedback for the numeric drive id is stored, while "drive-1" must leave no record, so only
    // one TripFeedback is expected below.
    GallevoImpl.addEventFeedback(app, "1797000000000", 1797000030000L, GallevoEventType.HARD_TURN, true);
    GallevoImpl.addDriveCategoryFeedback(app, "1797000000000", DriveFeedback.TripCategory.NOT_A_TRIP);
    GallevoImpl.addDriveCategoryFeedback(app, "drive-1", DriveFeedback.TripCategory.BUS);
    SdkHost.idle();

    DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
    List<EventFeedback> events = dataStore.getDataPoints(EventFeedback.class, 0, Long.MAX_VALUE, -1);
    assertEquals(1, events.size());
    assertEquals(EventType.HardTurn, events.get(0).eventType);
    assertEquals(1797000030000L, events.get(0).eventTimestamp);
    // The true passed to addEventFeedback is expected back as falseEvent false, and NOT_A_TRIP as
    // falseTrip true.
    assertFalse(events.get(0).falseEvent);
    List<TripFeedback> trips = dataStore.getDataPoints(TripFeedback.class, 0, Long.MAX_VALUE, -1);
    assertEquals(1, trips.size());
    assertEquals(1797000000000L, trips.get(0).tripTimestamp);
    assertTrue(trips.get(0).falseTrip);
  }

  @Test
  public void vehiclesAndBeaconsAreAssociatedFoundNearbyAndDissociated() throws Exception {
    assertEquals(AssociationStatus.SUCCESS, GallevoImpl.associateVehicle(app, new VehicleInfo("car-1", "00:11:22:AA:BB:CC")));
    // The same Bluetooth address cannot be associated with a second vehicle.
    assertEquals(AssociationStatus.ASSOCIATED_VEHICLE_CONFLICT,
        GallevoImpl.associateVehicle(app, new VehicleInfo("car-2", "00:11:22:AA:BB:CC")));
    UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    assertEquals(AssociationStatus.SUCCESS, GallevoImpl.associateBeacon(app, new GallevoVehicleBeacon(uuid, 7, 301, "car-1")));
    // A second beacon with a different UUID is refused, so only the first beacon stays associated.
    assertEquals(AssociationStatus.MULTIPLE_UUID_ASSOCIATION_ERROR,
        GallevoImpl.associateBeacon(app, new GallevoVehicleBeacon(UUID.randomUUID(), 8, 1, "car-2")));
    assertEquals(1, GallevoImpl.getAssociatedVehicles(app).size());
    assertEquals(301, GallevoImpl.getAssociatedBeacons(app).get(0).getMinor());

    // Two beacons in range; the scan's filter keeps the one with the UUID asked for.
    SdkHost.advertise(uuid, 7, 301, -61);
    SdkHost.advertise(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0"), 1, 2, -50);
    AtomicReference<Object> nearby = new AtomicReference<>();
    // Status and list are packed into one list, so the single-reference await can wait for both.
    GallevoImpl.getNearbyBeacons(app, uuid, null, null, (status, beacons) -> nearby.set(Arrays.asList(status, beacons)));
    List<?> found = (List<?>) await(nearby);
    assertEquals(ScanStatus.SUCCESS, found.get(0));
    List<?> beacons = (List<?>) found.get(1);
    assertEquals(1, beacons.size());
    // The rssi of -61 shows this is the beacon with the requested UUID, not the stronger one at
    // -50.
    assertEquals(-61, ((BeaconIdentity) beacons.get(0)).getRssi());

    assertEquals(AssociationStatus.SUCCESS, GallevoImpl.dissociateBeacon(app, "car-1"));
    // Dissociating the same vehicle's beacon again finds nothing left to remove.
    assertEquals(AssociationStatus.BEACON_NOT_ASSOCIATED, GallevoImpl.dissociateBeacon(app, "car-1"));
    assertEquals(AssociationStatus.SUCCESS, GallevoImpl.dissociateVehicle(app, "car-1"));
    assertTrue(GallevoImpl.getAssociatedVehicles(app).isEmpty());
  }

  @Test
  public void aDebugReportSendsWhatADriveHasRecordedSoFar() throws Exception {
    assertTrue(call(cb -> GallevoImpl.startDriveWithInsurance(app, "drive-3", SamplingPeriod.Period2, cb)).isSuccess());
    drive(5, 10.0);
    GallevoImpl.addEventFeedback(app, "1797000000000", 1797000030000L, GallevoEventType.HARD_BRAKE, false);
    GallevoImpl.addDriveCategoryFeedback(app, "1797000000000", DriveFeedback.TripCategory.CAR);
    List<String> queue = server.queue(server.account(KEY));
    // The messages already queued for this account are counted, so the report's own uploads show
    // as growth.
    int sent = queue.size();

    assertTrue(GallevoImpl.sendDebugReport(app).isSuccess());
    SdkHost.idle();

    assertTrue(queue.size() > sent);
    // Each queued batch is decoded to its data type; the report must carry the driver, both kinds
    // of feedback and the insurance period events.
    assertTrue(SdkHost.uploadedTypes(queue).containsAll(Arrays.asList(SdkDataType.Driver,
        SdkDataType.EventFeedback, SdkDataType.TripFeedback, SdkDataType.InsurancePeriodEvent)));
    // The SDK's log file, with what it logged as the drive started (the overlay this device lacks).
    String logs = "";
    for (JSONObject item : new ArrayList<>(server.debugData)) {
      // Only SdkLog items for this test's driver count, and their values are joined into one
      // string.
      if ("SdkLog".equals(item.getString("type")) && "driver-7".equals(item.getJSONObject("key").getString("user_id"))) {
        logs += item.getString("value");
      }
    }
    assertTrue(logs, logs.contains("No permission to draw overlay"));
    DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
    List<GPS> fixes = dataStore.getDataPoints(GPS.class, 0, Long.MAX_VALUE, -1);
    assertEquals(5, fixes.size());
    // The GPS upload watermark equals the timestamp of the fifth and last fix, so the report sent
    // every stored fix.
    assertEquals(fixes.get(4).timestamp, dataStore.getClientSnapshot().getUploadWatermark(SdkDataType.GPS));
  }

  /**
   * Reads the settings through their callback and returns the type of each diagnostic error, in
   * the bundle's order.
   */
  private List<ErrorCode> settingErrors() {
    AtomicReference<Object> settings = new AtomicReference<>();
    GallevoImpl.getSettings(app, settings::set);
    List<ErrorCode> codes = new ArrayList<>();
    for (DiagnosticError error : ((ErrorBundle) await(settings)).errors) {
      codes.add(error.type);
    }
    return codes;
  }

  /**
   * Runs an SDK call whose callback sets the reference, waits for the answer and casts it to
   * OperationResult.
   */
  private static OperationResult call(Consumer<SdkState> call) {
    AtomicReference<Object> result = new AtomicReference<>();
    call.accept(result::set);
    return (OperationResult) await(result);
  }

  /**
   * Fails with a message if nothing arrives within awaitAnswer's limit of 600 rounds, each idling
   * the SDK and sleeping 50 ms.
   */
  private static Object await(AtomicReference<Object> result) {
    assertNotNull("the call did not complete", SdkHost.awaitAnswer(result));
    return result.get();
  }

  /** Fixes northwards, one a second, as the location source stores them. */
  private void drive(int seconds, double speed) {
    DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
    // Each round advances the main looper's clock by one second, stores a fix stamped Clock.now()
    // at a fixed longitude, then idles the SDK so it handles that fix before the next.
    for (int i = 0; i < seconds; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // About 111,195 m make one degree of latitude, so 12 m/s moves the fix north by about
      // 0.000108 degrees per second.
      latitude += speed / 111_195.0;
      dataStore.insertDataPoint(new GPS.Builder().setTimestamp(Clock.now()).setReceivedAtTimestamp(Clock.now())
          .setLatitude(latitude).setLongitude(-122.0).setSmoothedLatitude(latitude).setSmoothedLongitude(-122.0)
          .setRawSpeed(speed).setEstimatedSpeed(speed).setHorizontalAccuracy(5).build(), true);
      SdkHost.idle();
    }
  }

  /**
   * Only onAccident records anything; the other callbacks are left empty.
   */
  public static class Receiver extends GallevoBroadcastReceiver {
    @Override public void onDriveStart(Context context, DriveStartData startInfo) {}
    @Override public void onDriveResume(Context context, DriveResumeData resumeData) {}
    @Override public void onDriveEnd(Context context, EstimatedDriveInfo endInfo) {}
    @Override public void onDriveAnalyzed(Context context, AnalyzedDriveInfo driveInfo) {}
    @Override public void onAccident(Context context, AccidentInfo accidentInfo) {
      accidents.add(accidentInfo);
    }
    @Override public void onGallevoSettingsConfigChanged(Context context, boolean errors, boolean warnings) {}
  }
}
