package com.gallevo.sdk;

import java.util.List;

/**
 * Receives the result of a scan for nearby beacons.
 */
public interface NearbyBeaconsCallback {
  /**
   * @param status SUCCESS, or why the scan failed
   * @param nearbyBeacons the beacons found (possibly none) on SUCCESS, else null
   */
  void onComplete(ScanStatus status, List<BeaconIdentity> nearbyBeacons);
}
