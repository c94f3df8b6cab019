// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): a trip's score. Each
 * category's score is a fraction from 0 (worst) to 1 (no such events), or -1 with the rating
 * NOT_AVAILABLE when the trip had no detector for it; the overall score is the mean of the scored
 * categories (-1 when none was scored).
 */
public class CTripScore {

  public enum Rating {
    NOT_AVAILABLE,
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE
  }

  private final double rapidAccelerationScore;
  private final double hardBrakeScore;
  private final double hardTurnScore;
  private final double phoneUseScore;
  private final double overSpeedingScore;

  CTripScore(double rapidAccelerationScore, double hardBrakeScore, double hardTurnScore,
      double phoneUseScore, double overSpeedingScore) {
    this.rapidAccelerationScore = rapidAccelerationScore;
    this.hardBrakeScore = hardBrakeScore;
    this.hardTurnScore = hardTurnScore;
    this.phoneUseScore = phoneUseScore;
    this.overSpeedingScore = overSpeedingScore;
  }

  /** Five stars from 0.9, four from 0.75, three from 0.5, two from 0.25, else one. */
  static Rating rating(double score) {
    if (score < 0) {
      return Rating.NOT_AVAILABLE;
    } else if (score >= 0.9) {
      return Rating.FIVE;
    } else if (score >= 0.75) {
      return Rating.FOUR;
    } else if (score >= 0.5) {
      return Rating.THREE;
    } else if (score >= 0.25) {
      return Rating.TWO;
    }
    return Rating.ONE;
  }

  public double getRapidAccelerationScore() {
    return rapidAccelerationScore;
  }

  public Rating getRapidAccelerationRating() {
    return rating(rapidAccelerationScore);
  }

  public double getHardBrakeScore() {
    return hardBrakeScore;
  }

  public Rating getHardBrakeRating() {
    return rating(hardBrakeScore);
  }

  public double getHardTurnScore() {
    return hardTurnScore;
  }

  public Rating getHardTurnRating() {
    return rating(hardTurnScore);
  }

  public double getPhoneUseScore() {
    return phoneUseScore;
  }

  public Rating getPhoneUseRating() {
    return rating(phoneUseScore);
  }

  public double getOverSpeedingScore() {
    return overSpeedingScore;
  }

  public Rating getOverSpeedingRating() {
    return rating(overSpeedingScore);
  }

  public double getGallevoScore() {
    double sum = 0;
    int count = 0;
    for (double score : new double[] {rapidAccelerationScore, hardBrakeScore, hardTurnScore,
        phoneUseScore, overSpeedingScore}) {
      if (score >= 0) {
        sum += score;
        count++;
      }
    }
    return count == 0 ? -1 : sum / count;
  }
}
