// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the native detector library (no served package replaces it): the features of a
 * trip, one JSON object text per feature-writing detector, keyed by its id.
 */
public class CTripFeatures {
  private final Map<String, String> features = new LinkedHashMap<>();

  void put(String detectorId, String json) {
    features.put(detectorId, json);
  }

  public boolean contains(String detectorId) {
    return features.containsKey(detectorId);
  }

  public String get(String detectorId) {
    return features.get(detectorId);
  }

  public String getFeature(String detectorId) {
    return features.get(detectorId);
  }

  public CStringList getFeatureNames() {
    return new CStringList(new ArrayList<>(features.keySet()));
  }
}
