package com.gallevo.sdk.data;

/**
 * A key and value a drive was tagged with, such as the id of the vehicle it was recognized in.
 */
public class TagInfo extends DataPoint {

  public String key;
  public String value;

  public TagInfo() {
  }

  public TagInfo(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
