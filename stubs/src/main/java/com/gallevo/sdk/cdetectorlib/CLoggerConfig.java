// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): where and from which
 * level the library's parts log.
 */
public class CLoggerConfig {
  private final LogLevel level;
  private final CLoggerSinkIf sink;

  public CLoggerConfig(LogLevel level, CLoggerSinkIf sink) {
    this.level = level;
    this.sink = sink;
  }

  void log(LogLevel messageLevel, String tag, String msg) {
    if (sink == null || messageLevel.ordinal() < level.ordinal()) {
      return;
    }
    switch (messageLevel) {
      case LOGLEVEL_DEBUG:
        sink.logDebug(tag, msg);
        break;
      case LOGLEVEL_INFO:
        sink.logInfo(tag, msg);
        break;
      case LOGLEVEL_WARN:
        sink.logWarn(tag, msg);
        break;
      default:
        sink.logError(tag, msg);
        break;
    }
  }
}
