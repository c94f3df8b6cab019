/*
 * Runs post-trip analysis over stored trips from the TripSummary upload watermark up to the
 * current time, passing over trips already marked ANALYZED. The upload state, prediction fetcher
 * and holder are created once per run and shared by every trip's analyzer. The loop stops when the
 * job is cancelled or at the first trip whose analysis fails.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import kotlinx.coroutines.Job;

/**
 * Post trip analyzer task class
 */
public class TripAnalyzerTask implements Runnable {

    private Context context;
    private DataStore dataStore;
    private Job job;

    public TripAnalyzerTask(Context context, DataStore dataStore, Job job) {
        this.context = context;
        this.dataStore = dataStore;
        this.job = job;
    }

    @Override
    public void run() {
        // preferences
        final GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        final TripUploadState tripUploadState = TripUploadState.create(context, preferences.getSdkConfig().upload);
        final DvpPredictionFetcher dvpFetcher = new DvpPredictionFetcher();
        final ReservedHolder reserved = new ReservedHolder();
        // analyze trips
        long uploadWatermark = this.dataStore.getClientSnapshot().getUploadWatermark(SdkDataType.TripSummary);
        for (final Trip trip : this.dataStore.getDataPoints(Trip.class, uploadWatermark, Clock.now(), -1)) {
            // Cancellation is checked only between trips; the job is also passed into analyzeTrip
            // for the trip in progress.
            if (this.job.isCancelled()) {
                break;
            }

            if (trip.state != Trip.TripStatus.ANALYZED) {
                PostTripAnalyzer postTripAnalyzer = new PostTripAnalyzer();
                boolean result = postTripAnalyzer.analyzeTrip(
                        context, this.dataStore, trip, tripUploadState.state, dvpFetcher, reserved, this.job);
                if (!result) {
                    Logger.d("TripAnalyzerTask", "analyzeTrips",
                            "Post trip analysis failed for trip: %d", trip.timestamp);
                    // Stopping at the first failure leaves later trips for a later run, where the
                    // ANALYZED check passes over the ones already finished.
                    break;
                }
                Logger.d("TripAnalyzerTask", "analyzeTrips",
                        "Post trip analysis succeeded for trip: %d", trip.timestamp);
            }
        }

    }
}
