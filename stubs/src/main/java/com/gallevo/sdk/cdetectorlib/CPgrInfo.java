// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the result of
 * CTripProcessor's PGR computation.
 */
public class CPgrInfo {
  private final double fraction;

  CPgrInfo(double fraction) {
    this.fraction = fraction;
  }

  /**
   * The share (0 to 1) of the distance fed between startPgrComputation and finishPgrComputation
   * that was driven with the phone lying steady; -1 when no distance was fed.
   */
  public double getFraction() {
    return fraction;
  }
}
