/*
 * Receives the result of a Bluetooth profile proxy request, logs the profile and each connected
 * device's name and address, then hands the connected-device list to onComplete. The proxy is
 * closed right after the callback returns, so each instance delivers one result per connection. A
 * disconnect only produces a log line.
 */
package com.gallevo.sdk.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
  private final Function1<List<BluetoothDevice>, Unit> onComplete;

  public BluetoothProfileListener(Function1<? super List<BluetoothDevice>, Unit> onComplete) {
    Intrinsics.checkNotNullParameter(onComplete, "onComplete");
    // The callback is stored with its wildcard type dropped; it is only invoked with the proxy's
    // List<BluetoothDevice>.
    this.onComplete = (Function1) onComplete;
  }

  @Override
  public void onServiceConnected(int profileType, BluetoothProfile proxy) {
    Intrinsics.checkNotNullParameter(proxy, "proxy");
    StringBuilder sb = new StringBuilder();
    sb.append("Connected for profile: ");
    BluetoothProfileType profile = null;
    // Only A2DP, HEADSET, GATT and GATT_SERVER are mapped; any other profile id leaves profile
    // null, and the log then reads "null".
    switch (profileType) {
      case BluetoothProfile.A2DP:
        profile = BluetoothProfileType.A2DP;
        break;
      case BluetoothProfile.HEADSET:
        profile = BluetoothProfileType.HEADSET;
        break;
      case BluetoothProfile.GATT:
        profile = BluetoothProfileType.GATT;
        break;
      case BluetoothProfile.GATT_SERVER:
        profile = BluetoothProfileType.GATT_SERVER;
    }
    sb.append(profile != null ? profile.name() : null);
    Logger.d("BluetoothProfileProxy", "onServiceConnected", sb.toString());
    List<BluetoothDevice> connectedDeviceList = proxy.getConnectedDevices();
    Intrinsics.checkNotNullExpressionValue(connectedDeviceList, "connectedDeviceList");
    for (BluetoothDevice device : connectedDeviceList) {
      Intrinsics.checkNotNullExpressionValue(device, "device");
      Logger.d("BluetoothProfileProxy", "onServiceConnected", "%s: %s",
          device.getName(), device.getAddress());
    }

    // The callback runs while the proxy is still open; closeProfileProxy follows immediately, so
    // this list is the only result this listener passes on.
    onComplete.invoke(connectedDeviceList);
    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profileType, proxy);
  }

  @Override
  public void onServiceDisconnected(int profileType) {
    StringBuilder sb = new StringBuilder();
    sb.append("Disconnected for profile: ");
    BluetoothProfileType profile = null;
    // Same mapping as in onServiceConnected, used here only for the log message.
    switch (profileType) {
      case BluetoothProfile.A2DP:
        profile = BluetoothProfileType.A2DP;
        break;
      case BluetoothProfile.HEADSET:
        profile = BluetoothProfileType.HEADSET;
        break;
      case BluetoothProfile.GATT:
        profile = BluetoothProfileType.GATT;
        break;
      case BluetoothProfile.GATT_SERVER:
        profile = BluetoothProfileType.GATT_SERVER;
    }
    sb.append(profile != null ? profile.name() : null);
    Logger.d("BluetoothProfileProxy", "onServiceDisconnected", sb.toString());
  }

}
