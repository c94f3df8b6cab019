/*
 * Runs whole drives through the SDK under Robolectric and checks what the SDK records, scores and
 * uploads for them. Each test begins a drive through the SDK's state machine. It then feeds one
 * GPS fix and one high-frequency copy per simulated second, moving a shared position and course by
 * the chosen speed and turn. Finally it idles 301 s with no fixes before reading trips and events
 * back from the store. The setup and teardown release the SDK on both sides, so each test gets a
 * new SDK instance, a new local server with the account "key", and no cached sensor facts. Two
 * tests poll for speeding events or uploads, sleeping and idling the host between reads.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.cdetectorlib.CCollisionEvent;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DetectorDefaults;
import com.gallevo.sdk.utilities.SdkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sdkserver.SdkServer;

/**
 * A drive fed to the SDK is recorded and analysed through the native detector library's stand-in:
 * its hard acceleration, braking and turn become events, which are scored and reach the
 * drive's public info. A crash in it is confirmed by the detector, and the drive's data and
 * the crash's reach the servers' stand-in over SQS. A drive's distance follows its trail, and
 * speeding against the posted limits the stand-in serves is found.
 */
@RunWith(RobolectricTestRunner.class)
public class TripAnalysisTest {
  /**
   * The Robolectric application, passed to every SDK entry point in these tests.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private SdkServer server;
  /**
   * Position and heading that drive advances. JUnit builds a new instance for each test, so every
   * test starts at 37, -122, heading 0.
   */
  private double latitude = 37.0;
  private double longitude = -122.0;
  /**
   * Degrees clockwise from north: the latitude step uses its cosine and the longitude step its
   * sine. It is never reset within a test, so a turn keeps its new heading for the rest of the
   * drive.
   */
  private double course;

  @Before
  public void setUp() throws Exception {
    // Drops any SDK a previous test left, before this test's server exists.
    SdkHost.releaseSdk();
    server = SdkServer.start(0);
    server.addAccount("key");
    // The package manager reports GPS hardware as present.
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    // The SDK keeps the device's sensor facts and its instance in statics that outlive a test.
    Field sensors = SensorDataStore.class.getDeclaredField("instance");
    sensors.setAccessible(true);
    sensors.set(null, null);
    // GallevoImpl is created first, then SdkHost.setUpWithServers runs with the same context.
    GallevoImpl.getInstance(context);
    SdkHost.setUpWithServers(context);
  }

  @After
  public void stopServer() throws Exception {
    SdkHost.releaseSdk();
    server.stop();
  }

  /** The SDK's state machine begins a drive; the SDK's store is returned. */
  private DataStore beginDrive() {
    GallevoImpl sdk = GallevoImpl.getInstance(context);
    // The auto-triggered dispatch to MAYBE_IN_DRIVE starts the drive. The store returned here is
    // the one every later insert and query in the test uses.
    sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
    return sdk.getDataStore();
  }

  /**
   * Each of the given seconds advances the main looper's clock by 1 s and moves the position by
   * speed metres along the course. It then inserts a fix stamped with Clock.now(). speed is in
   * m/s, and turnPerSecond is in degrees, added before each step.
   */
  private void drive(DataStore dataStore, int seconds, double speed, double turnPerSecond) {
    for (int i = 0; i < seconds; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      SdkHost.idle();
      course += turnPerSecond;
      // 111320 m per degree of latitude. 88900 m per degree of longitude is about that times cos
      // 37°, the test's latitude. Heading north at 25.5 m/s, one step adds 25.5 / 111320 ≈
      // 0.000229°.
      latitude += speed * Math.cos(Math.toRadians(course)) / 111320.0;
      longitude += speed * Math.sin(Math.toRadians(course)) / 88900.0;
      // The course is cast to int, so 30.0 becomes 30. The raw and estimated speeds both equal the
      // step's speed.
      GPS fix = new GPS.Builder().setTimestamp(Clock.now()).setReceivedAtTimestamp(Clock.now())
          .setLatitude(latitude).setLongitude(longitude).setRawSpeed(speed).setEstimatedSpeed(speed)
          .setCourse((int) course).setHorizontalAccuracy(5).build();
      // With true, DataStoreTest shows the point is handed on to listeners as well as stored.
      dataStore.insertDataPoint(fix, true);
      // The high-frequency request gets the same fix.
      dataStore.insertDataPoint(new HighFreqGps.Builder(fix).build(), true);
      // Idling again lets the work the inserts queued run before the next second starts.
      shadowOf(Looper.getMainLooper()).idle();
      SdkHost.idle();
    }
  }

