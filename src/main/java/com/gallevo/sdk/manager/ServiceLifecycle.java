package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Start and stop contract for a service whose interval setInterval changes.
 */
public interface ServiceLifecycle {
    void start(Context context);
    void setInterval(long interval);
    void stop(Context context);
    boolean isRunning(Context context);
}
