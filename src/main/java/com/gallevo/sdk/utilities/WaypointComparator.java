/*
 * Comparator that puts waypoints in ascending timeMillis order.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.Waypoint;

import java.util.Comparator;

/**
 * Orders waypoints by time, earliest first.
 */
public final class WaypointComparator implements Comparator<Waypoint> {
  @Override
  public int compare(Waypoint first, Waypoint second) {
    // Long.compare cannot overflow as a subtraction cast to int could.
    return Long.compare(first.timeMillis, second.timeMillis);
  }
}
