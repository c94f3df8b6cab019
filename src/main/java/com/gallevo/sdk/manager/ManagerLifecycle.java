package com.gallevo.sdk.manager;

import android.content.Context;

/**
 * Start, stop and enabled check for a manager, each taking a Context.
 */
public interface ManagerLifecycle {
    void start(Context context);
    boolean isEnabled(Context context);
    void stop(Context context);
}
