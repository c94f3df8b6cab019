package com.gallevo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle the app associates with the driver, recognized by the Bluetooth address of its
 * stereo.
 */
public class VehicleInfo {

  private final String vehicleId;
  private final String bluetoothAddress;

  public VehicleInfo(String vehicleId, String bluetoothAddress) {
    this.vehicleId = vehicleId;
    this.bluetoothAddress = bluetoothAddress;
  }

  public String getVehicleId() {
    return vehicleId;
  }

  public String getBluetoothAddress() {
    return bluetoothAddress;
  }

  /**
   * Same keys as the stored vehicle list: "vehicleId" and "bluetoothAddress".
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("vehicleId", vehicleId);
    json.put("bluetoothAddress", bluetoothAddress);
    return json;
  }

  @Override
  public String toString() {
    return "VehicleInfo{vehicleId='" + vehicleId + "', bluetoothAddress='" + bluetoothAddress
        + "'}";
  }
}
