/*
 * Robolectric tests of the collision countdown: setUp registers a local broadcast receiver for the
 * countdown's ticks and end, then reports a high-confidence accident to DriveManager. Tests
 * advance the main looper's clock to run the countdown instead of waiting in real time. One test
 * lets it expire and checks the report the backend receives; the other cancels and checks nothing
 * was queued.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.inspection.ActivityLog;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GeoPoint2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.BackendState;

/**
 * After a collision the user has fifteen seconds to cancel; then the monitoring team is
 * alerted (DriveManager's countdown).
 */
@RunWith(RobolectricTestRunner.class)
public class CollisionCountdownTest {
    private BackendServer backend;
    private BackendState.Tracker tracker;
    /**
     * Filled by the receiver: every remaining-seconds tick in order, -1 for a tick without the
     * extra, and whether the end was broadcast.
     */
    private final List<Long> remaining = new ArrayList<>();
    private boolean ended;

    @Before
    public void setUp() throws Exception {
        backend = CoreTestSupport.startBackend();
        tracker = CoreTestSupport.tracker(backend);
        IntentFilter filter = new IntentFilter("kNotificationCollisionRemainingTime");
        filter.addAction("kNotificationCollisionEnded");
        // Registered before the accident is reported, so the first tick cannot be missed.
        LocalBroadcastManager.getInstance(Smart24.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kNotificationCollisionEnded")) {
                    ended = true;
                } else {
                    remaining.add(intent.getLongExtra("remainingSeconds", -1));
                }
            }
        }, filter);
        AccidentInfo accident = new AccidentInfo();
        accident.timestampMillis = System.currentTimeMillis();
        accident.position = new GeoPoint2(40.7128, -74.0060);
        accident.confidence = GallevoAccidentConfidence.HIGH;
        accident.severity = 2;
        DriveManager.Companion.getInstance(Smart24.getAppContext()).onAccidentDetected(accident);
        // Runs the work posted to the main looper so the countdown has begun before each test
        // starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void withNoAnswerTheTeamIsAlertedWhenTheCountdownEnds() throws Exception {
        assertNotNull(DriveManager.Companion.getAccidentInfo());
        // Sixteen seconds is one past the fifteen-second countdown, so it must have finished by
        // then.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);

        // The first tick carries the full fifteen seconds.
        assertEquals(Long.valueOf(15), remaining.get(0));
        assertTrue(ended);
        assertNull(DriveManager.Companion.getAccidentInfo());
        CoreTestSupport.waitFor(() -> !tracker.reports.isEmpty());
        JSONObject report = tracker.reports.get(0);
        assertEquals("collision", report.getString("report_type"));
        assertEquals(40.7128, report.getDouble("latitude"), 1e-6);
        // manual is false because the countdown sent the alert, not the user.
        assertFalse(report.getJSONObject("properties").getBoolean("manual"));
    }

    @Test
    public void cancellingStopsTheCountdownAndAlertsNobody() {
        DriveManager.Companion.cancelCollision();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);

        assertTrue(ended);
        // Cancelled means nothing waits for the backend and the activity log's first entry records
        // the cancellation.
        assertTrue(Smart24.getDatabase().getPendingSyncPayload().length() == 0);
        assertEquals(ActivityLog.ActivityType.COLLISION_CANCELLED, Smart24.getDatabase().getActivityLog().get(0).getType());
    }
}
