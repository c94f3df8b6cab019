package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.RegionCode;

/**
 * The driver the SDK is set up for, with the app, device and attributes it runs with; a new
 * record is saved whenever one of these changes.
 */
public class Driver extends DataPoint {

  public String applicationId;
  public String installationId;
  public String userId;
  public RegionCode region;
  public String brand;
  public String manufacturer;
  public String model;
  public String groupId;
  /**
   * The driver attributes, as JSON.
   */
  public String attributes;
  /**
   * The device's sensors, as SensorDataStore describes them.
   */
  public String deviceInfo;
}