  @Test
  public void aDrivesHardAccelerationBrakingAndTurnAreFoundScoredAndReported() {
    long start = Clock.now();
    DataStore dataStore = beginDrive();
    // The profile is 5 s at 15 m/s, then +3.5 m/s per second up to 25.5 (about 0.36 g), 20 s at
    // 25.5, then −5 m/s per second down to 10.5 (about 0.51 g).
    drive(dataStore, 5, 15, 0);
    drive(dataStore, 1, 18.5, 0);
    drive(dataStore, 1, 22, 0);
    drive(dataStore, 20, 25.5, 0);
    drive(dataStore, 1, 20.5, 0);
    drive(dataStore, 1, 15.5, 0);
    drive(dataStore, 10, 10.5, 0);
    // Three 30° steps take the course from 0 to 90°, north to east, which is clockwise. That is
    // the right turn asserted below.
    drive(dataStore, 3, 10.5, 30);
    drive(dataStore, 60, 12, 0);
    // 301 s pass with no new fixes before the trips are read. The assertions below need the trip
    // to exist by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
    SdkHost.idle();

    // The range runs from before the drive to now, and -1 sets no limit on the count.
    List<Trip> trips = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1);
    assertEquals(1, trips.size());
    // The trip is scored before populateDriveInfo reads the score into the public info.
    SdkUtils.scoreTrip(context, trips.get(0), dataStore);
    DriveInfo info = new DriveInfo();
    assertTrue(SdkUtils.populateDriveInfo(dataStore, trips.get(0).timestamp, info));

    // The map is keyed by type, so a second event of one type would replace the first here but
    // would still count in the size check on info.events.
    Map<GallevoEventType, GallevoEvent> events = new HashMap<>();
    for (GallevoEvent event : info.events) {
      events.put(event.type, event);
    }
    assertEquals(GallevoEventSeverity.HIGH, events.get(GallevoEventType.AGGRESSIVE_ACCELERATION).severity);
    assertEquals(GallevoEventSeverity.HIGH, events.get(GallevoEventType.HARD_BRAKE).severity);
    assertEquals(GallevoTurnDirection.RIGHT, events.get(GallevoEventType.HARD_TURN).turnDirection);
    assertEquals(3, info.events.size());
    assertTrue(info.eventRatings.hardBrakeRating < info.eventRatings.phoneUseRating);
    assertTrue(info.score.value > 0 && info.score.value < 100);
  }

  @Test
  public void aBentRoutesDistanceIsItsLegsAndSpeedingThroughAPostedLimitIsAnEvent() throws Exception {
    // A 35 mph road across the first leg, driven at 24 m/s (53.7 mph) for 30 s.
    server.addSpeedZone(37.0 + 600 / 111320.0, -122.0, 360, 35);
    long start = Clock.now();
    DataStore dataStore = beginDrive();
    drive(dataStore, 50, 24, 0);
    drive(dataStore, 3, 10, 30);
    drive(dataStore, 60, 15, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
    SdkHost.idle();

    Trip trip = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1).get(0);
    // 1200 m straight + 30 m over the turn + 900 m straight = 2130 m, with 40 m of tolerance.
    assertEquals(50 * 24 + 3 * 10 + 60 * 15, trip.distance, 40);
    Event speeding = null;
    // The loop tries up to 100 times, 100 ms apart (about 10 s of wall time), and stops at the
    // first OverSpeeding event found.
    for (int i = 0; i < 100 && speeding == null; i++) {
      Thread.sleep(100);
      SdkHost.idle();
      for (Event event : dataStore.getDataPoints(Event.class, start, Clock.now(), -1)) {
        speeding = event.eventType == EventType.OverSpeeding ? event : speeding;
      }
    }
    assertNotNull(speeding);
  }

  @Test
  public void aCrashIsConfirmedAndTheDrivesDataAndTheCrashsReachTheServer() throws Exception {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // The accelerometer is added to the shadow sensor manager before the drive begins.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensorManager).addSensor(accelerometer);
    long start = Clock.now();
    DataStore dataStore = beginDrive();
    // 10 s at 15 m/s come before the impact, and 40 s at 5 m/s come after it.
    drive(dataStore, 10, 15, 0);
    // An impact of 6 g, after which the car crawls on.
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
        .setValues(new float[] {0f, 9.8f, 58f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    // The impact sample's magnitude is √(9.8² + 58²) ≈ 58.8 m/s², six times 9.8. It is stamped
    // with elapsedRealtimeNanos, the time base Android gives sensor events.
    drive(dataStore, 40, 5, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
    SdkHost.idle();

    Event accident = null;
    // The last Accident event in the range is kept.
    for (Event event : dataStore.getDataPoints(Event.class, start, Clock.now(), -1)) {
      accident = event.eventType == EventType.Accident ? event : accident;
    }
    // The stored event is turned back into the detector's collision event to read its type and
    // confidence.
    assertEquals(CCollisionEvent.CollisionType.THIRD, DetectorDefaults.toCollisionEvent(accident).getCollisionType());
    assertTrue(DetectorDefaults.toCollisionEvent(accident).getConfidenceNumber() >= 50);
    Set<SdkDataType> uploaded = new HashSet<>();
    List<SdkDataType> expected = Arrays.asList(SdkDataType.GPS, SdkDataType.Event,
        SdkDataType.AccidentRawAccelerometer, SdkDataType.AccidentSummary);
    // Polls up to 100 times, 100 ms apart, until all four data types have reached the server.
    for (int i = 0; i < 100 && !uploaded.containsAll(expected); i++) {
      Thread.sleep(100);
      SdkHost.idle();
      // The set is rebuilt on each pass from the queue of account "key", so it only grows as the
      // queue grows.
      uploaded = SdkHost.uploadedTypes(server.queue(server.account("key")));
    }
    // The message prints the types that did arrive if one is missing.
    assertTrue(uploaded.toString(), uploaded.containsAll(expected));
  }
}
