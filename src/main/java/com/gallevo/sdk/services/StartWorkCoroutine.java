/*
 * Carries out one WorkManager run of GallevoWorker as a coroutine body. It drops the tag equal to
 * the worker's class name and goes on only when exactly one tag remains. It then stores the start
 * time and latency on the worker and runs the task for that tag with this coroutine's Job. When
 * the latency is known it broadcasts a job_event with the timings. It then passes the trigger to
 * PreferentialJobScheduler and completes the worker's future. create and invoke build a fresh
 * instance that holds the scope for each call.
 */
package com.gallevo.sdk.services;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.FutureResult;

import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Objects;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

@DebugMetadata(c = "com.gallevo.sdk.services.GallevoWorker$startWork$1$1", f = "GallevoWorker.kt", l = {}, m = "invokeSuspend")
final class StartWorkCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final WorkRunnable runnable;
    private CoroutineScope scope;

    StartWorkCoroutine(WorkRunnable runnable, Continuation completion) {
        super(2, completion);
        this.runnable = runnable;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        StartWorkCoroutine coroutine = new StartWorkCoroutine(runnable, completion);
        // invokeSuspend needs the scope to take the Job from its context.
        coroutine.scope = (CoroutineScope) obj;
        return (Continuation<Unit>) (Continuation) coroutine;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> completion) {
        return ((StartWorkCoroutine) (Continuation<?>) create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = this.scope;
        GallevoWorker.logFromWorker(this.runnable.worker, "startWork", "Running Gallevo Worker");
        Iterable<String> tags = this.runnable.worker.getTags();
        // Skip the tag that only names the worker class itself
        ArrayList<String> jobTags = new ArrayList<>();
        for (String it : tags) {
            if (!Objects.equals(it, GallevoWorker.class.getCanonicalName())) {
                jobTags.add(it);
            }
        }
        // Zero tags or several tags give no single task to run, so the coroutine ends here without
        // calling runJob.
        if (jobTags.isEmpty() || jobTags.size() > 1) {
            return Unit.INSTANCE;
        }
        GallevoWorker.setStartTime(this.runnable.worker, Clock.now());
        long latency;
        long now = Clock.now();
        Data inputData = this.runnable.worker.getInputData();
        // A value of -1 means no scheduledTimestamp was given. Otherwise latency is now minus that
        // time, so a job scheduled at 1,000 and started at 4,500 has a latency of 3,500.
        long scheduledTimestamp = inputData.getLong("scheduledTimestamp", -1L);
        if (scheduledTimestamp == -1L) {
            latency = -1L;
        } else {
            latency = now - scheduledTimestamp;
        }
        GallevoWorker.setLatency(this.runnable.worker, latency);

        final String tag = CollectionsKt.single(jobTags);
        // This Job is the one WorkRunnable stored on the worker, so onStopped's cancel reaches the
        // task running here.
        GallevoWorker.Result result = this.runnable.worker.runJob(scope.getCoroutineContext().get(Job.Key), tag);
        // Measured from the start time set above, so it covers runJob and leaves out the latency
        // wait.
        final long executionDuration = Clock.now() - GallevoWorker.getStartTime(this.runnable.worker);
        if (GallevoWorker.getLatency(this.runnable.worker) != -1L) {
            final boolean isImmediate = this.runnable.worker.getInputData().getBoolean("is_immediate_work_key", false);
            Intent intent = new Intent("job_event").putExtra("tag", tag);
            intent.putExtra("latency", GallevoWorker.getLatency(this.runnable.worker));
            intent.putExtra("isImmediate", isImmediate);
            intent.putExtra("executionDuration", executionDuration);
            LocalBroadcaster.getInstance(this.runnable.worker.getApplicationContext()).send(intent);
        }
        // Called for every result, after the event broadcast and before the future is set.
        PreferentialJobScheduler.getInstance(this.runnable.worker.getApplicationContext()).handleJobTrigger(tag, this.runnable.worker.getInputData());
        WorkRunnable workRunnable = this.runnable;
        FutureResult<ListenableWorker.Result> future = workRunnable.future;
        // This relies on the Result declaration order: SUCCESS, FAILURE, RETRY.
        int ordinal = result.ordinal();
        if (ordinal == 0) {
            ListenableWorker.Result success = ListenableWorker.Result.success();
            future.set(success);
        } else if (ordinal == 1) {
            ListenableWorker.Result failure = ListenableWorker.Result.failure();
            future.set(failure);
        } else if (ordinal == 2) {
            ListenableWorker.Result retry = ListenableWorker.Result.retry();
            future.set(retry);
        } else {
            // Cannot be reached with three constants. A fourth constant would throw here instead
            // of completing the future.
            throw new NoWhenBranchMatchedException();
        }
        return Unit.INSTANCE;
    }
}
