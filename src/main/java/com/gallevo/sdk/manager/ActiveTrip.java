/*
 * Holds the state of one trip the SDK considers ongoing, from creation through endTrip. create
 * builds a Trip record with fixed defaults and device details, then seeds a summary GeoPoint.
 * While the trip runs, onGpsUpdate accumulates distance and max speed from regular GPS samples and
 * refreshes the summary. High frequency samples go separately through a LocationFilter whose
 * callback stores the latest valid estimate. endTrip fills in end time, validity, distance and
 * speeds from the DataStore, releases the estimator and broadcasts GPS usage counts, so it must be
 * the last call on the instance.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.GpsUsageEvent;
import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.TravelMode;
import com.gallevo.sdk.detection.VehicleType;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.ErrorReporter;
import com.gallevo.sdk.utilities.EstimatedGps;
import com.gallevo.sdk.utilities.LocationFilter;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.SpeedStats;

import java.util.ArrayList;

/**
 * An ActiveTrip represents a trip that the SDK thinks is ongoing.
 */
public class ActiveTrip {

    /**
     * Tracks all the ongoing trip information.
     */
    public final Trip trip;

    /**
     * Tracks the distance corresponding to active trip.
     */
    public double distance;

    /**
     * Stores the max speed so far in active trip.
     */
    public double maxSpeed;

    /**
     * The most recent GPS value.
     */
    GPS lastGps;

    /**
     * The most recent GPS value with a valid speed.
     */
    GPS lastValidGps;

    /** The most recent trip summary */
    private GeoPoint lastSummary;

    /**
     * Turns high frequency samples into speed estimates; its callback is the only path that sets
     * latestHighFreqGps. endTrip releases it and sets it to null.
     */
    private LocationFilter speedEstimator;

    // ActiveTrip is being created as a result of manual trip interface or not
    boolean isManualTrip;

    /**
     * Newest estimated sample whose speed passed SdkUtils.isValidSpeed; an invalid estimate leaves
     * the previous value in place.
     */
    private HighFreqGps latestHighFreqGps;

    /**
     * Last raw sample given to onHighFreqGps, kept so getLatestHighFreqGps can ask the estimator
     * about it on demand.
     */
    private HighFreqGps pendingHighFreqGps;

    private final Context appContext;

    private ActiveTrip(long tripStartTime, String trackingId, String sessionId,
                       SamplingPeriod insurancePeriod, EventTrigger tripStartReason,
                       Context context, VehicleType vehicleType) {
        this.trip = new Trip();
        this.distance = 0.0;
        // Starting at -1 lets the first Math.max in onGpsUpdate take the first sample's estimated
        // speed, as long as that speed is at least -1.
        this.maxSpeed = -1.0;
        this.isManualTrip = false;
        this.lastGps = null;
        this.lastValidGps = null;
        this.latestHighFreqGps = null;

        // Reports, without throwing, a mismatch between the start reason and the tracking id: a
        // Manual trip with a null or empty id, or a non-manual trip that has one. Construction
        // continues either way.
        if ((tripStartReason == EventTrigger.Manual) == isBlank(trackingId)) {
            final String reason = tripStartReason.name() + " trip with invalid tracking id: " + trackingId;
            ErrorReporter.report(reason);
        }

        this.isManualTrip = tripStartReason == EventTrigger.Manual;
        // Null ids are stored as empty strings; buildSummary turns empty strings back into null
        // through nullIfEmpty.
        this.trip.trackingId = trackingId != null ? trackingId : "";
        this.trip.sessionId = sessionId != null ? sessionId : "";
        this.trip.insurancePeriod = insurancePeriod;
        this.trip.timestamp = tripStartTime;

        this.trip.accelerometerFrequency = 5;
        this.trip.buildNumber = SdkUtils.getSdkVersion();
        this.trip.deviceMode = "Device";
        this.trip.deviceVersion = DeviceUtils.deviceVersion;
        this.trip.deviceType = getDeviceName();
        this.trip.minDriveSpeedMPS = 2.2352f;
        this.trip.maxIdleTimeSeconds = 300;
        this.trip.tripTypeV2 = TravelMode.Drive;
        this.trip.tripEndReason = "";
        this.trip.tripStartReason = tripStartReason;
        // Only the application context is kept; it is used later for the country code, the package
        // lookup and the endTrip broadcasts.
        this.appContext = context.getApplicationContext();
        this.trip.countryCode = SdkUtils.getCountryCode(this.appContext);
        this.trip.isDedicatedVehicleType = (vehicleType != VehicleType.Unknown);
        this.trip.vehicleType = vehicleType;
        // Records the installed Google Play services version code, or -1 when that package is not
        // found.
        try {
            PackageManager pm = this.appContext.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo("com.google.android.gms", 0);
            this.trip.playServicesVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            this.trip.playServicesVersion = -1;
        }
        // The anonymous callback passes this reference to the static updateHighFreqGps so each
        // estimate updates this trip's latestHighFreqGps.
        final ActiveTrip activeTrip = this;
        speedEstimator = new LocationFilter(new LocationFilter.SpeedEstimatorCallback() {
            @Override
            public void onSpeedEstimated(final EstimatedGps estimatedGps, final boolean fromRequest) {
                Logger.i("ActiveTrip$1", "processEstimatedSpeed", "active trip gps timestamp: %d", estimatedGps.gps.timestamp);
                final GPS estimatedGPS = new GPS.Builder(estimatedGps.gps).setEstimatedSpeed(estimatedGps.estimatedSpeed).setSmoothedLatitude(estimatedGps.smoothedLatitude).setSmoothedLongitude(estimatedGps.smoothedLongitude).build();
                updateHighFreqGps(activeTrip, new HighFreqGps.Builder(estimatedGPS).build());
            }
        });

        // Sets lastSummary before any GPS arrives, which onGpsUpdate relies on when it reads
        // lastSummary.longitude and accuracy.
        buildSummary();
    }

