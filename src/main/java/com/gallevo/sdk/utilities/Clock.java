package com.gallevo.sdk.utilities;

import android.os.SystemClock;

import java.util.Date;

public class Clock {
  public static long now() {
    return ((SystemClockImpl) clock).now();
  }

  public static long toWallClock(long elapsedRt) {
    return ((SystemClockImpl) clock).toWallClock(elapsedRt);
  }

  public static void reset(long elapsedRt) {
    // The elapsed-realtime clock keeps no offset, so there is nothing to reset.
  }

  public interface ClockSource {}

  /**
   * Clock implementation anchored to the wall clock at class load and advanced by
   * elapsedRealtime.
   */
  private static class SystemClockImpl implements ClockSource {
    private static final long wallClockBase = new Date().getTime();
    private static final long elapsedBase = SystemClock.elapsedRealtime();

    /**
     * Returns the clock value in milliseconds.
     */
    public long now() {
      return toWallClock(SystemClock.elapsedRealtime());
    }

    /**
     * Converts given elapsedRt to wall-clock milliseconds.
     */
    public long toWallClock(long elapsedRt) {
      // For example, with wallClockBase 1,000,000, elapsedBase 5,000 and elapsedRt 7,000, the
      // result is 1,002,000.
      return wallClockBase + (elapsedRt - elapsedBase);
    }
  }

  private static ClockSource clock = new SystemClockImpl();
}
