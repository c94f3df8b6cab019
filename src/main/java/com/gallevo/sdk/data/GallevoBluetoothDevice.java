/*
 * Records one Bluetooth connection period with the device's identifier and major and minor class;
 * the five-argument constructor sets only those fields, leaving timestamp at 0 unless set
 * separately.
 */
package com.gallevo.sdk.data;

/**
 * A period a Bluetooth device was connected, with the device's class.
 */
public class GallevoBluetoothDevice extends DataPoint {

  public long connectionTimestamp;
  public long disconnectionTimestamp;
  public String deviceId;
  public int majorClass;
  public int minorClass;

  public GallevoBluetoothDevice() {
  }

  public GallevoBluetoothDevice(long connectionTimestamp, long disconnectionTimestamp,
      String deviceId, int majorClass, int minorClass) {
    this.connectionTimestamp = connectionTimestamp;
    this.disconnectionTimestamp = disconnectionTimestamp;
    this.deviceId = deviceId;
    this.majorClass = majorClass;
    this.minorClass = minorClass;
  }
}
