/*
 * Runs callables on a background looper's coroutine dispatcher while the calling thread parks
 * until they finish, turning handler-thread work into a synchronous result. A single lazily
 * created instance holds a supervisor job, the handler dispatcher and a logging exception handler,
 * combined into one scope. runBlocking proceeds only on threads whose name starts with the
 * executor prefix. The block runs only if the stored session id is the same when the coroutine
 * starts as when the call began; otherwise the caller gets null.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.os.Handler;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.android.HandlerDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;

public final class GallevoHandlerDispatcher {

    public static final GallevoHandlerDispatcher.Companion Companion = new GallevoHandlerDispatcher
        .Companion();
    /**
     * Volatile so getInstance sees a fully built instance without locking; it returns null until
     * getOrCreate has run once.
     */
    static volatile GallevoHandlerDispatcher instance;
    /**
     * The thread parked by the current runBlocking call; the coroutine unparks whichever thread
     * this field holds.
     */
    private Thread blockingThread;
    private final HandlerDispatcher handlerDispatcher;
    private final CoroutineExceptionHandler exceptionHandler;
    final Job scope;
    private final CoroutineScope dispatcherScope;
    private final GallevoPreferences sharedPreferences;

    public static final GallevoHandlerDispatcher getInstance() {
        return instance;
    }

    public static final synchronized GallevoHandlerDispatcher getOrCreate(Context context) {
        if (getInstance() == null) {
            GallevoPreferences preferences = GallevoPreferences.getInstance(context);
            instance = new GallevoHandlerDispatcher(preferences);
        }

        return getInstance();
    }

    private GallevoHandlerDispatcher(GallevoPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        // A supervisor job, so one failed child coroutine does not cancel the scope or later
        // launches.
        this.scope = SupervisorKt.SupervisorJob(null);
        this.handlerDispatcher = HandlerDispatcherKt.from(new Handler(BackgroundHandlers.getLooper()),
            "Gallevo Handler Dispatcher");
        this.exceptionHandler = new DispatcherExceptionHandler(CoroutineExceptionHandler.Key);
        this.dispatcherScope = new CoroutineScope() {
            private final CoroutineContext coroutineContext;

            {
                this.coroutineContext = GallevoHandlerDispatcher.this.scope
                    .plus(GallevoHandlerDispatcher.this.handlerDispatcher)
                    .plus(GallevoHandlerDispatcher.this.exceptionHandler);
            }

            @Override
            public CoroutineContext getCoroutineContext() {
                return this.coroutineContext;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public final <T> T runBlocking(final Callable<T> block) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        Thread currentThread = Thread.currentThread();
        boolean onExecutorThread = currentThread == null || currentThread.getName().startsWith("ZDExecService1");
        if (!onExecutorThread) {
            Logger.d("GallevoHandlerDispatcher", "runBlocking",
                "Unexpected blocking call made from thread: " + name + ".");
            return null;
        }

        // Session snapshot taken before launching; work that starts under a different session is
        // skipped and result stays null.
        final String sessionId = sharedPreferences.getSessionId();
        final Object[] result = new Object[1];
        final AtomicBoolean done = new AtomicBoolean(false);
        blockingThread = Thread.currentThread();
        // Runs the block on the handler thread unless the session changed meanwhile, then wakes the caller.
        BuildersKt.launch(dispatcherScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> {
            SdkUtils.assertOnMainLooper();
            try {
                if (Intrinsics.areEqual(sessionId, sharedPreferences.getSessionId())) {
                    result[0] = block.call();
                }
            } catch (Exception e) {
                // Rethrows checked exceptions unchanged through the lambda; the scope's exception
                // handler logs the failure and the caller receives null.
                throw GallevoHandlerDispatcher.<RuntimeException>sneakyThrow(e);
            } finally {
                // In finally so the caller wakes even when the block throws or is skipped; done is
                // set before unpark so the waiting loop sees it.
                done.set(true);
                LockSupport.unpark(blockingThread);
            }
            return Unit.INSTANCE;
        });
        Thread parkedThread = blockingThread;
        Logger.d("GallevoHandlerDispatcher", "runBlocking",
            "Blocking thread: " + (parkedThread != null ? parkedThread.getName() : null));
        boolean interrupted = false;
        // parkNanos can return spuriously, so the loop parks again until done is true; an unpark
        // that arrives before the park leaves a permit, and the first park then returns at once.
        while (!done.get()) {
            LockSupport.parkNanos(Long.MAX_VALUE);
            if (Thread.interrupted()) {
                interrupted = true;
            }
        }
        // Interrupts are absorbed while waiting and the flag is set again afterwards, so the
        // caller still sees it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Logger.d("GallevoHandlerDispatcher", "runBlocking",
            "Un-parked, returning result: " + result[0]);
        return (T) result[0];
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
