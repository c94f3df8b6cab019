/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts by matching the device address against
 * stored vehicle info. When the trip feature is enabled, connections are recorded through
 * BluetoothDeviceRecorder, and disconnections turn the device's active-connection entry into a
 * stored device record. A connection to a known vehicle either tags the running trip session with
 * that vehicle id or, when the SDK reports driving without that running state, stores the id and
 * dispatches an in-drive event triggered by Bluetooth. System broadcasts are handled on a
 * background handler; flagged ones run at once with the caller's running state.
 */
package com.gallevo.sdk.receiver;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.data.GallevoBluetoothDevice;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.BluetoothDeviceRecorder;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.SdkConfig;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.TripSession;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothConnectionStatusReceiver extends BaseGallevoReceiver {
    /**
     * sdkRunningState chooses between tagging the live trip session and starting a trip from this
     * connection; onIntentReceived always passes false.
     */
    private void handleIntent(Context context, Intent intent, boolean sdkRunningState) {
        if (intent == null) {
            return;
        }
        // Without the BLUETOOTH permission the broadcast is ignored entirely, before the timestamp
        // or device are read.
        if (!DeviceUtils.hasPermission(context, "android.permission" +
                ".BLUETOOTH")) {
            return;
        }
        // One timestamp is taken up front and used both for the connect record and as the
        // disconnect end time.
        long timestamp = Clock.now();
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
                BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            boolean connected =
                    BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final String btDeviceAddress = device.getAddress();
            final GallevoPreferences preferences =
                    GallevoPreferences.getInstance(context);
            SdkConfig sdkConfig = preferences.getSdkConfig();
            List<VehicleInfo> vehicleInfoList = preferences.getVehicleInfoList();
            VehicleInfo vehicleInfo = null;
            // An empty vehicle list skips matching, leaving vehicleInfo null so only the
            // trip-feature recording below can run.
            boolean bluetoothVehicleFromPrefs = !vehicleInfoList.isEmpty();
            if (bluetoothVehicleFromPrefs) {
                // Wrapping the single device in a list means the outer loop runs once; the inner
                // break plus the null check stop both loops at the first match.
                List<BluetoothDevice> bluetoothDeviceList = Collections.singletonList(device);
                // Picks the first stored vehicle whose Bluetooth address matches a listed device.
                for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                    for (VehicleInfo candidate : vehicleInfoList) {
                        if (Intrinsics.areEqual(bluetoothDevice.getAddress(), candidate.getBluetoothAddress())) {
                            vehicleInfo = candidate;
                            break;
                        }
                    }
                    if (vehicleInfo != null) {
                        break;
                    }
                }
            }
            if (SdkHelper.isTripFeatureEnabled(sdkConfig)) {
                if (connected) {
                    // The vehicle id is passed only when the device matched a stored vehicle,
                    // otherwise null.
                    BluetoothDeviceRecorder.updateConnectedDeviceInfo(context, device, timestamp,
                            (vehicleInfo == null) ? null : vehicleInfo.getVehicleId());
                } else {
                    GallevoPreferences disconnectPreferences = GallevoPreferences.getInstance(context);
                    DataStore dataStore = DataStore.getInstance();
                    try {
                        // Active connections are kept as a JSON object from generated device id to
                        // connect timestamp, so the device address is first mapped to that
                        // generated id.
                        JSONObject connectionTimestamps = disconnectPreferences.getActiveBluetoothDevices();
                        // getString throws JSONException when the address has no generated id, and
                        // getLong does likewise when no connect time is stored; the catch only
                        // logs, so nothing is recorded or removed then.
                        String deviceKey = disconnectPreferences.getGeneratedBluetoothDeviceIds().getString(device.getAddress());
                        long connectedTimestamp = connectionTimestamps.getLong(deviceKey);
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        // -1 stands for both class values when the device reports no
                        // BluetoothClass.
                        int majorDeviceClass = -1;
                        int deviceClass;
                        if (bluetoothClass != null) {
                            majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
                            deviceClass = device.getBluetoothClass().getDeviceClass();
                        } else {
                            deviceClass = -1;
                        }
                        GallevoBluetoothDevice bluetoothDevice = new GallevoBluetoothDevice(connectedTimestamp,
                                timestamp, deviceKey, majorDeviceClass, deviceClass);
                        bluetoothDevice.timestamp = timestamp;
                        dataStore.addBluetoothDevice(bluetoothDevice);
                        // Removing the entry and writing the object back marks the device as no
                        // longer connected; this happens only after the record is added to the
                        // DataStore.
                        connectionTimestamps.remove(deviceKey);
                        disconnectPreferences.setActiveBluetoothDevices(connectionTimestamps);
                    } catch (JSONException e) {
                        Logger.error("BluetoothManager", "updateDisconnectedBluetoothDeviceInfo", e,
                                "Bluetooth disconnection update failed for " + device.getName() + " at: "
                                        + timestamp);
                    }
                }
            }
            // A disconnect from a known vehicle is only logged here, since the branch below also
            // requires connected.
            if (vehicleInfo != null) {
                Logger.debug("BluetoothConnectionStatusReceiver", "handleIntent",
                        "%s %s: %s (%s)", (connected) ? "Connected to" : "Disconnected from",
                        vehicleInfo.getVehicleId(), btDeviceAddress, device.getName());
                final GallevoImpl sdkCore = GallevoImpl.getInstance(context);
                if (sdkCore != null && connected) {
                    if (sdkRunningState) {
                        TripManager driveController = sdkCore.getTripManager();
                        if (driveController != null) {
                            // While the SDK is in its running state, the default session of the
                            // trip status receives the stereo vehicle id.
                            TripSession tripSession = driveController.getTripStatus().getDefaultTagger();
                            tripSession.updateConnectedBluetoothStereoVehicleId(vehicleInfo.getVehicleId());
                        }
                    } else if (sdkCore.isDriving()) {
                        Logger.debug("BluetoothConnectionStatusReceiver", "handleIntent",
                                "Updated connected vehicle id to %s: %s",
                                device.getName(), device.getAddress());
                        // In this branch the vehicle id is written to preferences instead of to a
                        // trip session.
                        preferences.setConnectedBluetoothStereoVehicleId(vehicleInfo.getVehicleId());

                        // The same value 1 is passed to dispatchEvent below; keep the two
                        // in step.
                        sdkCore.notifyStatus(context, 1);
                        Logger.debug("BluetoothConnectionStatusReceiver", "handleIntent",
                                "Detected trip due to bluetooth connection with associated " +
                                        "vehicle: %s", device.getName());
                        // A fresh lookup of the SDK instance guards the dispatch and is
                        // null-checked separately from sdkCore.
                        GallevoImpl sdk = GallevoImpl.getInstance(context);
                        if (sdk != null) {
                            DriveEvent driveEvent = new DriveEvent(EventTrigger.Bluetooth);
                            // The event is dispatched with state IN_DRIVE and a Bluetooth trigger;
                            // when the SDK has no trip manager the same dispatch is made a second
                            // time.
                            sdk.dispatchEvent(1, DetectionState.IN_DRIVE,
                                    null, driveEvent);

                            TripManager tripManager = sdk.getTripManager();
                            if (tripManager == null) {
                                sdk.dispatchEvent(1, DetectionState.IN_DRIVE,
                                        null, driveEvent);
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        // Final copies let the anonymous Runnable capture the arguments.
        final Context currentContext = context;
        final Intent currentIntent = intent;
        // Work is moved off the receiver's thread, and the running state is fixed to false on this
        // path.
        BackgroundHandlers.post(context, new Runnable() {
            @Override
            public void run() {
                handleIntent(currentContext, currentIntent, false);
            }
        });
    }

    @Override
    protected void onIntentReceivedFlagged(Context context, Intent intent, boolean sdkRunningState) {
        // Flagged intents are handled synchronously on the calling thread with the running state
        // the caller provides.
        handleIntent(context, intent, sdkRunningState);
    }

}
