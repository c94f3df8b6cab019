// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): where a trip
 * processor reads a trip's stored fixes from when its trip starts (CTripProcessor.setDataSource).
 * The SDK subclasses it (com.gallevo.sdk.cpp.JDataSource); this base has none.
 */
public class CDataSource {

  /** The stored fixes from the given time on, each {timestamp, latitude, longitude, speed, course, accuracy}. */
  public double[][] getFixes(long fromTimestamp) {
    return new double[0][];
  }
}
