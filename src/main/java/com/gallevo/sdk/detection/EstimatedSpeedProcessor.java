/*
 * Receives raw Android locations, converts each to a GPS record stamped with the current receive
 * time, and feeds it to a LocationFilter. Whenever the filter reports an estimated fix, the
 * callback converts it back to GPS, logs its raw and smoothed fields, and inserts it into the
 * shared DataStore. handleStop stops the filter.
 */
package com.gallevo.sdk.detection;

import android.location.Location;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.manager.location.LocationHandler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.EstimatedGps;
import com.gallevo.sdk.utilities.LocationFilter;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.Arrays;
import java.util.Locale;

public final class EstimatedSpeedProcessor implements LocationHandler {
    private final LocationFilter estimatedSpeedTracker;
    final DataStore context;

    EstimatedSpeedProcessor(DataStore tripContext) {
        this.context = tripContext;
        estimatedSpeedTracker = new LocationFilter(new LocationFilter.SpeedEstimatorCallback() {
            @Override
            public final void onSpeedEstimated(
                    EstimatedGps estimatedGps,
                    boolean triggerCallbacks
            ) {
                GPS draGps = SdkUtils.toGps(estimatedGps);

                // Locale.US keeps the decimal separator a dot in the log line whatever the device
                // locale is.
                Locale locale = Locale.US;
                String format = "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f";
                Object[] args = new Object[]{
                        draGps.timestamp,
                        draGps.latitude,
                        draGps.longitude,
                        draGps.rawSpeed,
                        draGps.smoothedLatitude,
                        draGps.smoothedLongitude,
                        draGps.estimatedSpeed
                };
                String message = String.format(locale, format, Arrays.copyOf(args, args.length));
                Logger.i("HmsLocationUpdateManager$Companion$createLowFreqManager$locationHandler$1$estimatedSpeedTrackerStreaming$1", "processEstimatedSpeed", message);

                // The filter's triggerCallbacks flag is passed through unchanged, so the filter,
                // not this class, sets that value for each point.
                context.insertDataPoint(draGps, triggerCallbacks);
            }
        });
    }

    @Override
    public void handleStop() {
        estimatedSpeedTracker.stop();
    }

    public void processLocation(Location location) {
        // The receive time comes from Clock.now() at conversion, separate from the timestamp
        // carried by the fix itself.
        GPS gps = new GPS.Builder(SdkUtils.toGps(location))
                .setReceivedAtTimestamp(Clock.now())
                .build();
        estimatedSpeedTracker.process(gps);
    }
}
