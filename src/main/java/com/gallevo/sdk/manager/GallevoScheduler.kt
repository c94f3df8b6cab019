/*
 * Runs SDK coroutines on one dedicated, named thread under a single supervisor job, and logs any
 * failure that escapes a launched block. launch hands each block its own Job so the block can
 * check for cancellation itself. shutdown must be called on the background handler looper thread.
 * It cancels the supervisor, waits up to the timeout for children to finish, and then closes the
 * executor whether or not they did. After shutdown, the scope's job stays cancelled, so later
 * launches start out cancelled.
 */
package com.gallevo.sdk.manager

import com.gallevo.sdk.detection.BackgroundHandlers
import com.gallevo.sdk.detection.DataCallback
import com.gallevo.sdk.detection.NamedThreadFactory
import com.gallevo.sdk.utilities.Logger
import com.gallevo.sdk.utilities.SdkUtils
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

internal open class GallevoScheduler {

    /**
     * A SupervisorJob keeps one child's failure from cancelling its siblings or the scope, and it
     * is the one handle that shutdown cancels.
     */
    private val job: Job = SupervisorJob()
    private val threadFactory = NamedThreadFactory("ZDExecService1")
    /**
     * With a single thread, launched blocks never run in parallel with each other, though they can
     * still interleave at suspension points.
     */
    private val executor: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor(threadFactory).asCoroutineDispatcher()

    /**
     * Because of the supervisor, the scope keeps accepting work after this handler logs a child's
     * uncaught exception.
     */
    private class SchedulerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e("GallevoScheduler\$\$special\$\$inlined\$CoroutineExceptionHandler\$1", "handleException", exception,
                    "Error in gallevo scheduler: " + exception.message)
        }
    }

    private val scope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext = job + executor + SchedulerExceptionHandler()
    }

    fun getContext(): CoroutineContext = scope.coroutineContext

    /** Launches the given block in the scheduler scope, passing it the launched job. */
    open fun launch(block: DataCallback<Job?>): Job = scope.launch { block.onResult(coroutineContext[Job]) }

    /** Shuts down the scheduler with timeout */
    fun shutdown(timeout: Long) {
        SdkUtils.assertOnLooperThread(BackgroundHandlers.getLooper())
        ManagerLog.debug("cancelAll", "Tearing down scheduler.")
        try {
            runBlocking {
                // runBlocking holds the looper thread for up to timeout milliseconds; with a
                // timeout of zero or less, withTimeout throws at once.
                withTimeout(timeout) { job.cancelAndJoin() }
            }
        } catch (ex: TimeoutCancellationException) {
            ManagerLog.debug("cancelAll", "Failed to cancel scheduler on teardown.")
            // The stacks of the scheduler's named thread show which block kept cancellation from
            // completing.
            ManagerLog.debug("cancelAll", "Thread dump: ${threadFactory.dumpThreadStacks()}")
        } finally {
            // The executor is closed in both outcomes, so the scheduler cannot be reused after
            // shutdown.
            executor.close()
        }
    }
}
