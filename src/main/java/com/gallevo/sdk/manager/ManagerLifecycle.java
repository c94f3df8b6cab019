package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Stop, start and teardown for a manager, each taking a Context.
 */
public interface ManagerLifecycle {
    void stop(Context context);
    boolean start(Context context);
    void teardown(Context context);
}
