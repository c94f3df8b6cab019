/*
 * Enum of SDK log levels, each tied to a detection LogLevel, a priority and a cap, and each
 * holding its own listener list, lock and optional sink. Enum constants exist once per process, so
 * that mutable state is shared by every user of a given level. getLimit and getRate combine the
 * cap with maxRetentionFiles read from the stored SDK config.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.data.LogHeader;
import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoPreferences;

import java.util.ArrayList;
import java.util.List;

public enum LogLevel {
  /**
   * Every level has cap 1000; priority is 1 for ERROR, 50 for WARN, INFO and DEBUG, and 75 for
   * VERBOSE.
   */
  ERROR(com.gallevo.sdk.detection.LogLevel.Error, 1, 1000),
  WARN(com.gallevo.sdk.detection.LogLevel.Warn, 50, 1000),
  INFO(com.gallevo.sdk.detection.LogLevel.Info, 50, 1000),
  DEBUG(com.gallevo.sdk.detection.LogLevel.Debug, 50, 1000),
  VERBOSE(com.gallevo.sdk.detection.LogLevel.Verbose, 75, 1000);

  private final com.gallevo.sdk.detection.LogLevel level;
  private final int priority;
  private final int cap;
  /**
   * A plain ArrayList with no locking of its own; getLock exposes a per-constant object that code
   * can synchronize on.
   */
  private final List<SdkLogEntry> listeners;
  private LogHeader sink;
  private final Object lock;

  LogLevel(com.gallevo.sdk.detection.LogLevel level, int priority, int cap) {
    this.level = level;
    this.priority = priority;
    this.cap = cap;
    this.listeners = new ArrayList<>();
    this.lock = new Object();
    this.sink = null;
  }

  public List<SdkLogEntry> getListeners() {
    return listeners;
  }

  public Object getLock() {
    return lock;
  }

  public int getLevelValue() {
    return level.value;
  }

  public int getPriority() {
    return this.priority;
  }

  public void setSink(LogHeader sink) {
    this.sink = sink;
  }

  public LogHeader getSink() {
    return sink;
  }

  public long getRate(Context context) {
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    int max = SdkHelper.getLogConfig(preferences.getSdkConfig()).maxRetentionFiles.shortValue();

    int limit = (this.cap < max) ? this.cap : max;
    // The result is the smaller of cap and the configured maxRetentionFiles, times 256000 / 50. The
    // long literal keeps the arithmetic in long. For example, a limit of 1000 gives 5,120,000.
    return limit * 256000L / 50L;
  }

  public int getLimit(Context context) {
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    int max = SdkHelper.getLogConfig(preferences.getSdkConfig()).maxRetentionFiles.shortValue();

    // Same limit as in getRate: a configured value of 20 gives 20, while 5000 is clamped to the
    // cap of 1000.
    return ((this.cap < max) ? this.cap : max);
  }
}
