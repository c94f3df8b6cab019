package com.gallevo.sdk;

/**
 * Feedback the user gives on a drive.
 */
public class DriveFeedback {

  /**
   * What the drive really was. Feedback is recorded by ordinal, so the order of the constants
   * must stay.
   */
  public enum TripCategory {
    CAR,
    CAR_DRIVER,
    CAR_PASSENGER,
    TRAIN,
    BUS,
    BICYCLE,
    ON_FOOT,
    MOTORCYCLE,
    TRANSIT,
    FLIGHT,
    /**
     * The drive was no trip at all.
     */
    NOT_A_TRIP,
    NOT_CAR,
    OTHER
  }
}
