/*
 * Fills each row of a RecyclerView list with one active geofence: a time label, three
 * safety-status buttons and a static map image. Binding a row styles the buttons from the
 * geofence's stored status, measures the distance from the device location to the geofence center,
 * and wires each button to a handler. Each handler reports the status, saves it in the database,
 * updates the in-memory list, restyles the row and logs an activity entry. The map image comes
 * from two chained AsyncTasks: the first computes closed circle polygons off the main thread, and
 * its result builds a static map URL whose bitmap the second downloads. Each row's ImageView tag
 * holds that row's current polygon task, so results from a task whose row was rebound in the
 * meantime are dropped.
 */
package com.calsatra.push.activity.searchlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.calsatra.push.AppDatabase;
import com.calsatra.push.PushActions;
import com.calsatra.push.R;
import com.calsatra.push.SafetyStatus;
import com.calsatra.push.Smart24;
import com.calsatra.push.ZoneStatus;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.mapbox.api.staticmap.v1.MapboxStaticMap;
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation;
import com.mapbox.api.staticmap.v1.models.StaticPolylineAnnotation;

import kotlin.collections.CollectionsKt;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SearchlightAdapter
extends RecyclerView.Adapter<SearchlightAdapter.ViewHolder> {
    private Context context;
    /**
     * Backs every row by position; the click handlers write the chosen status into these same
     * objects, so a later rebind of the row still shows it.
     */
    private ArrayList<PollGeofence> activeGeofences;
    /**
     * Device position used for each row's distance and as the map camera center and marker; it
     * must be non-null before any row binds, since onBindViewHolder calls distanceTo on it.
     */
    private Location location;
    private final String className;
    /**
     * Camera zoom for the next static map URL. It is shared by all rows, set by zoomForRadius and
     * read right after by the polygon task, so it reflects the radius of the last row whose image
     * was built.
     */
    private double zoom;

    public SearchlightAdapter(Context context, ArrayList<PollGeofence> activeGeofences, Location location) {
        this.context = context;
        this.activeGeofences = activeGeofences;
        this.location = location;
        this.className = SearchlightAdapter.class.getName();
        // Starting zoom; it stays in effect only while every geofence shown so far has a radius
        // over 32 km, because zoomForRadius changes nothing for those.
        this.zoom = 14.0;
    }

    /**
     * These static forwarders let the inner polygon task reach the adapter's private state and
     * helpers; each just passes its arguments through.
     */
    public static final void applyZoom(SearchlightAdapter searchlightAdapter, float radius) {
        searchlightAdapter.zoomForRadius(radius);
    }

    public static final Context getContext(SearchlightAdapter searchlightAdapter) {
        return searchlightAdapter.context;
    }

    public static final Location getLocation(SearchlightAdapter searchlightAdapter) {
        return searchlightAdapter.location;
    }

    public static final double getZoom(SearchlightAdapter searchlightAdapter) {
        return searchlightAdapter.zoom;
    }

    public static final ArrayList<Point> buildCircle(SearchlightAdapter searchlightAdapter, LatLng latLng, double radius) {
        return searchlightAdapter.computeCirclePoints(latLng, radius);
    }

    // Beyond 32 km the previous zoom level is kept.
    private final void zoomForRadius(float radius) {
        // Radius is in meters, and larger circles get a smaller zoom so they fit. Example: 5000
        // fails the first two tests and is below 7000, giving 10; exactly 1000 gives 13, and
        // exactly 3000 gives 10.
        if (radius <= 1000.0f) {
            this.zoom = 13.0;
            return;
        }
        if (radius < 3000.0f) {
            this.zoom = 12.0;
            return;
        }
        if (radius < 7000.0f) {
            this.zoom = 10.0;
            return;
        }
        if (radius < 20000.0f) {
            this.zoom = 9.0;
            return;
        }
        if (radius <= 32000.0f) {
            this.zoom = 8.0;
        }
    }

    /**
     * Marks the button matching the row's status with the darker color, a check icon at its end
     * and wider padding, and resets the other two. Every button is written in every branch because
     * a recycled row keeps the styling from its previous geofence.
     */
    private final void updateButtonStyles(ViewHolder viewHolder, int position) {
        SafetyStatus safetyStatus = this.activeGeofences.get(position).safetyStatus;
        // No status chosen yet, so all three buttons return to the plain look.
        if (safetyStatus == null) {
            for (Button button : new Button[]{viewHolder.getSafeButton(), viewHolder.getAssistanceButton(), viewHolder.getUnsureButton()}) {
                button.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                button.setPadding(0, 0, 0, 0);
            }
            return;
        }
        switch (safetyStatus) {
            case SAFE: {
                viewHolder.getSafeButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormalDarker));
                viewHolder.getAssistanceButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getUnsureButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getSafeButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_done_white_18dp, 0);
                viewHolder.getAssistanceButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getUnsureButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getSafeButton().setPadding(40, 0, 15, 0);
                viewHolder.getAssistanceButton().setPadding(0, 0, 0, 0);
                viewHolder.getUnsureButton().setPadding(0, 0, 0, 0);
                return;
            }
            case UNSAFE: {
                viewHolder.getAssistanceButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormalDarker));
                viewHolder.getSafeButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getUnsureButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getAssistanceButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_done_white_18dp, 0);
                viewHolder.getSafeButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getUnsureButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getAssistanceButton().setPadding(40, 0, 15, 0);
                viewHolder.getSafeButton().setPadding(0, 0, 0, 0);
                viewHolder.getUnsureButton().setPadding(0, 0, 0, 0);
                return;
            }
            case UNSURE: {
                viewHolder.getUnsureButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormalDarker));
                viewHolder.getAssistanceButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getSafeButton().setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorNormal));
                viewHolder.getUnsureButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_done_white_18dp, 0);
                viewHolder.getSafeButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getAssistanceButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.getUnsureButton().setPadding(40, 0, 15, 0);
                viewHolder.getAssistanceButton().setPadding(0, 0, 0, 0);
                viewHolder.getSafeButton().setPadding(0, 0, 0, 0);
                return;
            }
        }
    }

    /**
     * The three click handlers differ only in the status and the log text. The order is: report
     * through PushActions, persist by numeric poll id, update the in-memory item and restyle so
     * the row shows the choice without a reload, then log the activity.
     */
    private static final void onSafeClicked(float distance, PollGeofence activeGeofenceAtIndex, SearchlightAdapter adapter, int position, ViewHolder holder, View view) {
        SafetyStatus status = SafetyStatus.SAFE;
        PushActions.handleGeofence(distance, activeGeofenceAtIndex.pollId, true, adapter.location, ZoneStatus.UNKNOWN, status, true);
        AppDatabase database = Smart24.getDatabase();
        String id = activeGeofenceAtIndex.pollId;
        // pollId must parse as an int; otherwise NumberFormatException is thrown after the report
        // was sent but before the in-memory status, the button styles or the activity log change.
        database.updateGeofenceSafetyStatus(Integer.parseInt(id), status);
        AppUtils2.logDebug(adapter.className, "safe");
        adapter.activeGeofences.get(position).safetyStatus = status;
        adapter.updateButtonStyles(holder, position);
        // The activity's time in server seconds, narrowed to int.
        ActivityLog activityLog = new ActivityLog(ActivityLog.ActivityType.SL_STATUS_UPDATE, (int)AppUtils.helper.getServerTimeSeconds(), adapter.context.getString(R.string.log_safe));
        Smart24.getDatabase().insertActivity(activityLog);
    }

    /**
     * Same steps as onSafeClicked with UNSAFE, which is shown on the assistance button.
     */
    private static final void onUnsafeClicked(float distance, PollGeofence activeGeofenceAtIndex, SearchlightAdapter adapter, int position, ViewHolder holder, View view) {
        SafetyStatus status = SafetyStatus.UNSAFE;
        PushActions.handleGeofence(distance, activeGeofenceAtIndex.pollId, true, adapter.location, ZoneStatus.UNKNOWN, status, true);
        AppDatabase database = Smart24.getDatabase();
        String id = activeGeofenceAtIndex.pollId;
        database.updateGeofenceSafetyStatus(Integer.parseInt(id), status);
        AppUtils2.logDebug(adapter.className, "unsafe");
        adapter.activeGeofences.get(position).safetyStatus = status;
        adapter.updateButtonStyles(holder, position);
        ActivityLog activityLog = new ActivityLog(ActivityLog.ActivityType.SL_STATUS_UPDATE, (int)AppUtils.helper.getServerTimeSeconds(), adapter.context.getString(R.string.log_unsafe));
        Smart24.getDatabase().insertActivity(activityLog);
    }

    /**
     * Same steps as onSafeClicked with UNSURE.
     */
    private static final void onUnsureClicked(float distance, PollGeofence activeGeofenceAtIndex, SearchlightAdapter adapter, int position, ViewHolder holder, View view) {
        SafetyStatus status = SafetyStatus.UNSURE;
        PushActions.handleGeofence(distance, activeGeofenceAtIndex.pollId, true, adapter.location, ZoneStatus.UNKNOWN, status, true);
        AppDatabase database = Smart24.getDatabase();
        String id = activeGeofenceAtIndex.pollId;
        database.updateGeofenceSafetyStatus(Integer.parseInt(id), status);
        AppUtils2.logDebug(adapter.className, "unsure");
        adapter.activeGeofences.get(position).safetyStatus = status;
        adapter.updateButtonStyles(holder, position);
        ActivityLog activityLog = new ActivityLog(ActivityLog.ActivityType.SL_STATUS_UPDATE, (int)AppUtils.helper.getServerTimeSeconds(), adapter.context.getString(R.string.log_unsure));
        Smart24.getDatabase().insertActivity(activityLog);
    }

    // Points of a circle (radius in meters) around the center, every 8 degrees of bearing.
    private final ArrayList<Point> computeCirclePoints(LatLng latLng, double radius) {
        ArrayList<Point> result;
        int i;
        // 45 points at 8-degree steps cover bearings 0 to 352; the ring is closed later by
        // GeofencePolygonTask, not here.
        int pointCount = (int)Math.floor(45);
        // Arc length divided by the sphere radius gives the angular distance in radians; for a
        // radius of 1000 it is about 0.000157.
        double angularDistance = radius / 6371000.0;
        double latRad = latLng.getLatitude() * 3.141592653589793 / 180.0;
        double lngRad = latLng.getLongitude() * 3.141592653589793 / 180.0;
        ArrayList<Point> points = new ArrayList<Point>();
        if (pointCount > 0) {
            i = 0;
            result = points;
            do {
                int next = i + 1;
                double bearing = i * 8 * 3.141592653589793 / 180.0;
                // Destination-point formula on a sphere gives the latitude reached from the center
                // after moving the angular distance along the bearing. At bearing 0 with radius
                // 1000, the latitude grows by about 0.009 degrees and the longitude is unchanged.
                double pointLat = Math.asin(Math.sin(latRad) * Math.cos(angularDistance) + Math.cos(latRad) * Math.sin(angularDistance) * Math.cos(bearing));
                double pointLng = lngRad + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(latRad), Math.cos(angularDistance) - Math.sin(latRad) * Math.sin(pointLat));
                // Point takes longitude first, the reverse of LatLng.
                result.add(Point.fromLngLat((pointLng * 180.0 / 3.141592653589793), (pointLat * 180.0 / 3.141592653589793)));
                i = next;
            } while (i < pointCount);
        } else {
            result = points;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return this.activeGeofences.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        PollGeofence activeGeofenceAtIndex = this.activeGeofences.get(position);
        PollGeofence pollGeofence = activeGeofenceAtIndex;
        // Runs on every bind so a recycled holder loses the previous geofence's button state.
        this.updateButtonStyles(viewHolder, position);
        Location geofenceLocation = new Location("");
        geofenceLocation.setLatitude(this.activeGeofences.get(position).latitude);
        geofenceLocation.setLongitude(this.activeGeofences.get(position).longitude);
        // Straight-line meters from the device to the geofence center, captured once here and
        // passed unchanged to whichever button is clicked.
        float distance = this.location.distanceTo(geofenceLocation);
        // The label shows the current time plus the geofence duration, formatted in the default
        // locale; a duration of 3600 seconds bound at 14:10 shows 15:10.
        long endMillis = System.currentTimeMillis() + pollGeofence.durationSeconds * 1000;
        String time = new SimpleDateFormat("MMMM dd, HH:mm", Locale.getDefault()).format(new Date(endMillis));
        viewHolder.getTimeText().setText(time);
        // The lambdas capture this bind's position, geofence and distance; rebinding the holder
        // replaces all three listeners.
        viewHolder.getSafeButton().setOnClickListener(view -> onSafeClicked(distance, pollGeofence, this, position, viewHolder, view));
        viewHolder.getAssistanceButton().setOnClickListener(view -> onUnsafeClicked(distance, pollGeofence, this, position, viewHolder, view));
        viewHolder.getUnsureButton().setOnClickListener(view -> onUnsureClicked(distance, pollGeofence, this, position, viewHolder, view));
        // Clearing first keeps a recycled row from showing the previous geofence's map while the
        // new one loads.
        viewHolder.getTriageImage().setImageDrawable(null);
        if (this.activeGeofences.size() > 0) {
            GeofencePolygonTask task = new GeofencePolygonTask(viewHolder, this.activeGeofences, position);
            // Tagging the image with the new task marks it as the row's current owner; older tasks
            // for this holder then see a different tag and drop their result.
            viewHolder.getTriageImage().setTag(R.id.imageViewTriage, task);
            task.execute(new Void[0]);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false for attachToRoot leaves adding the row to RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.searchlight_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's views once at creation, so each bind reuses them without repeated
     * findViewById calls.
     */
    public static final class ViewHolder
    extends RecyclerView.ViewHolder {
        private Button assistanceButton;
        private Button safeButton;
        private Button unsureButton;
        private ImageView triageImage;
        private TextView timeText;

        public ViewHolder(View view) {
            super(view);
            this.triageImage = (ImageView)view.findViewById(R.id.imageViewTriage);
            this.safeButton = (Button)view.findViewById(R.id.safeButton);
            this.assistanceButton = (Button)view.findViewById(R.id.assistanceButton);
            this.unsureButton = (Button)view.findViewById(R.id.unsureButton);
            this.timeText = (TextView)view.findViewById(R.id.timeTV);
        }

        public final Button getAssistanceButton() {
            return this.assistanceButton;
        }

        public final ImageView getTriageImage() {
            return this.triageImage;
        }

        public final Button getSafeButton() {
            return this.safeButton;
        }

        public final TextView getTimeText() {
            return this.timeText;
        }

        public final Button getUnsureButton() {
            return this.unsureButton;
        }
    }

    /**
     * Downloads one bitmap from a URL off the main thread. It records the image's tag at creation,
     * which is the polygon task that started it, and on completion shows the bitmap only if that
     * tag is unchanged.
     */
    private final class ImageLoadTask
    extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private Object owner;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
            this.owner = imageView.getTag(R.id.imageViewTriage);
        }

        @Override
        protected Bitmap doInBackground(String ... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            // The stream is closed by try-with-resources; on any failure the stack trace is
            // printed and null is returned, which onPostExecute then sets, leaving the image
            // empty.
            try (InputStream inputStream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Reference comparison: a rebind stores a new task under this key, so a late download
            // for the old geofence is ignored.
            if (this.imageView.getTag(R.id.imageViewTriage) != this.owner) return;
            this.imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds the circle polygons in the background, then on the main thread turns the one at its
     * index into a static map URL and hands that URL to ImageLoadTask.
     */
    private final class GeofencePolygonTask
    extends AsyncTask<Void, Void, ArrayList<ArrayList<Point>>> {
        private List<? extends PollGeofence> geofences;
        private int index;
        private ViewHolder holder;

        public GeofencePolygonTask(ViewHolder viewHolder, List<? extends PollGeofence> geofences, int index) {
            this.holder = viewHolder;
            this.geofences = geofences;
            this.index = index;
        }

        @Override
        protected ArrayList<ArrayList<Point>> doInBackground(Void ... voids) {
            // One closed ring per geofence in list order, so polygons.get(index) later matches
            // this row's geofence; an empty list yields no polygons.
            ArrayList<ArrayList<Point>> polygons = new ArrayList<ArrayList<Point>>();
            int last = this.geofences.size() - 1;
            if (last < 0) return polygons;
            int i = 0;
            while (true) {
                int next = i + 1;
                // Each geofence's radius is passed in meters to computeCirclePoints.
                ArrayList<Point> circle = SearchlightAdapter.buildCircle(SearchlightAdapter.this, new LatLng(this.geofences.get(i).latitude, this.geofences.get(i).longitude), this.geofences.get(i).radius);
                polygons.add(circle);
                if (next > last) {
                    // close every polygon by repeating its first point
                    last = polygons.size() - 1;
                    if (last < 0) return polygons;
                    i = 0;
                    while (true) {
                        next = i + 1;
                        // Appending the first point gives 46 points from the 45 computed, so the
                        // ring ends where it starts.
                        polygons.get(i).add(polygons.get(i).get(0));
                        if (next > last) return polygons;
                        i = next;
                    }
                }
                i = next;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<Point>> polygon) {
            super.onPostExecute(polygon);
            // Only the row's current task may build a URL; a rebound row holds a newer task under
            // this tag.
            if (this.holder.getTriageImage().getTag(R.id.imageViewTriage) != this) return;
            // The marker sits at the device location, not the geofence center.
            Point point = Point.fromLngLat(SearchlightAdapter.getLocation(SearchlightAdapter.this).getLongitude(), SearchlightAdapter.getLocation(SearchlightAdapter.this).getLatitude());
            StaticMarkerAnnotation marker = StaticMarkerAnnotation.builder().lnglat(point).name("pin-s-circle+4893F6").build();
            ArrayList<Point> circle = polygon.get(this.index);
            // The ring is encoded as a polyline string with precision 5, the form the static map
            // polyline overlay takes.
            String encodedPath = PolylineUtils.encode(circle, 5);
            StaticPolylineAnnotation polylineAnnotation = StaticPolylineAnnotation.builder().fillColor("ff0000").fillOpacity(Float.valueOf(0.3f)).strokeColor("ff0000").strokeOpacity(Float.valueOf(0.3f)).polyline(encodedPath).build();
            // Must run before the builder reads getZoom below, so the camera zoom matches this
            // row's radius; the camera stays centered on the device, not on the geofence.
            SearchlightAdapter.applyZoom(SearchlightAdapter.this, this.geofences.get(this.index).radius);
            // The setting com.mapbox.api.baseUrl (a system property) points the image requests at another server.
            MapboxStaticMap.Builder staticImageBuilder = MapboxStaticMap.builder().baseUrl(System.getProperty("com.mapbox.api.baseUrl", "https://api.mapbox.com")).accessToken(SearchlightAdapter.getContext(SearchlightAdapter.this).getString(R.string.accessToken)).styleId("streets-v11").cameraPoint(Point.fromLngLat(SearchlightAdapter.getLocation(SearchlightAdapter.this).getLongitude(), SearchlightAdapter.getLocation(SearchlightAdapter.this).getLatitude())).cameraZoom(SearchlightAdapter.getZoom(SearchlightAdapter.this)).width(350).height(270).retina(true);
            staticImageBuilder = staticImageBuilder.staticMarkerAnnotations(CollectionsKt.listOf(marker));
            String url = staticImageBuilder.staticPolylineAnnotations(CollectionsKt.listOf(polylineAnnotation)).build().url().toString();
            // When push is disabled no image is requested, and the row stays without an image,
            // as it was cleared at bind.
            if (!Smart24.isPushEnabled()) return;
            // The new ImageLoadTask reads this task from the image tag as its owner, so a rebind
            // before the download ends discards the bitmap.
            new ImageLoadTask(this.holder.getTriageImage()).execute(new String[]{url});
        }
    }

}
