/*
 * Gives out one shared Handler on a dedicated background thread that starts when the class loads,
 * so sensor work posted to it runs in order off the main thread.
 */
package com.gallevo.sdk.detection;

import android.os.Handler;
import android.os.HandlerThread;

import com.gallevo.sdk.utilities.SdkUtils;

public class SensorUpdateHandler {
  private static final Handler handler;
  
  static {
    HandlerThread handlerThread = new HandlerThread("ZDSensorUpdateHandler");
    handlerThread.start();
    handler = SdkUtils.createHandler(handlerThread.getLooper());
  }
  
  public static Handler getHandler() {
    return handler;
  }
}
