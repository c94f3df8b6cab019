package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;

/**
 * Where a LocationUpdateManager writes the fixes it receives; told when the updates stop.
 */
public interface WriterCallback {
  void write(GPS gps);

  void handleStop();
}
