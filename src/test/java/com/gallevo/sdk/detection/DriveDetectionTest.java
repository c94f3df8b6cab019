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

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A drive fed to the SDK: a trip start dispatched as the activity receiver does it, then location
 * fixes through the data store, which hands them on to the trip manager as the location sources
 * do.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveDetectionTest {
    private Context context;
    private final List<String> transitions = new ArrayList<>();
    private final List<DetectionEvent> detectionEvents = new ArrayList<>();
    private double latitude = 37.0;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        BufferTransport keyTransport = new BufferTransport();
        SdkKey.ADAPTER.write(new BinaryProtocol(keyTransport), new SdkKey.Builder().setApplicationId("app").build());
        String sdkKey = Base64.encodeToString(keyTransport.b.readByteArray(), Base64.NO_WRAP);
        BufferTransport transport = new BufferTransport();
        SdkConfig.ADAPTER.write(new BinaryProtocol(transport), new SdkConfig.Builder()
                .setSdkKey(sdkKey)
                .setTripDetection(new TripDetectionSdkConfig.Builder().build())
                .setEventDetection(new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder().build())
                .setUpload(new UploadSdkConfig.UploadSdkConfigBuilder().build())
                .setMisc(new MiscSdkConfig.MiscSdkConfigBuilder().build())
                .build());
        preferences.setBinarySdkConfig(transport.b.readByteArray());
        GallevoConfiguration configuration = new GallevoConfiguration("key", "driver");
        configuration.setDriveDetectionMode(GallevoDriveDetectionMode.AUTO_ON);
        preferences.setGallevoConfiguration(configuration);
        preferences.setDriverId("abcdefghijkl");
        preferences.setSdkSetupInternally(true);

        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
        broadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                StatePair pair = intent.getParcelableExtra("trip_state_machine_transition_event");
                transitions.add(pair.getFirstState() + ">" + pair.getSecondState());
            }
        }, new IntentFilter("trip_state_machine_transition_event"));
        broadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                detectionEvents.add(intent.getParcelableExtra("in_detection_event"));
            }
        }, new IntentFilter("in_detection_event"));
    }

    private void drive(DataStore dataStore, int seconds, double speed) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            latitude += speed / 111000.0;
            GPS gps = new GPS.Builder()
                    .setTimestamp(Clock.now())
                    .setReceivedAtTimestamp(Clock.now())
                    .setLatitude(latitude)
                    .setLongitude(-122.0)
                    .setRawSpeed(speed)
                    .setEstimatedSpeed(speed)
                    .setHorizontalAccuracy(5)
                    .build();
            dataStore.insertDataPoint(gps, true);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static DetectionState state(GallevoImpl sdk) throws Exception {
        Field field = TripManager.class.getDeclaredField("tripProcessor");
        field.setAccessible(true);
        TripStateMachine stateMachine = (TripStateMachine) field.get(sdk.getDriveController());
        return stateMachine.currentState.holder.state;
    }

    @Test
    public void driveMovesTheStateMachineFromStartThroughDetectionAndDriveToEnd() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();
        long start = Clock.now();

        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        assertEquals(DetectionState.MAYBE_IN_DRIVE, state(sdk));

        drive(dataStore, 3, 15.0);
        assertEquals(DetectionState.IN_DRIVE, state(sdk));
        assertEquals(DetectionState.IN_DRIVE, detectionEvents.get(0).getNextState());
        assertEquals("Auto", detectionEvents.get(0).getCategory());

        drive(dataStore, 120, 15.0);
        // The fixes stop: after 300 s without input the drive times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));

        assertEquals(List.of("MAYBE_IN_DRIVE>IN_DRIVE", "IN_DRIVE>END"), transitions);
        // The END state saved the drive and handed the trip manager back to the SDK.
        assertNull(sdk.getDriveController());
        List<Trip> trips = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1);
        assertEquals(1, trips.size());
        assertEquals("DriveTimeout", trips.get(0).tripEndReason);
        assertTrue(trips.get(0).isValid);
    }
}
