package com.gallevo.sdk;

/**
 * Outcome of a scan for nearby beacons.
 */
public enum ScanStatus {
  SUCCESS,
  BEACON_SCAN_ALREADY_IN_PROGRESS,
  BLE_SCAN_NOT_SUPPORTED,
  BLUETOOTH_PERMISSION_REVOKED,
  BLUETOOTH_NOT_AVAILABLE,
  LOCATION_ERROR,
  BLE_SCAN_INTERNAL_ERROR
}
