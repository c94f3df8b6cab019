/*
 * Stand-in for Mapbox's native renderer (libmapbox-gl.so never loads under Robolectric), part 2:
 * the native map behind NativeMapView. With the maps SDK instrumented (robolectric.properties) its
 * natives are no-ops; this shadow answers the ones the SDK's own Java code relies on: a style set
 * by URL or JSON is kept and reported loaded (as the native map reports it, after the call), the
 * camera stays where it was jumped, eased or flown to, a camera for bounds looks at their centre,
 * screen points and coordinates convert by Web Mercator around the camera (512-point tiles, the
 * camera target at the origin), and the style's layer and source lists are empty (the native
 * layers hold nothing here, so no layer or source is found there by id).
 */
package mapboxrenderer;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {
    @RealObject
    private Object realMap;
    private String styleUrl = "";
    private String styleJson = "";
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng()).zoom(0).tilt(0).bearing(0).build();

    private void styleLoaded() {
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(realMap, "onDidFinishLoadingStyle"));
    }

    @Implementation
    protected void nativeSetStyleUrl(String url) {
        styleUrl = url;
        styleLoaded();
    }

    @Implementation
    protected String nativeGetStyleUrl() {
        return styleUrl;
    }

    @Implementation
    protected void nativeSetStyleJson(String json) {
        styleJson = json;
        styleLoaded();
    }

    @Implementation
    protected String nativeGetStyleJson() {
        return styleJson;
    }

    private void moveTo(double bearing, double latitude, double longitude, double tilt, double zoom) {
        camera = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoom).tilt(tilt).bearing(bearing).build();
    }

    @Implementation
    protected void nativeJumpTo(double angle, double latitude, double longitude, double pitch, double zoom, double[] padding) {
        moveTo(angle, latitude, longitude, pitch, zoom);
    }

    @Implementation
    protected void nativeEaseTo(double angle, double latitude, double longitude, long duration, double pitch, double zoom,
                                double[] padding, boolean easingInterpolator) {
        moveTo(angle, latitude, longitude, pitch, zoom);
    }

    @Implementation
    protected void nativeFlyTo(double angle, double latitude, double longitude, long duration, double pitch, double zoom,
                               double[] padding) {
        moveTo(angle, latitude, longitude, pitch, zoom);
    }

    @Implementation
    protected CameraPosition nativeGetCameraPosition() {
        return camera;
    }

    @Implementation
    protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds bounds, double top, double left, double bottom,
                                                            double right, double bearing, double tilt) {
        return new CameraPosition.Builder(camera).target(bounds.getCenter()).bearing(bearing).tilt(tilt).build();
    }

    private double worldSize() {
        return 512 * Math.pow(2, camera.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Implementation
    protected PointF nativePixelForLatLng(double latitude, double longitude) {
        double size = worldSize();
        return new PointF((float) ((mercatorX(longitude) - mercatorX(camera.target.getLongitude())) * size),
                (float) ((mercatorY(latitude) - mercatorY(camera.target.getLatitude())) * size));
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(float x, float y) {
        double size = worldSize();
        double mx = mercatorX(camera.target.getLongitude()) + x / size;
        double my = mercatorY(camera.target.getLatitude()) + y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360 - 180);
    }

    @Implementation
    protected Layer[] nativeGetLayers() {
        return new Layer[0];
    }

    @Implementation
    protected Layer nativeGetLayer(String layerId) {
        return null;
    }

    @Implementation
    protected Source nativeGetSource(String sourceId) {
        return null;
    }

    @Implementation
    protected Source[] nativeGetSources() {
        return new Source[0];
    }
}
