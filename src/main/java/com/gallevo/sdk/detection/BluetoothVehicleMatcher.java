/*
 * Maps the currently connected Bluetooth devices to a saved vehicle and, when one matches, passes
 * that vehicle's id to the owning TripSession. It is a one-argument function object: the caller
 * invokes it with a list of BluetoothDevice objects, and it compares each device address with the
 * Bluetooth address of every VehicleInfo stored in GallevoPreferences. Devices are tried in list
 * order and the first device with any match decides the result, so later devices are never
 * examined.
 */
package com.gallevo.sdk.detection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import android.bluetooth.BluetoothDevice;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.utilities.Logger;

import java.util.Iterator;
import java.util.List;

final class BluetoothVehicleMatcher extends Lambda implements Function1 {
    /**
     * Supplies the preferences holding the saved vehicles and receives the matched vehicle id.
     */
    final TripSession owner;

    BluetoothVehicleMatcher(TripSession tripSession) {
        super(1);
        this.owner = tripSession;
    }

    @Override
    public Object invoke(Object devices) {
        VehicleInfo vehicleInfo;
        // The argument arrives untyped; anything other than a List fails this cast before the null
        // check runs.
        List deviceList = (List) devices;
        Intrinsics.checkNotNullParameter(deviceList, "deviceList");

        GallevoPreferences sharedPreferences = this.owner.sharedPreferences;
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "sharedPreferences");
        List<VehicleInfo> vehicleInfoList = sharedPreferences.getVehicleInfoList();
        Intrinsics.checkNotNullExpressionValue(vehicleInfoList, "sharedPreferences.vehicleInfoList");
        Intrinsics.checkNotNullParameter(vehicleInfoList, "vehicleInfoList");
        Intrinsics.checkNotNullParameter(deviceList, "bluetoothDeviceList");
        // Outer loop walks devices, inner loop walks saved vehicles; for one device the first
        // vehicle in saved order with an equal address wins.
        Iterator deviceIterator = deviceList.iterator();
        VehicleInfo matchedVehicle = null;
        while (deviceIterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) deviceIterator.next();
            Iterator vehicleIterator = vehicleInfoList.iterator();
            while (true) {
                if (vehicleIterator.hasNext()) {
                    VehicleInfo candidate = (VehicleInfo) vehicleIterator.next();
                    if (Intrinsics.areEqual(device.getAddress(),
                                     candidate.getBluetoothAddress())) {
                        vehicleInfo = candidate;
                        break;
                    }
                } else {
                    // Reset on each device so a miss for this device is not confused with a match
                    // from an earlier one.
                    vehicleInfo = null;
                    break;
                }
            }
            matchedVehicle = vehicleInfo;
            if (matchedVehicle != null) {
                break;
            }
        }
        // With no match nothing is reported, so any id the session already holds is left
        // unchanged.
        if (matchedVehicle != null) {
            Logger.d("VehicleTagging$updateVehicleIdIfBluetoothStereoConnected$1", "invoke",
                     "Currently connected to %s: %s", matchedVehicle.getVehicleId(),
                     matchedVehicle.getBluetoothAddress());
            this.owner.updateConnectedBluetoothStereoVehicleId(matchedVehicle.getVehicleId());
        }
        // The function's result is ignored; Unit only satisfies the Function1 contract.
        return Unit.INSTANCE;
    }
}
