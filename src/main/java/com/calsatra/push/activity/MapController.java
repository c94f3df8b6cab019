/*
 * Shows a Mapbox map of the device's position and its stored geofences, drawn as red translucent
 * circles, with a picker for the base map style. onCreate sets up the views and asks for the map
 * asynchronously. onMapReady sets the camera and style, and the style-loaded callback adds
 * localization, the location component and the geofence fills. Location fixes from the shared
 * LocationEngine arrive in onSuccess between onStart and onStop. Local broadcasts, handled between
 * onResume and onPause, refresh the address text, redraw fences or reapply the theme, and zoom and
 * the chosen style persist in shared preferences across visits.
 */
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
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.annotation.Fill;
import com.mapbox.mapboxsdk.plugins.annotation.FillManager;
import com.mapbox.mapboxsdk.plugins.annotation.FillOptions;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.calsatra.push.MapStyle;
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

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Acts as its own map-ready, permission and location-engine callback, so map readiness, permission
 * answers and location fixes all arrive in this instance; fixes come on the main looper passed in
 * onStart.
 */
public final class MapController extends BaseActivity implements OnMapReadyCallback, PermissionsListener, LocationEngineCallback<LocationEngineResult> {
    /**
     * Single shared instance; ActionFilters has a private constructor, so this is the only object
     * that can be handed to getFilter.
     */
    public static final ActionFilters filters = new ActionFilters();
    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    private ProgressBar loadingProgress;
    private MapView mapView;
    private MapboxMap mapboxMap;
    /**
     * Asks for updates with a 3600 ms interval and lets the engine batch them for up to twice
     * that; the same request is reused each time onStart subscribes.
     */
    private LocationEngineRequest locationRequest = new LocationEngineRequest.Builder(3600L)
            .setPriority(0)
            .setMaxWaitTime(2 * 3600L)
            .build();
    private BroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView locationText;
    private FillManager geofenceManager;
    /**
     * Position of the first fix delivered to onSuccess; onMapReady uses it as the initial camera
     * target.
     */
    private LatLng lastLatLng;
    /**
     * Read once from the "zoom" preference in onCreate (default 16.0) and never updated in this
     * session, so both camera moves use that value rather than the live zoom that onPause saves.
     */
    private double zoomLevel;
    private final String logTag = MapController.class.getName();
    /**
     * Kept so onDestroy can dismiss a picker that is still open.
     */
    private MaterialDialog layerDialog;
    private LinearLayout bottomView;

    /**
     * Sets map labels to the device's default language; it needs the loaded Style, so it only runs
     * from the setStyle callback in onMapReady.
     */
    private static void initMapPlugins(MapController this$0, Style style) {
        new LocalizationPlugin(this$0.mapView, this$0.mapboxMap, style).matchMapLanguageWithDeviceDefault();
    }

    // Required to activate the Location Component:
    private void enableLocationComponent(Style loadedMapStyle) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            // With permission held, the component is bound to the same locationEngine that onStart
            // subscribes to, and it draws a pulsing puck.
            LocationComponentOptions options = LocationComponentOptions.builder(this)
                    .pulseEnabled(true)
                    .build();
            // Get an instance of the component
            LocationComponent locationComponent = mapboxMap.getLocationComponent();

