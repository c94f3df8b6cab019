package com.gallevo.sdk.utilities;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A wrapper for ScheduledThreadPoolExecutor The purpose of this class is to be able to log all
 * exceptions in the threads belonging to this executor
 */
public class ScheduledExecutor extends ScheduledThreadPoolExecutor {
  public ScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
    super(corePoolSize, threadFactory);
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    // Checking isDone keeps get() from blocking a pool thread.
    if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
      try {
        Object result = ((Future<?>) r).get();
      } catch (CancellationException ce) {
        // cancelled tasks are not logged
      } catch (ExecutionException ee) {
        t = ee.getCause();
      } catch (InterruptedException ie) {
        // Restores the interrupt flag instead of swallowing it.
        Thread.currentThread().interrupt(); // ignore/reset
      }
    }
    if (t instanceof RuntimeException) {
      Throwable tr = t.getCause();
    }
    if (t != null) {
      Logger.d("GallevoScheduledExecutor", "afterExecute", t.getMessage());
    }
  }
}
