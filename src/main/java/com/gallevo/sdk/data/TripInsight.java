/*
 * Holds a trip's per-event scores and ratings, plus its overall score, as plain public fields.
 * They are filled either one by one after the no-argument constructor or all at once through the
 * full constructor, and toString prints them.
 */
package com.gallevo.sdk.data;

/**
 * Scores (0 to 1) and ratings of a trip per kind of event, and its overall score; keyed by the
 * trip's start time.
 */
public class TripInsight extends DataPoint {

  public double rapidAccelerationScore;
  public int rapidAccelerationRating;
  public double hardBrakeScore;
  public int hardBrakeRating;
  public double hardTurnScore;
  public int hardTurnRating;
  public double phoneUseScore;
  public int phoneUseRating;
  public double overSpeedingScore;
  public int overSpeedingRating;
  public double gallevoScore;

  /**
   * DataStore's query rebuilds stored insights through this constructor and then sets each field
   * by reflection.
   */
  public TripInsight() {
  }

  /**
   * The arguments pair each score with its rating, in the order of the fields. The timestamp comes
   * last, after the eleven score and rating values, and it is what keys the insight to its trip.
   */
  public TripInsight(double rapidAccelerationScore, int rapidAccelerationRating,
      double hardBrakeScore, int hardBrakeRating, double hardTurnScore, int hardTurnRating,
      double phoneUseScore, int phoneUseRating, double overSpeedingScore, int overSpeedingRating,
      double gallevoScore, long timestamp) {
    this.rapidAccelerationScore = rapidAccelerationScore;
    this.rapidAccelerationRating = rapidAccelerationRating;
    this.hardBrakeScore = hardBrakeScore;
    this.hardBrakeRating = hardBrakeRating;
    this.hardTurnScore = hardTurnScore;
    this.hardTurnRating = hardTurnRating;
    this.phoneUseScore = phoneUseScore;
    this.phoneUseRating = phoneUseRating;
    this.overSpeedingScore = overSpeedingScore;
    this.overSpeedingRating = overSpeedingRating;
    this.gallevoScore = gallevoScore;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    // Each event kind prints as score/rating. For example, a hard brake score of 0.8 with rating 3
    // shows as hardBrake=0.8/3.
    return "TripInsight{timestamp=" + timestamp + ", gallevoScore=" + gallevoScore
        + ", rapidAcceleration=" + rapidAccelerationScore + "/" + rapidAccelerationRating
        + ", hardBrake=" + hardBrakeScore + "/" + hardBrakeRating
        + ", hardTurn=" + hardTurnScore + "/" + hardTurnRating
        + ", phoneUse=" + phoneUseScore + "/" + phoneUseRating
        + ", overSpeeding=" + overSpeedingScore + "/" + overSpeedingRating + '}';
  }
}
