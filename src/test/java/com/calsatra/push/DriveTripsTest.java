/*
 * Checks how DriveManager turns the SDK's drive callbacks into stored trips, calling those
 * callbacks directly with hand-built drive data. A drive that starts and then ends with an
 * estimated report switches isDriving on and then off. A later analysis of the same drive adds its
 * events to the one stored trip, which is read back as JSON with features, geometry and drive
 * events. A drive of the INVALID type ends without storing a trip.
 */
package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.Waypoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The drives the SDK reports become the trips of the trip list (DriveManager's part).
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTripsTest {
    /**
     * Fills either kind of drive info with the same id, a 15-minute span (1700000900000 minus
     * 1700000000000 is 900000 ms), 5400 metres and two waypoints. This way the estimated and
     * analysed reports describe one drive.
     */
    private static <T extends DriveInfo> T drive(T info, GallevoDriveType type) {
        info.driveId = "1700000000000";
        info.driveType = type;
        info.startTimeMillis = 1700000000000L;
        info.endTimeMillis = 1700000900000L;
        info.distanceMeters = 5400;
        info.waypoints.add(new Waypoint(new GeoPoint2(51.50, -0.12), 1700000000000L));
        info.waypoints.add(new Waypoint(new GeoPoint2(51.53, -0.10), 1700000900000L));
        return info;
    }

    @Test
    public void anEndedDriveIsATripAndItsAnalysisAddsTheEvents() throws Exception {
        DriveManager manager = DriveManager.Companion.getInstance(Smart24.getAppContext());
        manager.onDriveStarted(new DriveStartData());
        assertTrue(DriveManager.Companion.isDriving());

        manager.onDriveEnded(drive(new EstimatedDriveInfo(), GallevoDriveType.DRIVE));
        assertFalse(DriveManager.Companion.isDriving());
        AnalyzedDriveInfo analyzed = drive(new AnalyzedDriveInfo(), GallevoDriveType.DRIVE);
        GallevoEvent phone = new GallevoEvent();
        phone.type = GallevoEventType.PHONE_HANDLING;
        phone.startTime = 1700000300000L;
        phone.endTime = 1700000330000L;
        phone.startLocation = new GeoPoint2(51.51, -0.11);
        analyzed.events.add(phone);
        // The analysis of the same drive id arrives after the end. It must enrich the existing
        // trip rather than add a second one, so the count below stays one.
        manager.onDriveAnalyzed(analyzed);

        ArrayList<String> trips = Smart24.getDatabase().getAllTripDetails();
        assertEquals(1, trips.size());
        JSONObject feature = new JSONObject(trips.get(0)).getJSONArray("features").getJSONObject(0);
        assertEquals("1700000000000", feature.getJSONObject("properties").getString("started_at"));
        assertEquals("1700000900000", feature.getJSONObject("properties").getString("finished_at"));
        // coordinates[1][0] is the second waypoint's -0.10, which is its longitude, so points are
        // stored longitude first.
        assertEquals(-0.10, feature.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(1).getDouble(0), 1e-9);
        JSONObject event = feature.getJSONArray("drive_events").getJSONObject(0);
        // The SDK's PHONE_HANDLING event is stored under the event type PHONE_USE, at its start
        // location's latitude.
        assertEquals("PHONE_USE", event.getString("event_type"));
        assertEquals(51.51, event.getDouble("event_latitude"), 1e-9);
    }

    @Test
    public void anInvalidDriveIsNotATrip() {
        DriveManager.Companion.getInstance(Smart24.getAppContext())
                .onDriveEnded(drive(new EstimatedDriveInfo(), GallevoDriveType.INVALID));

        assertTrue(Smart24.getDatabase().getAllTripDetails().isEmpty());
    }
}
