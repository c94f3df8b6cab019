/*
 * Runs a repeating low-power Bluetooth LE scan for beacons that match one UUID, with results
 * delivered to BeaconReceiver through a broadcast PendingIntent. start sets the running flag and
 * posts run to the background handler. Each run starts a scan, posts a call to
 * SdkHelper.stopBeaconScan 30 seconds later, and then reposts itself after a growing delay. stop
 * clears the flag, so the next reposted run returns at once, and calls stopBeaconScan.
 */
package com.gallevo.sdk.services;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.receiver.BeaconReceiver;
import com.gallevo.sdk.utilities.BeaconUtility;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BeaconScanner implements Runnable {
    private final Context context;
    private final UUID beaconUuid;
    private boolean running;
    /**
     * Doubled before each reschedule and capped at 60. The waits between scans therefore go 2, 4,
     * 8, 16, 32, then 60 minutes, each plus the 30-second scan window. Nothing here resets it, so
     * a restart after stop keeps the last backoff.
     */
    private long backoffMinutes = 1L;

    public BeaconScanner(Context context, UUID beaconUuid) {
        this.context = context;
        this.beaconUuid = beaconUuid;
    }

    public void start() {
        running = true;
        BackgroundHandlers.post(context, this);
    }

    public void stop() {
        // The guard makes a repeated stop call do nothing. Clearing running is what ends the loop,
        // because the run already posted checks it.
        if (running) {
            running = false;
            SdkHelper.stopBeaconScan(this.context);
        }
    }

    @Override
    public void run() {
        // A run posted before stop still fires, and this check ends the loop there without
        // rescheduling.
        if (!running) {
            return;
        }

        Context context = this.context;
        UUID beaconUuid = this.beaconUuid;

        if (DeviceUtils.isBluetoothAvailable()) {
            BluetoothLeScanner bluetoothLeScanner = BeaconUtility.getBluetoothLeScannerIfEnabled(context);
            if (bluetoothLeScanner == null) {
                Logger.d("BeaconScanner", "startBeaconScan", "Failed to start beacon scanning. Bluetooth not available");
            } else {
                Intent intent = new Intent(context, BeaconReceiver.class);
                List<ScanFilter> filters = Collections.singletonList(
                    SdkHelper.createBeaconScanFilter(beaconUuid, -1, -1));
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                // The same Intent with request code 100 gives back the same PendingIntent on every
                // run, so repeated scans share one broadcast target.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 100, intent, 0);
                Logger.d("BeaconScanner", "startBeaconScan", "Beacon Scan Start: %s",
                        String.valueOf(bluetoothLeScanner.startScan(filters, builder.build(), broadcast)));
            }
        }

        // Stop the scan again after 30 seconds
        BackgroundHandlers.postDelayed(
            this.context,
            new Runnable() {
                @Override
                public void run() {
                    SdkHelper.stopBeaconScan(BeaconScanner.this.context);
                }
            },
                    TimeUnit.SECONDS.toMillis(30L)
        );

        // Schedule next scan
        backoffMinutes = Math.min(backoffMinutes * 2L, 60L);
        // On the first run backoffMinutes becomes 2, so the delay is 30,000 + 120,000 = 150,000
        // ms. The next scan then starts two minutes after this scan's 30-second window ends.
        long delayMillis = TimeUnit.SECONDS.toMillis(30L) + TimeUnit.MINUTES.toMillis(backoffMinutes);
        BackgroundHandlers.postDelayed(this.context, this, delayMillis);
    }
}
