package com.gallevo.sdk.utilities;

import android.util.Log;

import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.detection.LogLevel;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log. Each record names the class and the method that wrote it and goes to logcat.
 * Records at or above the level the SDK config sets are also kept for the SDK's log files: each
 * waits in its level's channel (utilities.LogLevel) until LogFileManager writes the channel out.
 * Messages with arguments are formatted with String.format; a Throwable given as the error, or as
 * the last argument, is logged with its stack trace.
 */
public final class Logger {
  /**
   * The level set from the SDK config; null until a config has been read, and nothing is kept for
   * the log files until then.
   */
  private static volatile LogLevel logLevel;

  private Logger() {
  }

  public static LogLevel getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(LogLevel level) {
    logLevel = level;
  }

  public static void d(String tag, String method, String format, Object... args) {
    write(LogLevel.Debug, tag, method, null, format, args);
  }

  public static void d(String tag, String method, Throwable error, String format, Object... args) {
    write(LogLevel.Debug, tag, method, error, format, args);
  }

  public static void debug(String tag, String method, String format, Object... args) {
    write(LogLevel.Debug, tag, method, null, format, args);
  }

  public static void i(String tag, String method, String format, Object... args) {
    write(LogLevel.Info, tag, method, null, format, args);
  }

  public static void info(String tag, String method, String format, Object... args) {
    write(LogLevel.Info, tag, method, null, format, args);
  }

  public static void log(String tag, String method, String format, Object... args) {
    write(LogLevel.Info, tag, method, null, format, args);
  }

  public static void log(String message) {
    write(LogLevel.Info, "Gallevo", "log", null, message);
  }

  /**
   * Messages meant for the developer of the app that carries the SDK.
   */
  public static void logToUser(String tag, String method, String message) {
    write(LogLevel.Info, tag, method, null, message);
  }

  public static void w(String tag, String method, String format, Object... args) {
    write(LogLevel.Warn, tag, method, null, format, args);
  }

  public static void warn(String tag, String method, String format, Object... args) {
    write(LogLevel.Warn, tag, method, null, format, args);
  }

  public static void logWarning(String tag, String method, String format, Object... args) {
    write(LogLevel.Warn, tag, method, null, format, args);
  }

  public static void logWarning(String message) {
    write(LogLevel.Warn, "Gallevo", "logWarning", null, message);
  }

  public static void e(String tag, String method, String format, Object... args) {
    write(LogLevel.Error, tag, method, null, format, args);
  }

  public static void e(String tag, String method, Throwable error, String format, Object... args) {
    write(LogLevel.Error, tag, method, error, format, args);
  }

  public static void error(String tag, String method, String format, Object... args) {
    write(LogLevel.Error, tag, method, null, format, args);
  }

  public static void error(String tag, String method, Throwable error, String format,
      Object... args) {
    write(LogLevel.Error, tag, method, error, format, args);
  }

  public static void error(String message) {
    write(LogLevel.Error, "Gallevo", "error", null, message);
  }

  public static void logError(String tag, String method, String format, Object... args) {
    write(LogLevel.Error, tag, method, null, format, args);
  }

  private static void write(LogLevel level, String tag, String method, Throwable error,
      String format, Object... args) {
    if (error == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
      error = (Throwable) args[args.length - 1];
    }
    String text = format(format, args);
    String message = method + ": " + text;
    switch (level) {
      case Error:
        Log.e(tag, message, error);
        break;
      case Warn:
        Log.w(tag, message, error);
        break;
      case Info:
        Log.i(tag, message, error);
        break;
      default:
        Log.d(tag, message, error);
        break;
    }
    LogLevel saveLevel = logLevel;
    if (saveLevel != null && level.value <= saveLevel.value) {
      String record = error == null ? text : text + "\n" + Log.getStackTraceString(error);
      List<SdkLogEntry> pending = channel(level).getListeners();
      synchronized (pending) {
        pending.add(new SdkLogEntry(record, tag, method));
      }
    }
  }

  private static com.gallevo.sdk.utilities.LogLevel channel(LogLevel level) {
    for (com.gallevo.sdk.utilities.LogLevel channel : com.gallevo.sdk.utilities.LogLevel.values()) {
      if (channel.getLevelValue() == level.value) {
        return channel;
      }
    }
    throw new IllegalArgumentException("No log channel for " + level);
  }

  /**
   * A format that doesn't match its arguments is logged as it stands.
   */
  private static String format(String format, Object... args) {
    if (format == null) {
      return "null";
    }
    if (args.length == 0) {
      return format;
    }
    try {
      return String.format(Locale.US, format, args);
    } catch (IllegalFormatException e) {
      return format;
    }
  }
}
