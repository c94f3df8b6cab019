/*
 * Averages samples into one-minute cells and tracks the largest distance between any two stored
 * cell averages. A sample outside the current cell closes that cell, stores it in a
 * TimedPointBuffer if it had samples, and opens the cell that holds the sample. Once samples pass
 * the tracker's span from construction, each cell change recomputes the maximum pairwise haversine
 * distance. The results are read through getMaxDistance, getLastEmit and getWindowStart.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Timestamped;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the maximum distance the car travelled within a time window.
 * A naive way is to check every pair of samples and compute the maximum horizontal distance.
 * We do something faster:
 * group the samples into one-minute cells and find the average position of each cell,
 * then compute the max distance between every pair of cells.
 */
public class SpeedWindowTracker {
  private final int windowSeconds;
  private final TimedPointBuffer<Window> windows;
  private Window currentWindow;
  /**
   * Holds the last computed maximum distance returned by getMaxDistance; it stays -1 until the
   * first computation.
   */
  private double avgLatitude = -1;
  private final long startTime;
  private long lastEmit = -1;

  public SpeedWindowTracker(long now, int windowSeconds) {
    this.currentWindow = new Window(now);
    // The argument is multiplied by 60, so 5 stores 300; the buffer is given 60 less, here 240.
    this.windowSeconds = windowSeconds * 60;
    this.windows = new TimedPointBuffer(this.windowSeconds - 60, SpeedWindowTracker.Window.class);
    this.startTime = now;
  }

  public double getMaxDistance() {
    return this.avgLatitude;
  }

  public synchronized void addSample(GPS speedGps) {
    SpeedWindowTracker.Sample sample = new SpeedWindowTracker.Sample();
    sample.latitude = speedGps.smoothedLatitude;
    sample.longitude = speedGps.smoothedLongitude;
    sample.timestamp = speedGps.timestamp;

    if (!this.currentWindow.contains(sample.timestamp)) {
      long timestamp = sample.timestamp;
      double sumLatitude = 0.0D;
      double sumLongitude = 0.0D;

      for (SpeedWindowTracker.Sample w : this.currentWindow.samples) {
        sumLatitude += w.latitude;
        sumLongitude += w.longitude;
      }

      int size = this.currentWindow.samples.size();
      if (size > 0) {
        this.currentWindow.avgLatitude = sumLatitude / size;
        this.currentWindow.avgLongitude = sumLongitude / size;
      }

      // -1 marks a cell that was never averaged, so an empty cell is not stored.
      if (this.currentWindow.avgLatitude != -1.0D && this.currentWindow.avgLongitude != -1.0D) {
        this.windows.addPoint(this.currentWindow);
      }

      long start = this.currentWindow.start;

      // Advance in whole minutes until the next cell would start after the sample.
      while (start + 60000L <= timestamp) {
        start += 60000L;
      }

      // With a cell starting at 0 and a sample at 150000 ms, start advances to 120000. A sample
      // earlier than the current cell leaves start unchanged, so the new cell does not contain it
      // and the sample is dropped.
      this.currentWindow = new SpeedWindowTracker.Window(start);
      // With a constructor argument of 5, recomputation starts only for samples later than
      // startTime + 300000 ms, and only when they open a new cell.
      if (sample.timestamp > this.startTime + this.windowSeconds * 1000) {
        List<Window> points = this.windows.reversedSnapshot();
        // sumLatitude is reused as the running maximum; with fewer than two cells there is no
        // pair, and the stored result is -1.
        sumLatitude = -1.0D;

        for (int i = 0; i < points.size(); ++i) {
          for (int j = i + 1; j < points.size(); ++j) {
            SpeedWindowTracker.Window wx = (SpeedWindowTracker.Window) points.get(i);
            SpeedWindowTracker.Window wy = (SpeedWindowTracker.Window) points.get(j);
            double distance = SdkUtils.haversineDistance(wx.avgLatitude, wx.avgLongitude,
                wy.avgLatitude, wy.avgLongitude);
            sumLatitude = Math.max(sumLatitude, distance);
          }
        }

        this.avgLatitude = sumLatitude;
        this.lastEmit = this.currentWindow.start;
      }
    }

    SpeedWindowTracker.Window.addSample(this.currentWindow, sample);
  }

  public long getLastEmit() {
    return this.lastEmit;
  }

  public long getWindowStart() {
    // For example, lastEmit 360000 with 300 stored gives 60000; before any computation the result
    // is -1.
    return this.lastEmit > 0L ? this.lastEmit - this.windowSeconds * 1000 : -1L;
  }

  private class Sample implements Timestamped {
    double latitude;
    double longitude;
    long timestamp;

    private Sample() {}

    public long getTimestamp() {
      return this.timestamp;
    }
  }

  private class Window implements Timestamped {
    List<SpeedWindowTracker.Sample> samples;
    long start;
    double avgLatitude;
    double avgLongitude;

    private Window(long start) {
      this.avgLatitude = -1.0D;
      this.avgLongitude = -1.0D;
      this.start = start;
      this.samples = new ArrayList();
    }

    private boolean contains(long timestamp) {
      return timestamp >= this.start && timestamp < this.start + 60000L;
    }

    static void addSample(SpeedWindowTracker.Window window, SpeedWindowTracker.Sample sample) {
      // A sample outside the cell is ignored without any log.
      if (window.contains(sample.timestamp)) {
        window.samples.add(sample);
      }
    }

    public long getTimestamp() {
      return this.start;
    }
  }
}
