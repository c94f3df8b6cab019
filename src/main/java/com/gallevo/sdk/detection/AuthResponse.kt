/*
 * Runs one Bluetooth LE beacon scan at a time and reports the outcome to a caller-supplied
 * callback. getNearbyBeacons launches a coroutine in this object's scope that runs
 * startNearbyBeaconsScan and passes the resulting status and beacon list to the callback. The scan
 * claims the shared scanInProgress flag, then checks BLE support, Bluetooth permissions, location
 * permission and state, and the adapter before starting. After starting, it polls for up to 30
 * seconds, stops the scan and returns. Every return after the flag is claimed resets it, so the
 * next request can run.
 */
package com.gallevo.sdk.detection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.gallevo.sdk.BeaconIdentity
import com.gallevo.sdk.NearbyBeaconsCallback
import com.gallevo.sdk.ScanStatus
import com.gallevo.sdk.utilities.BeaconUtility
import com.gallevo.sdk.utilities.DeviceUtils
import com.gallevo.sdk.utilities.Logger
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One shared instance serves all callers, so the in-progress flag is global across the process.
 */
internal object AuthResponse : CoroutineScope {
    private const val TAG = "NearbyBeaconsScanner"
    /**
     * True from the moment a scan claims it until that scan returns; any call in between gets
     * BEACON_SCAN_ALREADY_IN_PROGRESS without touching Bluetooth.
     */
    private var scanInProgress = false
    /**
     * With a SupervisorJob, one failed scan coroutine does not cancel the scope or later launches.
     */
    private val job = SupervisorJob()
    /**
     * No dispatcher is included, so launched coroutines run on Dispatchers.Default and the
     * callback is invoked from a background thread.
     */
    override val coroutineContext: CoroutineContext =
        job + NearbyBeaconsExceptionHandler(CoroutineExceptionHandler)

    /**
     * Returns immediately; the result arrives only through beaconScanCallback.onComplete.
     */
    @JvmStatic
    fun getNearbyBeacons(
        context: Context, uuid: UUID, major: Int, minor: Int,
        beaconScanCallback: NearbyBeaconsCallback
    ) {
        launch {
            val result = startNearbyBeaconsScan(context, uuid, major, minor)
            // The list is null for every non-SUCCESS status.
            beaconScanCallback.onComplete(result.first, result.second)
        }
    }

