/*
 * Prepares the SDK on the background handler before a worker run, then launches StartWorkCoroutine
 * on the scheduler's coroutine context. It carries the worker and the future that the coroutine
 * completes.
 */
package com.gallevo.sdk.services;

import androidx.work.ListenableWorker;

import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.FutureResult;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

final class WorkRunnable implements Runnable {
    final FutureResult<ListenableWorker.Result> future;
    final GallevoWorker worker;

    WorkRunnable(GallevoWorker gallevoWorker, FutureResult<ListenableWorker.Result> futureResult) {
        this.worker = gallevoWorker;
        this.future = futureResult;
    }

    @Override
    public final void run() {
        // initManager runs only when the facade reports it is not initialized.
        if (ManagerFacade.isNotInitialized()) {
            ManagerFacade.initManager(this.worker.getApplicationContext());
        }
        GallevoImpl instance = GallevoImpl.getInstance(this.worker.getApplicationContext());
        // With no SDK instance, the coroutine is not launched.
        if (instance == null) {
            return;
        }
        if (GallevoServiceManager.isServiceAvailable()) {
            instance.notifyStatus(this.worker.getApplicationContext(), 5);
        }
        // These steps finish before the launch, so the job always runs after partial-trip handling
        // and the settings check.
        PartialTripFixer.handlePartialTripOnProcessStart(this.worker.getApplicationContext());
        instance.getSettingsManager().maybeExecuteCompleteSettingsCheck(this.worker.getApplicationContext(), null);
        // The coroutine runs on the scheduler's dispatcher. Its Job is stored so that
        // onStopped can cancel it.
        GallevoWorker.setCoroutineJob(this.worker, BuildersKt.launch(CoroutineScopeKt.CoroutineScope(instance.getScheduler().getContext()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartWorkCoroutine(this, null)));
    }
}
