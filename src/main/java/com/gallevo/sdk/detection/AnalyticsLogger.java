package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a trip state records for the states after it, such as the trip start reason and
 * time, the start location and the trip end reason, by key.
 */
public class AnalyticsLogger {
  private final Map<String, Object> values = new HashMap<>();

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putInteger(String key, Integer value) {
    values.put(key, value);
  }

  public void putLong(String key, long value) {
    values.put(key, value);
  }

  public void putLocation(String key, GPS location) {
    values.put(key, location);
  }

  /**
   * Null when nothing, or something other than an int, is stored under the key.
   */
  public Integer getInt(String key) {
    Object value = values.get(key);
    return value instanceof Integer ? (Integer) value : null;
  }

  public Integer getInteger(String key) {
    return getInt(key);
  }

  /**
   * Null when nothing, or something other than a long, is stored under the key.
   */
  public Long getLong(String key) {
    Object value = values.get(key);
    return value instanceof Long ? (Long) value : null;
  }

  public Object getObject(String key) {
    return values.get(key);
  }
}
