/*
 * Shows one recorded trip on a map: a route line drawn from waypoints, start and end markers, and
 * a colored circle for each recognised driving event, with per-type counts written into five
 * circular badges. onCreate picks a layout by comparing screen width with a density-based
 * threshold, reads the trip JSON from the intent extras and asks for the map asynchronously. Once
 * the style has loaded, setupMap builds the annotation managers and starts RouteDrawTask, which
 * parses waypoints on a background thread and draws everything on the main thread. eventItems is
 * filled while drawing and read by the circle click listener to build a popup. A local broadcast
 * receiver, registered in onResume and unregistered in onPause, reapplies the emergency theme when
 * an "apply_theme" action arrives.
 */
package com.calsatra.push.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager;
import com.mapbox.mapboxsdk.plugins.annotation.CircleOptions;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calsatra.push.CircularTextView;
import com.calsatra.push.R;
import com.calsatra.push.TripEvent;
import com.calsatra.push.MapStyle;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TripController extends BaseActivity {

    /**
     * Single shared factory for the receiver's IntentFilter; its buildFilter is private but
     * reachable here because the class is nested.
     */
    public static final ThemeIntentFactory companion;
    /**
     * Used as the log tag when waypoint parsing fails in RouteDrawTask.
     */
    private static final String TAG;

    static {
        companion = new ThemeIntentFactory();
        String simpleName = TripController.class.getSimpleName();
        TAG = simpleName;
    }

    private CircularTextView speedingView;
    private CircularTextView phoneUseView;
    private CircularTextView accelerationView;
    private CircularTextView hardTurnView;
    private CircularTextView hardBrakeView;
    private MapboxMap mapboxMap;
    private MapView mapView;
    private CircleManager circleManager;
    private LineManager lineManager;
    private MarkerViewManager annotationManager;
    private MarkerView viewAnnotation;
    /**
     * Popup text for each circle, only appended to in RouteDrawTask.onPostExecute, in the same
     * order as the circles are created.
     */
    private final ArrayList<TripEvent> eventItems = new ArrayList<>();
    /**
     * Both arrays stay null when there are no extras; waypoints are parsed first, so a malformed
     * waypoint string leaves both null.
     */
    private JSONArray tripEvents;
    private JSONArray wayPoints;
    private String startTime;
    private String endTime;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver themeReceiver;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; it stays null
     * if building it throws, and then the camera is not moved.
     */
    private LatLngBounds bounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int layoutId;
        int minWidth;
        String tripEventsString;
        String tripWayPointsString;
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int densityDpi = displayMetrics.densityDpi;
        // Screen width in pixels above which the full layout is used
        if (densityDpi >= 640) {
            // Each threshold equals the bucket's lower dpi bound times 3.375, e.g. 320 × 3.375 =
            // 1080 and 480 × 3.375 = 1620.
            minWidth = 2160;
        }
        else if (densityDpi >= 480) {
            minWidth = 1620;
        }
        else if (densityDpi >= 320) {
            minWidth = 1080;
        }
        else if (densityDpi >= 240) {
            minWidth = 810;
        }
        else if (densityDpi >= 213) {
            minWidth = 719;
        }
        else if (densityDpi >= 160) {
            minWidth = 540;
        }
        else{
            minWidth = 405;
        }
        // The comparison is strict: a 1080 px wide screen at 320 dpi equals its threshold and gets
        // the small-screen layout, as does 1440 px at 480 dpi (threshold 1620).
        if (screenWidth > minWidth){
            layoutId = R.layout.activity_trip;
        }
        else{
            layoutId = R.layout.activity_trip_smallscreen;
        }
        setContentView(layoutId);
        // Sent on every onCreate, so recreating the activity, for example after a configuration
        // change, sends it again.
        new EventRequest(AnalyticsEvent.ViewedTrip, null, null, 6, null).send();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created here but only registered in onResume, so theme broadcasts are handled only while
        // the activity is in the foreground.
        this.themeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // Must run after setContentView because it looks up views; both layouts therefore need all
        // five badge ids.
        bindCircleViews();
        Bundle extras = getIntent().getExtras();
        // With no extras the toolbar is never set up and wayPoints and tripEvents stay null, so
        // RouteDrawTask returns an empty list and nothing is drawn.
        if (extras != null){
            this.startTime = extras.getString("start_time");
            this.endTime = extras.getString("end_time");
            tripEventsString = extras.getString("events");
            // The position is only used in the toolbar title.
            setupToolbar(extras.getInt("position"));
            tripWayPointsString = extras.getString("way_points");
            try {
                this.wayPoints = new JSONArray(tripWayPointsString);
                this.tripEvents = new JSONArray(tripEventsString);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The MapView has to receive onCreate before getMapAsync; setupMap then runs once the map
        // is ready.
        this.mapView = (MapView) findViewById(R.id.mbMapView);
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
        if (mapView != null) {
            mapView.getMapAsync(mapboxMap -> setupMap(mapboxMap));
        }
    }

    /**
     * Builds a title such as "Trip 7" from the string resource and the position. The position is
     * passed as a String so MessageFormat does not apply locale number grouping, which would turn
     * 1234 into "1,234".
     */
    private final void setupToolbar(int position) {
        Object[] values = new Object[]{getString(R.string.trip), String.valueOf(position)};
        String message = MessageFormat.format("{0} {1}", values);

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_app_bar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(message);
        setSupportActionBar(toolbar);
        // Enables the up arrow on the toolbar just installed as the action bar.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The marker manager is destroyed before the MapView it was built on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.annotationManager != null) {
            MarkerViewManager manager = this.annotationManager;
            manager.onDestroy();
        }
        if (this.mapView != null) {
            MapView mapView = this.mapView;
            mapView.onDestroy();
        }
    }

    /**
     * The MapView needs its host to forward each lifecycle call; this and the following overrides
     * do that.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapView mapView = this.mapView;
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        MapView mapView = this.mapView;
        mapView.onPause();
        LocalBroadcastManager broadcastManager = this.localBroadcastManager;
        BroadcastReceiver broadcastReceiver = this.themeReceiver;
        // Pairs with the registration in onResume so the receiver is never left registered while
        // paused.
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager broadcastManager = this.localBroadcastManager;
        BroadcastReceiver broadcastReceiver = this.themeReceiver;
        broadcastManager.registerReceiver(broadcastReceiver, companion.buildFilter());
        // Applied on every resume because theme broadcasts sent while paused are not received.
        applyEmergencyTheme();
        super.onResume();
        MapView mapView = this.mapView;
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MapView mapView = this.mapView;
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MapView mapView = this.mapView;
        mapView.onStop();
    }

    /**
     * Gives each badge its own fill and a white one-pixel border; its count text is only set later
     * in onPostExecute, and only when the trip has events.
     */
    private final void bindCircleViews() {
        this.phoneUseView = (CircularTextView) findViewById(R.id.ctvPhoneUse);
        this.phoneUseView.setSolidColor("#267F4F");
        this.phoneUseView.setStrokeColor("#FFFFFF");
        this.phoneUseView.setStrokeWidth(1);
        this.hardBrakeView = (CircularTextView) findViewById(R.id.ctvHardBrake);
        this.hardBrakeView.setSolidColor("#1F4A8C");
        this.hardBrakeView.setStrokeColor("#FFFFFF");
        this.hardBrakeView.setStrokeWidth(1);
        this.accelerationView = (CircularTextView) findViewById(R.id.ctvAcceleration);
        this.accelerationView.setSolidColor("#F25E2A");
        this.accelerationView.setStrokeColor("#FFFFFF");
        this.accelerationView.setStrokeWidth(1);
        this.speedingView = (CircularTextView) findViewById(R.id.ctvSpeeding);
        this.speedingView.setSolidColor("#F2B911");
        this.speedingView.setStrokeColor("#FFFFFF");
        this.speedingView.setStrokeWidth(1);
        this.hardTurnView = (CircularTextView) findViewById(R.id.ctvHardTurn);
        this.hardTurnView.setSolidColor("#30BECC");
        this.hardTurnView.setStrokeColor("#FFFFFF");
        this.hardTurnView.setStrokeWidth(1);
    }

    /**
     * The annotation managers and the localization plugin need the loaded Style, so they are
     * created inside the setStyle callback. RouteDrawTask starts only after lineManager and
     * circleManager exist, because onPostExecute uses both.
     */
    private final void setupMap(MapboxMap map) {
        this.mapboxMap = map;
        map.setStyle(MapStyle.DARK.getStyleUrl(), style -> {
            mapboxMap = map;
            configureUiSettings();
            // Created before the click listener can fire, since the listener adds popups through
            // it.
            annotationManager = new MarkerViewManager(mapView, map);
            LocalizationPlugin mapPlugin = new LocalizationPlugin(mapView, mapboxMap, style);
            mapPlugin.matchMapLanguageWithDeviceDefault();
            lineManager = new LineManager(mapView, mapboxMap, style);
            circleManager = new CircleManager(mapView, mapboxMap, style);
            CircleManager circles = circleManager;
            // Circle ids follow the order in which eventItems were added
            circles.addClickListener(circle -> {
                ArrayList<TripEvent> items = eventItems;
                // The value of getId() is parsed as an integer and used as an index into eventItems.
                // Index 0 is the start marker, 1 the end marker, then the events in array order.
                // Adding a circle without its matching eventItems entry, or the reverse, shows the
                // wrong popup or throws IndexOutOfBoundsException.
                Integer index = Integer.valueOf(String.valueOf(circle.getId()));
                TripEvent tripEvent = items.get((int) index);
                // Popup view built fresh on each click, showing the entry's title and description.
                TextView textView = new TextView(TripController.this);
                textView.setText(tripEvent.getTitle() + " " + tripEvent.getDescription());
                textView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setPadding(20, 5, 20, 5);
                textView.setBackgroundColor(ContextCompat.getColor(TripController.this, R.color.colorWhite));
                // Removes the previous popup so only one is shown at a time.
                removeCurrentAnnotation();
                viewAnnotation = new MarkerView(circle.getLatLng(), textView);
                MarkerViewManager manager = annotationManager;
                if (manager != null) {
                    manager.addMarker(viewAnnotation);
                }
                // Returning true consumes the click.
                return true;
            });

            RouteDrawTask routeDrawTask = new RouteDrawTask();
            routeDrawTask.execute(new Void[0]);
        });
    }

    /**
     * Keeps the logo, moves the attribution to the bottom end corner in white and hides the
     * compass.
     */
    private final void configureUiSettings() {
        MapboxMap map = this.mapboxMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setLogoEnabled(true);
        uiSettings.setAttributionGravity(Gravity.BOTTOM | Gravity.END);
        uiSettings.setAttributionTintColor(Color.WHITE);
        uiSettings.setCompassEnabled(false);
    }

    /**
     * Removes the popup most recently added by the click listener; before the first click
     * viewAnnotation is null and nothing happens.
     */
    private final void removeCurrentAnnotation() {
        if (this.viewAnnotation != null) {
            MarkerViewManager manager = this.annotationManager;
            MarkerView annotation = this.viewAnnotation;
            manager.removeMarker(annotation);
        }
    }

    /**
     * A null action and every action other than "apply_theme" are ignored.
     */
    private final void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("apply_theme")) {
            applyEmergencyTheme();
        }
    }

    /**
     * Parses the waypoints off the main thread and returns them as points; onPostExecute then
     * draws the route, markers and event circles and fills the badges on the main thread.
     */
    private final class RouteDrawTask extends AsyncTask<Void, Void, List<? extends LatLng>> {

        @Override
        protected List<? extends LatLng> doInBackground(Void... voidArr) {
            ArrayList<LatLng> points = new ArrayList<>();

            try {
                // If wayPoints is null, calling length() throws, the catch below logs it, and an
                // empty list is returned.
                JSONArray waypointArray = wayPoints;
                int length = waypointArray.length();
                // The guard keeps the do-while from reading index 0 of an empty array.
                if (length > 0) {
                    int index = 0;
                    do {
                        int next = index + 1;
                        // Each waypoint is stored as [longitude, latitude]
                        double latitude = wayPoints.getJSONArray(index).getDouble(1);
                        double longitude = wayPoints.getJSONArray(index).getDouble(0);
                        points.add(new LatLng(latitude, longitude));
                        index = next;
                    } while (index < length);
                }
                // Bounds enclose every parsed point. A malformed waypoint part-way through stops
                // the loop: the points read so far are still returned, but bounds is not set, so
                // the partial route is drawn and the camera stays put.
                bounds = new LatLngBounds.Builder().includes(points).build();
            } catch (Exception e) {
                AppUtils2.logDebug(TAG, "Exception Loading GeoJSON: " + e);
            }
            // An empty list tells onPostExecute to draw nothing.
            return points;
        }

        @Override
        protected void onPostExecute(List<? extends LatLng> list) {
            super.onPostExecute(list);
            // With no points nothing is drawn, the badges keep their layout text and the camera
            // does not move.
            if (!list.isEmpty()) {
                LineOptions lineOptions = new LineOptions().withLatLngs((List<LatLng>) list).withLineColor("#808080").withLineWidth(4.0f);
                lineManager.create(lineOptions);
                try {
                    // Start marker comes from the first waypoint and end marker from the last; a
                    // one-point trip puts both at the same place. Each is followed right away by
                    // its eventItems entry, giving them indexes 0 and 1.
                    CircleOptions startCircle = new CircleOptions()
                            .withLatLng(new LatLng(wayPoints.getJSONArray(0).getDouble(1),
                                    wayPoints.getJSONArray(0).getDouble(0)))
                            .withCircleRadius(7.0f)
                            .withCircleColor("#C0C0C0");
                    circleManager.create(startCircle);
                    AppUtils.Helper helper = AppUtils.helper;
                    String startText = helper.formatDate(startTime);
                    String startLabel = getString(R.string.start_time);
                    eventItems.add(new TripEvent(startText, startLabel));
                    CircleOptions endCircle = new CircleOptions()
                            .withLatLng(new LatLng(wayPoints.getJSONArray(wayPoints.length() - 1).getDouble(1),
                                    wayPoints.getJSONArray(wayPoints.length() - 1).getDouble(0)))
                            .withCircleRadius(7.0f)
                            .withCircleColor("#C0C0C0");
                    circleManager.create(endCircle);
                    String endText = helper.formatDate(endTime);
                    String endLabel = getString(R.string.end_time);
                    eventItems.add(new TripEvent(endText, endLabel));
                    // Badge counts are written only when there is at least one event.
                    JSONArray events = tripEvents;
                    if (events != null && events.length() > 0) {
                        int length = tripEvents.length();
                        int accelerationCount = 0;
                        int speedingCount = 0;
                        int hardBrakeCount = 0;
                        int hardTurnCount = 0;
                        int phoneUseCount = 0;
                        // Each event has its own try, so a malformed event is skipped without
                        // stopping the rest. Type, coordinates and times are all read before the
                        // circle is created, so a failed read adds neither a circle nor an entry,
                        // and the two lists stay in step.
                        for (int index = 0; index < length; index++) {
                            try {
                                JSONObject jsonObject = tripEvents.getJSONObject(index);
                                String eventType = jsonObject.getString("event_type");
                                double latitude = jsonObject.getDouble("event_latitude");
                                double longitude = jsonObject.getDouble("event_longitude");
                                LatLng location = new LatLng(latitude, longitude);
                                if (eventType != null) {
                                    switch (eventType) {
                                        // Each known type raises its own count, draws a circle in
                                        // its own color and adds an entry with the formatted start
                                        // time.
                                        case "AGGRESSIVE_ACCELERATION": {
                                            accelerationCount++;
                                            String startTimeString = jsonObject.getString("event_start_time");
                                            CircleOptions circleOptions = new CircleOptions()
                                                    .withLatLng(location)
                                                    .withCircleRadius(7.0f)
                                                    .withCircleColor("#DF673B");
                                            circleManager.create(circleOptions);
                                            String text = getString(R.string.time) + helper.formatDate(startTimeString);
                                            String label = getString(R.string.rapid_acceleration);
                                            eventItems.add(new TripEvent(text, label));
                                            break;
                                        }
                                        case "SPEEDING": {
                                            speedingCount++;
                                            String startTimeString = jsonObject.getString("event_start_time");
                                            CircleOptions circleOptions = new CircleOptions()
                                                    .withLatLng(location)
                                                    .withCircleRadius(7.0f)
                                                    .withCircleColor("#E8BB43");
                                            circleManager.create(circleOptions);
                                            String text = getString(R.string.time) + helper.formatDate(startTimeString);
                                            String label = getString(R.string.speeding);
                                            eventItems.add(new TripEvent(text, label));
                                            break;
                                        }
                                        case "HARD_BRAKE": {
                                            hardBrakeCount++;
                                            String startTimeString = jsonObject.getString("event_start_time");
                                            CircleOptions circleOptions = new CircleOptions()
                                                    .withLatLng(location)
                                                    .withCircleRadius(7.0f)
                                                    .withCircleColor("#2B4A87");
                                            circleManager.create(circleOptions);
                                            String text = getString(R.string.time) + helper.formatDate(startTimeString);
                                            String label = getString(R.string.hard_braking);
                                            eventItems.add(new TripEvent(text, label));
                                            break;
                                        }
                                        case "PHONE_USE": {
                                            phoneUseCount++;
                                            String startTimeString = jsonObject.getString("event_start_time");
                                            // The duration is the difference between the parsed
                                            // end and start times in milliseconds. For example,
                                            // 1000000 and 1045500 give 45500 ms, integer division
                                            // gives 45, and the text ends "Duration : 45secs".
                                            long startMillis = helper.parseTimestamp(startTimeString);
                                            String endTimeString = jsonObject.getString("event_end_time");
                                            long durationMillis = helper.parseTimestamp(endTimeString) - startMillis;
                                            CircleOptions circleOptions = new CircleOptions()
                                                    .withLatLng(location)
                                                    .withCircleRadius(7.0f)
                                                    .withCircleColor("#447D53");
                                            circleManager.create(circleOptions);
                                            String timeDurationString = helper.formatDate(startTimeString)
                                                    + "\nDuration : " + durationMillis / 1000 + "secs";
                                            String label = getString(R.string.phone_use);
                                            eventItems.add(new TripEvent(timeDurationString, label));
                                            break;
                                        }
                                        case "HARD_TURN": {
                                            hardTurnCount++;
                                            String startTimeString = jsonObject.getString("event_start_time");
                                            CircleOptions circleOptions = new CircleOptions()
                                                    .withLatLng(location)
                                                    .withCircleRadius(7.0f)
                                                    .withCircleColor("#63BBC9");
                                            circleManager.create(circleOptions);
                                            String text = getString(R.string.time) + helper.formatDate(startTimeString);
                                            String label = getString(R.string.hard_turning);
                                            eventItems.add(new TripEvent(text, label));
                                            break;
                                        }
                                        // Unknown types add no circle, no entry and no count.
                                        default:
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counts reflect only events that were parsed and matched a known type.
                        phoneUseView.setText(String.valueOf(phoneUseCount));
                        hardBrakeView.setText(String.valueOf(hardBrakeCount));
                        accelerationView.setText(String.valueOf(accelerationCount));
                        speedingView.setText(String.valueOf(speedingCount));
                        hardTurnView.setText(String.valueOf(hardTurnCount));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Fits the camera to the route with 250 px of padding, animated over 1000 ms; it
                // runs even if reading the events failed, as long as bounds was built.
                MapboxMap map = mapboxMap;
                LatLngBounds latLngBounds = bounds;
                if (latLngBounds != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 250), 1000);
                }
            }
        }
    }

    /**
     * The private constructor means companion is the only instance.
     */
    public static final class ThemeIntentFactory {
        private ThemeIntentFactory() {
        }

        /**
         * Returns a new filter on each call, which happens on every onResume; it matches only
         * "apply_theme", the one action handleIntent acts on.
         */
        private final IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("apply_theme");
            return intentFilter;
        }
    }


}
