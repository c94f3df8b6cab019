/*
 * Robolectric tests of the collision screen: each test registers through the launcher, locks the
 * keyguard and reports an accident, then opens CollisionController and taps its buttons.
 * collisionReports picks the collision reports out of what the backend received, so other reports
 * from registration don't count. The looper's clock is advanced past the countdown to show that
 * nothing further is sent, and tearDown cancels any countdown left running.
 */
package com.calsatra.push;

import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.tap;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import com.calsatra.push.activity.CollisionController;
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

/** The collision screen: the countdown the SDK's accident starts, cancelled or answered by alerting the admin. */
@RunWith(RobolectricTestRunner.class)
public class CollisionScreenTest {
    private BackendServer backend;
    private BackendState.Tracker tracker;

    @Before
    public void anAccidentIsReported() throws Exception {
        backend = ScreensSupport.startBackend();
        // Registering through the launcher gives the tracker whose reports the tests read.
        tracker = registerThroughLauncher(backend, "kim@example.com");
        // the phone lies locked in the car (the screen shows over the lock screen)
        shadowOf((KeyguardManager) Smart24.getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        AccidentInfo accident = new AccidentInfo();
        accident.timestampMillis = System.currentTimeMillis();
        accident.position = new GeoPoint2(48.8566, 2.3522);
        accident.confidence = GallevoAccidentConfidence.HIGH;
        accident.severity = 2;
        DriveManager.Companion.getInstance(Smart24.getAppContext()).onAccidentDetected(accident);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopBackend() {
        // no countdown is left running for a later test
        DriveManager.Companion.cancelCollision();
        ScreensSupport.tearDown(backend);
    }

    /**
     * Copies the matching reports while holding the list's lock, since reports arrive on another
     * thread while the test reads.
     */
    private List<JSONObject> collisionReports() {
        List<JSONObject> found = new ArrayList<>();
        synchronized (tracker.reports) {
            for (JSONObject report : tracker.reports) {
                if ("collision".equals(report.optString("report_type"))) {
                    found.add(report);
                }
            }
        }
        return found;
    }

    @Test
    public void cancellingOnTheScreenStopsTheCountdownAndAlertsNobody() {
        CollisionController countdown = open(CollisionController.class);
        // Three seconds into the fifteen-second countdown the screen shows about twelve; accepting
        // 11 to 13 allows a second either way for when the count started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        long shown = Long.parseLong(((TextView) countdown.findViewById(R.id.remainingTimeText)).getText().toString());
        assertTrue(String.valueOf(shown), shown >= 11 && shown <= 13);

        tap(countdown, R.id.cancelButton);
        // Cancel closes the screen at once.
        assertTrue(countdown.isFinishing());
        // Twenty seconds passes the countdown's end, so a countdown still running would have sent
        // its report by now.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(DriveManager.Companion.getAccidentInfo());
        assertTrue(collisionReports().isEmpty());
    }

    @Test
    public void alertingTheAdminSendsTheCollisionAtOnce() throws Exception {
        CollisionController countdown = open(CollisionController.class);
        tap(countdown, R.id.alertAdminButton);

        // The alert reaches the backend asynchronously, so the test polls for it.
        waitFor(() -> !collisionReports().isEmpty());
        JSONObject report = collisionReports().get(0);
        assertTrue(report.getJSONObject("properties").getBoolean("manual"));
        assertEquals(48.8566, report.getDouble("latitude"), 1e-6);
        // the countdown's end sends nothing more
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, collisionReports().size());
    }
}
