// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): a trip's statistics
 * as CTripProcessor counts them from the data it was fed.
 */
public class CTripStats {
  private final long nonIdleTimeMillis;
  private final double mountFraction;

  CTripStats(long nonIdleTimeMillis, double mountFraction) {
    this.nonIdleTimeMillis = nonIdleTimeMillis;
    this.mountFraction = mountFraction;
  }

  /** Time between fixes at which the vehicle moved (1 m/s or more). */
  public long getNonIdleTimeMillis() {
    return nonIdleTimeMillis;
  }

  /** Share of the motion samples taken on the move in which the phone lay steady (0 if none). */
  public double getMountFraction() {
    return mountFraction;
  }
}
