package com.gallevo.sdk.utilities;

import android.bluetooth.BluetoothProfile;

/**
 * The Bluetooth profiles the SDK asks for connected devices, with their BluetoothProfile ids.
 */
public enum BluetoothProfileType {
  A2DP(BluetoothProfile.A2DP),
  HEADSET(BluetoothProfile.HEADSET),
  GATT(BluetoothProfile.GATT),
  GATT_SERVER(BluetoothProfile.GATT_SERVER);

  private final int profileId;

  BluetoothProfileType(int profileId) {
    this.profileId = profileId;
  }

  public int getProfileId() {
    return profileId;
  }
}
