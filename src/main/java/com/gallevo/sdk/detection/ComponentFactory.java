/*
 * Static factory methods that pick concrete motion and location components. For location, they
 * choose between a real location manager and NoOpLocationListener by asking ConnectivityUtils
 * whether the needed service is present. The location methods return ServiceLifecycle, so callers
 * can use the no-op fallback in place of a real source without checking for it.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.data.DataConstants;
import com.gallevo.sdk.manager.ServiceLifecycle;
import com.gallevo.sdk.manager.transition.LocationRequester;
import com.gallevo.sdk.utilities.ConnectivityUtils;

public class ComponentFactory {

    public static abstract class Provider {
    }

    private static class DefaultProvider extends Provider {
    }

    private static Provider provider = new DefaultProvider();

    public static RawMotionManager createSession(Context context, RawMotionManager.RawMotionListener rawMotionListener) {
        return new RawMotionManager(context, rawMotionListener);
    }

    public static ServiceLifecycle createLocationSource(Context context) {
        return ConnectivityUtils.isLocationServiceAvailable(context)
                ? new NoPowerLocationManager(context, DataConstants.getLocationInterval()) :
                new NoOpLocationListener();
    }

    /**
     * Differs from createHmsSourceWithDefaultInterval in two ways: it uses the HighFreqGpsListener
     * listener and the DataConstants.highFreqGpsInterval interval. Both methods fall back to
     * NoOpLocationListener when HMS is unavailable.
     */
    public static ServiceLifecycle createHmsSourceFixedInterval(Context context, DataStore dataStore) {
        if (ConnectivityUtils.isHmsAvailable(context)) {
            LocationRequester hmsLocationProvider = ConnectivityUtils.getInstance().getHmsLocationProvider();
            HighFreqGpsListener highFreqGpsListener = new HighFreqGpsListener(dataStore);
            return new HmsLocationUpdateManager(hmsLocationProvider, highFreqGpsListener, DataConstants.highFreqGpsInterval);
        } else {
            return new NoOpLocationListener();
        }
    }

    public static ServiceLifecycle createHmsSourceWithDefaultInterval(
            Context context,
            DataStore dataStore) {
        if (ConnectivityUtils.isHmsAvailable(context)) {
            return new HmsLocationUpdateManager(ConnectivityUtils.getInstance().getHmsLocationProvider(),
                    new EstimatedSpeedProcessor(dataStore), DataConstants.getLocationInterval());
        } else {
            return new NoOpLocationListener();
        }
    }

    /**
     * Construction is left to MotionManager.create, with context and dataStore passed through
     * unchanged.
     */
    public static MotionManager createRecorder(Context context, DataStore dataStore) {
        return MotionManager.create(context, dataStore);
    }
}
