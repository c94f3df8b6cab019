/*
 * Judges whether a trip is valid from GPS fixes fed in after start. update ignores fixes when not
 * started, after a verdict, or with accuracy above 65. Otherwise it records the time since start,
 * counts fixes at speed 7.5 or more, and tracks the largest distance from the first accepted fix.
 * Once 480000 ms have elapsed, the verdict is fixed and returned. finish returns that verdict, or
 * judges the data so far, then resets, so start must be called before further use.
 */
package com.gallevo.sdk.detection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class TripValidator {
    private static final String TAG = "TripValidDetector";

    private static final double TRIP_VALIDATION_THRESHOLD_DISPLACEMENT = 50.0;
    private static final int TRIP_VALIDATION_THRESHOLD_FAST_GPS_COUNT = 5;
    private static final double TRIP_VALIDATION_THRESHOLD_DISPLACEMENT_1 = 200.0;
    private static final double TRIP_VALIDATION_GPS_HORIZONTAL_ACCURACY_THRESHOLD_IN_METERS = 65.0;
    private static final double TRIP_VALIDATION_FAST_GPS_SPEED_THRESHOLD_IN_METERS_PER_SECOND = 7.5;
    private static final long TRIP_VALIDATION_MAX_TRIP_TIME_EXTENT_IN_MILLISECONDS = 480000L;

    private int fastGpsCount;
    private @Nullable GPS firstGps;
    private double maxDisplacement;
    private long elapsedTime;
    /**
     * -1 means not started; update then returns validity unchanged, which is null after reset.
     */
    private long startTime = -1;

    private boolean finished;
    /**
     * Null until the verdict is fixed, so update returning null means still undecided.
     */
    private Boolean validity = null;

    public TripValidator() {
        reset();
    }

    /**
     * The checks run in order: a distance below 50 is invalid, 5 or more fast fixes is valid, and
     * a distance of at most 200 is invalid. Otherwise the trip is valid if its elapsed seconds are
     * at most distance × 35.6 − 7000. A distance of 300 allows 3680 s, so 480 s passes, while 210
     * allows only 476 s, so 480 s fails.
     */
    private boolean isValid() {
        if (this.maxDisplacement < TRIP_VALIDATION_THRESHOLD_DISPLACEMENT) {
            Logger.d(TAG, "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]",
                    this.maxDisplacement, this.startTime, this.startTime + this.elapsedTime);
            return false;
        }

        if (this.fastGpsCount >= TRIP_VALIDATION_THRESHOLD_FAST_GPS_COUNT) {
            Logger.d(TAG, "checkValid", "Trip valid: validGPSCount: %d [%d - %d]",
                    this.fastGpsCount, this.startTime, this.startTime + this.elapsedTime);
            return true;
        }

        if (this.maxDisplacement <= TRIP_VALIDATION_THRESHOLD_DISPLACEMENT_1) {
            Logger.d(TAG, "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]",
                    this.maxDisplacement, this.startTime, this.startTime + this.elapsedTime);
            return false;
        }
        double expectedElapsedTime = this.maxDisplacement * 35.6 - 7000.0;
        // The milliseconds are divided as long before widening, so 480999 ms counts as 480 s.
        double elapsedTimeSeconds = this.elapsedTime / 1000;
        boolean valid = elapsedTimeSeconds <= expectedElapsedTime;
        Logger.d(TAG, "checkValid", "Trip validity: expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]",
                expectedElapsedTime, elapsedTimeSeconds, this.maxDisplacement, this.startTime,
                this.startTime + this.elapsedTime);
        return valid;
    }

    private void reset() {
        this.fastGpsCount = 0;
        this.firstGps = null;
        this.maxDisplacement = 0;
        this.elapsedTime = 0;
        this.startTime = -1;

        this.finished = false;
        this.validity = null;
    }

    /*
     * Returns valid/invalid if the state has transitioned from Unknown
     */
    public Boolean update(@NonNull GPS gps) {
        if (this.startTime == -1) {
            return this.validity;
        }

        if (gps.horizontalAccuracy > TRIP_VALIDATION_GPS_HORIZONTAL_ACCURACY_THRESHOLD_IN_METERS ||
                this.finished) {
            return this.validity;
        }

        // Elapsed time is measured to the latest accepted fix.
        this.elapsedTime = gps.timestamp - this.startTime;

        if (gps.estimatedSpeed >= TRIP_VALIDATION_FAST_GPS_SPEED_THRESHOLD_IN_METERS_PER_SECOND) {
            this.fastGpsCount += 1;
        }

        // The first accepted fix anchors the displacement. Distances come from
        // SdkUtils.haversineDistance in whatever unit it returns and are compared with 50 and 200
        // later.
        if (this.firstGps == null) {
            this.firstGps = gps;
            this.maxDisplacement = 0;
        } else {
            double displacement = SdkUtils.haversineDistance(
                    this.firstGps.latitude, this.firstGps.longitude, gps.latitude, gps.longitude);
            this.maxDisplacement = Math.max(this.maxDisplacement, displacement);
        }
        // For example, after start(0), a fix at 480000 ms fixes the verdict and later fixes are
        // ignored.
        if (this.elapsedTime >= TRIP_VALIDATION_MAX_TRIP_TIME_EXTENT_IN_MILLISECONDS) {
            this.validity = isValid();
            this.finished = true;
        }

        return this.validity;
    }

    public void start(long startTime) {
        // Discards any earlier trip's counts before recording the new start time.
        reset();
        this.startTime = startTime;
    }

    public boolean finish() {
        // Without a fixed verdict, the current data is judged now. Calling finish without start
        // gives false, because the distance is still 0, below 50.
        boolean result = this.finished ? this.validity.booleanValue() : isValid();
        reset();
        return result;
    }
}
