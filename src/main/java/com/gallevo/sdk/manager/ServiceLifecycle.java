/*
 * Lifecycle contract for a service: start reports success, and it adds an interval setter.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

public interface ServiceLifecycle {
    void teardown(Context context);
    void setInterval(long interval);
    void stop(Context context);
    boolean start(Context context);
}
