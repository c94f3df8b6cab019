package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.SdkDataType;

/**
 * A pending upload of one type of a trip's collision data: the trip's start time, the type, and
 * the time up to which that data is uploaded.
 */
public class CollisionRequest {

  private final long timestamp;
  private final SdkDataType dataType;
  private final long uploadWatermark;

  public CollisionRequest(long timestamp, SdkDataType dataType, long uploadWatermark) {
    this.timestamp = timestamp;
    this.dataType = dataType;
    this.uploadWatermark = uploadWatermark;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public SdkDataType getDataType() {
    return dataType;
  }

  public long getUploadWatermark() {
    return uploadWatermark;
  }

  @Override
  public String toString() {
    return "CollisionRequest{timestamp=" + timestamp + ", dataType=" + dataType
        + ", uploadWatermark=" + uploadWatermark + '}';
  }
}
