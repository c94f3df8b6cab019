/*
 * Handles a connected Bluetooth profile proxy. It logs the name and address of each device in the
 * connected state, then posts that device list to a background handler, where
 * BluetoothDeviceRecorder stores it with the timestamp given at construction. Finally it closes
 * the proxy. Disconnection does nothing.
 */
package com.gallevo.sdk.detection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

import com.gallevo.sdk.utilities.Logger;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    /**
     * Passed as the state filter, so only devices that are currently connected are returned.
     */
    private static final int[] CONNECTED_STATES = {BluetoothProfile.STATE_CONNECTED};
    private final Context context;
    private final long timestamp;

    public BluetoothProfileListener(Context context, long timestamp) {
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    public void onServiceConnected(int profileType, BluetoothProfile proxy) {
        Logger.d("BluetoothProfileListener", "onServiceConnected", "Connected for bluetooth profile: " + profileType);
        List<BluetoothDevice> bluetoothDevices = proxy.getDevicesMatchingConnectionStates(CONNECTED_STATES);
        for (BluetoothDevice bluetoothDevice: bluetoothDevices) {
            Logger.d("BluetoothProfileListener", "onServiceConnected", "%s: %s", bluetoothDevice.getName(), bluetoothDevice.getAddress());
        }

        BackgroundHandlers.post(context, new Runnable() {
            @Override
            public void run() {
                BluetoothDeviceRecorder.updateDevices(bluetoothDevices, context, timestamp);
            }
        });

        // The device list was already read, so the posted task never touches the proxy and can run
        // after it is closed here.
        BluetoothAdapter adapter  = BluetoothAdapter.getDefaultAdapter();
        adapter.closeProfileProxy(profileType, proxy);
    }

    @Override
    public void onServiceDisconnected(int profileType) {
    }
}
