package com.gallevo.sdk;

/**
 * What a mock accident reports: the data and confidence of the first (potential accident)
 * callback, and those of the third (accident) callback, sent the given number of seconds later.
 */
public class CollisionTimingConfig {

  private final String firstCallbackData;
  private final int firstCallbackConfidence;
  private final String thirdCallbackData;
  private final int thirdCallbackConfidence;
  private final long thirdCallbackDelaySeconds;

  /**
   * @param firstCallbackData collision data (JSON) of the first callback
   * @param firstCallbackConfidence confidence of the first callback, 0 to 100
   * @param thirdCallbackData collision data (JSON) of the third callback
   * @param thirdCallbackConfidence confidence of the third callback, 0 to 100
   * @param thirdCallbackDelaySeconds delay of the third callback after the first
   */
  public CollisionTimingConfig(String firstCallbackData, int firstCallbackConfidence,
      String thirdCallbackData, int thirdCallbackConfidence, long thirdCallbackDelaySeconds) {
    this.firstCallbackData = firstCallbackData;
    this.firstCallbackConfidence = firstCallbackConfidence;
    this.thirdCallbackData = thirdCallbackData;
    this.thirdCallbackConfidence = thirdCallbackConfidence;
    this.thirdCallbackDelaySeconds = thirdCallbackDelaySeconds;
  }

  public String getFirstCallbackData() {
    return firstCallbackData;
  }

  public int getFirstCallbackConfidence() {
    return firstCallbackConfidence;
  }

  public String getThirdCallbackData() {
    return thirdCallbackData;
  }

  public int getThirdCallbackConfidence() {
    return thirdCallbackConfidence;
  }

  public long getThirdCallbackDelaySeconds() {
    return thirdCallbackDelaySeconds;
  }

  @Override
  public String toString() {
    return "CollisionTimingConfig{"
        + "firstCallbackData='" + firstCallbackData + '\''
        + ", firstCallbackConfidence=" + firstCallbackConfidence
        + ", thirdCallbackData='" + thirdCallbackData + '\''
        + ", thirdCallbackConfidence=" + thirdCallbackConfidence
        + ", thirdCallbackDelaySeconds=" + thirdCallbackDelaySeconds
        + '}';
  }
}
