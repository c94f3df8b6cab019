/*
 * Keeps two JSON maps in GallevoPreferences. The generated-id map is keyed by bluetooth address
 * and gives a device id, and the active-device map is keyed by device id and gives the last
 * connection timestamp. updateConnectedDevices collects connected devices from GATT profiles
 * synchronously and from A2DP and HEADSET through profile proxies. Each device goes through
 * updateDevices, which prefers a saved vehicle id as the device id, and then
 * updateConnectedDeviceInfo, which writes both maps. findDeviceByDeviceId reverses the id map to
 * get a device back.
 */
package com.gallevo.sdk.detection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.utilities.BluetoothUtil;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDeviceRecorder {
    /**
     * Returns null when the adapter is missing or disabled, when no stored address maps to the id,
     * or when the stored JSON cannot be read.
     */
    public static BluetoothDevice findDeviceByDeviceId(GallevoPreferences preferences, String generatedId) {
        try {
            JSONObject deviceIds = preferences.getGeneratedBluetoothDeviceIds();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return null;
            }
            // Reverse lookup by scanning every stored address, since the map is keyed by address
            // rather than by id.
            String deviceAddress = findAddress(deviceIds, generatedId);
            if (deviceAddress != null) {
                return bluetoothAdapter.getRemoteDevice(deviceAddress);
            }
        } catch (JSONException e) {
            Logger.e("BluetoothManager", "getBluetoothDeviceFromDeviceId", e,
                    "Could not get corresponding bluetooth device for device id: " + generatedId);
        }
        return null;
    }

    /**
     * Builds ids of the form driverId-bt-n with n from 0 to 99, rerolling any id already assigned
     * to a stored address. For example, driver d7 and a roll of 42 give d7-bt-42.
     */
    private static String generateDeviceId(Context context) {
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        int maxGeneratedDeviceId = 100;
        String generatedDeviceId = "";
        Random random = new Random();
        try {
            JSONObject bluetoothDeviceIds = preferences.getGeneratedBluetoothDeviceIds();
            do {
                generatedDeviceId = String.format("%1$s-bt-%2$s", preferences.getDriverId(), random.nextInt(maxGeneratedDeviceId));
            } while (findAddress(bluetoothDeviceIds, generatedDeviceId) != null);
            Logger.d("BluetoothManager", "generateBluetoothDeviceId",
                    "Generated device id for bluetooth device: " + generatedDeviceId);
        } catch (JSONException e) {
            Logger.e("BluetoothManager", "generateBluetoothDeviceId", e,
                    "Could not generate device id for bluetooth device");
        }
        return generatedDeviceId;
    }

    /**
     * The ids are stored by address, so this walks the addresses and returns the first one whose
     * id matches, or null.
     */
    private static String findAddress(JSONObject deviceIds, String deviceId) throws JSONException {
        Iterator<String> deviceAddresses = deviceIds.keys();
        while (deviceAddresses.hasNext()) {
            String deviceAddress = deviceAddresses.next();
            if (deviceIds.getString(deviceAddress).equals(deviceId)) {
                return deviceAddress;
            }
        }
        return null;
    }

    /**
     * Returns without recording anything when the BLUETOOTH permission is missing or bluetooth is
     * off. All devices found in one call share the same timestamp.
     */
    public static void updateConnectedDevices(Context context, long timestamp) {
        if (!DeviceUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return;
        }
        if (!BluetoothUtil.isBluetoothEnabled()) {
            return;
        }
        // On API levels below M, only the A2DP and HEADSET proxies below are queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int[] connectedStates = new int[]{BluetoothProfile.STATE_CONNECTED};
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            List<Integer> profiles = Arrays.asList(BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER);
            for (Integer profile : profiles) {
                Logger.d("BluetoothManager", "updateConnectedBluetoothDevices", "Connected for bluetooth profile: %d", profile);
                // These devices are recorded before this method returns.
                updateDevices(bluetoothManager.getDevicesMatchingConnectionStates(profile, connectedStates), context, timestamp);
            }
        }

        ArrayList<Integer> profileIds = new ArrayList<>(Arrays.asList(BluetoothProfile.A2DP, BluetoothProfile.HEADSET));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        // One listener serves both proxy requests. Their devices are reported to it
        // asynchronously, so those records can be written after this method has returned.
        BluetoothProfileListener bluetoothProfileListener = new BluetoothProfileListener(context, timestamp);
        for (Integer profileId : profileIds) {
            bluetoothAdapter.getProfileProxy(context, bluetoothProfileListener, profileId.intValue());
        }
    }

    /**
     * An address that already has an id keeps it, and the hint is then ignored. Otherwise the
     * hint, or a freshly generated id when the hint is null, becomes the address's id.
     */
    public static void updateConnectedDeviceInfo(Context context,
                                                 BluetoothDevice bluetoothDevice,
                                                 long timestamp,
                                                 String deviceIdHint) {
        String deviceAddress = bluetoothDevice.getAddress();
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        try {
            JSONObject activeDevices = preferences.getActiveBluetoothDevices();
            JSONObject bluetoothDeviceIds = preferences.getGeneratedBluetoothDeviceIds();
            String deviceId;
            // Any JSONException from the reads or puts is thrown before either map is written
            // back.
            if (bluetoothDeviceIds.has(deviceAddress)) {
                deviceId = bluetoothDeviceIds.getString(deviceAddress);
            } else {
                if (deviceIdHint == null) {
                    deviceIdHint = generateDeviceId(context);
                }
                deviceId = deviceIdHint;
                bluetoothDeviceIds.put(deviceAddress, deviceId);
            }
            // put replaces the earlier value, so the map holds only the latest connection per id.
            // A device seen at 1000 and then at 2000 keeps 2000.
            activeDevices.put(deviceId, timestamp);
            preferences.setActiveBluetoothDevices(activeDevices);
            preferences.setGeneratedBluetoothDeviceIds(bluetoothDeviceIds);
        } catch (JSONException e) {
            Logger.e("BluetoothManager", "updateConnectedBluetoothDeviceInfo", e,
                    "Bluetooth connection update failed for " + bluetoothDevice.getName() + " at: " + timestamp);
        }
    }

    // Records the connection timestamp of each device, reusing the vehicle id saved for a known bluetooth address
    public static void updateDevices(List<BluetoothDevice> bluetoothDevices, Context context, long timestamp) {
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        List<VehicleInfo> savedVehicleInfoList = preferences.getVehicleInfoList();
        // Maps bluetooth address to vehicle id. If two saved vehicles share an address, the later
        // one in the list wins.
        HashMap<String, String> savedDeviceIdMap = new HashMap<>();
        for (VehicleInfo vehicleInfo : savedVehicleInfoList) {
            savedDeviceIdMap.put(vehicleInfo.getBluetoothAddress(), vehicleInfo.getVehicleId());
        }
        for (final BluetoothDevice bluetoothDevice : bluetoothDevices) {
            // Null entries in the list are skipped rather than failing the whole batch.
            if (bluetoothDevice == null) {
                continue;
            }
            String deviceAddress = bluetoothDevice.getAddress();
            String deviceIdHint = null;
            if (savedDeviceIdMap.containsKey(deviceAddress)) {
                deviceIdHint = savedDeviceIdMap.get(deviceAddress);
            }
            updateConnectedDeviceInfo(context, bluetoothDevice, timestamp, deviceIdHint);
        }
    }

    // Fetches the connected devices before trip start when none are recorded yet
    public static void updateDevicesBeforeTripStart(Context context) {
        GallevoPreferences mPreferences = GallevoPreferences.getInstance(context);
        SdkConfig mSdkConfig = mPreferences.getSdkConfig();
        // Only runs when the trip feature is enabled in the stored SDK config.
        if (SdkHelper.isTripFeatureEnabled(mSdkConfig)) {
            try {
                JSONObject bluetoothConnections = mPreferences.getActiveBluetoothDevices();
                // Devices are fetched only when no active connection is recorded yet. An existing
                // record is not refreshed here.
                if (bluetoothConnections.length() == 0) {
                    Logger.d("BluetoothManager", "updateConnectedBluetoothDevicesBeforeTripStart",
                            "Fetching connected bluetooth devices");
                    updateConnectedDevices(context, Clock.now());
                }
            } catch (JSONException e) {
                Logger.e("BluetoothManager", "updateConnectedBluetoothDevicesBeforeTripStart", e,
                        "Unable to fetch connected bluetooth devices");
            }
        } else {
            Logger.d("BluetoothManager", "updateConnectedBluetoothDevicesBeforeTripStart",
                    "Bluetooth data collection not enabled.");
        }
    }
}
