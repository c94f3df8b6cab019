package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.Clock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/**
 * Health and metrics: an overdue SDK health job runs when a drive starts and saves the
 * device's state; the metric generators count what the SDK broadcasts and report it a day later.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHealthMetricsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private double latitude = 37.0;

    @Before
    public void setUp() throws Exception {
        releaseSdk();
        server = SdkServer.start(0);
        server.addAccount("key");
        SdkHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        preferences.clear();
        SdkHost.setUpWithServers(context);
    }

    @After
    public void tearDown() throws Exception {
        releaseSdk();
        server.stop();
    }

    /**
     * Drops the SDK an earlier test left, with the receivers (metric counters among them) it
     * registered on the SDK's broadcaster, which outlives a test.
     */
    private static void releaseSdk() throws Exception {
        SdkHost.releaseSdk();
        Field broadcaster = LocalBroadcaster.class.getDeclaredField("instance");
        broadcaster.setAccessible(true);
        broadcaster.set(null, null);
    }

    private void drive(DataStore dataStore, int seconds, double speed) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            SdkHost.idle();
            latitude += speed / 111000.0;
            dataStore.insertDataPoint(SdkHost.fixNow(latitude, -122.0, speed), true);
            SdkHost.idle();
        }
    }

    @Test
    public void healthIsSavedAtADrivesStartAndItsMetricsAreReportedADayLater() throws Exception {
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        DataStore dataStore = sdk.getDataStore();

        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        drive(dataStore, 3, 15.0);
        // The drive's start ran the overdue jobs, SDK health among them.
        List<SdkHealth> health = dataStore.getDataPoints(SdkHealth.class, 0, Clock.now(), -1);
        assertEquals(1, health.size());
        assertEquals(DriveDetectionStatus.AutoOn, health.get(0).driveDetectionMode);
        assertEquals(LocationPermission.Always, health.get(0).locationPermission);

        drive(dataStore, 30, 15.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        SdkHost.idle();

        // A day later the next detection's broadcasts bring the daily report of the first drive.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, new DriveEvent(EventTrigger.Auto));
        drive(dataStore, 27, 0.5);

        // Each generator's report covers the first drive only: its transitions, and its GPS use.
        JSONObject transitions = report(dataStore, ResourceUsageType.TripStateMachineTransition);
        assertEquals(2, transitions.length());
        assertEquals(1, transitions.getJSONObject("IN_DRIVE").getJSONObject("MAYBE_IN_DRIVE").getInt("count"));
        assertEquals(1, transitions.getJSONObject("END").getJSONObject("IN_DRIVE").getInt("count"));
        Trip trip = dataStore.getDataPoints(Trip.class, 0, Clock.now(), -1).get(0);
        JSONObject inTrip = report(dataStore, ResourceUsageType.GpsUsage).getJSONObject("inTrip");
        assertEquals(1, inTrip.getInt("count"));
        assertEquals(trip.timestampEnd - trip.timestamp, inTrip.getLong("totalDuration"));
    }

    private static JSONObject report(DataStore dataStore, ResourceUsageType type) throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        for (DebugDataStore.DebugItem item : dataStore.getDebugDataStore().getAll()) {
            if ("SdkMetric".equals(item.getType()) && item.getKeyJson().getInt("metricType") == type.value) {
                reports.add(item.getValueJson());
            }
        }
        assertEquals(1, reports.size());
        return reports.get(0);
    }
}
