/*
 * Groups the location fixes, raw accelerometer readings and motion samples around a collision into
 * one data point; each list starts empty, and DataPoint's reflection over public fields stores and
 * uploads all three.
 */
package com.gallevo.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The location fixes and fast sensor readings around a collision.
 */
public class CollisionSensorData extends DataPoint {

  public List<GPS> gpsList = new ArrayList<>();
  public List<AccidentRawAccelerometer> rawAccelerometerList = new ArrayList<>();
  public List<AccidentMotion> accidentMotionList = new ArrayList<>();

  /**
   * Keeps the given list itself, not a copy, so later changes to that list show in this point.
   */
  public void setGpsList(List<GPS> gpsList) {
    this.gpsList = gpsList;
  }

  public void setRawAccelerometerList(List<AccidentRawAccelerometer> rawAccelerometerList) {
    this.rawAccelerometerList = rawAccelerometerList;
  }

  public void setAccidentMotionList(List<AccidentMotion> accidentMotionList) {
    this.accidentMotionList = accidentMotionList;
  }
}
