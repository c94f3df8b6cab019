/*
 * Robolectric tests of how the push service handles the monitoring team's commands. Each test
 * builds a push message with a type and a JSON content string, hands it to onMessageReceived and
 * runs the main looper, then checks the database, the preferences, the notifications or the
 * feature flags. Setup clears the last fix and marks location active, the state most commands
 * need.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.inspection.ReportItem;
import com.calsatra.push.utils.AppUtils2;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the monitoring team pushes (FCMListenerService).
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {
    /**
     * A fresh service per test, created by Robolectric so its lifecycle has run.
     */
    private FCMListenerService service;

    @Before
    public void setUp() {
        // Runs before each test; tests that need a fix set their own.
        service = Robolectric.setupService(FCMListenerService.class);
        // No fix is known at the start, so the geofence test's fix is the only one used.
        LocationHandler.lastLocation = null;
        // Location active is the default; the tier test switches it off to show the command is
        // ignored then.
        Smart24.setLocationActive(true);
    }

    /**
     * Delivers a message the same way the platform would, then idles the main looper so posted
     * work runs before any check.
     */
    private void push(String type, String content) {
        service.onMessageReceived(new RemoteMessage.Builder("smart24@fcm.googleapis.com")
                .addData("type", type).addData("content", content).build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMessageIsStoredNotifiedAndCountedUnread() {
        // Carries a timestamp, a canned id of the string null, the text and message id 42.
        push("message", "{\"timestamp\":\"1700000000\",\"canned_id\":\"null\",\"message\":\"Stay where you are\",\"message_id\":\"42\"}");

        ArrayList<ReportItem> messages = Smart24.getDatabase().getMessageReports();
        assertEquals(1, messages.size());
        // Every stored message report has this title.
        assertEquals("p2d", messages.get(0).getTitle());
        // Message id 42 ends up as the report's count.
        assertEquals(42, messages.get(0).getCount());
        assertTrue(messages.get(0).getDescription().contains("Stay where you are"));
        // One unread message after one push.
        assertEquals(1, AppPrefs.getInstance().getInt("unread_count", 0));
        NotificationManager manager = (NotificationManager) Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted.
        assertEquals(1, Shadows.shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aTierChangeIsAppliedOnlyWhileLocationIsActive() {
        // While location is inactive the tier command is not applied.
        Smart24.setLocationActive(false);
        push("tier", "{\"tier_level\":\"t3\"}");
        // Read with t2 as the default, so this passes only if nothing was stored.
        assertEquals("t2", AppPrefs.getInstance().getString("subscription_level", "t2"));

        Smart24.setLocationActive(true);
        push("tier", "{\"tier_level\":\"t3\"}");
        // Once location is active the same push sets the level to t3.
        assertEquals("t3", SubscriptionLevel.getLevel());
    }

    @Test
    public void aFeaturesListDecidesTheFeaturesWhateverTheTier() {
        // Only messaging and data collection are listed.
        push("set_features", "{\"app_features\":[\"messaging\",\"data_collection\"]}");
        // data collection comes with the fifth tier only, and the map with every tier
        assertTrue(FeatureFlags.INSTANCE.isDataCollectionEnabled());
        // The map is off because the list leaves it out, whatever the tier would give.
        assertFalse(FeatureFlags.INSTANCE.isMapEnabled());
        // the parsed list is the process's: the default one back for the next tests
        FeatureFlags.INSTANCE.parseAppFeatures(AppUtils2.getEnabledFeatures());
    }

    @Test
    public void aSearchlightPollCountsAsInsideOnlyWithinItsRadius() {
        // The device's fix is central London, 51.5074, -0.1278.
        Location here = new Location("test");
        here.setLatitude(51.5074);
        here.setLongitude(-0.1278);
        LocationHandler.lastLocation = here;

        // about 70 m north of here, radius 100 m: inside; then a zone 500 m away: outside
        push("poll_geofence", "{\"poll_id\":\"7\",\"name\":\"Depot\",\"latitude\":\"51.5080\",\"longitude\":\"-0.1278\",\"radius_m\":\"100\",\"duration_seconds\":600}");
        // 51.5119 is 0.0045° further north, about 500 m, far outside a 100 m radius; the first
        // poll at 51.5080 is 0.0006°, about 67 m, inside it.
        push("poll_geofence", "{\"poll_id\":\"8\",\"name\":\"Yard\",\"latitude\":\"51.5119\",\"longitude\":\"-0.1278\",\"radius_m\":\"100\",\"duration_seconds\":600}");

        // The activity log types are gathered so both answers can be looked for.
        List<ActivityLog.ActivityType> types = new ArrayList<>();
        for (ActivityLog log : Smart24.getDatabase().getActivityLog()) {
            types.add(log.getType());
        }
        // The Depot poll was answered as inside.
        assertTrue(types.contains(ActivityLog.ActivityType.SL_ACKEDINSIDE));
        // The Yard poll was answered as outside.
        assertTrue(types.contains(ActivityLog.ActivityType.SL_ACKEDOUTSIDE));
        // Both zones are kept, whichever way they were answered.
        assertEquals(2, Smart24.getDatabase().getAllGeofences().size());

        // the inside poll also queues a geofence report; a deleted poll leaves the stored zones
        assertTrue(Smart24.getDatabase().getPendingSyncPayload().toString().contains("poll_geofence"));
        // Deletes the inside poll, 7.
        push("poll_delete", "{\"poll_id\":\"7\"}");
        // Only one zone is left.
        assertEquals(1, Smart24.getDatabase().getAllGeofences().size());
        // The zone left is not poll 7, so the right one was removed.
        assertFalse(Smart24.getDatabase().getAllGeofences().get(0).pollId.equals("7"));
    }
}
