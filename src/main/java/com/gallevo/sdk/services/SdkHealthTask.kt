/*
 * Builds a snapshot of device and SDK state that affects drive detection, stamped with the current
 * time, and stores it. The snapshot covers setup state, detection mode, permissions, location
 * settings, power, network, Wi-Fi, airplane mode, battery, standby bucket and Bluetooth.
 * collectHealth is a stateless companion function that reads only from the context and the
 * preferences passed to it. runJob calls collectHealth and saves the result through the DataStore.
 * A job that is already cancelled returns FAILURE without collecting or saving anything; otherwise
 * runJob returns SUCCESS.
 */
package com.gallevo.sdk.services

import android.Manifest
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.Settings
import com.gallevo.sdk.GallevoDriveDetectionMode
import com.gallevo.sdk.data.SdkHealth
import com.gallevo.sdk.detection.AccuracyMode
import com.gallevo.sdk.detection.DataStore
import com.gallevo.sdk.detection.DriveDetectionStatus
import com.gallevo.sdk.detection.LocationPermission
import com.gallevo.sdk.detection.GallevoImpl
import com.gallevo.sdk.detection.GallevoPreferences
import com.gallevo.sdk.utilities.BluetoothUtil
import com.gallevo.sdk.utilities.Clock
import com.gallevo.sdk.utilities.DeviceUtils
import com.gallevo.sdk.utilities.Logger
import com.gallevo.sdk.utilities.PowerSaverUtils
import com.gallevo.sdk.utilities.SdkUtils
import kotlin.math.max
import kotlinx.coroutines.Job

internal class SdkHealthTask(private val context: Context, private val dataStore: DataStore) {

    companion object {
        fun collectHealth(context: Context, sharedPreferences: GallevoPreferences): SdkHealth {
            val sdkHealth = SdkHealth()
            sdkHealth.timestamp = Clock.now()
            sdkHealth.isSetup = GallevoImpl.isSetup(context)
            val driveDetectionMode: GallevoDriveDetectionMode?
            synchronized(sharedPreferences) {
                driveDetectionMode = sharedPreferences.gallevoConfiguration?.driveDetectionMode
            }
            // Modes at ordinals 1 and 2 report automatic detection as off.
            sdkHealth.driveDetectionMode = if (driveDetectionMode != null &&
                    (driveDetectionMode.ordinal == 1 || driveDetectionMode.ordinal == 2)) {
                DriveDetectionStatus.AutoOff
            } else {
                DriveDetectionStatus.AutoOn
            }
            // From Android 10, background location is a separate grant, giving three outcomes:
            // background access gives Always, fine location only gives WhileUsing, and neither
            // gives Deny. Before Android 10, fine location alone maps to Always.
            sdkHealth.locationPermission = if (DeviceUtils.isAndroid10OrLater()) {
                val hasBackgroundLocationPermission = DeviceUtils
                        .hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                if (hasBackgroundLocationPermission) {
                    LocationPermission.Always
                } else {
                    if (DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        LocationPermission.WhileUsing
                    } else {
                        LocationPermission.Deny
                    }
                }
            } else {
                val hasLocationPermission = DeviceUtils
                        .hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                if (hasLocationPermission) {
                    LocationPermission.Always
                } else {
                    LocationPermission.Deny
                }
            }
            // Activity permission reuses the LocationPermission values, but only Always and Deny
            // occur here.
            sdkHealth.activityPermission = if (DeviceUtils.isActivityPermissionGranted(context)) {
                LocationPermission.Always
            } else {
                LocationPermission.Deny
            }
            // isBackgroundRestricted exists only from API 28. Older versions always report Deny.
            sdkHealth.backgroundRestriction = if (DeviceUtils.isAndroidPOrLater()) {
                val activityManager = context.getSystemService(ActivityManager::class.java)
                if (activityManager!!.isBackgroundRestricted) {
                    LocationPermission.Always
                } else {
                    LocationPermission.Deny
                }
            } else {
                LocationPermission.Deny
            }
            // From API 28, only on or off is reported. Earlier versions read the secure
            // LOCATION_MODE setting, where only high accuracy counts as On. Battery-saving,
            // sensors-only and off all report HighAccuracyOff, so Off never appears on those
            // versions.
            sdkHealth.locationService = if (DeviceUtils.isAndroidPOrLater()) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isLocationEnabled = locationManager.isLocationEnabled
                if (isLocationEnabled) {
                    AccuracyMode.On
                } else {
                    AccuracyMode.Off
                }
            } else {
                var locationMode = Settings.Secure.LOCATION_MODE_OFF
                try {
                    // If the setting is missing, locationMode stays at LOCATION_MODE_OFF, which
                    // leads to HighAccuracyOff.
                    locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                } catch (exp: Settings.SettingNotFoundException) {
                    // ignore
                }
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    AccuracyMode.On
                } else {
                    AccuracyMode.HighAccuracyOff
                }
            }
            sdkHealth.isBatterySaver = PowerSaverUtils.isPowerSaverOn(context)
            // Mobile data is true only when a network is connected and it is metered. For example,
            // a connected unmetered Wi-Fi network gives false, and no connection at all also gives
            // false.
            sdkHealth.isMobileDataEnabled = SdkUtils.isNetworkConnected(context) &&
                    !SdkUtils.isUnmeteredNetwork(context)
            val isWifiPermissionGranted = DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
            // Without ACCESS_WIFI_STATE, scan-always availability is treated as false, so only the
            // Wi-Fi enabled check decides isWifiScanning.
            val isWifiScanAlwaysAvailable = if (isWifiPermissionGranted) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.isScanAlwaysAvailable
            } else {
                false
            }
            sdkHealth.isWifiScanning = isWifiScanAlwaysAvailable || SdkUtils.isWifiEnabled(context)
            // When the setting is absent, the default of 0 reads as airplane mode off.
            sdkHealth.isAirplaneMode = Settings.Global.getInt(context.contentResolver,
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // A negative capacity, as returned when the property is unsupported, is clamped to 0.
            sdkHealth.batteryLevel = max(0, batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            // Below API 28, bucketStatus keeps whatever default SdkHealth gives it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                sdkHealth.bucketStatus = usageStatsManager.appStandbyBucket
            }
            sdkHealth.isNetworkReachable = SdkUtils.isNetworkConnected(context)
            sdkHealth.isBluetoothEnabled = BluetoothUtil.isBluetoothEnabled()
            return sdkHealth
        }
    }

    fun runJob(coroutineJob: Job): GallevoWorker.Result {
        // Cancellation is checked once, before any work; a cancel that arrives later does not stop
        // collection or saving.
        if (coroutineJob.isCancelled) {
            return GallevoWorker.Result.FAILURE
        }
        Logger.d(SdkHealthTask::class.java.simpleName, "runJob", "sdkHealthTask running")
        val zdPreferences = GallevoPreferences.getInstance(context)
        val sdkHealth = collectHealth(context, zdPreferences)
        // The snapshot is persisted before SUCCESS is returned, so a failure inside collectHealth
        // or saveSdkHealth escapes without a result.
        dataStore.saveSdkHealth(sdkHealth)
        Logger.d(SdkHealthTask::class.java.simpleName, "runJob", "sdkHealthTask point saved, point: $sdkHealth")
        return GallevoWorker.Result.SUCCESS
    }
}
