/*
 * Robolectric tests that run a local backend per test and drive the location service, the report
 * queue, the connectivity and boot receivers and the analytics listener. Most tests check two
 * places: the reports the backend's tracker received and the database's pending sync payload.
 * Waits go through CoreTestSupport.waitFor because reports are sent asynchronously. One test
 * switches the subscription level, so tearDown sets it back before the next test runs.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.utils.AppSettings;
import com.calsatra.push.utils.AppUtils2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;
import backend.BackendState;

/**
 * The background work: location fixes become tracking reports, the pending queue is sent to
 * the backend, and a restart of the device brings tracking back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReportsTest {
    private BackendServer backend;
    private BackendState.Tracker tracker;

    /**
     * Each test gets a fresh backend and tracker, the feature list and default settings are parsed
     * again, and CoreTestSupport.setTracking is given no location, so no test starts from
     * another's settings.
     */
    @Before
    public void setUp() throws Exception {
        backend = CoreTestSupport.startBackend();
        tracker = CoreTestSupport.tracker(backend);
        AppPrefs.getInstance().putString("app_features", "[\"normal_tracking\",\"emergency_tracking\"]");
        AppSettings.parseSettings(AppUtils2.getDefaultSettings().toString());
        CoreTestSupport.setTracking(null);
    }

    @After
    public void tearDown() {
        // The first-fix test sets the shared subscription level to t1; putting t2 back keeps that
        // from carrying into later tests.
        SubscriptionLevel.getInstance().setLevel("t2");
        backend.stop();
    }

    /**
     * The fix is stamped with the current wall-clock time and has no accuracy, speed or bearing
     * set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theFirstFixSendsATrackingReportToTheBackend() throws Exception {
        // on the default plan (t1) there is no normal tracking: this is the first fix's own report
        SubscriptionLevel.getInstance().setLevel("t1");
        LocationHandler service = Robolectric.setupService(LocationHandler.class);
        service.onLocationChanged(fix(51.5074, -0.1278));

        // Polls until the report arrives, then checks it is exactly one, so a second report sent
        // from the same fix would fail the test.
        CoreTestSupport.waitFor(() -> !tracker.reports.isEmpty());
        assertEquals(1, tracker.reports.size());
        JSONObject report = tracker.reports.get(0);
        assertEquals("tracking", report.getString("report_type"));
        assertEquals(51.5074, report.getDouble("latitude"), 1e-6);
        // A delivered report must also leave the pending queue, which drains to empty once the
        // send succeeds.
        CoreTestSupport.waitFor(() -> Smart24.getDatabase().getPendingSyncPayload().length() == 0);
        assertEquals(0, Smart24.getDatabase().getPendingSyncPayload().length());
    }

    @Test
    public void reportsStayPendingWhileTheBackendCantBeReachedAndGoWhenItCan() throws Exception {
        // With the backend down the checkin cannot be delivered; the test waits until the sync
        // manager has no send in progress and then expects the report still queued.
        backend.stop();
        // Setting lastLocation directly gives sendReport a position without running the location
        // service.
        LocationHandler.lastLocation = fix(48.8566, 2.3522);
        PushActions.sendReport("checkin");
        CoreTestSupport.waitFor(() -> !com.calsatra.push.sync.SyncManager.INSTANCE.getReportsPending());
        assertTrue(Smart24.getDatabase().getPendingSyncPayload().toString().contains("checkin"));

        // The restarted backend has a new tracker, and the field is reassigned so both the later
        // waits and tearDown use it.
        backend = CoreTestSupport.startBackend();
        tracker = CoreTestSupport.tracker(backend);
        // The connectivity broadcast is what makes the queued report go out again; nothing else
        // retries it here.
        new ConnectivityReceiver().onReceive(Smart24.getAppContext(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        CoreTestSupport.waitFor(() -> !tracker.reports.isEmpty());
        assertEquals("checkin", tracker.reports.get(0).getString("report_type"));
        CoreTestSupport.waitFor(() -> !Smart24.getDatabase().getPendingSyncPayload().toString().contains("checkin"));
        assertFalse(Smart24.getDatabase().getPendingSyncPayload().toString().contains("checkin"));
    }

    @Test
    public void analyticsRecordTheDeviceUnderItsTrackerId() throws Exception {
        // The user and analytics documents are read from the server rather than the local cache,
        // and must be linked both ways by uid and tracker id.
        AnalyticsTracker.companion.listenAuthChanges();
        CoreTestSupport.waitFor(() -> false);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = FirebaseFirestore.getInstance().collection("users").document(uid).get(Source.SERVER).getResult().getData();
        assertEquals(tracker.trackerId, user.get("tracker_id"));
        Map<String, Object> device = FirebaseFirestore.getInstance().collection("analytics").document(tracker.trackerId).get(Source.SERVER).getResult().getData();
        assertEquals("fleetapp", device.get("app_name"));
        assertEquals(uid, device.get("uid"));
    }

    @Test
    public void aRestartOfTheDeviceBringsTrackingBack() {
        // Location is switched off first, so the assertion shows the boot receiver turned it back
        // on and also started LocationHandler.
        Smart24.setLocationActive(false);
        new BootReceiver().onReceive(Smart24.getAppContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Smart24.isLocationActive());
        Intent started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationHandler.class.getName(), started.getComponent().getClassName());
    }
}
