/*
 * Feeds low-power location updates into trip-start detection while Gallevo is inactive and AUTO_ON
 * mode has the no-power fallback rule. handleLocationIntent takes the last location, drops stale
 * or out-of-order fixes, and passes the rest to a LocationFilter built with EstimatedSpeedCallback
 * for this receiver. processLocation adds fixes to a RecentGpsBuffer and checks isMaybeTripStart.
 * On a positive check it reports a MAYBE_IN_DRIVE event directly on the background looper;
 * elsewhere it starts the trip service and posts NoPowerTripCallback. The buffer, filter and last
 * fix time live on the receiver instance across calls.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.FallbackMode;
import com.gallevo.sdk.detection.RecentGpsBuffer;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.LocationFilter;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Watches low-power location updates and reports a possible trip start when recent fixes show
 * enough displacement and speed. It acts only while Gallevo is inactive.
 */
public class NoPowerLocationUpdateReceiver extends BaseGallevoReceiver {
    /**
     * Set by handleLocationIntent and read by reportNoPowerDisplacement and processLocation; it is
     * null until a location intent has been handled.
     */
    Context appContext;
    /**
     * Created lazily, seeded with the timestamp of the first fix passed to processLocation.
     */
    private RecentGpsBuffer tracker;
    /**
     * Wall-clock time of the last accepted fix. It starts at 0, so the first fresh fix always
     * passes the ordering check.
     */
    private long lastFixTime = 0;
    /**
     * Created on the first accepted location and reused for later ones.
     */
    private LocationFilter locationFilter;

    final void reportNoPowerDisplacement() {
        GallevoImpl gallevoImpl = GallevoImpl.getInstance(appContext);
        if (gallevoImpl == null) {
            return;
        }
        DriveEvent event = new DriveEvent(EventTrigger.NoPowerLocationDisplacement);
        gallevoImpl.dispatchEvent(
                4, DetectionState.MAYBE_IN_DRIVE, null, event);
        // A second event with a fresh DriveEvent is sent only when Gallevo is still inactive after
        // the first dispatch.
        if (!isGallevoActive(appContext)) {
            gallevoImpl.dispatchEvent(
                    4, DetectionState.MAYBE_IN_DRIVE, null,
                    new DriveEvent(EventTrigger.NoPowerLocationDisplacement));
        }
    }

    static void processLocation(NoPowerLocationUpdateReceiver noPowerLocationUpdateReceiver, GPS gps) {
        if (noPowerLocationUpdateReceiver.tracker == null) {
            noPowerLocationUpdateReceiver.tracker = new RecentGpsBuffer(gps.timestamp);
        }

        noPowerLocationUpdateReceiver.tracker.addSample(gps);

        if (isMaybeTripStart(noPowerLocationUpdateReceiver.tracker)) {
            // On the background looper the displacement is reported at once. Elsewhere the trip
            // service is started and the callback posted only if the service is not already
            // running; if it is, nothing is done here.
            if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
                Logger.d(
                        "NoPowerLocationUpdateReceiver",
                        "doTripDetection",
                        "Detected potential auto trip using NoPowerUpdate");
                noPowerLocationUpdateReceiver.reportNoPowerDisplacement();
            } else {
                if (!GallevoServiceManager.isTripServiceRunning()) {
                    GallevoServiceManager.startTripService(noPowerLocationUpdateReceiver.appContext, 4);
                    BackgroundHandlers.post(noPowerLocationUpdateReceiver.appContext, new NoPowerTripCallback(noPowerLocationUpdateReceiver));
                }
            }
        }
    }

    // A trip may have started once the displacement exceeds 500 and more than two fixes reach speed 4.
    private static boolean isMaybeTripStart(RecentGpsBuffer tracker) {
        // Example: max distance 600 with estimated speeds 5, 4, 3, 6 counts 5, 4 and 6, and the
        // third pushes the count to 3, so it returns true. A max distance of exactly 500 returns
        // false.
        boolean hasDisplacement = tracker.getMaxDistance() > 500d;
        if (!hasDisplacement) {
            return false;
        }
        int speedCount = 0;
        for (GPS gps : tracker.getRecentGps()) {
            if (gps.estimatedSpeed >= 4d) {
                ++speedCount;
                if (speedCount > 2) {
                    return true;
                }
            }
        }

        // Reached when the displacement is present but fewer than three fixes reached speed 4.
        Logger.d(
                "NoPowerLocationUpdateReceiver",
                "isMaybeTripStart",
                "Trip not started despite displacement as only %d speed points",
                speedCount);
        return false;
    }

    private void handleLocationIntent(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        GallevoPreferences sharedPreferences =
                GallevoPreferences.getInstance(context);

        // Handling goes ahead only in AUTO_ON mode with the FallbackNoPowerLocation rule in the
        // SDK config.
        boolean autoTripDetectionEnabled = sharedPreferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON
                && SdkHelper.hasRule(sharedPreferences.getSdkConfig(), FallbackMode.FallbackNoPowerLocation);
        if (!autoTripDetectionEnabled) {
            return;
        }

        Location location = null;
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            location = locationResult.getLastLocation();
        }
        if (location == null) {
            // nothing to do go back to the bed.
            return;
        }
        // Elapsed-realtime nanoseconds are divided by 1,000,000 to get milliseconds before
        // conversion to wall time; for example, 5,000,000,000 ns becomes 5000 ms.
        long locationTimestamp = Clock.toWallClock(location.getElapsedRealtimeNanos() / 1000000l);
        long now = Clock.now();
        // condition to discard stale locations
        if (locationTimestamp < lastFixTime || locationTimestamp > now || now - locationTimestamp > 2000) {
            return;
        }
        // Only strictly older fixes are rejected, so a later fix with the same timestamp still
        // passes.
        lastFixTime = locationTimestamp;
        if (locationFilter == null) {
            locationFilter = new LocationFilter(new EstimatedSpeedCallback(this));
        }
        locationFilter.process(SdkUtils.toGps(location));

        Logger.i("NoPowerLocationUpdateReceiver", "handleIntent", location.toString());
    }

    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        // Location updates are ignored while Gallevo is already active.
        if (isGallevoActive(context)) {
            return;
        }
        handleLocationIntent(context, intent);
    }

    @Override
    protected void onIntentReceivedFlagged(Context context, Intent intent, boolean isGallevoActive) {
        // Uses the flag from processIntent, which can be true through the auto-off recovery case
        // even when isGallevoActive would say false.
        if (isGallevoActive) {
            return;
        }
        handleLocationIntent(context, intent);
    }
}
