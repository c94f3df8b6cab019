/*
 * Robolectric tests of the map screen, opened from home after a device registers against a local
 * backend. Setup grants location, turns location on, fixes the last location in central London,
 * saves the streets style as the chosen one and starts the location and push services. Each test
 * sets the organisation's tier, registers, pushes geofence polls straight into the push service
 * and checks what the map draws. Zones are counted by reading the controller's fill manager
 * through reflection, and waitFor runs the main looper until the count or state matches. After
 * each test the backend stops and the screens opened through ScreensSupport are closed.
 */
package com.calsatra.push;

import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.tap;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.MapController;
import com.calsatra.push.global.LocationHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.FillManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import backend.BackendState;

/** The map, opened from home, with the searchlight zones the team pushed, the location text and the layers. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {
    /**
     * Started anew for each test in locate and stopped in stopBackend, so no poll or tracker
     * outlives a test.
     */
    private BackendServer backend;
    /**
     * Set only by registerOnTier; pushPoll reads its trackerId, so registerOnTier must run before
     * any pushPoll.
     */
    private BackendState.Tracker tracker;
    /**
     * Tests call onMessageReceived on it directly, as if the platform had delivered a message.
     */
    private FCMListenerService push;

    @Before
    public void locate() throws Exception {
        // startBackend also clears sync flags left by earlier tests and points the app's API and
        // the Mapbox base URL at this server.
        backend = ScreensSupport.startBackend();
        // Both location permissions are granted before any screen or service starts, since
        // Robolectric grants none on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // High-accuracy mode makes the system report location as switched on.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Sets the last fix to 51.5074, -0.1278, the numbers the first test expects in the
        // location text.
        ScreensSupport.locateInLondon();
        // Streets is the saved choice; the tier-one test overwrites it with satellite to show it
        // is ignored.
        AppPrefs.getInstance().putString("map_style", MapStyle.STREETS.getStyleUrl());
        // the system runs the location service the app started (Robolectric only records the start)
        Robolectric.setupService(LocationHandler.class);
        // Kept in a field so each test can deliver push messages to the same service instance.
        push = Robolectric.setupService(FCMListenerService.class);
    }

    /** Registers through the launcher, the organisation being on this tier. */
    private void registerOnTier(String tier) {
        // Written before registering, so the organisation is already on this tier when the device
        // registers.
        backend.state.tierLevel = tier;
        // Returns once the form has finished and home has been started.
        tracker = registerThroughLauncher(backend, "gus@example.com");
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    /** The team asks whether the user is inside a zone: the backend keeps the poll, and pushes it. */
    private void pushPoll(String pollId, double latitude) {
        // The backend's copy matches the pushed content field for field: longitude -0.1278, radius
        // 200 m, duration 3600 s.
        backend.state.addGeofencePoll(tracker.trackerId, pollId, "Zone " + pollId, latitude, -0.1278, 200, 3600);
        // The content is a JSON string whose coordinates and radius are quoted strings and whose
        // duration is a bare number.
        push.onMessageReceived(new RemoteMessage.Builder("smart24@fcm.googleapis.com").addData("type", "poll_geofence")
                .addData("content", "{\"poll_id\":\"" + pollId + "\",\"name\":\"Zone " + pollId + "\",\"latitude\":\""
                        + latitude + "\",\"longitude\":\"-0.1278\",\"radius_m\":\"200\",\"duration_seconds\":3600}").build());
        // Runs the work the service posted to the main thread, so the poll is handled before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int zonesDrawn(MapController map) {
        // A null manager means the map has not set up its zones yet; returning -1 then keeps any
        // waitFor loop going instead of failing.
        FillManager zones = ReflectionHelpers.getField(map, "geofenceManager");
        return zones == null ? -1 : zones.getAnnotations().size();
    }

    /**
     * Home's bt_view button must start the map; nextStarted asserts that, and its intent is passed
     * on so the map starts with the same extras.
     */
    private ActivityController<MapController> openMapFromHome() {
        HomeController home = open(HomeController.class);
        tap(home, R.id.bt_view);
        return ScreensSupport.start(MapController.class, nextStarted(home, MapController.class));
    }

    @Test
    public void theMapShowsThePollZonesTheLocationAndKeepsTheChosenLayerAndZoom() {
        // the map layers come with the third tier
        registerOnTier("t3");
        // Two polls on London's longitude, about 70 m and about 1.4 km north of the last fix.
        pushPoll("41", 51.5080);
        pushPoll("42", 51.5200);
        ActivityController<MapController> screen = openMapFromHome();
        MapController map = screen.get();

        // Both pushed zones must be drawn, which can only happen once the map and its style have
        // loaded.
        waitFor(() -> zonesDrawn(map) == 2);
        String where = ((TextView) map.findViewById(R.id.locationTextView)).getText().toString();
        // The text must carry the London fix from setup, 51.5074 and -0.1278.
        assertTrue(where, where.contains("51.5074") && where.contains("-0.1278"));

        // Returns true only if the controller handled the layers item, which exists on this tier.
        assertTrue(map.onOptionsItemSelected(((Toolbar) map.findViewById(R.id.mapbox_app_bar)).getMenu().findItem(R.id.action_mapLayer)));
        MaterialDialog layers = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is measured and laid out so that its rows exist and can be looked up
        // by position.
        layers.getRecyclerView().measure(0, 0);
        layers.getRecyclerView().layout(0, 0, 800, 1200);
        // The row at adapter position 3, which the next assertion expects to be the satellite
        // style.
        layers.getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapboxMap mapboxMap = ReflectionHelpers.getField(map, "mapboxMap");
        assertEquals(MapStyle.SATELLITE.getStyleUrl(), mapboxMap.getStyle().getUri());

        // Zoom 12 is set just before the screen is destroyed, so reopening must bring it back
        // rather than any default.
        mapboxMap.moveCamera(CameraUpdateFactory.zoomTo(12));
        // The full lifecycle runs, so whatever the controller saves on pause, stop or destroy is
        // saved.
        screen.pause().stop().destroy();
        // Started with no intent, so the zones, zoom and style can only come from what the app
        // kept.
        MapController again = ScreensSupport.start(MapController.class, null).get();
        waitFor(() -> zonesDrawn(again) == 2);
        MapboxMap reopened = ReflectionHelpers.getField(again, "mapboxMap");
        // Compared within 1e-9, so the zoom must come back as 12 to within rounding.
        assertEquals(12, reopened.getCameraPosition().zoom, 1e-9);
        assertEquals(MapStyle.SATELLITE.getStyleUrl(), reopened.getStyle().getUri());
    }

    @Test
    public void aZoneWithdrawnWhileTheMapIsOpenIsNoLongerDrawn() {
        // Tier one is enough here, as this test uses no map layers.
        registerOnTier("t1");
        pushPoll("51", 51.5080);
        pushPoll("52", 51.5200);
        pushPoll("53", 51.5300);
        MapController map = openMapFromHome().get();
        // Three pushed zones must all be drawn before one is withdrawn.
        waitFor(() -> zonesDrawn(map) == 3);

        // Withdraws poll 52 only; its content carries nothing but the poll id.
        push.onMessageReceived(new RemoteMessage.Builder("smart24@fcm.googleapis.com").addData("type", "poll_delete")
                .addData("content", "{\"poll_id\":\"52\"}").build());
        // The count falls from 3 to 2 while the screen stays open, without reopening it.
        waitFor(() -> zonesDrawn(map) == 2);
    }

    @Test
    public void aNewFixWhileTheMapIsOpenMovesItsLocationText() throws Exception {
        registerOnTier("t1");
        MapController map = openMapFromHome().get();
        // A Paris fix stamped with the current time, far from the London fix of setup.
        Location paris = new Location("fused");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        // the app is in front, as its process lifecycle would say (Robolectric leaves that to the host)
        ApplicationState.instance.applicationIsInForeground();
        // The finally block puts the shared state back to background even if delivery throws, so
        // the flag does not carry into other tests.
        try {
            // Fed straight to the location service's listener, as a new fix from the provider
            // would be.
            LocationHandler.instance.onLocationChanged(paris);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ApplicationState.instance.applicationIsInBackground();
        }

        String where = ((TextView) map.findViewById(R.id.locationTextView)).getText().toString();
        // The text must now show the Paris fix, 48.8566 and 2.3522, not London.
        assertTrue(where, where.contains("48.8566") && where.contains("2.3522"));
    }

    @Test
    public void withoutMapLayersInThePlanTheStreetsAreShownWhateverWasChosenBefore() {
        // Tier one, whose plan has no map layers.
        registerOnTier("t1");
        // Satellite is saved as the earlier choice before the map opens.
        AppPrefs.getInstance().putString("map_style", MapStyle.SATELLITE.getStyleUrl());
        MapController map = openMapFromHome().get();
        // Waits until the controller has its map and the map has a loaded style, checked in that
        // order so getStyle is never called on null.
        waitFor(() -> ReflectionHelpers.getField(map, "mapboxMap") != null
                && ((MapboxMap) ReflectionHelpers.getField(map, "mapboxMap")).getStyle() != null);

        MapboxMap mapboxMap = ReflectionHelpers.getField(map, "mapboxMap");
        // Streets is shown although satellite was saved.
        assertEquals(MapStyle.STREETS.getStyleUrl(), mapboxMap.getStyle().getUri());
        // The layers item is absent from the toolbar menu altogether.
        assertNull(((Toolbar) map.findViewById(R.id.mapbox_app_bar)).getMenu().findItem(R.id.action_mapLayer));
    }
}
