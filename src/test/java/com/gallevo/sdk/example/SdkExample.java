/*
 * A runnable walk through the SDK's public static calls on GallevoImpl, in the order an app would
 * make them. It covers setup and state queries, a manual drive inside a session, a drive with an
 * insurance period, a mock accident, a debug report, feedback, vehicle and beacon association,
 * then teardown and wipe-out. drive writes fixes straight into the data store, and the fake clock
 * and background work move on through the main looper and SdkHost.idle between calls. Callback
 * calls go through call and await, which turn the callback's value into a printed result.
 * Broadcasts from the SDK land in Receiver and are collected in callbacks, which is printed near
 * the end.
 */
package com.gallevo.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.CollisionTimingConfig;
import com.gallevo.sdk.DriveFeedback;
import com.gallevo.sdk.DriveResumeData;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoVehicleBeacon;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.TrackingState;
import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.utilities.Clock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import sdkserver.SdkServer;

/**
 * Each public call of the drive-detection SDK, made in a plain sequence under Robolectric against
 * the SDK server's stand-in (README: `mvn -q -o test-compile exec:exec@sdk-example`). What each
 * call returns, or what its callback gets, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Registered as an account on the local server and passed in the configuration, so setup is
     * made against that account.
     */
    private static final String KEY = "smart24-local-sdk-key";
    /**
     * Static so that every Receiver instance, the one registered below and any other, adds to the
     * same list.
     */
    private static final List<String> callbacks = new ArrayList<>();
    /**
     * Advanced by drive across both drives, so the second drive carries on north from where the
     * first one stopped.
     */
    private double latitude = 37.7749;

    public static void main(String[] args) {
        // Lets the class run outside a test runner; the exit status is 0 only if the JUnit run
        // succeeded.
        System.exit(JUnitCore.runClasses(SdkExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = SdkHost.install();
        SdkServer server = SdkServer.start(0);
        server.addAccount(KEY);
        // Location and Bluetooth permissions and the GPS and BLE system features are granted
        // before setup and before any beacon call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // One filter holding six actions under the "com.gallevo.sdk." prefix, e.g.
        // "com.gallevo.sdk.drive_end", so every SDK broadcast the example cares about reaches
        // Receiver.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"drive_start", "drive_end", "drive_analyzed", "drive_resume",
                "accident", "settings"}) {
            filter.addAction("com.gallevo.sdk." + action);
        }
        app.registerReceiver(new Receiver(), filter);

        // Setup, state and settings
        GallevoConfiguration configuration = new GallevoConfiguration(KEY, "driver-7");
        // Setup is given the app's receiver and notification classes; call waits for the SdkState
        // passed to the callback and returns it for printing.
        print("setupWithCallback", call(cb -> GallevoImpl.setupWithCallback(app, configuration, Receiver.class,
                SdkHost.Notifications.class, cb)));
        print("isSetup", GallevoImpl.isSetup(app));
        print("getState", describe(GallevoImpl.getState(app)));
        AtomicReference<Object> state = new AtomicReference<>();
        // The callback form of getState writes into a reference that await then reads, unlike the
        // direct form above.
        GallevoImpl.getState(app, s -> state.set(describe(s)));
        print("getState(callback)", await(state));
        AtomicReference<Object> settings = new AtomicReference<>();
        GallevoImpl.getSettings(app, bundle -> settings.set("errors " + bundle.errors + ", codes " + bundle.errorCodes));
        print("getSettings", await(settings));
        // The getState that follows prints the mode after the change, so the two getState lines
        // can be compared.
        print("setDriveDetectionMode(AUTO_OFF)", call(cb -> GallevoImpl.setDriveDetectionMode(app,
                GallevoDriveDetectionMode.AUTO_OFF, cb)));
        print("getState", describe(GallevoImpl.getState(app)));

        // A manual drive with a session, inside an insurance period
        print("startPeriodWithCallback(Period1)", call(cb -> GallevoImpl.startPeriodWithCallback(app,
                SamplingPeriod.Period1, cb)));
        // startSession answers directly, so its return value is printed without call.
        print("startSession(commute-42)", GallevoImpl.startSession(app, "commute-42"));
        // Taken before the first drive so that the later trip and fix queries cover both drives.
        long start = Clock.now();
        print("startDrive(drive-1)", call(cb -> GallevoImpl.startDrive(app, "drive-1", cb)));
        // 60 one-second fixes at 14 m/s, about 840 m north.
        drive(60, 14.0);
        // Null when no drive is active, which prints as null; otherwise the GeoPoint's fields are
        // read as the drive summary below.
        GeoPoint position = GallevoImpl.getActiveDriveInfo(app);
        // The active drive's summary: speed (m/s) and distance (m) so far, ids, period, last position
        print("getActiveDriveInfo", position == null ? null : String.format(Locale.US,
                "%.1f m/s, %.0f m, drive %s, session %s, period %s, at %.5f, %.5f", position.latitude,
                position.longitude, position.address, position.extra, position.type, position.accuracy.latitude,
                position.accuracy.longitude));
        print("getState", describe(GallevoImpl.getState(app)));

        // A mock accident during the drive
        print("triggerMockAccident", call(cb -> GallevoImpl.triggerMockAccident(app,
                new CollisionTimingConfig("{\"source\":\"example\"}", 80, "{\"source\":\"example\"}", 95, 5), cb)));
        // Six seconds of fake time and an idle let the mock accident's work run before the debug
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        SdkHost.idle();

        // A debug report in the drive: what it has recorded so far goes to the server's stand-in
        List<String> queue = server.queue(server.account(KEY));
        // The queue length and debug item count are taken before the report, so the printed
        // differences show only what the report uploaded.
        int messages = queue.size();
        int debugItems = server.debugData.size();
        print("sendDebugReport", GallevoImpl.sendDebugReport(app));
        SdkHost.idle();
        print("uploaded on the report", (queue.size() - messages) + " SQS messages, "
                + (server.debugData.size() - debugItems) + " debug items");
        // The GPS upload watermark is printed next to the last stored fix's timestamp, showing how
        // far uploads have got; fixes.get throws if the window holds no fix.
        DataStore store = GallevoImpl.currentInstance().getDataStore();
        List<GPS> fixes = store.getDataPoints(GPS.class, start, Clock.now(), -1);
        print("fixes uploaded", "up to " + store.getClientSnapshot().getUploadWatermark(SdkDataType.GPS) + ", last of "
                + fixes.size() + " at " + fixes.get(fixes.size() - 1).timestamp);

        // Ends drive-1 before the session is stopped and the insured drive begins.
        print("stopManualDrive2", call(cb -> GallevoImpl.stopManualDrive2(app, cb)));
        print("stopSession", GallevoImpl.stopSession(app));
        print("startDriveWithInsurance(drive-2, Period3)", call(cb -> GallevoImpl.startDriveWithInsurance(app,
                "drive-2", SamplingPeriod.Period3, cb)));
        // 20 s at 10 m/s, about 200 m, before the insurance period is stopped.
        drive(20, 10.0);
        print("stopInsurancePeriod", call(cb -> GallevoImpl.stopInsurancePeriod(app, cb)));
        SdkHost.idle();

        // Feedback on the first drive
        DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
        List<Trip> trips = dataStore.getDataPoints(Trip.class, start, Clock.now(), -1);
        for (Trip trip : trips) {
            print("trip", trip.trackingId + " " + Math.round(trip.distance) + " m, ended by " + trip.tripEndReason);
        }
        // Feedback names a drive by its trip's timestamp as a string; trips.get(0) throws if no
        // trip was saved.
        String driveId = String.valueOf(trips.get(0).timestamp);
        // The event is placed 30 s after start, inside the first 60 s drive.
        GallevoImpl.addEventFeedback(app, driveId, start + 30_000, GallevoEventType.HARD_BRAKE, false);
        GallevoImpl.addDriveCategoryFeedback(app, driveId, DriveFeedback.TripCategory.CAR_DRIVER);
        SdkHost.idle();
        // Every feedback record is printed, whatever its time, since the range runs from 0 to
        // Long.MAX_VALUE.
        print("addEventFeedback", dataStore.getDataPoints(EventFeedback.class, 0, Long.MAX_VALUE, -1));
        print("addDriveCategoryFeedback", dataStore.getDataPoints(TripFeedback.class, 0, Long.MAX_VALUE, -1));

        // A vehicle and a beacon
        print("associateVehicle", GallevoImpl.associateVehicle(app, new VehicleInfo("car-1", "00:11:22:AA:BB:CC")));
        print("getAssociatedVehicles", GallevoImpl.getAssociatedVehicles(app));
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // The beacon is tied to car-1 and uses the same uuid, 7 and 301 that SdkHost.advertise
        // broadcasts below, so getNearbyBeacons has a matching beacon to report.
        print("associateBeacon", GallevoImpl.associateBeacon(app, new GallevoVehicleBeacon(uuid, 7, 301, "car-1")));
        print("getAssociatedBeacons", GallevoImpl.getAssociatedBeacons(app));
        AtomicReference<Object> nearby = new AtomicReference<>();
        SdkHost.advertise(uuid, 7, 301, -61);
        // The two nulls leave the search narrowed by uuid alone; the callback's status and list
        // are joined into one printed value.
        GallevoImpl.getNearbyBeacons(app, uuid, null, null, (status, beacons) -> nearby.set(status + " " + beacons));
        print("getNearbyBeacons", await(nearby));
        // The beacon is dissociated before its vehicle, and the last getAssociatedVehicles shows
        // car-1 gone.
        print("dissociateBeacon", GallevoImpl.dissociateBeacon(app, "car-1"));
        print("dissociateVehicle", GallevoImpl.dissociateVehicle(app, "car-1"));
        print("getAssociatedVehicles", GallevoImpl.getAssociatedVehicles(app));


        print("callbacks", callbacks);

        // Teardown and wipe out
        GallevoImpl.resumeInBackground(app);
        SdkHost.idle();
        // wipeOut is called while the SDK is still set up, then teardown is called twice, the
        // second time on an SDK already torn down, and wipeOut once more. Each answer is printed,
        // so the behaviour in every state shows in the output.
        print("wipeOut (set up)", call(cb -> GallevoImpl.wipeOut(app, cb)));
        print("teardownWithMetrics", call(cb -> GallevoImpl.teardownWithMetrics(app, cb)));
        print("teardown (torn down)", call(cb -> GallevoImpl.teardown(app, cb)));
        print("isSetup", GallevoImpl.isSetup(app));
        print("wipeOut", call(cb -> GallevoImpl.wipeOut(app, cb)));
        // Counts the databases left whose names start with "com.gallevo.sdk.db." after the final
        // wipe-out.
        print("SDK databases left", Arrays.stream(app.databaseList()).filter(n -> n.startsWith("com.gallevo.sdk.db.")).count());
        server.stop();
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * Null stays null; otherwise prints the mode, isActive and isPaused, the last under the label
     * "in a drive".
     */
    private static String describe(TrackingState state) {
        return state == null ? null : "mode " + state.state.getDriveDetectionMode() + ", active " + state.isActive
                + ", in a drive " + state.isPaused;
    }

    /**
     * Hands the SDK call a callback that stores its SdkState in a reference, then returns what
     * await gets from SdkHost.awaitAnswer for that reference.
     */
    private static Object call(Consumer<SdkState> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(result::set);
        return await(result);
    }

    private static Object await(AtomicReference<Object> result) {
        Object answer = SdkHost.awaitAnswer(result);
        // A null answer prints as "(no answer)", so a callback that never came is visible in the
        // output.
        return answer == null ? "(no answer)" : answer;
    }

    /** Fixes northwards at the given speed, one a second, as the location sources store them. */
    private void drive(int seconds, double speed) {
        // Each second moves the clock first, then adds speed / 111000 degrees; at 14 m/s that is
        // about 0.000126 degrees. The fix carries the same speed as raw and estimated and the same
        // position as smoothed, with 5 m accuracy.
        DataStore dataStore = GallevoImpl.currentInstance().getDataStore();
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            latitude += speed / 111_000.0;
            dataStore.insertDataPoint(new GPS.Builder().setTimestamp(Clock.now()).setReceivedAtTimestamp(Clock.now())
                    .setLatitude(latitude).setLongitude(-122.4194).setRawSpeed(speed).setEstimatedSpeed(speed)
                    .setSmoothedLatitude(latitude).setSmoothedLongitude(-122.4194)
                    .setHorizontalAccuracy(5).build(), true);
            // Drained after every fix so the SDK handles each point before the next second.
            SdkHost.idle();
        }
    }

    /** The app's receiver: each callback the SDK sends is noted. */
    public static class Receiver extends GallevoBroadcastReceiver {
        @Override public void onDriveStart(Context context, DriveStartData data) { callbacks.add("drive start"); }
        @Override public void onDriveResume(Context context, DriveResumeData data) { callbacks.add("drive resume"); }
        /**
         * Records the drive's tracking id, session, insurance period and distance rounded to whole
         * metres, which shows which of the two drives ended.
         */
        @Override public void onDriveEnd(Context context, EstimatedDriveInfo info) {
            callbacks.add("drive end " + info.trackingId + ", session " + info.sessionId + ", period " + info.insurancePeriod
                    + ", " + Math.round(info.distanceMeters) + " m");
        }
        @Override public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {
            callbacks.add("drive analyzed " + info.trackingId);
        }
        @Override public void onAccident(Context context, AccidentInfo info) {
            callbacks.add("accident at " + info.position + " severity " + info.severity + " confidence "
                    + info.confidence + " drive " + info.description);
        }
        @Override public void onGallevoSettingsConfigChanged(Context context, boolean errors, boolean warnings) {
            callbacks.add("settings errors " + errors + " warnings " + warnings);
        }
    }
}
