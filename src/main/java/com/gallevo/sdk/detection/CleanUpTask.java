/*
 * Runs two cleanup steps in sequence under one coroutine Job and merges their results with
 * SdkHelper.mergeResults. The first is a database cleanup over the given store. The second is a
 * log-file cleanup given the driver id, which is read from GallevoPreferences once, when the task
 * is constructed.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gallevo.sdk.services.GallevoWorker.Result;
import com.gallevo.sdk.utilities.Logger;

import kotlinx.coroutines.Job;

public class CleanUpTask {
    private static final String TAG = "CleanUpTask";

    private DatabaseCleanupTask cleanUpRunner;

    private LogFileCleanUpTask dataCleaner;

    public CleanUpTask(Context ctx, DataStore store) {
        this.cleanUpRunner = new DatabaseCleanupTask(ctx, store);

        GallevoPreferences preferences = GallevoPreferences.getInstance(ctx);
        this.dataCleaner = new LogFileCleanUpTask(ctx, preferences.getDriverId());
    }

    public Result runJob(@NonNull Job job) {
        Logger.d(TAG, "runJob", "cleanUpTask running");

        Result cleanUpMergeResult = this.cleanUpRunner.execute(job);

        // Cancellation is checked only between the two steps. The database result is then
        // discarded and FAILURE returned, so the log-file step never starts on a cancelled job.
        if (job.isCancelled()) {
            return Result.FAILURE;
        }

        Result dataCleanerResult = this.dataCleaner.doWork(job);
        return SdkHelper.mergeResults(cleanUpMergeResult, dataCleanerResult);
    }
}
