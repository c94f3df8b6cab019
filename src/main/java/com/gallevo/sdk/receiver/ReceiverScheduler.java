/*
 * Runs posted work on one background handler thread, created and started once when the class
 * loads, so posted runnables execute off the caller's thread on that single thread.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Posts a runnable on a dedicated handler thread.
 */
public class ReceiverScheduler {

    private static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("ZDBaseSetupReceiverHandler");
        thread.start();
        handler = SdkUtils.createHandler(thread.getLooper());
    }

    public static void postToHandler(Context context, Runnable runnable) {
        SdkUtils.postDelayed(context, runnable, 0L, handler);
    }
}
