package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.receiver.UserActivityReceiver;
import com.gallevo.sdk.utilities.Clock;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/**
 * Automatic drive detection as the app turns it on: the SDK is set up from DriveManager
 * against the SDK servers' stand-in, an in-vehicle activity reaches the SDK's receiver from the
 * manifest, the drive's fixes move the trip state machine, and the SDK's callbacks reach the app's
 * DriveBroadcastReceiver: drive start, drive end, and the trip in the trip list.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveDetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private double latitude = 37.0;

    @Before
    public void setUp() throws Exception {
        SdkHost.releaseSdk();
        server = SdkServer.start(0);
        server.addAccount(app.getString(R.string.gallevo_sdk_key));
        AppPrefs.getInstance().putString("tracker_id", "tracker-7");
        SdkHost.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device's sensor facts are cached in a static that outlives a test.
        Field sensors = SensorDataStore.class.getDeclaredField("instance");
        sensors.setAccessible(true);
        sensors.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        AtomicReference<OperationResult> result = new AtomicReference<>();
        GallevoImpl.teardownWithMetrics(app, result::set);
        for (int i = 0; i < 300 && result.get() == null; i++) {
            SdkHost.idle();
        }
        SdkHost.releaseSdk();
        server.stop();
    }

    private void drive(int seconds, double speed) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            SdkHost.idle();
            latitude += speed / 111000.0;
            // The fixes reach the SDK's store as its location sources hand them in.
            DataStore.getInstance().insertDataPoint(SdkHost.fixNow(latitude, -122.0, speed), true);
            SdkHost.idle();
        }
    }

    @Test
    public void aDriveDetectedFromAnInVehicleActivityReachesTheAppAsStartEndAndTrip() throws Exception {
        DriveManager.Companion.startDriveDetection();
        for (int i = 0; i < 300 && !GallevoImpl.isSetup(app); i++) {
            SdkHost.idle();
        }
        assertTrue(DriveManager.Companion.isDriveDetectionActive());

        // Activity recognition's update, as its PendingIntent delivers it to the manifest's receiver.
        ActivityRecognitionResult activity = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), Clock.now(), SystemClock.elapsedRealtime());
        app.sendBroadcast(new Intent(app, UserActivityReceiver.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", activity));
        SdkHost.idle();
        drive(5, 15.0);
        assertTrue(DriveManager.Companion.isDriving());

        drive(120, 15.0);
        // The fixes stop: the drive times out and ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        SdkHost.idle();

        assertFalse(DriveManager.Companion.isDriving());
        assertEquals(1, Smart24.getDatabase().getAllTripDetails().size());
    }
}
