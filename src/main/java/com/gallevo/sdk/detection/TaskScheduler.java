package com.gallevo.sdk.detection;

import android.os.Handler;
import android.os.Looper;

/**
 * The timeout of the trip state machine's current state. The state machine's inputs arrive on the
 * main looper, so the timeout runs there too.
 */
public class TaskScheduler {
    private final TripStateMachine stateMachine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeoutSeconds = -1;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stateMachine.onTimeout();
        }
    };

    public TaskScheduler(TripStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     * Replaces any pending timeout by one in the given number of seconds; -1 only cancels.
     */
    public synchronized void schedule(int seconds) {
        handler.removeCallbacks(timeout);
        timeoutSeconds = seconds;
        if (seconds >= 0) {
            handler.postDelayed(timeout, seconds * 1000L);
        }
    }

    /**
     * Starts the pending timeout over, if there is one.
     */
    public synchronized void reset() {
        if (timeoutSeconds >= 0) {
            schedule(timeoutSeconds);
        }
    }

    public synchronized int getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