            // Activate with a built LocationComponentActivationOptions object
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, loadedMapStyle).locationEngine(locationEngine).locationComponentOptions(options).build());

            // Enable to make component visible
            locationComponent.setLocationComponentEnabled(true);

            // Set the component's camera mode
            locationComponent.setCameraMode(24);
            locationComponent.setRenderMode(18);

        } else {
            // Without permission a PermissionsManager is created and asks; the answer reaches it
            // through onRequestPermissionsResult and then comes back to onPermissionResult, which
            // retries this method via reEnableLocation.
            permissionsManager = new PermissionsManager(this);
            permissionsManager.requestLocationPermissions(this);
        }
    }

    /**
     * Pins attribution to the bottom end corner and the logo to the bottom start corner, so both
     * follow layout direction; onMapReady sets their margins afterwards.
     */
    private void configureUiSettings() {
        UiSettings uiSettings = mapboxMap.getUiSettings();

        uiSettings.setAttributionGravity(Gravity.BOTTOM | GravityCompat.END);
        uiSettings.setLogoGravity(Gravity.BOTTOM | GravityCompat.START);
        uiSettings.setCompassEnabled(true);
        uiSettings.setLogoEnabled(true);
    }

    /**
     * Runs once the style has loaded. The FillManager is created first because
     * GeofencePolygonTask.onPostExecute draws nothing while geofenceManager is null; the fence
     * list is read from the database right here, and only the circle geometry is built in the
     * background.
     */
    private static void setupGeofences(MapController this$0, Style style) {
        this$0.geofenceManager = new FillManager(this$0.mapView, this$0.mapboxMap, style);
        this$0.enableLocationComponent(style);
        List<PollGeofence> geofences = Smart24.getDatabase().getAllGeofences();
        if (!geofences.isEmpty())
            this$0.new GeofencePolygonTask(geofences).execute();
    }

    /**
     * Called after a permission grant, to activate the location component on the style the map
     * currently has.
     */
    private static void reEnableLocation(MapController this$0, Style style) {
        this$0.enableLocationComponent(style);
    }

    /**
     * Approximates a circle of radius metres around center by 45 points from the spherical
     * destination formula, one every 360 / 45 = 8 degrees of bearing starting due north. Example:
     * radius 100 gives an angular distance of 100 / 6,371,000 ≈ 1.57e-5 rad. At i = 0 the bearing
     * is 0, so the latitude becomes the centre's plus about 0.0009 degrees, and atan2 gets a zero
     * first argument, leaving longitude unchanged.
     */
    private ArrayList<LatLng> buildCirclePoints(LatLng center, double radius) {
        final int sides = (int) Math.floor(45);
        // angular distance on a sphere with the earth's mean radius in metres
        final double distanceRadians = radius / 6.371E06;
        final double centerLatitudeRadians = center.getLatitude() * Math.PI / 180;
        final double centerLongitudeRadians = center.getLongitude() * Math.PI / 180;
        final ArrayList<LatLng> polygonPathPoints = new ArrayList<>();

        double loopSteps = 360 / (double) sides;

        for (int i = 0; i < sides; i++) {
            double polygonPointLatitudeRadians = Math.asin(sin(centerLatitudeRadians) * cos(distanceRadians)
                    + cos(centerLatitudeRadians) * sin(distanceRadians) * cos(loopSteps * i * Math.PI / 180));
            double polygonPointLongitudeRadians = centerLongitudeRadians
                    + atan2(sin(loopSteps * i * Math.PI / 180) * sin(distanceRadians) * cos(centerLatitudeRadians),
                    cos(distanceRadians) - sin(centerLatitudeRadians) * sin(polygonPointLatitudeRadians));

            // Both coordinates are converted back from radians to degrees before the point is
            // stored.
            polygonPathPoints.add(new LatLng(polygonPointLatitudeRadians * 180 / Math.PI, polygonPointLongitudeRadians * 180 / Math.PI));
        }

        return polygonPathPoints;
    }

    /**
     * Dispatches the three actions that ActionFilters registers; a missing or unknown action is
     * ignored.
     */
    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();

        if (action == null)
            return;

        switch (action) {
            // Only the text is refreshed, from whatever LocationHandler last stored.
            case "location_change":
                updateLocationText();
                break;
            case "geofence_update":
                // Every entry geofenceManager holds is run through delete() before the fence list is
                // re-read and handed to a new GeofencePolygonTask. When the list is empty, nothing
                // new is drawn.
                if (geofenceManager == null)
                    break;
                // Walks from the last index down, so the indices still to visit stay valid while
                // delete removes entries from the same annotation map.
                int count = (geofenceManager.getAnnotations()).size();
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        long fenceId = geofenceManager.getAnnotations().keyAt(i);
                        geofenceManager.delete((Fill) geofenceManager.getAnnotations().get(fenceId));
                    }
                }
                List<PollGeofence> geofences = Smart24.getDatabase().getAllGeofences();
                if (geofences.size() > 0)
                    new GeofencePolygonTask(geofences).execute();
                break;
            case "apply_theme":
                applyEmergencyTheme();
                break;
        }
    }

    /**
     * Animates to the fix at the zoom read in onCreate; before onMapReady has set mapboxMap, this
     * does nothing.
     */
    private void moveCameraToLocation(Location location) {
        if (mapboxMap != null) {
            mapboxMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel
                    )
            );
        }
    }

    /**
     * Uses the layout's toolbar as the action bar, titles it with the map string and shows the up
     * arrow.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.mapbox_app_bar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.map);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the nearest place name above the formatted coordinates; with no stored location the
     * previous text stays.
     */
    private void updateLocationText() {
        Location lastLocation = LocationHandler.lastLocation;
        if (lastLocation != null) {
            String placeName = AppUtils2.getNearestPlaceName(lastLocation);
            String coordinate = AppUtils2.formatCoordinates(lastLocation);
            locationText.setText(MessageFormat.format("{0} \n {1}", placeName, coordinate));
        }
    }

    /**
     * Builds the layer list. Each choice saves the style URL under "map_style" before switching,
     * so onMapReady restores it next time, and then sends one UpdateMapLayer event.
     */
    private void showLayerPicker() {
        layerDialog = new MaterialDialog.Builder(this)
                .title(R.string.map_layer)
                .items(R.array.array_mapbox_layers)
                .itemsColor(ContextCompat.getColor(this, R.color.colorNormal))
                .typeface(TypefaceLoader.getBoldTypeface(), TypefaceLoader.getRegularTypeface())
                .itemsCallback((dialog, view, which, text) -> {
                    EventRequest event;
                    // Indices map as 1 outdoors, 2 light, 3 satellite and 4 satellite with
                    // streets; index 0 and any other value fall to streets.
                    switch (which) {
                        case 1:
                            // The choice is saved first so onMapReady restores it next time. The
                            // live map is restored only when mapboxMap already exists.
                            Companion.getSharedPreferenceManager().putString("map_style", MapStyle.OUTDOORS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.setStyle(new Style.Builder()
                                        .fromUri(MapStyle.OUTDOORS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Outdoor);
                            break;
                        case 2:
                            Companion.getSharedPreferenceManager().putString("map_style", MapStyle.LIGHT.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.setStyle(new Style.Builder()
                                        .fromUri(MapStyle.LIGHT.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Light);
                            break;
                        case 3:
                            Companion.getSharedPreferenceManager().putString("map_style", MapStyle.SATELLITE.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.setStyle(new Style.Builder()
                                        .fromUri(MapStyle.SATELLITE.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Satellite);
                            break;
                        case 4:
                            Companion.getSharedPreferenceManager().putString("map_style", MapStyle.SATELLITESTREETS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.setStyle(new Style.Builder()
                                        .fromUri(MapStyle.SATELLITESTREETS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.SatelliteStreets);
                            break;
                        default:
                            Companion.getSharedPreferenceManager().putString("map_style", MapStyle.STREETS.getStyleUrl());
                            if (mapboxMap != null) {
                                mapboxMap.setStyle(new Style.Builder()
                                        .fromUri(MapStyle.STREETS.getStyleUrl()));
                            }
                            event = new EventRequest(AnalyticsEvent.UpdateMapLayer,
                                    ItemType.MapLayer,
                                    MapOption.Streets);
                            break;
                    }
                    event.send();
                })
                .positiveText(getString(R.string.cancel))
                .onPositive((dialog, action) -> {
                    EventRequest event = new EventRequest(AnalyticsEvent.ViewedMapLayers);
                    event.send();
                })
                .positiveColor(ContextCompat.getColor(this, R.color.colorGray))
                .build();
        // setCancelable(false) and setCanceledOnTouchOutside(false) keep back presses and outside
        // taps from closing the dialog.
        layerDialog.setCancelable(false);
        layerDialog.setCanceledOnTouchOutside(false);
        layerDialog.show();
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = result.getLastLocation();
            if (lastLocation != null) {
                moveCameraToLocation(lastLocation);

                // lastLatLng is filled only once, from the delivered result. Later fixes move the
                // camera but do not change it.
                if (lastLatLng == null)
                    lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }

            if (mapboxMap != null && result.getLastLocation() != null) {
                mapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        AppUtils2.logDebug(logTag, exception.getMessage());
    }

    @Override
    public void onMapReady(MapboxMap map) {
        loadingProgress.setVisibility(View.GONE);

        NotificationHelper.INSTANCE.showHighAccuracyDialog(this);

        mapboxMap = map;

        configureUiSettings();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(lastLatLng)
                .zoom(zoomLevel)
                .tilt(0.0)
                .build();
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        if (!Smart24.isPushEnabled()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

        // Bottom margin in pixels shared by logo and attribution: the pixel size of 60 dp plus 20.
        // The logo gets a 20 px start inset and the attribution a 20 px end inset.
        int i = AppUtils2.dpToPx(60) + 20;
        if (mapboxMap != null) {
            UiSettings uiSettings = mapboxMap.getUiSettings();
            if (uiSettings != null) {
                uiSettings.setLogoMargins(20, 0, 0, i);
            }
        }
        if (mapboxMap != null) {
            UiSettings uiSettings = mapboxMap.getUiSettings();
            if (uiSettings != null) {
                uiSettings.setAttributionMargins(0, 0, 20, i);
            }
        }
        if (mapboxMap != null) {
            UiSettings uiSettings = mapboxMap.getUiSettings();
            if (uiSettings != null) {
                uiSettings.setAttributionTintColor(ContextCompat.getColor(this, R.color.colorText));
            }
        }
        // The saved style is honoured only while the map-layers flag is on; otherwise streets is
        // forced, matching onCreateOptionsMenu, which hides the layer menu under the same flag.
        boolean mapLayersEnabled = FeatureFlags.INSTANCE.isMapLayersEnabled();
        String styleUrl;
        if (mapLayersEnabled) {
            styleUrl = Companion.getSharedPreferenceManager().getStringValue("map_style", MapStyle.STREETS.getStyleUrl());
        } else {
            styleUrl = MapStyle.STREETS.getStyleUrl();
        }
        // Plugins and geofences need the loaded Style, so they run in this callback, localization
        // first.
        mapboxMap.setStyle(styleUrl, style -> {
            initMapPlugins(MapController.this, style);
            setupGeofences(MapController.this, style);
        });
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            mapboxMap.getStyle(style -> reEnableLocation(MapController.this, style));
        } else {
            Toast.makeText(this, R.string.user_location_permission_not_granted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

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
        // The MapView needs each activity lifecycle call; this one and the forwards in the other
        // lifecycle methods keep it in step.
        mapView.onCreate(savedInstanceState);
        // The same engine feeds onSuccess, through the onStart subscription, and the location
        // component.
        locationEngine = LocationEngineProvider.getBestLocationEngine(this);
        mapView.getMapAsync(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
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
        mapView.onDestroy();

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(this);
        }

        if (layerDialog != null) {
            layerDialog.dismiss();
            layerDialog = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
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
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        if (mapboxMap != null) {
            Companion.getSharedPreferenceManager().putDouble("zoom", mapboxMap.getCameraPosition().zoom);
        }
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards the system result to the PermissionsManager created in enableLocationComponent,
        // which then calls onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        updateLocationText();
        localBroadcastManager.registerReceiver(receiver, ActionFilters.getFilter(filters));
        applyEmergencyTheme();
        super.onResume();

        NotificationHelper.INSTANCE.showHighAccuracyDialog(this);
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();

        if (locationEngine != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationEngine.requestLocationUpdates(locationRequest, this, getMainLooper());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(this);
        }
        mapView.onStop();
    }

    /**
     * Supplies the IntentFilter for the three local actions that handleBroadcast switches on; a
     * new filter is built on each call.
     */
    public static final class ActionFilters {
        private ActionFilters() {
        }

        public static IntentFilter getFilter(ActionFilters actionFilters) { return actionFilters.createFilter(); }

        private IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("location_change");
            filter.addAction("geofence_update");
            filter.addAction("apply_theme");
            return filter;
        }
    }

    /**
     * Builds circle rings for a list of geofences off the main thread, then adds them as fills on
     * the main thread.
     */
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

                    List<List<LatLng>> polygonList = new ArrayList<>();
                    polygonList.add(polygon.get(index));

                    FillOptions polygonOptions = new FillOptions();
                    polygonOptions.withLatLngs(polygonList);
                    polygonOptions.withFillColor("#FF0000");
                    polygonOptions.withFillOutlineColor("#FF0000");
                    polygonOptions.withFillOpacity(.3f);
                    if (MapController.this.geofenceManager != null) {
                        FillManager manager = MapController.this.geofenceManager;
                        manager.create(polygonOptions);
                    }

                    if (i >= length)
                        return;
                }
            }
        }
    }
}
