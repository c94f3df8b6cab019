/*
 * Runs one SDK background task per WorkManager request, choosing it from the request's tag.
 * startWork posts a WorkRunnable to the background handler and returns a FutureResult at once. The
 * coroutine that WorkRunnable launches completes that future later. The static accessors let
 * WorkRunnable and StartWorkCoroutine store the coroutine Job, the start time and the scheduling
 * latency on the worker, and onStopped cancels that Job. runJob returns the task's own Result
 * enum, which the coroutine converts into a ListenableWorker.Result.
 */
package com.gallevo.sdk.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.LameDuckCleanUpTask;
import com.gallevo.sdk.detection.CleanUpTask;
import com.gallevo.sdk.detection.ResetConnectionsTask;
import com.gallevo.sdk.detection.UploaderTask;
import com.gallevo.sdk.manager.KillSwitchPoller;
import com.gallevo.sdk.utilities.FutureResult;
import com.gallevo.sdk.utilities.Logger;

import kotlin.text.StringsKt;

import kotlinx.coroutines.Job;

public final class GallevoWorker extends ListenableWorker {
    /**
     * Set by WorkRunnable after the coroutine is launched and null until then, so onStopped
     * cancels only when a Job has been stored.
     */
    private Job coroutineJob;
    private long startTime;
    /**
     * Holds the gap between the scheduledTimestamp input and the job start, or -1 when no
     * timestamp was given. A job event is broadcast only when this is not -1.
     */
    private long latency;

    public GallevoWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static final long getLatency(GallevoWorker worker) {
        return worker.latency;
    }

    public static final void setLatency(GallevoWorker worker, long latency) {
        worker.latency = latency;
    }

    public static final void logFromWorker(GallevoWorker worker, String method, String message) {
        worker.log(method, message);
    }

    public static final void setCoroutineJob(GallevoWorker worker, Job coroutineJob) {
        worker.coroutineJob = coroutineJob;
    }

    public static final long getStartTime(GallevoWorker worker) {
        return worker.startTime;
    }

    public static final void setStartTime(GallevoWorker worker, long startTime) {
        worker.startTime = startTime;
    }

    private void log(String method, String message) {
        Logger.d("GallevoWorker", method, message);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // The future completes only when StartWorkCoroutine sets success, failure or retry on it.
        final FutureResult<ListenableWorker.Result> future = FutureResult.create();
        BackgroundHandlers.post(getApplicationContext(), new WorkRunnable(this, future));
        return future;
    }

    @Override
    public void onStopped() {
        log("onStopped", "Cancelling job with tags: " + getTags());
        if (coroutineJob != null) {
            // This is the same Job that runJob hands to each task, so cancelling it reaches the
            // running task.
            coroutineJob.cancel(null);
        }
    }

    public enum Result {
        SUCCESS(0),
        FAILURE(1),
        RETRY(2);

        /**
         * Only isSuccess reads code. The coroutine converts results by ordinal, so reordering the
         * constants changes that mapping.
         */
        private final int code;

        Result(int code) {
            this.code = code;
        }

        public final boolean isSuccess() {
            return code == 0;
        }
    }

    /**
     * Runs the task for one tag. Branches are tested in this fixed order with StringsKt.contains against each
     * WorkType name, and the first true one runs. A tag that selects no branch is logged and
     * returns FAILURE.
     */
    public final Result runJob(Job coroutineJob, String jobTag) {
        log("runJob", "Running job with tag: " + jobTag);

        Context context = getApplicationContext();

        // Matching is by substring, so a tag containing both CLEANUP and UPLOAD runs only the
        // cleanup task.
        if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.CLEANUP.name(), false)) {
            return new CleanUpTask(context, DataStore.getInstance()).runJob(coroutineJob);
        } else if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.KILL_SWITCH_POLLER.name(), false)) {
            return new KillSwitchPoller(context).runJob(coroutineJob);
        } else if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.LAME_DUCK_WATERMARK.name(), false)) {
            Data inputData = getInputData();
            return LameDuckCleanUpTask.runCleanUpTask(context,
                    inputData != null ? TextUtils.split(inputData.getString("driver_ids_bundle_key"), ",") : null,
                    coroutineJob);
        } else if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.RESET_CONNECTIONS.name(), false)) {
            return new ResetConnectionsTask(context).runJob(coroutineJob);
        } else if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.UPLOAD.name(), false)) {
            return new UploaderTask(context).runJob(coroutineJob);
        } else if (StringsKt.contains(jobTag, PreferentialJobScheduler.WorkType.SDK_HEALTH.name(), false)) {
            DataStore tripDataStore = DataStore.getInstance();
            SdkHealthTask sdkHealthTask = new SdkHealthTask(context, tripDataStore);
            // Only this branch rejects a null Job up front, by throwing before the health task
            // runs.
            if (coroutineJob == null) {
                throw new NullPointerException();
            }
            return sdkHealthTask.runJob(coroutineJob);
        } else {
            log("runJob", "Failed to run job with tag: " + jobTag);
            return Result.FAILURE;
        }
    }
}
