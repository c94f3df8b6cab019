package com.gallevo.sdk;

/**
 * The service the SDK is set up for. The service level is sent when the SDK authenticates.
 */
public class ServiceConfig {

  /**
   * Level of service; its name goes into the authentication request.
   */
  public enum ServiceLevel {
    Standard
  }

  /**
   * How the service runs.
   */
  public enum Mode {
    Default
  }

  private final ServiceLevel serviceLevel = ServiceLevel.Standard;
  private final Mode mode = Mode.Default;

  public ServiceLevel getServiceLevel() {
    return serviceLevel;
  }

  public Mode getMode() {
    return mode;
  }
}
