/*
 * Checks device and app settings that affect trip detection and reports them as blocking errors
 * and non-blocking warnings. maybeExecuteCompleteSettingsCheck decides whether to start a new
 * SettingsCheckRunnable on the GallevoScheduler. When the scheduler calls onResult, it gathers
 * errors through getSettingErrors, filters out ignored Google Play codes, adds warnings from
 * getBluetoothWarnings, saves the bundle to debug data and calls maybeSendSettingsBroadcast, which
 * changes the manager state only when the error or warning flags differ from those stored in
 * GallevoPreferences. The static lastCheckTimeMs, the runningCheck reference and the
 * partialTripBroadcastSent flag carry state between checks.
 */
package com.gallevo.sdk.manager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.DiagnosticError;
import com.gallevo.sdk.ErrorBundle;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.ErrorCodeParcel;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.gallevo.sdk.ResultCallback;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoResolvableError;
import com.gallevo.sdk.detection.DataCallback;
import com.gallevo.sdk.detection.FallbackMode;
import com.gallevo.sdk.detection.PermissionUtils;
import com.gallevo.sdk.detection.PhoneScreenTapDetector;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityUtils;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.GooglePlayApiHelper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;
import com.gallevo.sdk.utilities.PowerSaverUtils;
import com.gallevo.sdk.utilities.SettingsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

import org.json.JSONException;

/**
 * Checks device settings and reports the resulting errors and warnings.
 */
public class SettingsManager {

    /**
     * Time of the last launched check; it is static, so every SettingsManager instance shares the
     * 60 second throttle.
     */
    static long lastCheckTimeMs = 0;

    private GallevoPreferences tripConfig;
    private GallevoScheduler taskScheduler;
    /**
     * Most recently launched check; a new launch replaces the reference without cancelling the
     * previous one.
     */
    private SettingsCheckRunnable runningCheck;
    private DebugDataManager debugRecorder;

    /**
     * A Google Play connection error code will trigger the diagnostic alert if
     * it is not a part of this list.
     */
    private final List<Integer> ignoredConnectionCodes = Arrays.asList(8, 13, 15, 10, 14);

    /**
     * A Google Play setting error code will trigger the diagnostic alert if it
     * is not a part of this list.
     */
    private final List<Integer> ignoredResultCodes = Arrays.asList(8, 16, 14, 10, 17, 15, 13);

    public SettingsManager(
        final GallevoPreferences tripConfig,
        final DebugDataManager debugRecorder, GallevoScheduler taskScheduler) {
        this.tripConfig = tripConfig;
        this.taskScheduler = taskScheduler;
        this.debugRecorder = debugRecorder;
    }

    /**
     * Builds the list of blocking errors in a fixed order: power saver, background restriction,
     * location, battery optimization, OnePlus deep optimization, activity recognition, airplane
     * mode or Play services location settings, and overlay. It blocks for the Play services
     * checks, so it runs from the scheduled check.
     */
    private List<DiagnosticError> getSettingErrors(Context context) {
        List<DiagnosticError> out = new ArrayList<>();
        // Power saver counts as an error only when it blocks; the non-blocking case is reported as
        // a warning by getBluetoothWarnings.
        if (PowerSaverUtils.isPowerSaveModeOn(context)) {
            if (PowerSaverUtils.isPowerSaverBlocking(context)) {
                out.add(new DiagnosticError(ErrorCode.POWER_SAVER_MODE_ENABLED));
            }
        }

        // Background restriction can only be queried from Android P on.
        if (DeviceUtils.isAtLeastPie()) {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager.isBackgroundRestricted()) {
                out.add(new DiagnosticError(ErrorCode.BACKGROUND_RESTRICTION_ENABLED));
            }
        }

