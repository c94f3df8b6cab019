package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.SdkDataType;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the data store at timestamp: per type of data, the time up to which it is uploaded
 * and the time of the newest saved record (0 where there is none).
 */
public class ClientSnapshot extends DataPoint {

  public Map<SdkDataType, Long> uploadWatermarks = new HashMap<>();
  public Map<SdkDataType, Long> maxSavedTimestamps = new HashMap<>();

  public long getUploadWatermark(SdkDataType dataType) {
    Long watermark = uploadWatermarks.get(dataType);
    return watermark != null ? watermark : 0L;
  }

  public long getMaxSavedTimestamp(SdkDataType dataType) {
    Long maxSaved = maxSavedTimestamps.get(dataType);
    return maxSaved != null ? maxSaved : 0L;
  }
}
