/*
 * Records whether a detector's results are reported and where its model ran, starting at
 * timestamp. equals and hashCode both cover all five fields, so two records match only when every
 * field does.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.ConnectionSide;

/**
 * A detector whose results a trip carries, from timestamp on: whether its results are reported,
 * and where its model ran.
 */
public class DetectorInfo extends DataPoint {

  public String detectorId;
  public boolean isProd;
  public ConnectionSide modelEnvironment;
  public String modelId;

  /**
   * Leaves every field at its default; the three-argument constructor also leaves modelEnvironment
   * and modelId null.
   */
  public DetectorInfo() {
  }

  public DetectorInfo(String detectorId, long timestamp, boolean isProd) {
    this.detectorId = detectorId;
    this.timestamp = timestamp;
    this.isProd = isProd;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DetectorInfo that = (DetectorInfo) o;
    // A null string matches only null, and modelEnvironment is compared by identity, which
    // suffices for enum constants.
    return timestamp == that.timestamp
        && isProd == that.isProd
        && (detectorId != null ? detectorId.equals(that.detectorId) : that.detectorId == null)
        && modelEnvironment == that.modelEnvironment
        && (modelId != null ? modelId.equals(that.modelId) : that.modelId == null);
  }

  @Override
  public int hashCode() {
    int result = detectorId != null ? detectorId.hashCode() : 0;
    // Folds the 64-bit timestamp into an int by XOR of its high and low halves; for example, 2^32
    // + 1 gives 2^32, whose low 32 bits are 0.
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + (isProd ? 1 : 0);
    result = 31 * result + (modelEnvironment != null ? modelEnvironment.hashCode() : 0);
    return 31 * result + (modelId != null ? modelId.hashCode() : 0);
  }
}
