/*
 * Robolectric tests of the trip state machine. Each test dispatches a drive start to GallevoImpl,
 * then feeds fixes step by step through drive while moving the main looper's fake clock. It then
 * checks three things: the state held by the trip manager's processor, the transitions and
 * detection events broadcast through LocalBroadcaster, and the trips saved in the data store.
 * setUp fills the preferences with a serialized config, a configuration and a driver id before any
 * test calls GallevoImpl.getInstance. The two receivers it registers fill the lists that the
 * assertions read.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/**
 * Drives fed to the SDK: a trip start dispatched as the receivers do it, then location fixes (and
 * motion) through the data store, which hands them on to the trip manager as the sensor sources
 * do.
 */
@RunWith(RobolectricTestRunner.class)
public class TripStateMachineTest {
    private Context context;
    /**
     * Each broadcast transition as "FROM>TO" in arrival order, e.g. "MAYBE_IN_DRIVE>IN_DRIVE";
     * tests compare the whole list, so any extra or missing transition fails them.
     */
    private final List<String> transitions = new ArrayList<>();
    /**
     * Detection events in arrival order; the tests read index 0 as the first decision taken after
     * the dispatched start.
     */
    private final List<DetectionEvent> detectionEvents = new ArrayList<>();
    /**
     * Kept so tearDown can unregister the very objects that were registered.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Latitude of the next fix, moved north by drive; JUnit makes a new instance per test method,
     * so each test starts again at 37.0.
     */
    private double latitude = 37.0;
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        SdkHost.releaseSdk();
        // The jobs a drive's start runs talk to the SDK server's stand-in on this machine.
        server = SdkServer.start(0);
        context = RuntimeEnvironment.getApplication();
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        // The key is an SdkKey with only the application id set, written with Thrift's binary
        // protocol into a buffer and Base64-encoded without line breaks so it fits the config's
        // string field.
        BufferTransport keyTransport = new BufferTransport();
        SdkKey.ADAPTER.write(new BinaryProtocol(keyTransport), new SdkKey.Builder().setApplicationId("app").build());
        String sdkKey = Base64.encodeToString(keyTransport.b.readByteArray(), Base64.NO_WRAP);
        BufferTransport transport = new BufferTransport();
        // Every section below the key is built with its builder's defaults; the config is then
        // serialized the same binary way as the key.
        SdkConfig.ADAPTER.write(new BinaryProtocol(transport), new SdkConfig.Builder()
                .setSdkKey(sdkKey)
                .setTripDetection(new TripDetectionSdkConfig.Builder().build())
                .setEventDetection(new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder().build())
                .setUpload(new UploadSdkConfig.UploadSdkConfigBuilder().build())
                .setMisc(new MiscSdkConfig.MiscSdkConfigBuilder().build())
                .build());
        // Unlike the key, the config is stored as raw bytes, not as Base64 text.
        preferences.setBinarySdkConfig(transport.b.readByteArray());
        GallevoConfiguration configuration = new GallevoConfiguration("key", "driver");
        configuration.setDriveDetectionMode(GallevoDriveDetectionMode.AUTO_ON);
        preferences.setGallevoConfiguration(configuration);
        preferences.setDriverId("abcdefghijkl");
        // With these preferences written, the tests call GallevoImpl.getInstance directly and
        // never call a setup method.
        preferences.setSdkSetupInternally(true);

        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                StatePair pair = intent.getParcelableExtra("trip_state_machine_transition_event");
                // Stored in the "first>second" form that the expected lists in the tests use.
                transitions.add(pair.getFirstState() + ">" + pair.getSecondState());
            }
        });
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                detectionEvents.add(intent.getParcelableExtra("in_detection_event"));
            }
        });
        // Registered with the SDK's LocalBroadcaster, not the context, so only broadcasts sent
        // through that broadcaster arrive; indices 0 and 1 follow the order in which the receivers
        // were added.
        broadcaster.registerReceiver(receivers.get(0), new IntentFilter("trip_state_machine_transition_event"));
        broadcaster.registerReceiver(receivers.get(1), new IntentFilter("in_detection_event"));
    }

    /**
     * The SDK's singletons outlive a test: before and after each one, a trip manager left running
     * is disposed of (which unregisters it) and the instance and its store are dropped.
     */
    @After
    public void tearDown() throws Exception {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcaster.getInstance(context).unregisterReceiver(receiver);
        }
        SdkHost.releaseSdk();
        // The server is stopped only after the SDK has been released, so nothing the SDK still
        // runs is cut off from it mid-teardown.
        server.stop();
    }

    /**
     * Each step first lets secondsPerStep of fake time pass and drains SdkHost, then moves
     * latitude north by speed × secondsPerStep metres at 111000 m per degree and stores a fix at
     * that speed, plus an empty Motion sample if asked. Last it drains the looper and SdkHost so
     * the trip manager handles the points before the next step. Example: 15 m/s with 10 s steps
     * adds 150 / 111000 ≈ 0.00135 degrees a step.
     */
    private void drive(DataStore dataStore, int steps, int secondsPerStep, double speed, boolean withMotion) {
        for (int i = 0; i < steps; i++) {
            // Time moves before the fix is stored, so the first fix lands secondsPerStep after the
            // dispatched start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsPerStep));
            SdkHost.idle();
            latitude += speed * secondsPerStep / 111000.0;
            dataStore.insertDataPoint(SdkHost.fixNow(latitude, -122.0, speed), true);
            if (withMotion) {
                Motion motion = new Motion.Builder().build();
                // Stamped with the clock after the advance, the same time as the fix stored just
                // before it.
                motion.timestamp = Clock.now();
                dataStore.insertDataPoint(motion, true);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SdkHost.idle();
        }
    }

    /**
     * One fix per second for the given number of seconds, with no motion.
     */
    private void drive(DataStore dataStore, int seconds, double speed) {
        drive(dataStore, seconds, 1, speed, false);
    }

    /**
     * Reads the state by reflection: the trip manager's private tripProcessor field, cast to
     * TripStateMachine, then currentState.holder.state. If the SDK holds no trip manager,
     * field.get gets null for an instance field and throws NullPointerException, so call it only
     * while a drive is under way.
     */
    private static DetectionState state(GallevoImpl sdk) throws Exception {
        Field field = TripManager.class.getDeclaredField("tripProcessor");
        field.setAccessible(true);
        TripStateMachine stateMachine = (TripStateMachine) field.get(sdk.getTripManager());
        return stateMachine.currentState.holder.state;
    }

    @Test
    public void driveMovesTheStateMachineFromStartThroughDetectionAndDriveToEnd() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();
        long start = Clock.now();

        // Dispatches an automatic start into MAYBE_IN_DRIVE with no tracking id, in the way the
        // receivers do.
        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        assertEquals(DetectionState.MAYBE_IN_DRIVE, state(sdk));

        // Three one-second fixes at 15 m/s are enough to move the state to IN_DRIVE, and the first
        // detection event reports that with category "Auto".
        drive(dataStore, 3, 15.0);
        assertEquals(DetectionState.IN_DRIVE, state(sdk));
        assertEquals(DetectionState.IN_DRIVE, detectionEvents.get(0).getNextState());
        assertEquals("Auto", detectionEvents.get(0).getCategory());

        // 120 s more at 15 m/s keeps the drive going; only the silence that follows ends it.
        drive(dataStore, 120, 15.0);
        // The fixes stop: after 300 s without input the drive times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        SdkHost.idle();

        assertEquals(List.of("MAYBE_IN_DRIVE>IN_DRIVE", "IN_DRIVE>END"), transitions);
        // The END state saved the drive and handed the trip manager back to the SDK.
        assertNull(sdk.getTripManager());
        // The window opens at the clock value taken before the dispatch, so the saved trip falls
        // inside it.
        List<Trip> trips = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1);
        assertEquals(1, trips.size());
        assertEquals("DriveTimeout", trips.get(0).tripEndReason);
        assertTrue(trips.get(0).isValid);
    }
    @Test
    public void detectionWithoutMovementEndsWithoutATrip() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();
        long start = Clock.now();
        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));

        // No fix reaches 1 m/s within 25 s.
        drive(dataStore, 27, 0.5);
        // Drains any work still queued after the last fix before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        SdkHost.idle();

        // 27 one-second steps take the clock 27 s past the start; at 0.5 m/s no fix reached the
        // threshold in time, so the machine went straight to END with no IN_DRIVE.
        assertEquals(List.of("MAYBE_IN_DRIVE>END"), transitions);
        assertEquals(DetectionState.END, detectionEvents.get(0).getNextState());
        assertEquals("NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD", detectionEvents.get(0).getNextStateReason());
        assertTrue(dataStore.getDataPoints(Trip.class, start, Clock.now(), -1).isEmpty());
        assertNull(sdk.getTripManager());
    }

    @Test
    public void walkingAfterADriveEndsItWhenTheWalkingWaitRunsOut() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();
        long start = Clock.now();
        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        // 30 s at 15 m/s confirms the drive, then 35 s at 1.5 m/s moves it into
        // DRIVE_ENDING_BY_WALKING.
        drive(dataStore, 30, 15.0);
        drive(dataStore, 35, 1.5);
        assertEquals(DetectionState.DRIVE_ENDING_BY_WALKING, state(sdk));

        // 61 s with no input lets the walking wait run out, which ends the drive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        SdkHost.idle();

        assertEquals(List.of("MAYBE_IN_DRIVE>IN_DRIVE", "IN_DRIVE>DRIVE_ENDING_BY_WALKING",
                "DRIVE_ENDING_BY_WALKING>END"), transitions);
        List<Trip> trips = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1);
        assertEquals("WalkingDetector", trips.get(0).tripEndReason);
    }

    @Test
    public void motionKeepsTheDriveGoingPastTheTimeout() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        // 35 steps of 10 s each, 350 s in all, which is longer than the 300 s timeout the first
        // test relies on. Each step adds a Motion sample, and the drive stays IN_DRIVE with no
        // further transition.
        drive(sdk.getDataStore(), 35, 10, 15.0, true);

        assertEquals(DetectionState.IN_DRIVE, state(sdk));
        assertEquals(List.of("MAYBE_IN_DRIVE>IN_DRIVE"), transitions);
    }

    @Test
    public void manualDriveLastsUntilTheAppStopsIt() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();
        long start = Clock.now();
        // A manual start into MANUAL_DRIVE with tracking id "trip-1"; the saved trip keeps that
        // id.
        sdk.dispatchEvent(2, DetectionState.MANUAL_DRIVE, "trip-1", new DriveEvent(EventTrigger.Manual));
        // Ten seconds standing still, then 400 s with no input, well past the 300 s that ends an
        // automatic drive, and the state stays MANUAL_DRIVE.
        drive(dataStore, 10, 0.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        SdkHost.idle();
        assertEquals(DetectionState.MANUAL_DRIVE, state(sdk));

        // Only the app's stopManualDrive ends it; the looper and SdkHost are drained so the END
        // state's work finishes before the trip is read.
        sdk.getTripManager().stopManualDrive();
        shadowOf(Looper.getMainLooper()).idle();
        SdkHost.idle();

        assertEquals(List.of("MANUAL_DRIVE>END"), transitions);
        Trip trip = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1).get(0);
        assertEquals("ManualStop", trip.tripEndReason);
        assertEquals("trip-1", trip.trackingId);
        assertTrue(trip.isValid);
    }
}
