package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.List;

/**
 * Speed estimates over a list of GPS fixes in time order, through a LocationFilter.
 */
public final class SpeedStats {
  private final List<EstimatedGps> estimates = new ArrayList<>();

  public SpeedStats(List<GPS> gpsList) {
    LocationFilter filter = new LocationFilter(new ListAddingListener(estimates));
    for (GPS gps : gpsList) {
      filter.process(gps);
    }
  }

  /**
   * The estimates that carry a speed, in time order.
   */
  public List<EstimatedGps> getEstimates() {
    return estimates;
  }

  /**
   * The highest estimated speed in m/s, or -1 with fewer than two fixes.
   */
  public double computeMaxSpeed() {
    double max = -1;
    for (EstimatedGps estimate : estimates) {
      max = Math.max(max, estimate.estimatedSpeed);
    }
    return max;
  }

  public double getMaxSpeed() {
    return computeMaxSpeed();
  }
}
