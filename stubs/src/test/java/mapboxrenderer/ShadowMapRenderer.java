/*
 * Stand-in for Mapbox's native renderer (libmapbox-gl.so never loads under Robolectric), part 1:
 * the drawing surface. robolectric.properties instruments com.mapbox.mapboxsdk, which makes every
 * native method of the maps SDK a no-op, and registers this shadow: once a map renderer exists its
 * surface counts as created (as a device's GL thread reports it), so MapView builds its MapboxMap
 * and calls the map-ready callbacks. Nothing is drawn.
 */
package mapboxrenderer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapRenderer.class, isInAndroidSdk = false)
public class ShadowMapRenderer {
    @Implementation
    protected void nativeInitialize(MapRenderer self, float pixelRatio, String localIdeographFontFamily) {
        if (self instanceof GLSurfaceView.Renderer) {
            new Handler(Looper.getMainLooper()).post(() -> ((GLSurfaceView.Renderer) self).onSurfaceCreated(null, null));
        }
    }
}
