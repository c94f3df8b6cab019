/*
 * Forwards CLoggerSinkIf log callbacks to the SDK Logger at the matching level, prefixing each
 * message with its tag in brackets.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.cdetectorlib.CLoggerSinkIf;

public class JLoggerSink extends CLoggerSinkIf {
  public static final JLoggerSink instance = new JLoggerSink();
  /**
   * The private constructor limits use to the shared instance.
   */
  private JLoggerSink() {
  }
  private static String format(final String tag, final String msg) {
    // Tag "trip" with message "started" gives "[trip] started".
    return "[" + tag + "] " + msg;
  }
  @Override
  public void logDebug(final String tag, final String msg) {
    Logger.debug("JLoggerSink", "logDebug", format(tag, msg));
  }
  @Override
  public void logError(final String tag, final String msg) {
    Logger.error("JLoggerSink", "logError", format(tag, msg));
  }
  @Override
  public void logInfo(final String tag, final String msg) {
    Logger.info("JLoggerSink", "logInfo", format(tag, msg));
  }
  @Override
  public void logWarn(final String tag, final String msg) {
    Logger.warn("JLoggerSink", "logWarn", format(tag, msg));
  }
}
