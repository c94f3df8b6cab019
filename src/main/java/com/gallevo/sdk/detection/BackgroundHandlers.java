package com.gallevo.sdk.detection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Execution contexts for the SDK.
 */
public class BackgroundHandlers {
    private static final Handler threadHandler;
    private static final Handler dispatchHandler;

    static {
        // One background thread serves both handlers, so all work posted here runs serially in
        // posting order.
        HandlerThread handlerThread = new HandlerThread("ZdHandler");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        dispatchHandler = SdkUtils.createHandler(handlerThread.getLooper());
    }

    /**
     * This function returns a Looper object which can be used
     * to process background work.
     *
     * @return A Looper instance to be used for background processing.
     */
    public static Looper getLooper() {
        return threadHandler.getLooper();
    }

    public static void post(Context context, Runnable runnable) {
        postDelayed(context, runnable, 0L);
    }

    public static void postDelayed(Context context,
                                   Runnable runnable,
                                   long delayMillis) {
        // Delayed and immediate posts go through SdkUtils on the dispatch handler.
        SdkUtils.postDelayed(context, runnable, delayMillis, dispatchHandler);
    }

    public static void postMessage(Runnable runnable) {
        // Unlike post, this goes straight to the thread's handler, bypassing SdkUtils.
        Message.obtain(threadHandler, runnable).sendToTarget();
    }
}
