package com.gallevo.sdk.detection;

/**
 * Severity of an SDK log record, as the server config carries it (SdkLogConfig's save and upload
 * levels, MiscSdkConfig's client level). Values grow with verbosity: a level takes in every record
 * whose value is less than or equal to its own.
 */
public enum LogLevel {
  Error(0),
  Warn(1),
  Info(2),
  Debug(3),
  Verbose(4);

  public final int value;

  LogLevel(int value) {
    this.value = value;
  }

  /**
   * Unknown codes return null.
   */
  public static LogLevel findByValue(int value) {
    for (LogLevel level : values()) {
      if (level.value == value) {
        return level;
      }
    }
    return null;
  }

  public static LogLevel fromValue(int value) {
    return findByValue(value);
  }
}
