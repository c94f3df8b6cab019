/*
 * These tests feed DriveManager the SDK callbacks for one made-up drive: its start, its end with
 * estimated info, then its analysis with six events. They then open it from the home drawer
 * through the trip list into the trip map. The backend is set to the third tier before
 * registration. The map's annotation managers and popup are private, so they are read through
 * ReflectionHelpers and checked for circles, the route line, the event counters and the popup
 * shown on a tap.
 */
package com.calsatra.push;

import static com.calsatra.push.MoreScreensSupport.laidOut;
import static com.calsatra.push.MoreScreensSupport.tapDrawerEntry;
import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.TripController;
import com.calsatra.push.activity.TripListController;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.Waypoint;
import com.mapbox.mapboxsdk.plugins.annotation.Circle;
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.OnCircleClickListener;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.BackendServer;

/** A drive the SDK reported, in the trip list and on the trip map with its events. */
@RunWith(RobolectricTestRunner.class)
public class TripsJobTest {
    /**
     * Start time in epoch milliseconds; it also serves as the drive id, and every event time is
     * counted from it.
     */
    private static final long START = 1700000000000L;
    private BackendServer backend;

    @Before
    public void register() throws Exception {
        backend = ScreensSupport.startBackend();
        // trips come with collision detection, a feature of the third tier
        backend.state.tierLevel = "t3";
        registerThroughLauncher(backend, "hal@example.com");
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    /**
     * Each event starts whole minutes after START and lasts 45000 ms. For minute 6 it starts at
     * START + 360000 and ends at START + 405000, which the popup shows as 45 seconds.
     */
    private static GallevoEvent event(GallevoEventType type, int minute, double latitude) {
        GallevoEvent event = new GallevoEvent();
        event.type = type;
        event.startTime = START + minute * 60000L;
        event.endTime = event.startTime + 45000;
        event.startLocation = new GeoPoint2(latitude, -0.11);
        return event;
    }

    /**
     * Gives the estimated and the analysed info the same id and times: 15 minutes, 5400 metres and
     * three waypoints, the last at the end time.
     */
    private static <T extends DriveInfo> T drive(T info) {
        info.driveId = String.valueOf(START);
        info.driveType = GallevoDriveType.DRIVE;
        info.startTimeMillis = START;
        info.endTimeMillis = START + 900000;
        info.distanceMeters = 5400;
        info.waypoints.add(new Waypoint(new GeoPoint2(51.50, -0.12), START));
        info.waypoints.add(new Waypoint(new GeoPoint2(51.52, -0.11), START + 450000));
        info.waypoints.add(new Waypoint(new GeoPoint2(51.53, -0.10), START + 900000));
        return info;
    }

    /** The SDK tells DriveManager of a drive's start, its end, then its analysis with events. */
    private static void sdkReportsADrive() {
        DriveManager manager = DriveManager.Companion.getInstance(Smart24.getAppContext());
        manager.onDriveStarted(new DriveStartData());
        manager.onDriveEnded(drive(new EstimatedDriveInfo()));
        AnalyzedDriveInfo analyzed = drive(new AnalyzedDriveInfo());
        // Two hard brakes and one of each other kind, so the counters should read 2 for hard
        // braking and 1 for the rest.
        analyzed.events.add(event(GallevoEventType.HARD_BRAKE, 2, 51.505));
        analyzed.events.add(event(GallevoEventType.SPEEDING, 4, 51.510));
        analyzed.events.add(event(GallevoEventType.PHONE_HANDLING, 6, 51.515));
        analyzed.events.add(event(GallevoEventType.HARD_BRAKE, 8, 51.520));
        analyzed.events.add(event(GallevoEventType.AGGRESSIVE_ACCELERATION, 10, 51.522));
        analyzed.events.add(event(GallevoEventType.HARD_TURN, 12, 51.525));
        manager.onDriveAnalyzed(analyzed);
    }

    /**
     * Exactly one trip must be listed; clicking its row opens the trip map.
     */
    private TripController openTheTripFromTheDrawer() {
        HomeController home = open(HomeController.class);
        tapDrawerEntry(home, home.getString(R.string.trip_details));
        TripListController list = open(TripListController.class, nextStarted(home, TripListController.class));
        RecyclerView trips = laidOut(list.findViewById(R.id.tripRecycler));
        assertEquals(1, trips.getAdapter().getItemCount());
        trips.getChildAt(0).performClick();
        return open(TripController.class, nextStarted(list, TripController.class));
    }

    /**
     * Read by reflection because the trip screen keeps the manager private.
     */
    private static CircleManager circles(TripController trip) {
        return ReflectionHelpers.getField(trip, "circleManager");
    }

    private static String count(TripController trip, int id) {
        return ((TextView) trip.findViewById(id)).getText().toString();
    }

    @Test
    public void aReportedDriveIsListedAndOpensOnTheMapWithItsRouteAndEvents() {
        sdkReportsADrive();
        TripController trip = openTheTripFromTheDrawer();

        // the start and end, then one circle an event
        waitFor(() -> circles(trip) != null && circles(trip).getAnnotations().size() == 8);
        // One point per waypoint is expected on the route line.
        LineManager route = ReflectionHelpers.getField(trip, "lineManager");
        assertEquals(3, route.getAnnotations().valueAt(0).getLatLngs().size());
        assertEquals("2", count(trip, R.id.ctvHardBrake));
        assertEquals("1", count(trip, R.id.ctvSpeeding));
        assertEquals("1", count(trip, R.id.ctvPhoneUse));
        assertEquals("1", count(trip, R.id.ctvAcceleration));
        assertEquals("1", count(trip, R.id.ctvHardTurn));
    }

    @Test
    public void tappingACircleShowsThatEventAndOnlyOnePopupAtATime() {
        sdkReportsADrive();
        TripController trip = openTheTripFromTheDrawer();
        waitFor(() -> circles(trip) != null && circles(trip).getAnnotations().size() == 8);
        // The tap handlers registered on the circle manager, read by reflection; the first one is
        // used as a map tap.
        List<OnCircleClickListener> taps = ReflectionHelpers.callInstanceMethod(circles(trip), "getClickListeners");

        // circle 4 is the third event: the phone in use for 45 seconds
        Circle phone = circles(trip).getAnnotations().get(4);
        // The latitude matches the phone-handling event at minute 6.
        assertEquals(51.515, phone.getLatLng().getLatitude(), 1e-9);
        taps.get(0).onAnnotationClick(phone);
        MarkerView popup = ReflectionHelpers.getField(trip, "viewAnnotation");
        String shown = ((TextView) ReflectionHelpers.callInstanceMethod(popup, "getView")).getText().toString();
        // The popup text starts with the phone-use label and ends with the 45-second duration.
        assertTrue(shown, shown.startsWith(trip.getString(R.string.phone_use)) && shown.endsWith("Duration : 45secs"));

        // Circle 1 is the end marker. After tapping it, the manager's marker list must hold only
        // the new popup, which shows that the earlier one was removed.
        taps.get(0).onAnnotationClick(circles(trip).getAnnotations().get(1));
        MarkerView end = ReflectionHelpers.getField(trip, "viewAnnotation");
        String endShown = ((TextView) ReflectionHelpers.callInstanceMethod(end, "getView")).getText().toString();
        assertTrue(endShown, endShown.startsWith(trip.getString(R.string.end_time)));
        MarkerViewManager popups = ReflectionHelpers.getField(trip, "annotationManager");
        assertEquals(java.util.Collections.singletonList(end), ReflectionHelpers.getField(popups, "markers"));
    }

    @Test
    public void aDriveWithOneWaypointOpensOnTheMapWithItsStartAndEnd() {
        DriveManager manager = DriveManager.Companion.getInstance(Smart24.getAppContext());
        manager.onDriveStarted(new DriveStartData());
        EstimatedDriveInfo info = drive(new EstimatedDriveInfo());
        // Clearing indexes 1 and 2 leaves only the start waypoint, and the map is still expected
        // to draw both start and end circles.
        info.waypoints.subList(1, 3).clear();
        manager.onDriveEnded(info);
        TripController trip = openTheTripFromTheDrawer();

        waitFor(() -> circles(trip) != null && circles(trip).getAnnotations().size() == 2);
    }
}
