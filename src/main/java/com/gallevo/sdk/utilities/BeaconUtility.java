/*
 * Helpers for BLE beacon work: getting a scanner only when permissions and the adapter allow it,
 * building a vehicle beacon from a stored UUID and an association, and reading UUID, major and
 * minor out of an advertisement's manufacturer data. shortToBytes writes the same big-endian
 * two-byte layout that bytesToShort reads, so major and minor values round-trip between them.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.BeaconIdentity;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.gallevo.sdk.GallevoVehicleBeacon;
import com.gallevo.sdk.detection.BeaconVehicleAssociation;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;

import java.util.Arrays;
import java.util.UUID;

public class BeaconUtility {
  public static final int DEFAULT_FLAGS = 0;

  /**
   * Indexed by a 4-bit nibble from 0 to 15 when parseBeacon builds the 32-character UUID text.
   */
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /*************************public interfaces*************************/

  public static BluetoothLeScanner getBluetoothLeScannerIfEnabled(Context context) {
    // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; if either is missing, the method returns
    // null before the adapter is touched.
    if (!DeviceUtils.hasPermission(context, Manifest.permission.BLUETOOTH) ||
        !DeviceUtils.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
      Logger.d("BeaconUtility", "getBluetoothLeScannerIfEnabled",
          "Bluetooth permission is not granted.");
      return null;
    }

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // A missing or disabled adapter asks the current GallevoImpl, when one exists, to run its
    // settings check. An enabled adapter that returns no scanner falls through to null without
    // that check.
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
      if (scanner != null) {
        return scanner;
      }
    } else {
      String logMessage = "Bluetooth is unavailable.";
      Logger.d("BeaconUtility", "getBluetoothLeScannerIfEnabled", logMessage);
      GallevoImpl gallevoInstance = GallevoImpl.currentInstance();
      if (gallevoInstance != null) {
        gallevoInstance.getSettingsManager().maybeExecuteCompleteSettingsCheck(context, null);
      }
    }

    return null;
  }

  /**
   * Creates a GallevoVehicleBeacon from a BeaconVehicleAssociation instance.
   *
   * @param context context is used to get beacon uuid
   * @param vehicleBeaconAssociation beacon vehicle association object
   * @return a new GallevoVehicleBeacon instance
   */
  public static GallevoVehicleBeacon createVehicleBeacon(
      Context context, BeaconVehicleAssociation vehicleBeaconAssociation) {

    // The UUID comes from preferences, not from the association, so the same stored UUID is used
    // whatever association is passed.
    UUID uuid = GallevoPreferences.getInstance(context).getBeaconUuid();
    final GallevoVehicleBeacon vehicleBeacon = new GallevoVehicleBeacon(
        uuid,
        vehicleBeaconAssociation.getMajor(),
        vehicleBeaconAssociation.getMinor(),
        vehicleBeaconAssociation.getVehicleId()
    );

    return vehicleBeacon;
  }

  /**
   * Tries to extract iBeacon information from the scan result.
   *
   * @param result the BLE scan result, may be null
   * @return A valid {@link BeaconIdentity} or null if no iBeacon advertisement present.
   */
  public static BeaconIdentity parseBeacon(ScanResult result) {
    if (result == null) {
      return null;
    }
    byte[] data = result.getScanRecord().getManufacturerSpecificData(0x004C);
    // Bytes 2 to 17 hold the UUID, 18 to 19 the major and 20 to 21 the minor, so at least 22 bytes
    // are required; shorter or absent data returns null.
    if (data != null && data.length >= 22) {
      byte[] uuidBytes = new byte[16];
      System.arraycopy(data, 2, uuidBytes, 0, 16);
      char[] hexChars = new char[16 * 2];
      for (int i = 0; i < 16; i++) {
        int v = uuidBytes[i] & 0xFF;
        hexChars[i * 2] = HEX_DIGITS[v >>> 4];
        hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
      }
      String hexString = new String(hexChars);
      // The 32 hex digits are split 8-4-4-4-12 to form the dashed UUID text that UUID.fromString
      // accepts.
      UUID uuid = UUID.fromString(
          hexString.substring(0, 8) + "-" +
          hexString.substring(8, 12) + "-" +
          hexString.substring(12, 16) + "-" +
          hexString.substring(16, 20) + "-" +
          hexString.substring(20, 32)
      );
      // Major and minor are read big-endian, so the bytes 0x01 0x02 give 258.
      int major = bytesToShort(Arrays.copyOfRange(data, 18, 20));
      int minor = bytesToShort(Arrays.copyOfRange(data, 20, 22));

      return new BeaconIdentity(uuid, major, minor, result.getRssi());
    }
    return null;
  }

  public static byte[] shortToBytes(int n) {
    byte[] b = new byte[2];
    // For n from 0 to 65535 this inverts bytesToShort: 258 gives {1, 2}, and 40000 gives high 156
    // and low 64, stored as the signed bytes -100 and 64.
    byte hi8 = (byte) (n / 256);
    byte low8 = (byte) (n % 256);
    b[0] = hi8;
    b[1] = low8;
    return b;
  }

  /********************private helper methods********************/

  /**
   * Converts 2 bytes to an integer
   * NB: Assumes big-endian byte order.
   * @param b The byte array
   */
  private static int bytesToShort(byte[] b) {
    return ((b[0] & 0xFF) * 256 + ((b[1] & 0xFF)));
  }
}
