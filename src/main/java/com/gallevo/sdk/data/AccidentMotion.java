/*
 * Holds one orientation sample, with a Builder that assembles it. The builder works on its own
 * private copy, and build returns a fresh copy each time. Later setter calls therefore leave
 * earlier built instances unchanged, and seeding a builder from an existing motion never modifies
 * that motion.
 */
package com.gallevo.sdk.data;

/**
 * The phone's orientation (radians) from the fast rotation sensor, recorded for collision
 * detection.
 */
public class AccidentMotion extends DataPoint {

  public long receivedAtTimestamp;
  public double roll;
  public double pitch;
  public double yaw;

  public AccidentMotion() {
  }

  /**
   * Copies timestamp and the four own fields, so the copy matches the source on every value set
   * through the Builder.
   */
  private AccidentMotion(AccidentMotion motion) {
    timestamp = motion.timestamp;
    receivedAtTimestamp = motion.receivedAtTimestamp;
    roll = motion.roll;
    pitch = motion.pitch;
    yaw = motion.yaw;
  }

  public static class Builder {
    private final AccidentMotion motion;

    public Builder() {
      motion = new AccidentMotion();
    }

    public Builder(AccidentMotion motion) {
      this.motion = new AccidentMotion(motion);
    }

    public Builder setTimestamp(long timestamp) {
      motion.timestamp = timestamp;
      return this;
    }

    public Builder setReceivedAtTimestamp(long receivedAtTimestamp) {
      motion.receivedAtTimestamp = receivedAtTimestamp;
      return this;
    }

    public Builder setRoll(double roll) {
      motion.roll = roll;
      return this;
    }

    public Builder setPitch(double pitch) {
      motion.pitch = pitch;
      return this;
    }

    public Builder setYaw(double yaw) {
      motion.yaw = yaw;
      return this;
    }

    public AccidentMotion build() {
      // Returning a copy lets one builder produce several independent samples.
      return new AccidentMotion(motion);
    }
  }
}
