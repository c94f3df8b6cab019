/*
 * Asks the default adapter for A2DP and HEADSET profile proxies and reports each profile's
 * connected devices through a BluetoothProfileListener. It also offers a plain adapter-enabled
 * check.
 */
package com.gallevo.sdk.utilities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BluetoothUtil {
  /**
   * One proxy request is made per entry, so onComplete can be called up to twice, once per
   * profile, each time with only that profile's devices.
   */
  private static final List<BluetoothProfileType> profiles =
      CollectionsKt.listOf(new BluetoothProfileType[]{BluetoothProfileType.A2DP, BluetoothProfileType.HEADSET});

  public static final void getConnectedDevices(Context context,
      Function1<? super List<BluetoothDevice>, Unit> onComplete) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(onComplete, "onComplete");

    boolean hasPermission = DeviceUtils.hasPermission(context, Manifest.permission.BLUETOOTH);
    // Without BLUETOOTH permission the method returns silently and onComplete is never called.
    if (!hasPermission) {
      return;
    }

    for (BluetoothProfileType profile : profiles) {

      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter == null) {
        Logger.d("BluetoothUtil", "getConnectedDeviceList",
            "Bluetooth is not supported on this device");
        continue;
      }
      Logger.d("BluetoothUtil", "getConnectedDeviceList",
          "Bluetooth enabled: " + bluetoothAdapter.isEnabled());
      Logger.d("BluetoothUtil", "getConnectedDeviceList",
          "Fetching list of connected bluetooth devices");
      // getProfileProxy answers asynchronously through the listener. Each profile gets its own
      // listener instance because each listener closes its proxy after one result.
      bluetoothAdapter.getProfileProxy(context,
          new BluetoothProfileListener(onComplete), profile.getProfileId());
    }
  }

  public static final boolean isBluetoothEnabled() {
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    return bta != null && bta.isEnabled();
  }
}
