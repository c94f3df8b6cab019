package com.gallevo.sdk;

import java.util.UUID;

/**
 * A beacon found by a scan for nearby beacons, with the signal strength it was received at.
 */
public class BeaconIdentity extends Beacon {

  private final int rssi;

  public BeaconIdentity(UUID uuid, int major, int minor, int rssi) {
    super(uuid, major, minor);
    this.rssi = rssi;
  }

  public int getRssi() {
    return rssi;
  }

  @Override
  public String toString() {
    return "BeaconIdentity{uuid=" + getUuid() + ", major=" + getMajor() + ", minor=" + getMinor()
        + ", rssi=" + rssi + '}';
  }
}
