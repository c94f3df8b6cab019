package com.calsatra.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.l_2;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.b0;
import com.mapbox.mapboxsdk.maps.e0;
import com.mapbox.mapboxsdk.maps.o_2;
import com.mapbox.mapboxsdk.maps.t;
import com.mapbox.mapboxsdk.t.a.k_2;
import com.calsatra.push.MapLayers;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;
import com.calsatra.push.TypefaceLoader;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.AnalyticsEvent;
import com.calsatra.push.inspection.EventRequest;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.inspection.ItemType;
import com.calsatra.push.inspection.MapOption;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;

import d.a.a.f_2;
import d.h.a.a.d.h_2;
import d.h.a.a.d.i_2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public final class MapController extends BaseActivity implements t, d.h.a.a.e.a, d.h.a.a.d.d_2<i_2> {
    public static final ActionFilters filters = new ActionFilters();
    private d.h.a.a.e.b_2 permissionsManager;
    private d.h.a.a.d.c_2 locationEngine;
    private ProgressBar loadingProgress;
    private MapView mapView;
    private o_2 mapboxMap;
    private h_2 locationRequest = new h_2.b_2(3600L)
            .i(0)
            .h(2 * 3600L)
            .f();
    private BroadcastReceiver receiver;
    private c.p.a.a localBroadcastManager;
    private TextView locationText;
    private k_2 geofenceManager;
    private LatLng lastLatLng;
    private double zoomLevel;
    private final String logTag = MapController.class.getName();
    private f_2 layerDialog;
    private LinearLayout bottomView;

    private void loadMapStyle() {
        if (mapboxMap != null) {
            mapboxMap.k0(Companion.getSharedPreferenceManager().getStringValue("map_style", MapLayers.STREETS.getStyleUrl()), style -> initMapPlugins(MapController.this, style));
        }
    }

    private static void initMapPlugins(MapController this$0, b0 style) {
        new com.mapbox.mapboxsdk.t.b.a(this$0.mapView, this$0.mapboxMap, style).f();
    }

    // Required to activate the Location Component:
    private void enableLocationComponent(b0 loadedMapStyle) {
        // Check if permissions are enabled and if not request
        if (d.h.a.a.e.b_2.b(this)) {
            com.mapbox.mapboxsdk.location.o_2 options = com.mapbox.mapboxsdk.location.o_2.C(this)
                    .G(true)
                    .q();
            // Get an instance of the component
            com.mapbox.mapboxsdk.location.k_2 locationComponent = mapboxMap.u();

            // Activate with a built LocationComponentActivationOptions object
            locationComponent.q(l_2.a(this, loadedMapStyle).c(locationEngine).b(options).a());

            // Enable to make component visible
            locationComponent.O(true);

            // Set the component's camera mode
            locationComponent.J(24);
            com.calsatra.push.R(18);

        } else {
            // Missing permission is requested here. The answer arrives through
            // onRequestPermissionsResult and then i(). Until this line runs, permissionsManager
            // stays null.
            permissionsManager = new d.h.a.a.e.b_2(this);
            permissionsManager.g(this);
        }
    }

    private void configureUiSettings() {
        e0 uiSettings = mapboxMap.D();

        uiSettings.k0(Gravity.BOTTOM | GravityCompat.END);
        uiSettings.D0(Gravity.BOTTOM | GravityCompat.START);
        uiSettings.o0(true);
        uiSettings.C0(true);
    }

    private static void setupGeofences(MapController this$0, b0 style) {
        // geofenceManager is created before the polygon task starts, so onPostExecute normally
        // finds it non-null.
        this$0.geofenceManager = new k_2(this$0.mapView, this$0.mapboxMap, style);
        this$0.enableLocationComponent(style);
        List<PollGeofence> geofences = Smart24.getGeofenceHelper().getPollGeofences();
        if (!geofences.isEmpty())
            this$0.new GeofencePolygonTask(geofences).execute();
    }

    private static void reEnableLocation(MapController this$0, b0 style) {
        this$0.enableLocationComponent(style);
    }

    /**
     * Returns a 45-sided polygon approximating a circle of `radius` metres around `center`, with
     * one vertex every 360 / 45 = 8 degrees of bearing, starting due north. The first vertex is
     * not repeated at the end.
     */
    private ArrayList<LatLng> buildCirclePoints(LatLng center, double radius) {
        final int sides = (int) Math.floor(45);
        // angular distance on a sphere with the earth's mean radius in metres
        final double distanceRadians = radius / 6.371E06;
        final double centerLatitudeRadians = center.c() * Math.PI / 180;
        final double centerLongitudeRadians = center.d() * Math.PI / 180;
        final ArrayList<LatLng> polygonPathPoints = new ArrayList<>();

        double loopSteps = 360 / (double) sides;

        for (int i = 0; i < sides; i++) {
            // This is the destination-point formula on a sphere: from the centre, it travels
            // distanceRadians along bearing loopSteps * i.
            double polygonPointLatitudeRadians = Math.asin(sin(centerLatitudeRadians) * cos(distanceRadians)
                    + cos(centerLatitudeRadians) * sin(distanceRadians) * cos(loopSteps * i * Math.PI / 180));
            double polygonPointLongitudeRadians = centerLongitudeRadians
                    + atan2(sin(loopSteps * i * Math.PI / 180) * sin(distanceRadians) * cos(centerLatitudeRadians),
                    cos(distanceRadians) - sin(centerLatitudeRadians) * sin(polygonPointLatitudeRadians));

            // Vertices are converted back to degrees. Longitude is not wrapped, so a circle
            // crossing ±180° yields values outside that range.
            polygonPathPoints.add(new LatLng(polygonPointLatitudeRadians * 180 / Math.PI, polygonPointLongitudeRadians * 180 / Math.PI));
        }

        return polygonPathPoints;
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();

        // Intents without an action are ignored. Only the three actions in ActionFilters are
        // handled.
        if (action == null)
            return;

        switch (action) {
            case "location_change":
                updateLocationText();
                break;
            case "geofence_update":
                // Every entry geofenceManager holds is run through h() before the fence list is
                // re-read and handed to a new GeofencePolygonTask. When the list is empty, nothing
                // new is drawn.
                int count = (geofenceManager.k()).r();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        long fenceId = geofenceManager.k().n(i);
                        geofenceManager.h((com.mapbox.mapboxsdk.t.a.a) geofenceManager.k().i(fenceId));
                    }
                }
                List<PollGeofence> geofences = Smart24.getGeofenceHelper().getPollGeofences();
                if (geofences.size() > 0)
                    new GeofencePolygonTask(geofences).execute();
                break;
            case "apply_theme":
                applyEmergencyTheme();
                break;
        }
    }

    private void moveCameraToLocation(Location location) {
        if (mapboxMap != null) {
            mapboxMap.h(
                    com.mapbox.mapboxsdk.camera.b_2.f(
                            new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel
                    )
            );
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.mapbox_app_bar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.map);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.a actionBar = getSupportActionBar();
        actionBar.x(true);
        actionBar.t(true);
    }

    private void updateLocationText() {
        // If there is no location yet, the previous text is left unchanged.
        Location lastLocation = LocationHandler.lastLocation;
        if (lastLocation != null) {
            String placeName = AppUtils2.getNearestPlaceName(lastLocation);
            String coordinate = AppUtils2.formatCoordinates(lastLocation);
            locationText.setText(MessageFormat.format("{0} \n {1}", placeName, coordinate));
        }
    }

    private void showLayerPicker() {
        // The list index decides the stored style. 1 is outdoors, 2 is light, 3 is satellite, 4 is
        // satellite-streets, and 0 or anything else falls back to streets. This order must match
        // R.array.array_mapbox_layers.
        layerDialog = new f_2.d_2(this)
                .y(R.string.map_layer)
                .i(R.array.array_mapbox_layers)
                .m(ContextCompat.getColor(this, R.color.colorNormal))
                .A(TypefaceLoader.getBoldTypeface(), TypefaceLoader.getRegularTypeface())
                .k((dialog, view, which, text) -> {
                    EventRequest event;
                    switch (which) {
                        case 1:
                            // The choice is saved first so loadMapStyle and onMapReady restore it
                            // next time. The live map is restored only when mapboxMap already
                            // exists.
                            Companion.getSharedPreferenceManager().putString("map_style", MapLayers.OUTDOORS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.i0(new b0.b_2()
                                        .f(MapLayers.OUTDOORS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Outdoor);
                            break;
                        case 2:
                            Companion.getSharedPreferenceManager().putString("map_style", MapLayers.LIGHT.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.i0(new b0.b_2()
                                        .f(MapLayers.LIGHT.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Light);
                            break;
                        case 3:
                            Companion.getSharedPreferenceManager().putString("map_style", MapLayers.SATELLITE.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.i0(new b0.b_2()
                                        .f(MapLayers.SATELLITE.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Satellite);
                            break;
                        case 4:
                            Companion.getSharedPreferenceManager().putString("map_style", MapLayers.SATELLITESTREETS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.i0(new b0.b_2()
                                        .f(MapLayers.SATELLITESTREETS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.SatelliteStreets);
                            break;
                        default:
                            Companion.getSharedPreferenceManager().putString("map_style", MapLayers.STREETS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.i0(new b0.b_2()
                                        .f(MapLayers.STREETS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Streets);
                            break;
                    }
                    // Exactly one UpdateMapLayer event is sent per pick, since every branch
                    // assigns event.
                    event.send();
                })
                .x(getString(R.string.cancel))
                .t((dialog, action) -> {
                    EventRequest event = new EventRequest(AnalyticsEvent.ViewedMapLayers);
                    event.send();
                })
                .u(ContextCompat.getColor(this, R.color.colorGray))
                .a();
        // The dialog cannot be dismissed by back or an outside tap, so it closes only through a
        // list pick or the cancel button.
        layerDialog.setCancelable(false);
        layerDialog.setCanceledOnTouchOutside(false);
        layerDialog.show();
    }

    @Override
    public void a(i_2 result) {
        // Location updates are applied only while fine-location permission is granted at the time
        // of delivery.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = result.f();
            if (lastLocation != null) {
                moveCameraToLocation(lastLocation);

                // lastLatLng is filled only once, from LocationHandler.lastLocation rather than
                // from result. Later fixes move the camera but do not change it.
                if (lastLatLng == null)
                    lastLatLng = new LatLng(LocationHandler.lastLocation.getLatitude(), LocationHandler.lastLocation.getLongitude());
            }

            if (mapboxMap != null && result.f() != null) {
                mapboxMap.u().v(result.f());
            }
        }
    }

    @Override
    public void b(Exception exception) {
        AppUtils2.logDebug(logTag, exception.getMessage());
    }

    @Override
    public void e(o_2 map) {
        loadingProgress.setVisibility(View.GONE);

        NotificationHelper.Companion.showHighAccuracyDialog(this);

        mapboxMap = map;

        configureUiSettings();

        // lastLatLng is still null on a first open unless a location fix has already arrived.
        CameraPosition cameraPosition = new CameraPosition.b_2()
                .d(lastLatLng)
                .f(zoomLevel)
                .e(0.0)
                .b();
        mapboxMap.J(com.mapbox.mapboxsdk.camera.b_2.b(cameraPosition));

        if (!Smart24.isPushEnabled()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

        // The bottom offset for both map widgets is the same. For example, dpToPx(60) = 120 at
        // density 2 gives i = 140.
        int i = AppUtils2.dpToPx(60) + 20;
        if (mapboxMap != null) {
            e0 uiSettings = mapboxMap.D();
            if (uiSettings != null) {
                uiSettings.E0(20, 0, 0, i);
            }
        }
        if (mapboxMap != null) {
            e0 uiSettings = mapboxMap.D();
            if (uiSettings != null) {
                uiSettings.l0(0, 0, 20, i);
            }
        }
        if (mapboxMap != null) {
            e0 uiSettings = mapboxMap.D();
            if (uiSettings != null) {
                uiSettings.n0(ContextCompat.getColor(this, R.color.colorText));
            }
        }
        loadMapStyle();

        // The saved style is honoured only while the map-layers flag is on. Otherwise streets is
        // always used. Geofences and the location component are set up only once this style has
        // loaded.
        boolean mapLayersEnabled = FeatureFlags.INSTANCE.isMapLayersEnabled();
        String styleUrl;
        if (mapLayersEnabled) {
            styleUrl = Companion.getSharedPreferenceManager().getStringValue("map_style", MapLayers.STREETS.getStyleUrl());
        } else {
            styleUrl = MapLayers.STREETS.getStyleUrl();
        }
        mapboxMap.k0(styleUrl, style -> setupGeofences(MapController.this, style));
    }

    @Override
    public void i(boolean granted) {
        // Once permission is granted, location is re-enabled on the current style. Denial closes
        // the map screen.
        if (granted) {
            mapboxMap.C(style -> reEnableLocation(MapController.this, style));
        } else {
            Toast.makeText(this, R.string.user_location_permission_not_granted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void n(List<String> permissionsToExplain) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapbox);
        setupToolbar();


        bottomView = findViewById(R.id.mapBoxBottomView);
        locationText = findViewById(R.id.locationTextView);
        loadingProgress = findViewById(R.id.loadingProgressBar);

        zoomLevel = Companion.getSharedPreferenceManager().getDouble("zoom", 16.0);

        mapView = findViewById(R.id.mapboxMapView);
        mapView.B(savedInstanceState);
        mapView.r(this);

        localBroadcastManager = c.p.a.a.b(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MapController.this.handleBroadcast(intent);
            }
        };

        updateLocationText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (FeatureFlags.INSTANCE.isMapLayersEnabled()) {
            MenuInflater mif = getMenuInflater();
            mif.inflate(R.menu.menu_map, menu);
        }
        // Return true to display menu
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.C();

        if (locationEngine != null) {
            locationEngine.e(this);
        }

        if (layerDialog != null) {
            layerDialog.dismiss();
            layerDialog = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.D();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_mapLayer:
                handled = true;
                showLayerPicker();
                break;
        }
        // Items other than action_mapLayer report false.
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.E();

        if (mapboxMap != null) {
            // The current zoom is saved so onCreate can restore it, with 16.0 used when nothing is
            // stored.
            Companion.getSharedPreferenceManager().putDouble("zoom", mapboxMap.q().zoom);
        }
        localBroadcastManager.e(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // This forwards to permissionsManager, which exists only after enableLocationComponent
        // found permissions missing.
        permissionsManager.f(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The text is refreshed before the receiver is registered, so a location change broadcast
        // while paused is still reflected.
        updateLocationText();
        // This registration is paired with the unregister in onPause. Registering again without
        // onPause in between would add a second registration.
        localBroadcastManager.c(receiver, ActionFilters.getFilter(filters));
        applyEmergencyTheme();
        super.onResume();

        NotificationHelper.Companion.showHighAccuracyDialog(this);
        mapView.F();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.G(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.H();

        if (locationEngine != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationEngine.d(locationRequest, this, getMainLooper());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationEngine != null) {
            locationEngine.e(this);
        }
        mapView.I();
    }

    public static final class ActionFilters {
        private ActionFilters() {
        }

        public static IntentFilter getFilter(ActionFilters actionFilters) { return actionFilters.createFilter(); }

        /**
         * These action names must match the cases in handleBroadcast. An action added here but not
         * there is received and silently dropped.
         */
        private IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("location_change");
            filter.addAction("geofence_update");
            filter.addAction("apply_theme");
            return filter;
        }
    }

    private final class GeofencePolygonTask extends AsyncTask<Void, Void, ArrayList<ArrayList<LatLng>>> {
        private List<? extends PollGeofence> geofences;

        public GeofencePolygonTask(List<? extends PollGeofence> list) {
            super();
            geofences = list;
        }

        @Override
        protected ArrayList<ArrayList<LatLng>> doInBackground(Void... voids) {
            ArrayList<ArrayList<LatLng>> polygons = new ArrayList<>();
            int length = geofences.size() - 1;
            if (length >= 0) {
                int i = 0;
                while (true) {
                    int index = i;
                    i++;
                    polygons.add(buildCirclePoints(new LatLng(geofences.get(index).latitude, geofences.get(index).longitude), geofences.get(index).radius));
                    if (i > length) {
                        return polygons;
                    }
                }
            } else {
                return polygons;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<LatLng>> polygon) {
            super.onPostExecute(polygon);

            int length = polygon.size();
            if (length > 0) {
                int i = 0;
                while (true) {
                    int index = i;
                    i++;

                    // Each circle is passed as a single outer ring with no holes.
                    List<List<LatLng>> polygonList = new ArrayList<>();
                    polygonList.add(polygon.get(index));

                    com.mapbox.mapboxsdk.t.a.l_2 polygonOptions = new com.mapbox.mapboxsdk.t.a.l_2();
                    polygonOptions.f(polygonList);
                    polygonOptions.c("#FF0000");
                    polygonOptions.e("#FF0000");
                    polygonOptions.d(.3f);
                    // Polygons are dropped if no geofenceManager exists when the task finishes.
                    if (MapController.this.geofenceManager != null) {
                        k_2 manager = MapController.this.geofenceManager;
                        manager.g(polygonOptions);
                    }

                    if (i >= length)
                        return;
                }
            }
        }
    }
}
