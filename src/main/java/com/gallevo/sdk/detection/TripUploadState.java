package com.gallevo.sdk.detection;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityChecker;

import java.util.ArrayList;

/**
 * The device's state for one upload run: whether uploading is allowed at all, on wifi, charging,
 * the app in the foreground, and the timestamps up to which debug and trip data may go.
 */
class TripUploadState {
    /**
     * Uploads are configured and not switched off, and a network is there.
     */
    boolean uploadAllowed;
    boolean onWifi;
    boolean charging;
    /**
     * The app is in the foreground.
     */
    boolean state;
    /**
     * Debug-only data goes up to the time a debug report was asked for (-1: never).
     */
    long minimumTimestamp;
    /**
     * The end of the latest trip (-1: none): its raw points and logs may go on wifi and charging.
     */
    Long latestPointTimestamp;
    long cutoffTimestamp;

    static TripUploadState create(Context context, UploadSdkConfig uploadSdkConfig) {
        TripUploadState uploadState = new TripUploadState();
        uploadState.uploadAllowed = uploadSdkConfig != null
                && !ConnectivityChecker.isUploadDisabled(context)
                && ConnectivityChecker.isConnected(context);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        uploadState.onWifi = capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        uploadState.charging = plugged != 0;

        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        uploadState.state = processInfo.importance
                <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        Long debugTimestamp = GallevoPreferences.getInstance(context).getDebugTimestamp();
        uploadState.minimumTimestamp = debugTimestamp == null ? -1L : debugTimestamp;

        long latestTripEnd = -1L;
        DataStore dataStore = DataStore.getInstance();
        if (dataStore != null) {
            ArrayList<Trip> trips = dataStore.getDataPoints(Trip.class, 0L, Clock.now(), 1,
                    DataStore.SortOrder.DESC);
            if (!trips.isEmpty()) {
                latestTripEnd = trips.get(0).timestampEnd;
            }
        }
        uploadState.latestPointTimestamp = latestTripEnd;
        uploadState.cutoffTimestamp = latestTripEnd;
        return uploadState;
    }
}
