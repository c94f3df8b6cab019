/*
 * Creates threads named after a prefix plus a counter that starts at 1, and keeps a weak reference
 * to each thread it makes. dumpThreadStacks prints the name and stack of each remembered thread
 * that is still reachable and alive. Both methods lock the same list, so dumping and creating
 * threads can run at the same time from different threads.
 */
package com.gallevo.sdk.detection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to name your threads
 * @see java.util.concurrent.ThreadFactory for information.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Atomic, so concurrent newThread calls never get the same number; for example, the prefix io
     * gives io-1, then io-2.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    /**
     * Weak references do not keep finished threads from being collected; entries that have been
     * cleared are skipped when dumping.
     */
    private final List<WeakReference<Thread>> threads = new ArrayList<WeakReference<Thread>>(1);
    private final String threadNamePrefix;

    public NamedThreadFactory(final String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    public String dumpThreadStacks() {
        final StringBuilder builder = new StringBuilder();
        synchronized (threads) {
        for (int i = 0; i < threads.size(); i++) {
            final Thread thread = threads.get(i).get();
            // Skips both collected threads and threads that have already ended.
            if (thread != null && thread.isAlive()) {
                builder.append("Thread name: ").append(thread.getName()).append("\n");
                for (final StackTraceElement traceElement : thread.getStackTrace()) {
                    builder.append(traceElement.toString()).append("\n");
                }
                builder.append("\n");
            }
        }
        }
        return builder.toString();
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final String threadName = threadNamePrefix + "-" + threadCounter.getAndIncrement();
        // The thread is returned without being started; the caller starts it.
        final Thread thread = new Thread(runnable, threadName);
        synchronized (threads) {
            threads.add(new WeakReference<Thread>(thread));
        }
        return thread;
    }
}
