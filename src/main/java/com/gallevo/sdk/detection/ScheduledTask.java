/*
 * Runnable that also declares execute, giving scheduled work a second method to implement.
 */
package com.gallevo.sdk.detection;

public interface ScheduledTask extends Runnable {
    void execute();
}
