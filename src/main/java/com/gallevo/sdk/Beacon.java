/*
 * Holds a beacon's UUID, major and minor as immutable fields, with value equality over all three.
 * Two instances with the same triple compare equal and hash alike, so they can serve as hash keys.
 * A null UUID is accepted by both equals and hashCode.
 */
package com.gallevo.sdk;

import java.util.UUID;

/**
 * An iBeacon, identified by its UUID, major and minor values.
 */
public class Beacon {

  private final UUID uuid;
  private final int major;
  private final int minor;

  public Beacon(UUID uuid, int major, int minor) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
  }

  public UUID getUuid() {
    return uuid;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because classes are compared with getClass, a Beacon never equals a BeaconIdentity with the
    // same triple, though two BeaconIdentity objects differing only in rssi do.
    if (o == null || getClass() != o.getClass()) return false;

    Beacon beacon = (Beacon) o;
    if (major != beacon.major) return false;
    if (minor != beacon.minor) return false;
    return uuid != null ? uuid.equals(beacon.uuid) : beacon.uuid == null;
  }

  @Override
  public int hashCode() {
    int result = uuid != null ? uuid.hashCode() : 0;
    result = 31 * result + major;
    result = 31 * result + minor;
    return result;
  }

  @Override
  public String toString() {
    return "Beacon{uuid=" + uuid + ", major=" + major + ", minor=" + minor + '}';
  }
}
