/*
 * Extends Beacon with the ID of the vehicle the beacon belongs to, which takes part in equality
 * and hashing.
 */
package com.gallevo.sdk;

import java.util.UUID;

public class GallevoVehicleBeacon extends Beacon {

  private final String vehicleId;

  public GallevoVehicleBeacon(BeaconIdentity beaconIdentity, String vehicleId) {
    // Copies the UUID, major and minor out of the identity; a null beaconIdentity throws
    // NullPointerException.
    super(beaconIdentity.getUuid(), beaconIdentity.getMajor(), beaconIdentity.getMinor());
    this.vehicleId = vehicleId;
  }

  public GallevoVehicleBeacon(UUID uuid, int major, int minor, String vehicleId) {
    super(uuid, major, minor);
    this.vehicleId = vehicleId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means a plain Beacon never equals a GallevoVehicleBeacon, which
    // keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    // Beacon's own fields must match before vehicleId is compared.
    if (!super.equals(o)) return false;

    GallevoVehicleBeacon that = (GallevoVehicleBeacon) o;

    // A null vehicleId here throws NullPointerException, as it does in hashCode.
    return vehicleId.equals(that.vehicleId);
  }

  public String getVehicleId() {
    return vehicleId;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Mixes vehicleId into Beacon's hash so two equal objects keep equal hashes.
    result = 31 * result + vehicleId.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "GallevoVehicleBeacon{"
        + "vehicleId='" + vehicleId + '\''
        + ", uuid=" + getUuid()
        + ", major=" + getMajor()
        + ", minor=" + getMinor()
        + '}';
  }
}
