/*
 * Holds one sample of orientation, acceleration, rotation and proximity. The Builder keeps a
 * private mutable sample whose parts are set as readings arrive, and each build copies it, so
 * built samples stay fixed while the builder carries the latest value of every part into the next
 * sample.
 */
package com.gallevo.sdk.data;

/**
 * A sample of the phone's motion: orientation (radians), linear acceleration in the world frame
 * (m/s²), rotation quaternion, rotation rate (rad/s) and whether something is near the screen.
 */
public class Motion extends DataPoint {

  public long receivedAtTimestamp;
  public double pitch;
  public double roll;
  public double yaw;
  public double accelerationX;
  public double accelerationY;
  public double accelerationZ;
  public double quaternionX;
  public double quaternionY;
  public double quaternionZ;
  public double quaternionW;
  public double gyroscopeX;
  public double gyroscopeY;
  public double gyroscopeZ;
  public boolean proximity;

  public Motion() {
  }

  /**
   * Copies all sixteen fields; a field added to the class must be added here, or built samples
   * lose it.
   */
  private Motion(Motion motion) {
    timestamp = motion.timestamp;
    receivedAtTimestamp = motion.receivedAtTimestamp;
    pitch = motion.pitch;
    roll = motion.roll;
    yaw = motion.yaw;
    accelerationX = motion.accelerationX;
    accelerationY = motion.accelerationY;
    accelerationZ = motion.accelerationZ;
    quaternionX = motion.quaternionX;
    quaternionY = motion.quaternionY;
    quaternionZ = motion.quaternionZ;
    quaternionW = motion.quaternionW;
    gyroscopeX = motion.gyroscopeX;
    gyroscopeY = motion.gyroscopeY;
    gyroscopeZ = motion.gyroscopeZ;
    proximity = motion.proximity;
  }

  /**
   * Keeps the latest value of each part; each build returns a new sample with them.
   */
  public static class Builder {
    private final Motion motion;

    public Builder() {
      motion = new Motion();
    }

    /**
     * The builder has no timestamp setter, so a sample's timestamp comes only from the motion
     * copied here; a builder made with no argument builds samples with timestamp 0.
     */
    public Builder(Motion motion) {
      this.motion = new Motion(motion);
    }

    public Builder setReceivedAtTimestamp(long receivedAtTimestamp) {
      motion.receivedAtTimestamp = receivedAtTimestamp;
      return this;
    }

    public Builder setPitch(double pitch) {
      motion.pitch = pitch;
      return this;
    }

    public Builder setRoll(double roll) {
      motion.roll = roll;
      return this;
    }

    public Builder setYaw(double yaw) {
      motion.yaw = yaw;
      return this;
    }

    public Builder setAccelerationX(double accelerationX) {
      motion.accelerationX = accelerationX;
      return this;
    }

    public Builder setAccelerationY(double accelerationY) {
      motion.accelerationY = accelerationY;
      return this;
    }

    public Builder setAccelerationZ(double accelerationZ) {
      motion.accelerationZ = accelerationZ;
      return this;
    }

    public Builder setQuaternionX(double quaternionX) {
      motion.quaternionX = quaternionX;
      return this;
    }

    public Builder setQuaternionY(double quaternionY) {
      motion.quaternionY = quaternionY;
      return this;
    }

    public Builder setQuaternionZ(double quaternionZ) {
      motion.quaternionZ = quaternionZ;
      return this;
    }

    public Builder setQuaternionW(double quaternionW) {
      motion.quaternionW = quaternionW;
      return this;
    }

    public Builder setGyroscopeX(double gyroscopeX) {
      motion.gyroscopeX = gyroscopeX;
      return this;
    }

    public Builder setGyroscopeY(double gyroscopeY) {
      motion.gyroscopeY = gyroscopeY;
      return this;
    }

    public Builder setGyroscopeZ(double gyroscopeZ) {
      motion.gyroscopeZ = gyroscopeZ;
      return this;
    }

    public Builder setProximity(boolean proximity) {
      motion.proximity = proximity;
      return this;
    }

    /**
     * Copies the builder's sample, so later setter calls change only samples built after them.
     */
    public Motion build() {
      return new Motion(motion);
    }
  }
}
