/*
 * Provisioning failures, each tied to a fixed integer code, 100 or 101, that getValue returns.
 */
package com.gallevo.sdk.detection;

public enum ProvisioningError implements ValueHolder {
  UserDeprovisioned(100),
  RegionUnsupported(101);
  
  public final int value;
  
  ProvisioningError(int value) {
    this.value = value;
  }
  
  @Override
  public int getValue() {
    return this.value;
  }
}
