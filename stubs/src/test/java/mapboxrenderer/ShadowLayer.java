/*
 * Stand-in for Mapbox's native renderer (libmapbox-gl.so never loads under Robolectric), part 3:
 * the native side of a style layer. A layer keeps the id it was made with and its visibility
 * (visible until a layout property says otherwise), so the style finds its layers by id; the
 * other properties are accepted and not drawn. One nested shadow per layer kind the app's map
 * plugins make.
 */
package mapboxrenderer;

import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {
    private String id;
    private Object visibility = "visible";

    @Implementation
    protected String nativeGetId() {
        return id;
    }

    @Implementation
    protected Object nativeGetVisibility() {
        return visibility;
    }

    @Implementation
    protected void nativeSetLayoutProperty(String name, Object value) {
        if ("visibility".equals(name)) {
            visibility = value;
        }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class Fill extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            ((ShadowLayer) this).id = layerId;
        }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class Line extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            ((ShadowLayer) this).id = layerId;
        }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class Circle extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            ((ShadowLayer) this).id = layerId;
        }
    }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class Symbol extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            ((ShadowLayer) this).id = layerId;
        }
    }
}
