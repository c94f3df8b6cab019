// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the sink its log
 * writes to. The SDK subclasses it (JLoggerSink); this base drops every message.
 */
public class CLoggerSinkIf {

  public void logDebug(String tag, String msg) {
  }

  public void logInfo(String tag, String msg) {
  }

  public void logWarn(String tag, String msg) {
  }

  public void logError(String tag, String msg) {
  }
}
