package com.gallevo.sdk.detection;

import android.bluetooth.BluetoothDevice;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.utilities.Logger;

import java.util.Iterator;
import java.util.List;

final class BluetoothVehicleMatcher extends h.b0.d.p_2 implements h.b0.c.l_2 {
    final TripSession owner;

    BluetoothVehicleMatcher(TripSession tripSession) {
        super(1);
        this.owner = tripSession;
    }

    /**
     * Compares each connected device's address with every stored vehicle's Bluetooth address. The
     * first device in list order with a match sets the vehicle id. With no match, the vehicle id
     * is left unchanged.
     */
    @Override
    public Object i(Object obj) {
        VehicleInfo vehicleInfo;
        List list = (List) obj;
        h.b0.d.o_2.f(list, "deviceList");

        GallevoPreferences sharedPreferences = TripSession.getSharedPreferences(this.owner);
        h.b0.d.o_2.b(sharedPreferences, "sharedPreferences");
        List<VehicleInfo> vehicleInfoList = sharedPreferences.getVehicleInfoList();
        h.b0.d.o_2.b(vehicleInfoList, "sharedPreferences.vehicleInfoList");
        h.b0.d.o_2.f(vehicleInfoList, "vehicleInfoList");
        h.b0.d.o_2.f(list, "bluetoothDeviceList");
        Iterator deviceIterator = list.iterator();
        VehicleInfo matchedVehicle = null;
        while (deviceIterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) deviceIterator.next();
            Iterator vehicleIterator = vehicleInfoList.iterator();
            while (true) {
                if (vehicleIterator.hasNext()) {
                    VehicleInfo candidate = (VehicleInfo) vehicleIterator.next();
                    if (h.b0.d.o_2.a(device.getAddress(),
                                     candidate.getBluetoothAddress())) {
                        vehicleInfo = candidate;
                        break;
                    }
                } else {
                    // No stored vehicle matched this device; move to the next device.
                    vehicleInfo = null;
                    break;
                }
            }
            matchedVehicle = vehicleInfo;
            if (matchedVehicle != null) {
                // Stops at the first matched device, so later devices are never checked.
                break;
            }
        }
        if (matchedVehicle != null) {
            Logger.d("VehicleTagging$updateVehicleIdIfBluetoothStereoConnected$1", "invoke",
                     "Currently connected to %s: %s", matchedVehicle.getVehicleId(),
                     matchedVehicle.getBluetoothAddress());
            this.owner.setVehicleId(matchedVehicle.getVehicleId());
        }
        return h.v.a;
    }
}
