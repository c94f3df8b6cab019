/*
 * Delivers high-accuracy fused location fixes from Google Play services and hands each accepted
 * fix to a WriterCallback chosen at creation. One factory writes fixes straight to the DataStore
 * as HighFreqGps, the other feeds them through a LocationFilter whose speed-estimated output is
 * written instead. Updates are requested on the BackgroundHandlers looper once the client is
 * ready, and removeUpdates stops the callback before unregistering. onLocationChanged drops fixes
 * that are out of order, in the future or more than two seconds old.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.DataConstants;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.manager.FusedLocationManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.EstimatedGps;
import com.gallevo.sdk.utilities.GooglePlayApiHelper;
import com.gallevo.sdk.utilities.LocationFilter;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.Locale;

public class LocationUpdateManager extends FusedLocationManager implements LocationListener {
    /**
     * Wall-clock time in milliseconds of the last accepted fix; later fixes older than this are
     * dropped.
     */
    private long lastUpdateTime = 0L;
    /**
     * Receives every accepted fix and is told to stop when updates are removed.
     */
    private WriterCallback listener;
    /**
     * Request used when updates start; setInterval swaps it, and the new interval applies from the
     * next start.
     */
    private LocationRequest locationRequest;

    private LocationUpdateManager(Context context, WriterCallback writerCallback, long interval) {
        super(context);
        this.listener = writerCallback;
        this.locationRequest = buildRequest(interval);
    }

    /**
     * Creates a Location Update Manager which writes each location update to the Data Store with high frequency.
     * @param dataStore The store to write GPS as HighFreqGPS.
     */
    public static LocationUpdateManager createHighFrequency(Context context, final DataStore dataStore) {
        // Fixes go straight to the store, so there is nothing to release on stop.
        WriterCallback writerCallback = new WriterCallback() {
            @Override
            public void handleStop() {
            }

            @Override
            public void write(GPS gps) {
                dataStore.insertDataPoint((new HighFreqGps.Builder(gps)).build(), true);
            }
        };
        return new LocationUpdateManager(context, writerCallback, DataConstants.highFreqGpsInterval);
    }

    private static LocationRequest buildRequest(long interval) {
        // Setting the fastest interval equal to the interval keeps updates from arriving more
        // often than requested.
        return (new LocationRequest()).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(interval).setFastestInterval(interval);
    }

    /**
     * Creates a Location Update Manager that writes speed estimated locations to the Data Store provided.
     * @param dataStore The store which is used for speed estimated locations.
     */
    public static LocationUpdateManager createWithSpeedEstimation(Context context,
                                                                  final DataStore dataStore) {
        WriterCallback callback = new WriterCallback() {
            class SpeedEstimatorCallback implements LocationFilter.SpeedEstimatorCallback {
                @Override
                public void onSpeedEstimated(EstimatedGps gpsEstimation, boolean isInCharge) {
                    GPS gps = SdkUtils.toGps(gpsEstimation);
                    Logger.i("LocationUpdateManager$1$1", "processEstimatedSpeed",
                            String.format(Locale.US,
                                    "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                                    gps.timestamp,
                                    gps.latitude,
                                    gps.longitude,
                                    gps.rawSpeed,
                                    gps.smoothedLatitude,
                                    gps.smoothedLongitude,
                                    gps.estimatedSpeed));
                    dataStore.insertDataPoint(gps, isInCharge);
                }
            };

            // One filter per manager; raw fixes enter through write and leave as estimates through
            // onSpeedEstimated.
            private LocationFilter locationFilter = new LocationFilter(
                    new SpeedEstimatorCallback());

            @Override
            public void handleStop() {
                // Stops the filter whenever location updates are removed.
                locationFilter.stop();
            }

            @Override
            public void write(GPS gps) {
                locationFilter.addLocation(gps);
            }
        };
        return new LocationUpdateManager(context, callback, DataConstants.getLocationInterval());
    }

    /**
     * Changes the interval of updates, and restarts location updates.
     * @param interval The new update interval.
     */
    @Override
    public void setInterval(long interval) {
        LocationRequest newRequest = buildRequest(interval);
        if (googleApiClient == null) {
            // Location client hasn't been initialized yet.
            return;
        }
        // The request is replaced only when the interval differs between the old and new requests.
        if (newRequest.getInterval() != locationRequest.getInterval()) {
            // While connected, the connection is refreshed, the request swapped and connecting
            // restarted so the new interval takes effect; while disconnected the request is only
            // stored and used at the next start.
            if (googleApiClient.isConnected()) {
                refreshConnection();
                this.locationRequest = newRequest;
                startConnecting();
            } else {
                this.locationRequest = newRequest;
            }
        }
    }

    @Override
    public void teardown(Context context) {
        blockingConnectAndStop();
    }

    @Override
    public void stop(Context context) {
        refreshConnection();
    }

    @Override
    protected void onLocationClientReady() {
        // Captured once so the logged values and the registered request are the same object.
        final LocationRequest locationRequest = this.locationRequest;
        Logger.d("LocationUpdateManager", "handleStart",
                "Location request interval " + locationRequest.getInterval() + ", fastest "
                        + locationRequest.getFastestInterval() + " power=" + locationRequest.getPriority());
        GoogleApiClient googleApiClient = this.googleApiClient;
        if (googleApiClient == null) {
            Logger.d("LocationUpdateManager", "handleStart",
                    "IllegalState: GoogleApiClient null when starting location updates");
        } else {
            // This object is the listener, so fixes arrive in onLocationChanged on the
            // BackgroundHandlers looper.
            LocationListener locationListener = this;
            GooglePlayApiHelper.logOnFailure(
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener,
                            BackgroundHandlers.getLooper()),
                            "LocationUpdateManager:requestLocationUpdates");
        }
    }

    @Override
    public boolean start(Context context) {
        return startConnecting();
    }

    @Override
    protected void removeUpdates() {
        // The writer is stopped even when the client is null and unregistering is skipped.
        listener.handleStop();
        GoogleApiClient googleApiClient = this.googleApiClient;
        if (googleApiClient == null) {
            Logger.d("LocationUpdateManager", "handleStop",
                    "IllegalState: GoogleApiClient null when stopping location updates");
            return;
        }
        GooglePlayApiHelper.logOnFailure(
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this),
                "LocationUpdateManager:removeLocationUpdates");
        Logger.d("LocationUpdateManager", "handleStop", "Stopped location updates");
    }

    @Override
    protected void onConnectionResult() {}

    @Override
    public void onLocationChanged(Location location) {
        SdkUtils.assertOnMainLooper();
        // Fixes still queued after disconnecting are ignored.
        if (this.connected) {
            // Elapsed-realtime nanoseconds become milliseconds before conversion to wall-clock
            // time.
            long elapsedMillis = location.getElapsedRealtimeNanos() / 1000000;
            long timestamp = Clock.toWallClock(elapsedMillis);
            long now = Clock.now();
            // With now = 10000 and lastUpdateTime = 9000, a fix at 8500 is dropped as out of
            // order, 12000 as in the future, and 9500 is accepted since it is 500 ms old, within
            // the 2000 ms limit.
            if (timestamp >= this.lastUpdateTime && timestamp <= now
                    && now - timestamp <= 2000L) {
                this.lastUpdateTime = timestamp;
                // The receive time is taken separately from the fix's own timestamp, so both are
                // recorded.
                this.listener.write((new GPS.Builder(SdkUtils.toGps(location)))
                        .setReceivedAtTimestamp(Clock.now()).build());
                Logger.i("LocationUpdateManager", "onLocationChanged", location.toString());
            }
        }
    }
}
