/*
 * Feeds GPS fixes into a speed window tracker and sets a flag once the window's maximum distance
 * is at least 0 and under 200. Both methods are synchronized on the instance.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SpeedWindowTracker;

public class SpeedWindowMonitor {
  private boolean belowThreshold;
  
  private final SpeedWindowTracker speedWindow;
  
  public SpeedWindowMonitor(long windowLength) {
    this.belowThreshold = false;
    this.speedWindow = new SpeedWindowTracker(windowLength, 10);
  }
  
  public synchronized boolean getBelowThreshold() {
    return this.belowThreshold;
  }
  
  public synchronized void update(GPS gps) {
    this.speedWindow.addSample(gps);
    double maxDistance = this.speedWindow.getMaxDistance();
    this.speedWindow.getLastEmit();
    // The flag latches: once true it stays true, because update never clears it, and a negative
    // maximum distance leaves it unchanged.
    if (maxDistance >= 0.0D && maxDistance < 200.0D)
      this.belowThreshold = true; 
  }
}
