package com.gallevo.sdk.data;

/**
 * A location fix from the high-frequency location requests made during a drive.
 */
public class HighFreqGps extends GPS {

  public HighFreqGps() {
  }

  private HighFreqGps(GPS gps) {
    super(gps);
  }

  public static class Builder {
    private final GPS gps;

    /**
     * Takes the values of the given fix.
     */
    public Builder(GPS gps) {
      this.gps = gps;
    }

    public HighFreqGps build() {
      return new HighFreqGps(gps);
    }
  }
}