        final int locationPermissionStatus =
                PermissionUtils.checkPermissionStatus(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // PERMISSION_DENIED_APP_OP is reported only while a partial trip exists. Every other
        // status falls through to the general permission check.
        final boolean locationPermissionMissing = locationPermissionStatus == PermissionChecker.PERMISSION_DENIED_APP_OP;
        // An app-op denial yields an error only while a partial trip exists and is never reported
        // as LOCATION_PERMISSION_DENIED; any other status goes to the general permission check.
        if (locationPermissionMissing) {
            // Missing location is only reported while a partial trip exists.
            if(tripConfig.isPartialTripExists()) {
                out.add(new DiagnosticError(ErrorCode.LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME));
            }
        } else if (!DeviceUtils.hasLocationPermission(context)) {
            out.add(new DiagnosticError(ErrorCode.LOCATION_PERMISSION_DENIED));
        }

        // Check for battery optimization enablement
        boolean isBatteryOptimized = false;
        // Both the feature switch and Android M or later are required; otherwise
        // isBatteryOptimized stays false and nothing is added.
        if (OsVersionUtils.isBatteryOptimizationCheckEnabled()) {
            if (DeviceUtils.isAtLeastMarshmallow()) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isBatteryOptimized =
                        !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
        }

        if (isBatteryOptimized) {
            out.add(new DiagnosticError(ErrorCode.BATTERY_OPTIMIZATION_ENABLED));
        }

        // Check for Deep Optimization enablement
        boolean deepOptimizationEnabledForOnePlus = false;
        // Reads the system setting doze_mode_policy; only the exact value "1" counts as enabled,
        // and a null value or a read failure leaves it false.
        if (OsVersionUtils.isOnePlusDevice() && !DeviceUtils.isDeepOptimizationCheckSkipped()) {
            if (OsVersionUtils.isOnePlusDevice()) {
                try {
                    String dozeModePolicy = Settings.System.getString(context.getContentResolver(), "doze_mode_policy");
                    deepOptimizationEnabledForOnePlus = dozeModePolicy != null && dozeModePolicy.equals("1");
                } catch (Exception ex) {
                    Logger.e("PowerManagementUtil", "isDeepOptimizationEnabledForOnePlus", ex,
                            "Error in fetching Deep Optimization system string: %s", "doze_mode_policy");
                }
            }
        }

        if (deepOptimizationEnabledForOnePlus) {
            // Settings screen for the background optimization switch, if the device has one
            Intent deepOptimizationSettingsIntent = new Intent();
            deepOptimizationSettingsIntent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$BgOptimizeSwitchActivity"));
            deepOptimizationSettingsIntent.setAction("com.android.settings.action.BACKGROUND_OPTIMIZE_SWITCH");
            // The intent is kept only if some activity resolves it, so the resolvable error always
            // carries an intent that can be launched; otherwise the condition is only logged.
            if (context.getPackageManager().resolveActivity(deepOptimizationSettingsIntent, 0) == null) {
                deepOptimizationSettingsIntent = null;
            }
            if (deepOptimizationSettingsIntent != null) {
                out.add(new GallevoResolvableError(ErrorCode.ONE_PLUS_DEEP_OPTIMIZATION, deepOptimizationSettingsIntent));
            } else {
                Logger.d("GallevoSettingsManager", "getSettingErrors", "OnePlus Deep Optimization is enabled but couldn't fetch navigable activity");
            }
        }

        // Activity recognition permission matters only in AUTO_ON mode with a Default fallback
        // rule in the SDK config.
        if (tripConfig.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                SdkHelper.hasRule(tripConfig.getSdkConfig(), FallbackMode.Default) &&
                !DeviceUtils.hasActivityRecognitionPermission(context)) {
            out.add(
                    new DiagnosticError(ErrorCode.ACTIVITY_RECOGNITION_PERMISSION_DENIED));
        }


        final boolean isAirplaneModeOn =
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        // With airplane mode on, the Play services check is skipped and only the airplane error is
        // added.
        if (isAirplaneModeOn) {
            out.add(new DiagnosticError(ErrorCode.AIRPLANE_MODE_ENABLED));
        } else if (ConnectivityUtils.isPlayServicesAvailable(context)) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                new IllegalStateException("GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync called on main thread");
            }
            GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
            TimeUnit unit = TimeUnit.SECONDS;
            // Waits up to 5 seconds to connect, and below up to 5 seconds more for the location
            // settings result, so one check can block for about 10 seconds.
            ConnectionResult connectionResult = apiClient.blockingConnect(5L, unit);
            DiagnosticError playServicesError = null;
            if (connectionResult.isSuccess() && apiClient.isConnected()) {
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder settingsRequestBuilder =
                        new LocationSettingsRequest.Builder().addLocationRequest(request);
                LocationSettingsResult settingsResult =
                        (LocationSettingsResult) LocationServices.SettingsApi.checkLocationSettings(apiClient,
                                settingsRequestBuilder.build()).await(5L, unit);
                // A failed high-accuracy settings check becomes a GooglePlaySettingsError;
                // onResult later drops it if its status code is in ignoredResultCodes.
                if (!settingsResult.getStatus().isSuccess()) {
                    playServicesError = new GooglePlaySettingsError(settingsResult);
                }
            } else {
                Logger.d("GooglePlayApiHelper", "checkIsHighAccuracyLocationEnabledSync",
                        String.valueOf(GooglePlayApiHelper.class) + ":Play services connection failed - " + connectionResult.getErrorCode());
                // A failed connection becomes a GooglePlayConnectionError, filtered later against
                // ignoredConnectionCodes.
                playServicesError = new GooglePlayConnectionError(connectionResult);
            }
            // The client is disconnected on both the success and failure paths before any error is
            // added.
            apiClient.disconnect();
            if (playServicesError != null) {
                out.add(playServicesError);
            }
        }

        boolean overlayManifestPermission = false;
        // Scans the app's requested permissions for SYSTEM_ALERT_WINDOW; a missing package or a
        // null list leaves overlayManifestPermission false.
        try {
            String[] requestedPermissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions != null) {
                for (String permission : requestedPermissions) {
                    if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        overlayManifestPermission = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.d("AndroidApiHelper", "isPermissionInManifest", "Could not find package: %s",
                    context.getPackageName());
        }
        if (overlayManifestPermission) {
            if (PhoneScreenTapDetector.hasPhoneTapEvent(context, tripConfig.getSdkConfig())) {
                if (!PhoneScreenTapDetector.isSupportedOnDevice(context)) {
                    out.add(new DiagnosticError(ErrorCode.OVERLAY_PERMISSION_DENIED));
                }
            } else {
                Logger.d("GallevoSettingsManager","getSettingErrors","No overlay permission in the manifest "
                        + "but PhoneTap enabled in config.");
            }
        }

        return out;
    }

    /**
     * Changes the manager state only when the presence of errors or of warnings differs from the
     * flags stored in GallevoPreferences, then stores the new flags. For example, stored
     * false/false and a bundle with one error gives true/false, so state is set; the same bundle
     * on the next check sends nothing.
     */
    private void maybeSendSettingsBroadcast(Context context, ErrorBundle errorBundle) {
        final boolean isErrors = !errorBundle.errors.isEmpty();
        final boolean isWarnings = !errorBundle.errorCodes.isEmpty();

        final boolean sendState = isErrors != tripConfig.isSettingsErrors()
                || isWarnings != tripConfig.isSettingsWarnings();
        if (sendState) {
            Logger.d("GallevoSettingsManager", "maybeSendSettingsBroadcast", "sending settings broadcast.");
            SettingsLogger.logSettings(errorBundle);
            ManagerFacade.setState(context, isErrors, isWarnings);
            tripConfig.setSettingsErrors(isErrors);
            tripConfig.setSettingsWarnings(isWarnings);
        } else if(!this.partialTripBroadcastSent && tripConfig.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_OFF){
            // check for the specific error that if partial trip exists then broadcast, because manager state is not changing.
            for(DiagnosticError diagnosticError: errorBundle.errors){
                if(diagnosticError.type.name().equals(ErrorCode.LOCATION_UNAVAILABLE_WHILE_DRIVE_RESUME.name())){
                    Logger.d("GallevoSettingsManager", "maybeSendSettingsBroadcast", "sending settings broadcast for partial trip");
                    this.partialTripBroadcastSent = true;
                    ManagerFacade.setState(context, isErrors, isWarnings);
                }
            }
        }
    }

    /**
     * Builds the non-blocking warnings: power saver when it does not block, and Bluetooth
     * disabled.
     */
    private List<ErrorCodeParcel> getBluetoothWarnings(Context context) {
        List<ErrorCodeParcel> out = new ArrayList<>();
        if (PowerSaverUtils.isPowerSaveModeOn(context)) {
            if (!PowerSaverUtils.isPowerSaverBlocking(context)) {
                out.add(new ErrorCodeParcel(ErrorCode.POWER_SAVER_MODE_ENABLED));
            }
        }

        // Warn about disabled bluetooth when a bluetooth permission is granted and
        // vehicle info or vehicle beacons are configured.
        if (((DeviceUtils.hasPermission(context,
                Manifest.permission.BLUETOOTH) && !tripConfig.getVehicleInfoList().isEmpty())
                || (DeviceUtils.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                && !tripConfig.getAssociatedVehicleBeaconList().isEmpty()))) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter gets no warning.
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    out.add(new ErrorCodeParcel(ErrorCode.BLUETOOTH_DISABLED));
                }
            }
        }
        return out;
    }

    /**
     * Cancels the job of the current check, if onResult has received one, and forgets the check so
     * the next maybeExecuteCompleteSettingsCheck launches immediately.
     */
    public void cancel() {
        if(runningCheck != null) {
            runningCheck.cancelJob();
            runningCheck = null;
        }
    }

    /**
     * Launches a settings check when there is no check yet, when the current check has finished
     * and either more than 60 seconds have passed since the last launch or a callback is given, or
     * when the current check has no callback and a callback is given.
     */
    public void maybeExecuteCompleteSettingsCheck(final Context context,
                                                  final ResultCallback callback) {
        // Example: a check finished 40 s ago. With no callback nothing is launched; with a
        // callback a new check starts. If the current check is still running, a new one starts
        // only when it lacks a callback and one is given now.
        if (taskScheduler != null) {
            if (runningCheck == null || (
                    !runningCheck.isRunning()
                            && ((Clock.now() - lastCheckTimeMs) > 60 * 1000 // more than 60 secs since the previous check
                            || callback != null) // or the app is expecting the callback
                    ) || (runningCheck.callback == null && callback != null) // the existing check would not execute the callback
                    ) {
                Logger.d("GallevoSettingsManager", "maybeExecuteCompleteSettingsCheck",
                        "creating a completeSettingsCheckTask");
                runningCheck = new SettingsCheckRunnable(context, callback);
                taskScheduler.launch(runningCheck);
                // Set at launch time, not completion, so the 60 second window counts from when the
                // last check was started.
                lastCheckTimeMs = Clock.now();
            }
        }
    }

    /**
     * Resetting this to false lets maybeSendSettingsBroadcast send the partial trip state again.
     */
    public void setPartialTripBroadcastSent(boolean partialTripBroadcastSent) {
        this.partialTripBroadcastSent = partialTripBroadcastSent;
    }


    private boolean partialTripBroadcastSent;

    /**
     * One settings check launched through the scheduler; the scheduler invokes onResult with the
     * job handle, and the check runs there.
     */
    private class SettingsCheckRunnable implements DataCallback {

        Context context;
        ResultCallback callback;
        private Job job;

        private SettingsCheckRunnable(Context context, ResultCallback callback) {
            super();
            this.context = context;
            this.callback = callback;
        }

        void cancelJob() {
            if(this.job != null) {
                this.job.cancel(null);
            }
        }

        /**
         * isRunning reads this job, so a check reports not running until onResult has stored its
         * handle.
         */
        @Override
        public void onResult(Object data) {
            // The data passed in must be the Job handle, or this cast fails.
            this.job = (Job) data;

            List<DiagnosticError> rules =
                    SettingsManager.this.getSettingErrors(context);
            ArrayList<DiagnosticError> errorsToSend = new ArrayList<>(rules.size());

            // Play services errors whose code is in the matching ignore list are dropped; every
            // other error is kept in order.
            for (DiagnosticError error : rules) {
                // Filter out google play connection errors that we wish to ignore
                if (ErrorCode.GOOGLE_PLAY_SETTINGS_ERROR == error.type) {
                    GooglePlaySettingsError playSettingsError = (GooglePlaySettingsError) error;
                    if (ignoredResultCodes.contains(
                            playSettingsError.googlePlaySettingsResult.getStatus().getStatusCode()))
                        continue;
                } else if (ErrorCode.GOOGLE_PLAY_CONNECTION_ERROR == error.type) {
                    GooglePlayConnectionError playSettingsError = (GooglePlayConnectionError) error;
                    if (ignoredConnectionCodes.contains(playSettingsError.connectionResult.getErrorCode()))
                        continue;
                }
                errorsToSend.add(error);
            }

            // list of non blocking diagnostics
            List<ErrorCodeParcel> bluetoothWarnings =
                    SettingsManager.this.getBluetoothWarnings(context);

            // Errors are the blocking list, warnings the Bluetooth and power saver codes;
            // maybeSendSettingsBroadcast tests each for emptiness.
            ErrorBundle errorBundle = new ErrorBundle(errorsToSend, bluetoothWarnings);

            if (SettingsManager.this.debugRecorder != null) {
                // Standby bucket stays -1 before Android P or when the usage stats service is
                // missing.
                int bucket = -1;
                // fetch the app standby bucket where supported
                boolean isAppBucketingSupported = DeviceUtils.isAtLeastPie();
                if (isAppBucketingSupported) {
                    UsageStatsManager usageStatsManager =
                            (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                    if (usageStatsManager != null) {
                        bucket = usageStatsManager.getAppStandbyBucket();
                    }
                }
                try {
                    SettingsManager.this.debugRecorder.saveDiagnostic(errorBundle, bucket);
                } catch (JSONException ex) {
                    Logger.d("GallevoSettingsManager$SettingsCheckRunnable", "run",
                            "Failed to save settings in debug data.");
                }
            }
            // The broadcast decision does not depend on the callback; a requested callback
            // receives the bundle even when no state change is sent.
            maybeSendSettingsBroadcast(context, errorBundle);
            if (callback != null) {
                Logger.d("GallevoSettingsManager$SettingsCheckRunnable", "run", "Gallevo settings fetched by application.");
                SettingsLogger.logSettings(errorBundle);
                callback.onComplete(errorBundle);
            }
        }

        /**
         * True only while the stored job is active; a finished or cancelled job lets
         * maybeExecuteCompleteSettingsCheck start a new check.
         */
        boolean isRunning() {
            return this.job != null && this.job.isActive();
        }
    }
}
