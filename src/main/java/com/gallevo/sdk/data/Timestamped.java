package com.gallevo.sdk.data;

/**
 * Anything that happened at a point in time, in milliseconds since the epoch.
 */
public interface Timestamped {
  long getTimestamp();
}