    /**
     * Factory that only forwards to the private constructor.
     */
    public static ActiveTrip create(long tripStartTime, String trackingId, String sessionId, SamplingPeriod insurancePeriod, EventTrigger tripStartReason, Context context, VehicleType vehicleType) {
        return new ActiveTrip(tripStartTime, trackingId, sessionId, insurancePeriod, tripStartReason, context, vehicleType);
    }

    /**
     * Stores the given sample as the latest high frequency GPS if its speed is valid.
     *
     * @param gps the speed-estimated high frequency GPS sample.
     */
    static void updateHighFreqGps(ActiveTrip activeTrip, HighFreqGps gps) {
        if (SdkUtils.isValidSpeed(gps)) {
            activeTrip.latestHighFreqGps = gps;
        }
    }

    private static boolean isBlank(String str) {
        return str == null || str.isEmpty();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * Packs the trip into a GeoPoint with reused fields: provider holds the start timestamp as
     * text, longitude the distance so far, latitude the current speed, extra the session id,
     * address the tracking id and accuracy the last smoothed position. The result is also stored
     * as lastSummary.
     */
    public GeoPoint buildSummary() {
        GeoPoint summary = new GeoPoint();
        summary.timeMillis = trip.timestamp;
        summary.provider = ((Long) trip.timestamp).toString();
        summary.longitude = this.distance;
        summary.extra = SdkUtils.nullIfEmpty(trip.sessionId);
        summary.address = SdkUtils.nullIfEmpty(trip.trackingId);
        summary.type = SdkUtils.toInsurancePeriod(trip.insurancePeriod);

        GPS lastGPS = this.lastGps;
        // accuracy stays null until a GPS sample exists, which makes onGpsUpdate rebuild the
        // summary on the first sample.
        summary.accuracy = (lastGPS != null) ? new GeoPoint2(lastGPS.smoothedLatitude, lastGPS.smoothedLongitude) : null;

        long ts = (this.lastGps != null) ? this.lastGps.timestamp : 0;
        long timeSince = Clock.now() - ts;

        // Speed is -1 when the last sample is more than 30 000 ms old. With no sample, ts is 0, so
        // for any clock reading past 30 000 ms the -1 branch is taken and lastGps is not read.
        double speed = (timeSince > 30 * 1000) ? -1 : this.lastGps.estimatedSpeed;
        summary.latitude = speed;
        return this.lastSummary = summary;
    }

    /**
     * Updates the distance, max speed and summary from a new GPS sample.
     *
     * @param gps the new GPS sample.
     */
    public void onGpsUpdate(GPS gps) {
        // Uses the raw estimated speed of every sample, even one that fails isValidSpeed.
        this.maxSpeed = Math.max(this.maxSpeed, gps.estimatedSpeed);

        if (SdkUtils.isValidSpeed(gps)) {
            this.lastValidGps = gps;
        }

        // The first sample adds no distance; each later one adds the haversine distance between
        // consecutive smoothed positions.
        if (this.lastGps != null) {
            this.distance += SdkUtils.haversineDistance(this.lastGps.smoothedLatitude,
                    this.lastGps.smoothedLongitude, gps.smoothedLatitude,
                    gps.smoothedLongitude);
        }

        this.lastGps = gps;

        // The summary's longitude holds the distance at its last build, so it is rebuilt once
        // distance grows by more than 20, for example from 100 at the last build to 120.5 now, or
        // while it still has no position.
        if (this.distance - this.lastSummary.longitude > 20
                || this.lastSummary.accuracy == null) {
            buildSummary();
        }
    }

    /**
     * Queues the raw sample for getLatestHighFreqGps and feeds it to the estimator.
     */
    public void onHighFreqGps(HighFreqGps gps) {
        pendingHighFreqGps = gps;
        speedEstimator.addSample(gps);
    }

    /**
     * Finalizes the Trip. A manual trip is always valid and ends at endTimeStamp; an endTimeStamp
     * of -1 on other trips ends the trip at its start time and marks it invalid; otherwise the
     * caller's tripValid is used.
     */
    public void endTrip(String tripEndReason, boolean tripValid,
                        DataStore dataStore, long endTimeStamp) {
        if (this.isManualTrip) {
            this.trip.timestampEnd = endTimeStamp;
            this.trip.isValid = true;
        } else if (endTimeStamp == -1) {
            this.trip.timestampEnd = this.trip.timestamp;
            this.trip.isValid = false;
        } else {
            this.trip.timestampEnd = endTimeStamp;
            this.trip.isValid = tripValid;
        }

        // Converts the millisecond span to seconds: 600 000 ms becomes 600.0.
        this.trip.driveTime = (this.trip.timestampEnd - this.trip.timestamp) / 1000.0;

        if (this.trip.isValid) {
            this.trip.distance = SdkUtils.computeTripDistance(dataStore, this.trip);
            // Distance divided by seconds, e.g. 6 000 over 600.0 gives 10; a zero drive time gives
            // -1 instead of dividing by zero.
            this.trip.averageSpeed = (0 != this.trip.driveTime) ? this.trip.distance / this.trip.driveTime : -1;
            ArrayList<GPS> gpsSamples = dataStore.queryGps(
                    this.trip.timestamp, this.trip.timestampEnd, -1, 65);
            SpeedStats stats = new SpeedStats(gpsSamples);
            double maxSpeed = stats.computeMaxSpeed();
            // The maximum from the stored GPS samples is kept only when it exceeds the average
            // speed, so a maximum of 8 against an average of 10 is stored as -1.
            this.trip.maxSpeed = (maxSpeed > this.trip.averageSpeed) ? maxSpeed : -1;
        } else {
            this.trip.distance = 0.0;
            this.trip.averageSpeed = -1;
            this.trip.maxSpeed = -1;
        }
        this.trip.tripEndReason = tripEndReason;
        // Clears the summary and releases the estimator; after this, onGpsUpdate, onHighFreqGps
        // and getLatestHighFreqGps have no summary or estimator to work with.
        this.lastSummary = null;

        this.speedEstimator.release();
        this.speedEstimator = null;

        // log debug
        final long tripEndTime = this.trip.timestampEnd;
        final long tripStartTime = this.trip.timestamp;

        // Broadcasts how many GPS points were stored between start and end, with the trip length
        // and start reason.
        int samplesDuringDriving =
                dataStore.getDataPoints(GPS.class, tripStartTime, tripEndTime, -1).size();
        GpsUsageEvent.broadcast(appContext, GpsUsageEvent.UsageType.inTrip,
                tripEndTime - tripStartTime, this.trip.tripStartReason.name(),
                samplesDuringDriving);

        final long now = Clock.now();
        // A second broadcast counts GPS points stored from the trip end until now, with the end
        // reason.
        int samplesAfterDriving =
                dataStore.getDataPoints(GPS.class, this.trip.timestampEnd, now, -1).size();
        GpsUsageEvent.broadcast(appContext, GpsUsageEvent.UsageType.afterTripEnd,
                now - this.trip.timestampEnd,
                this.trip.tripEndReason, samplesAfterDriving);
    }

    /**
     * Asks the estimator to estimate the pending sample, then returns latestHighFreqGps as it
     * stands; the value changes only if the estimator's callback has delivered a valid estimate by
     * then.
     */
    public HighFreqGps getLatestHighFreqGps() {
        if (pendingHighFreqGps != null) {
            speedEstimator.estimate(pendingHighFreqGps);
        }
        return latestHighFreqGps;
    }
}