    /**
     * Checks run in a fixed order and the first failing one decides the status, e.g. a device
     * without BLE reports BLE_SCAN_NOT_SUPPORTED even if permissions are also missing.
     */
    private suspend fun startNearbyBeaconsScan(
        context: Context,
        uuid: UUID,
        major: Int,
        minor: Int
    ): Pair<ScanStatus, List<BeaconIdentity>?> {
        // Check if another beacon scan is in progress. Only allow scan to occur if no other scan is running.
        val beaconScanAlreadyInProgress = synchronized(this) {
            // The read and set happen under one lock, so two simultaneous calls cannot both see
            // false and start scans.
            if (scanInProgress) {
                Logger.d(
                        TAG,
                        "isBeaconScanAlreadyInProgress",
                        "Scan for nearby beacons is already in progress."
                )
                true
            } else {
                scanInProgress = true
                false
            }
        }
        if (beaconScanAlreadyInProgress) {
            return Pair(ScanStatus.BEACON_SCAN_ALREADY_IN_PROGRESS, null)
        }
        val packageManager = context.packageManager
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Could not start scanning for beacons. BLE Scanning is not supported by the device"
            )
            scanInProgress = false
            return Pair(ScanStatus.BLE_SCAN_NOT_SUPPORTED, null)
        }
        // Both permissions are required; either one missing yields BLUETOOTH_PERMISSION_REVOKED.
        if (!DeviceUtils.isPermissionGranted(
                    context,
                    "android.permission.BLUETOOTH_ADMIN"
            ) || !DeviceUtils.isPermissionGranted(
                    context,
                    "android.permission.BLUETOOTH"
            )
        ) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Could not start scanning for beacons. Bluetooth permission is revoked"
            )
            scanInProgress = false
            return Pair(
                    ScanStatus.BLUETOOTH_PERMISSION_REVOKED,
                    null
            )
        }
        // BLE scanning needs location permission and, where it can be checked, location turned on.
        if (!DeviceUtils.hasLocationPermission(context) ||
            !(if (DeviceUtils.shouldCheckLocationEnabled()) {
                (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
            } else {
                // When the location-enabled check does not apply, location counts as on and only
                // the permission decides.
                true
            })
        ) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Could not start scanning for beacons. BLE scanning needs location permission."
            )
            scanInProgress = false
            return Pair(ScanStatus.LOCATION_ERROR, null)
        }
        // A null adapter means the device has no Bluetooth at all.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Could not start scanning for beacons. The device does not have bluetooth support."
            )
            scanInProgress = false
            return Pair(ScanStatus.BLE_SCAN_NOT_SUPPORTED, null)
        }
        // Written from the scan callback and read by the polling loop below.
        var scanFailed = false
        lateinit var scanFailedErrorCode: ScanStatus
        val beaconScanFilter = SdkHelper.createBeaconScanFilter(uuid, major, minor)
        val scanSettingsBuilder = ScanSettings.Builder()
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        val scanSettings = scanSettingsBuilder.build()
        // Keyed by [major, minor], so repeat sightings overwrite: results for major 1, minor 2
        // with rssi -70 then -60 leave one entry with rssi -60.
        val beacons = HashMap<List<Int>, BeaconIdentity>()
        val scanCallback: ScanCallback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                Logger.d(
                        "NearbyBeaconsScanner\$startNearbyBeaconsScan\$scanCallback\$1",
                        "onScanFailed",
                        "Failed to scan for nearby beacons. Error code: $errorCode"
                )
                // Only read when scanFailed is true, which is set just after this assignment.
                scanFailedErrorCode = when (errorCode) {
                    // Platform error codes map onto SDK statuses; any unlisted code becomes
                    // BLE_SCAN_INTERNAL_ERROR.
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> ScanStatus.BLE_SCAN_NOT_SUPPORTED
                    SCAN_FAILED_ALREADY_STARTED -> ScanStatus.BEACON_SCAN_ALREADY_IN_PROGRESS
                    else -> ScanStatus.BLE_SCAN_INTERNAL_ERROR
                }
                scanFailed = true
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result != null) {
                    // Results that parseBeacon cannot turn into a beacon (null) are ignored.
                    BeaconUtility.parseBeacon(result)?.let { beacon ->
                        Logger.d(
                                "NearbyBeaconsScanner\$startNearbyBeaconsScan\$scanCallback\$1",
                                "onScanResult",
                                "Beacon found: $beacon"
                        )
                        // Scan results can be delivered while other entries are being written, so
                        // each insert is done under the map's lock.
                        synchronized(beacons) {
                            val key = listOf(beacon.major, beacon.minor)
                            beacons[key] = BeaconIdentity(beacon.uuid, beacon.major, beacon.minor, beacon.rssi)
                        }
                    }
                }
            }
        }
        // The checks above can still miss a revoked permission at scan time, so a
        // SecurityException here reports BLUETOOTH_PERMISSION_REVOKED.
        val scanStarted = try {
            startBeaconsScan(context, beaconScanFilter, scanSettings, scanCallback)
        } catch (e: SecurityException) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Could not start scanning for beacons. Bluetooth permission is revoked"
            )
            scanInProgress = false
            return Pair(ScanStatus.BLUETOOTH_PERMISSION_REVOKED, null)
        }
        // False means no scanner was available, typically because Bluetooth is switched off.
        if (!scanStarted) {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Bluetooth is unavailable. Failed to start scanning for beacons."
            )
            scanInProgress = false
            return Pair(ScanStatus.BLUETOOTH_NOT_AVAILABLE, null)
        }

        // Up to six 5-second waits, 30 seconds at most. The loop checks only after each wait, so a
        // beacon seen at 7 s ends it at the 10 s check, and the earliest finish is 5 s.
        for (i in 1..6) {
            delay(5000)
            if (scanFailed || beacons.isNotEmpty()) {
                break
            }
        }
        // The scanner is fetched again to stop the scan. If Bluetooth went off during the wait,
        // any beacons already collected are dropped and BLUETOOTH_NOT_AVAILABLE is returned.
        val scanner = BeaconUtility.getBluetoothLeScannerIfEnabled(context)
        if (scanner != null) {
            Logger.d(TAG, "stopBeaconsScan", "Stopped scan for nearby beacons")
            scanner.stopScan(scanCallback)
        } else {
            Logger.d(
                    TAG,
                    "startNearbyBeaconsScan",
                    "Bluetooth is unavailable. Failed to scan for beacons."
            )
            scanInProgress = false
            return Pair(ScanStatus.BLUETOOTH_NOT_AVAILABLE, null)
        }
        scanInProgress = false
        // A copy is taken after stopping, so later callback deliveries cannot change the returned
        // list.
        val foundBeacons = beacons.toMap()
        // A scan failure takes precedence over any beacons already collected.
        if (scanFailed) {
            // scanFailedErrorCode is always set when the scan failed.
            return Pair(scanFailedErrorCode, null)
        }
        // No beacons is still SUCCESS, with an empty list instead of null.
        if (foundBeacons.isEmpty()) {
            Logger.d(TAG, "startNearbyBeaconsScan", "No beacons found in the proximity.")
        }
        return Pair(ScanStatus.SUCCESS, ArrayList(foundBeacons.values))
    }

    /**
     * Returns true only when startScan was actually called, and false when no enabled scanner
     * could be obtained.
     */
    private fun startBeaconsScan(
        context: Context, scanFilter: ScanFilter, scanSettings: ScanSettings,
        scanCallback: ScanCallback
    ): Boolean {
        val scanner =
            BeaconUtility.getBluetoothLeScannerIfEnabled(context)
        if (scanner != null) {
            Logger.d(TAG, "startBeaconsScan", "Starting scan for nearby beacons")
            scanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
            return true
        }
        return false
    }
}
