/*
 * Public entry point of the SDK: static calls check setup state and input, then either answer on
 * the caller's thread or post work to BackgroundHandlers and report an OperationResult to the
 * app's SdkState. setup runs a chain of checks. It checks the platform, the configuration, the
 * region and, outside the testing library, server authentication. It then derives a hashed driver
 * id, writes everything to GallevoPreferences and builds the single live instance through
 * getInstance. Two preference flags tie the pieces together. isSdkSetupInternally decides whether
 * getInstance keeps or drops the static instance, and isSdkSetupExternally is part of what isSetup
 * reports. Vehicle and beacon association persist their lists in preferences first and then push
 * them to the live instance on a background handler. The abstract methods hold the actual tracking
 * work, which subclasses supply.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import com.gallevo.sdk.AssociationStatus;
import com.gallevo.sdk.CollisionTimingConfig;
import com.gallevo.sdk.DiagnosticError;
import com.gallevo.sdk.DriveFeedback;
import com.gallevo.sdk.ErrorBundle;
import com.gallevo.sdk.ErrorCodeParcel;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.NearbyBeaconsCallback;
import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.ResultCallback;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.StateCallback;
import com.gallevo.sdk.TrackingState;
import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.GallevoVehicleBeacon;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.manager.DebugDataManager;
import com.gallevo.sdk.manager.DriveStateManager;
import com.gallevo.sdk.manager.ManagerLifecycle;
import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.ServiceLifecycle;
import com.gallevo.sdk.manager.SettingsManager;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.ValueHolder;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.services.SdkHealthTask;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.AuthStatus;
import com.gallevo.sdk.utilities.BeaconUtility;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.ConnectivityUtils;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.HttpFunctions;
import com.gallevo.sdk.utilities.LogLevel;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.VehicleIdsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base whose concrete subclass, testing or production, is chosen once by getInstance. The
 * static methods are the public API and call into the abstract instance methods declared further
 * down.
 */
public abstract class GallevoImpl {

  /**
   * The single live instance. getInstance creates it lazily while the internal-setup flag is set
   * and sets it back to null when the flag is clear; currentInstance reads it without that check.
   */
  protected static GallevoImpl instance = null;
  public static final Object beaconLock = new Object();
  public static final Object vehicleLock = new Object();
  public static final Object sessionLock = new Object();
  public static final Object setupLock = new Object();

  /**
   * All four conditions must hold: the external setup flag, a stored server config that passes
   * SdkHelper.hasMinLevel, the notification check and a stored app intent service. If any one
   * fails, isSetup reports false and setup does not take its re-setup paths.
   */
  private static boolean isSdkReady(Context context) {
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    return preferences.isSdkSetupExternally()
        && SdkHelper.hasMinLevel(preferences.getSdkConfig())
        && preferences.shouldShowNotification(context)
        && preferences.hasAppIntentService();
  }

  /**
   * Testing-library mode and production mode use different proofs of setup. Testing mode asks the
   * mock singleton for its registered receiver and notification provider. Production mode looks
   * for the SetupReceiver broadcast.
   */
  public static boolean isSetup(Context context) {
    boolean testingLibraryEnabled = ConnectivityChecker.isTestingLibraryEnabled(context);
    if (testingLibraryEnabled) {
      try {
        // The mock class is loaded by name through reflection, so a build without it throws
        // ClassNotFoundException, which the catch turns into false. getInstance is invoked
        // separately for each of the two getters.
        Class<?> gallevoTestingClass =
            Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
        Method getInstanceMethod = gallevoTestingClass.getMethod("getInstance");
        Object receiver = gallevoTestingClass.getMethod("getAppBroadcastReceiver")
            .invoke(getInstanceMethod.invoke(null));
        Object notificationProvider = gallevoTestingClass.getMethod("getAppNotificationProvider")
            .invoke(getInstanceMethod.invoke(null));

        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        // This path skips both the min-level config check and the PendingIntent probe. It needs
        // both mock objects to be non-null, plus three of the preference checks.
        return receiver != null
            && notificationProvider != null
            && preferences.isSdkSetupExternally()
            && preferences.shouldShowNotification(context)
            && preferences.hasAppIntentService();
      } catch (Exception e) {
        return false;
      }
    } else {
      // Both conditions must hold here: isSdkReady and an existing SetupReceiver broadcast.
      if (isSdkReady(context)) {
        Context applicationContext = context.getApplicationContext();
        Intent existingIntent = new Intent(applicationContext, SetupReceiver.class);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent. The
        // call therefore only probes for an existing broadcast with request code 0 and an equal
        // intent, and a non-null result means one is registered.
        return PendingIntent.getBroadcast(applicationContext, 0, existingIntent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
      } else {
        return false;
      }
    }
  }

  /**
   * Synchronized on the class so that two threads cannot both see null and build two instances.
   * The subclass is picked by the testing flag only when the instance is created. If the internal
   * flag is clear, any existing instance is dropped and null is returned, so callers must
   * null-check.
   */
  public static synchronized GallevoImpl getInstance(Context context) {
    if (GallevoPreferences.getInstance(context).isSdkSetupInternally()) {
      if (instance == null) {
        instance = ConnectivityChecker.isTestingLibraryEnabled(context)
            ? TestingSdkImpl.create(context) : ProdGallevoImpl.newInstance(context);
      }
    } else {
      instance = null;
    }
    return instance;
  }

  public static void setupWithCallback(final Context context, final GallevoConfiguration config,
      final Class<? extends GallevoBroadcastReceiver> appIntentServiceClass,
      final Class<? extends NotificationProvider> notificationProviderClass,
      final SdkState callback) {
    // setup receives the application context, so the posted task does not keep the caller's
    // Activity or Service alive.
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        return setup(context.getApplicationContext(), config, appIntentServiceClass,
            notificationProviderClass);
      }
    });
  }

  public static void setDriveDetectionMode(final Context context,
      final GallevoDriveDetectionMode detectionMode, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        // This call returns null until setup has set the internal flag, and in that case the
        // caller's callback receives SDK_NOT_SETUP and no metric is sent.
        GallevoImpl instance = getInstance(context);
        if (instance == null) {
          OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call setGallevoDriveDetectionMode before setup.");
          SdkUtils.logResultIfFailed(result);
          return result;
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "setGallevoDriveDetectionMode");
        return instance.applyDriveDetectionMode(context, detectionMode);
      }
    });
  }

  /**
   * Runs setup in three stages. Early validation returns at once. Most later failures set result
   * and break out of the setupTask block. The code after the block then either tears down on
   * failure or finishes the work that follows a success. Every path returns an OperationResult
   * rather than throwing.
   */
  static OperationResult setup(Context context, GallevoConfiguration config,
      Class<? extends GallevoBroadcastReceiver> appIntentServiceClass,
      Class<? extends NotificationProvider> notificationProviderClass) {
    SdkUtils.assertOnMainLooper();

    OperationResult earlyValidation = null;
    // LOLLIPOP is API level 21, so any older device is rejected before any stored state is read.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      earlyValidation = OperationResult.error(GallevoErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
          SdkVersionCheck.UNSUPPORTED_SDK_MESSAGE);
    } else if (notificationProviderClass == null
        && ConnectivityChecker.isNotificationProviderRequired(context)) {
      earlyValidation = OperationResult.error(GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
          "Notification Provider is required for Gallevo SDK setup");
    }
    // Early failures return directly, so they never reach the teardown branch after the block. A
    // misconfigured call therefore leaves any existing setup untouched.
    if (earlyValidation != null) {
      SdkUtils.logResultIfFailed(earlyValidation);
      return earlyValidation;
    }

    Logger.debug("GallevoImpl", "setup", "Setup running on thread %s",
        Thread.currentThread().getName());

    // Read before anything below changes preferences. The value records whether the SDK counted as
    // set up before this call, and the success branch passes it to verifyRegion.
    boolean configuredBeforeThis = isSetup(context);

    OperationResult partnerApiRequirementsResult = OperationResult.success();
    // When ConnectivityUtils.isPlayServicesAvailable is true, four checks run in order and only
    // the first failure is kept: no mobile services, no device support info, services missing per
    // the provider's checker, then an update required. When it is false, only
    // isPlayServicesUpdateRequired is checked.
    if (ConnectivityUtils.isPlayServicesAvailable(context)) {
      if (!OsVersionUtils.hasMobileServices()) {
        partnerApiRequirementsResult = OperationResult.error(
            GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
            "Cannot setup Gallevo SDK as Google Play services is not available on this device.");
      } else if (OsVersionUtils.getDeviceSupportInfo() == null) {
        partnerApiRequirementsResult = OperationResult.error(GallevoErrorCode.UNSUPPORTED_DEVICE,
            "Gallevo SDK does not support this device, please contact support@vendor.example.");
      } else {
        boolean areMobilesServicesMissing;
        // hasMobileServices is already known to be true here, so in practice the outcome depends
        // on the provider being non-null. A null provider counts as services missing.
        if (OsVersionUtils.hasMobileServices()
            && ConnectivityUtils.getMobileServicesProvider() != null) {
          areMobilesServicesMissing = ConnectivityUtils.getMobileServicesProvider().getChecker()
              .areMobilesServicesMissing(context);
        } else {
          areMobilesServicesMissing = true;
        }
        if (areMobilesServicesMissing) {
          partnerApiRequirementsResult = OperationResult.error(
              GallevoErrorCode.GOOGLE_AND_HUAWEI_MOBILE_SERVICES_UNAVAILABLE,
              "Cannot setup Gallevo SDK as both Google and Huawei Mobile Services are not available"
                  + " on this device.");
        } else {
          boolean mobileServicesUpdateRequired;
          // This branch is reached only after the missing check passed. A null provider here falls
          // back to no update required.
          if (OsVersionUtils.hasMobileServices()
              && ConnectivityUtils.getMobileServicesProvider() != null) {
            mobileServicesUpdateRequired = ConnectivityUtils.getMobileServicesProvider()
                .getChecker().isMobileServicesUpdateRequired(context);
          } else {
            mobileServicesUpdateRequired = false;
          }
          if (mobileServicesUpdateRequired) {
            partnerApiRequirementsResult = OperationResult.error(
                GallevoErrorCode.HUAWEI_MOBILE_SERVICES_UPDATE_REQUIRED,
                "Cannot setup Gallevo SDK as Huawei Mobile Services version installed on device"
                    + " needs to be updated.");
          }
        }
      }
    } else {
      if (ConnectivityUtils.isPlayServicesUpdateRequired(context)) {
        partnerApiRequirementsResult = OperationResult.error(
            GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
            "Cannot setup gallevo SDK as Google Play Services version installed on device needs to"
                + " be updated.");
      }
    }

    SetupResult result;
    // Labeled block. Each failure assigns result and breaks out, and Java's definite-assignment
    // rule forces every path out of the block to assign result. Adding a check therefore needs its
    // own assignment before its break.
    setupTask:
    {
      if (!partnerApiRequirementsResult.isSuccess()) {
        SdkUtils.logResultIfFailed(partnerApiRequirementsResult);
        result = new SetupResult(partnerApiRequirementsResult);
        break setupTask;
      }

      // Stays empty in testing-library mode. initialize then receives it as is, and in that mode
      // the hashing below never runs.
      String deviceId = "";
      OperationResult configValidationResult;
      // The driver id must be non-null, non-empty, pass SdkUtils.isSafeUrlParam and be at most 64
      // characters. A 64-character id passes and a 65-character id is rejected with
      // INVALID_DRIVER_ID.
      if (config == null) {
        configValidationResult = OperationResult.error(
            GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR,
            "Cannot perform this operation as GallevoConfiguration is null");
      } else if (config.getDriverId() == null || "".equals(config.getDriverId())) {
        configValidationResult = OperationResult.error(
            GallevoErrorCode.INVALID_DRIVER_ID,
            "Invalid value supplied for driver id. It should be a non null, non empty string which "
                + "uniquely identifies this driver for this application");
      } else if (!SdkUtils.isSafeUrlParam(config.getDriverId())) {
        configValidationResult = OperationResult.error(GallevoErrorCode.INVALID_DRIVER_ID,
            "Not a valid driver Id, cannot continue. Please look at "
                + "Gallevo.isValidInputParameter(String) for list of disallowed characters "
                + "in driverId");
      } else if (config.getDriverId().length() > 64) {
        configValidationResult = OperationResult.error(GallevoErrorCode.INVALID_DRIVER_ID,
            "driverId cannot be longer than 64 characters.");
      } else {
        String sdkKey = config.getSdkKey();

        if (sdkKey == null || "".equals(sdkKey)) {
          configValidationResult = OperationResult.error(GallevoErrorCode.INVALID_SDK_KEY,
              "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.vendor.example.."
                  + "  If you have already signed up, ensure that you are using "
                  + "the SDK key from your account and not the Analytics API key for SDK setup.");
        } else if (config.getRegion() == null) {
          configValidationResult = OperationResult.error(
              GallevoErrorCode.REGION_UNSUPPORTED,
              "Not a supported region. Please contact support@vendor.example."
          );
        } else {
          configValidationResult = OperationResult.success();
        }
      }

      if (!configValidationResult.isSuccess()) {
        SdkUtils.logResultIfFailed(configValidationResult);
        result = new SetupResult(configValidationResult);
        break setupTask;
      }

      GallevoPreferences preferences = GallevoPreferences.getInstance(context);

      // verify region hasn't changed from a previous setup
      GallevoConfiguration previousSetupConfig = preferences.getGallevoConfiguration();
      if (previousSetupConfig == null) {
        // The fallback file is files/com.gallevo.sdk/regionName.json with an integer field
        // "region", compared against GallevoRegion.getValue(). A missing file, a read error or
        // malformed JSON lets setup continue.
        File sdkDir = new File(context.getFilesDir(), "com.gallevo.sdk");
        File prefsFile = new File(sdkDir, "regionName.json");
        if (prefsFile.exists()) {
          try {
            String sdkConfigContent =
                SdkUtils.readInputStreamAsString(new FileInputStream(prefsFile));
            JSONObject sdkConfigJson = new JSONObject(sdkConfigContent);
            int storedRegion = sdkConfigJson.getInt("region");

            if (storedRegion != config.getRegion().getValue()) {
              result = new SetupResult(
                OperationResult.error(
                  GallevoErrorCode.REGION_SWITCH_ERROR,
                  "Changing region is not allowed. Please contact support@vendor.example."
                )
              );
              break setupTask;
            }
          } catch (IOException | JSONException e) {
            // an unreadable region file does not block setup
          }
        }
      } else {
        // Enum identity comparison. Any difference from the stored configuration's region fails
        // with REGION_SWITCH_ERROR and leaves the stored config unchanged.
        if (previousSetupConfig.getRegion() != config.getRegion()) {
          result = new SetupResult(
            OperationResult.error(
              GallevoErrorCode.REGION_SWITCH_ERROR,
              "Changing region is not allowed. Please contact support@vendor.example."
            )
          );
          break setupTask;
        }
      }

      // Fast path, taken when the SDK is ready and SdkUtils.isSameLocationFix accepts the previous
      // and new configurations. It skips authentication and hashing. It only refreshes the app
      // classes, applies a changed detection mode, updates or clears driver attributes, stores the
      // config and restarts tracking.
      if (isSdkReady(context) &&
          previousSetupConfig != null &&
          SdkUtils.isSameLocationFix(previousSetupConfig, config)) {
        Logger.info("GallevoImpl", "setupInBackgroundThread",
            "Gallevo is already setup for this driver Id.");
        preferences.setAppIntentService(appIntentServiceClass);
        preferences.setNotificationProviderClass(notificationProviderClass);
        // getInstance both refreshes and returns the static field, so instance and currentInstance
        // refer to the same object, or are both null when the internal flag is clear.
        GallevoImpl instance = getInstance(context);
        GallevoImpl currentInstance = GallevoImpl.instance;
        OperationResult retrieveTokenResult = null;
        // Stays null when the detection mode is unchanged, and later null is treated as success.
        // For example, AUTO_ON before and AUTO_ON now skips applyDriveDetectionMode entirely.
        if (config.getDriveDetectionMode() != previousSetupConfig.getDriveDetectionMode()) {
          retrieveTokenResult =
              currentInstance.applyDriveDetectionMode(context, config.getDriveDetectionMode());
        }
        // A failed mode change skips the attribute update, the config save and startTracking. That
        // failed result is then returned and goes through the teardown branch below.
        if (retrieveTokenResult == null || retrieveTokenResult.isSuccess()) {
          // Changed attributes are pushed to the instance. Otherwise clearState runs, which is a
          // no-op unless a subclass overrides it.
          if (!config.getDriverAttributes().equals(previousSetupConfig.getDriverAttributes())) {
            currentInstance.setDriverAttributes(config.getDriverAttributes());
          } else {
            currentInstance.clearState();
          }

          GallevoPreferences.getInstance(context).setGallevoConfiguration(config);
          if (retrieveTokenResult == null) {
            retrieveTokenResult = OperationResult.success();
          }
        }

        if (retrieveTokenResult != null && retrieveTokenResult.isSuccess()) {
          instance.startTracking();
        }

        result = new SetupResult(
            retrieveTokenResult == null ? OperationResult.success() : retrieveTokenResult);
        break setupTask;
      }

      // The SDK is already ready but the configuration differs. The existing instance is torn down
      // before the full setup below rebuilds it; with no instance, only pending metrics are
      // flushed. Execution then falls through to authentication.
      if (isSdkReady(context) && previousSetupConfig != null
                && !config.equals(previousSetupConfig)) {
        Logger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is setup already"
            + " with a different configuration. Tearing it down and re-initializing");
        GallevoImpl instance = getInstance(context);
        if (instance != null) {
          Logger.debug("GallevoImpl", "setupInBackgroundThread",
              "Setup called with a different configuration");
          instance.teardownInternal(context);
        } else {
          SdkUtils.flushPendingMetrics();
        }
      }

      // Stays null in testing-library mode. initialize then receives a null application id because
      // the record is only parsed after server authentication.
      SdkKey sdkKeyRecord = null;
      if (!ConnectivityChecker.isTestingLibraryEnabled(context)) {
        // ANDROID_ID feeds both the authentication request and the driver-id hash, so the derived
        // id differs across devices for the same app driver id.
        deviceId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        // Statuses are mapped in order: null or INVALID_SDK_KEY, then REGION_UNSUPPORTED, then
        // USER_DEPROVISIONED. Any other status that is not OK is reported as
        // NETWORK_NOT_AVAILABLE.
        AuthResult authResult = SdkUtils.getAuthenticateSdkResponse(context, config, deviceId);
        if (authResult == null || authResult.status == AuthStatus.INVALID_SDK_KEY) {
          result = new SetupResult(OperationResult.error(GallevoErrorCode.INVALID_SDK_KEY,
              "Not a valid sdk key, cannot continue. To get your key, please sign up at"
                  + " https://developers.vendor.example..  If you have already signed"
                  + " up, ensure that you are using the SDK key from your account and"
                  + " not the Analytics API key for SDK setup."));
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }
        if (authResult.status == AuthStatus.REGION_UNSUPPORTED) {
          result = new SetupResult(
            OperationResult.error(
              GallevoErrorCode.REGION_UNSUPPORTED,
              "Not a supported region. Please contact support@vendor.example."
            )
          );
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }

        if (authResult.status == AuthStatus.USER_DEPROVISIONED) {
          result = new SetupResult(OperationResult.error(
              GallevoErrorCode.USER_DEPROVISIONED,
              "The user has been deprovisioned from using the Gallevo SDK."));
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }

        if (authResult.status != AuthStatus.OK) {
          result = new SetupResult(OperationResult.error(
              GallevoErrorCode.NETWORK_NOT_AVAILABLE,
              "Cannot setup on device as network connectivity is unavailable or is flaky."
                  + " Gallevo setup requires network connectivity. Try again after"
                  + " connecting the device to a reliable network. Contact support@vendor"
                  + ".example"
                  + " if problem persists."));
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }

        // The parsed server config must contain all five sections, and its embedded key must
        // parse; otherwise setup fails with GALLEVO_SDK_ERROR. It must also pass hasMinLevel, the
        // same test isSdkReady applies to the stored config later.
        SdkConfig sdkConfig = SdkHelper.parseSdkConfig(authResult.configBytes);

        if (sdkConfig == null
            || sdkConfig.eventDetection == null
            || sdkConfig.misc == null
            || sdkConfig.tripDetection == null
            || sdkConfig.upload == null
            || sdkConfig.sdkKey == null
            || SdkHelper.parseSdkKey(sdkConfig.sdkKey) == null) {
          result = new SetupResult(OperationResult.error(GallevoErrorCode.GALLEVO_SDK_ERROR,
              "Unable to parse binary network response. Please contact support@vendor"
                  + ".example if issue persists."));
          break setupTask;
        }

        if (!SdkHelper.hasMinLevel(sdkConfig)) {
          result =
              new SetupResult(OperationResult.error(GallevoErrorCode.GALLEVO_SDK_ERROR,
                  "Invalid network response. Please contact support@vendor.example."));
          break setupTask;
        }

        // Parsed again to keep the record. Its applicationId is the first input to the hash and is
        // also handed to initialize.
        sdkKeyRecord = SdkHelper.parseSdkKey(sdkConfig.sdkKey);
        if (sdkKeyRecord == null) {
          result = new SetupResult(OperationResult.error(GallevoErrorCode.INVALID_SDK_KEY,
              "Unable to parse SDK key. Please contact support@vendor.example if issue"
                  + " persists."));
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }

        // MOTORCYCLE driver attributes are rejected only when SdkHelper.isPrivacyEnabled returns
        // false for the server config.
        if (!SdkHelper.isPrivacyEnabled(sdkConfig)) {
          if (config.getDriverAttributes().getVehicleType()
              == GallevoVehicleType.MOTORCYCLE) {
            result =
                new SetupResult(OperationResult.error(GallevoErrorCode.UNSUPPORTED_VEHICLE_TYPE,
                    "Motorcycle feature is not currently supported. Please contact"
                        + " support@vendor.example."));
            SdkUtils.logResultIfFailed(result.result);
            break setupTask;
          }
        }

        // derive the internal driver id from application, driver, device, package and region
        String packageName = context.getPackageName();
        String applicationId = sdkKeyRecord.applicationId;
        String driverId = config.getDriverId();
        GallevoRegion region = config.getRegion();
        String idHash;
        // The hash input is, in order, application id, app driver id, ANDROID_ID, package name and
        // a region suffix. Changing any of them, or their order, yields a different internal
        // driver id for the same driver.
        try {
          MessageDigest digest = MessageDigest.getInstance("SHA1");
          digest.update(applicationId.getBytes(StandardCharsets.UTF_8));
          digest.update(driverId.getBytes(StandardCharsets.UTF_8));
          digest.update(deviceId.getBytes(StandardCharsets.UTF_8));
          digest.update(packageName.getBytes(StandardCharsets.UTF_8));
          String regionSuffix;
          // Region ordinal 0 adds no bytes and ordinal 1 adds "eu". Any other ordinal throws
          // IllegalStateException, which the NoSuchAlgorithmException catch does not handle, so it
          // propagates out of setup.
          switch (region.ordinal()) {
            case 0:
              regionSuffix = "";
              break;
            case 1:
              regionSuffix = "eu";
              break;
            default:
              throw new IllegalStateException("Unexpected value: " + region);
          }
          digest.update(regionSuffix.getBytes(StandardCharsets.UTF_8));
          // Only the first 9 of the 20 SHA-1 bytes are encoded. Nine bytes are exactly three
          // Base64 groups, so the id is 12 URL-safe characters using '-' and '_' with no line
          // breaks.
          idHash = Base64.encodeToString(digest.digest(), 0, 9,
              Base64.NO_WRAP | Base64.URL_SAFE).replaceAll("=", "-");
        } catch (NoSuchAlgorithmException e) {
          Logger.debug("PublicAPIUtility", "computeDriverId",
              SdkUtils.class.getName() + ":Invalid algorithm for computing digest", e);
          idHash = null;
        }

        if (idHash != null && !"".equals(idHash)) {
          Logger.debug("GallevoImpl", "setupInBackgroundThread",
              "Created new id : " + idHash);
          // The hash, not the app's raw driver id, is what gets stored as the driver id. The
          // authentication result is saved beside it.
          preferences.setDriverId(idHash);

          preferences.saveSetupResult(authResult);
        } else {
          result = new SetupResult(
              OperationResult.error(GallevoErrorCode.GALLEVO_SDK_ERROR,
                  "Driver Id could not be computed. Driver id: " + config.getDriverId()));
          SdkUtils.logResultIfFailed(result.result);
          break setupTask;
        }
      }

      // Commit phase. Preferences are written before the internal flag is set, and the flag must
      // be set before getInstance, or getInstance would return null and initialize would fail.
      preferences.setAppIntentService(appIntentServiceClass);
      preferences.setNotificationProviderClass(notificationProviderClass);

      preferences.setGallevoConfiguration(config);
      // Logs only. It records that an instance existed while the internal flag was still clear.
      if (GallevoImpl.instance != null && !preferences.isSdkSetupInternally()) {
        Logger.debug("GallevoImpl", "setupInBackgroundThread",
            "Gallevo instance is not null even though this is a new setup call");
      }
      preferences.setSdkSetupInternally(true);
      GallevoImpl instance = getInstance(context);

      // Gets the application id (null in testing mode), the validated config, the device id, the
      // shared SensorDataStore and the driver attributes serialized in preferences.
      instance.initialize(sdkKeyRecord == null ? null : sdkKeyRecord.applicationId, config,
          deviceId, SensorDataStore.getInstance(context),
          preferences.getInternalDriverAttributes());

      instance.startTracking();

      // The external flag is written last. isSdkReady and isSetup therefore report ready only
      // after initialize and startTracking have both returned.
      preferences.setSdkSetupExternally(true);
      Logger.info("GallevoImpl", "setupInBackgroundThread", "Gallevo is setup.");
      result = new SetupResult(OperationResult.success());
    }

    // Failure branch. Any instance left from an earlier setup is torn down, so a rejected re-setup
    // call, such as a region switch, stops a running SDK. When there is no instance, pending
    // metrics are only flushed.
    if (!result.result.isSuccess()) {
      GallevoImpl instance = getInstance(context);
      if (instance != null) {
        switch (result.result.getErrorCode()) {
          case INVALID_SDK_KEY: {
            // INVALID_SDK_KEY is produced only when config is non-null, so config can be read
            // here. Only the key's length is logged, never its value.
            String passedSdkKey = config.getSdkKey();
            Logger.debug("GallevoImpl", "setup", "Passed sdkKey: "
                + (passedSdkKey == null ? "null"
                : "<redacted, length " + passedSdkKey.length() + ">"));
            break;
          }
          case INVALID_DRIVER_ID:
            Logger.debug("GallevoImpl", "setup", "Passed userId: " + config.getDriverId());
            break;
          case NOTIFICATION_PROVIDER_ERROR:
            Logger.debug("GallevoImpl", "setup", "NotificationProvider: " +
                (notificationProviderClass == null ?
                "null" : notificationProviderClass.getName()));
            break;
          default:
            Logger.debug("GallevoImpl", "setup",
                "Setup task failed with error code: " + result.result.getErrorCode());
            break;
        }

        Logger.debug("GallevoImpl", "setup", "Setup failed: " + result.result.getMessage());
        instance.teardownInternal(context);
      } else {
        SdkUtils.flushPendingMetrics();
      }

    } else {
      // The status code 5 is sent to the instance only when GallevoServiceManager reports the
      // service as available.
      if (GallevoServiceManager.isServiceAvailable()) {
        GallevoImpl instance = getInstance(context);
        instance.notifyStatus(context, 5);
      }

      // The region check runs after all state is committed. If it fails, the generic error is
      // returned without teardown, and the broadcasts, metric and service restart below are
      // skipped.
      GallevoImpl gallevoInstance = GallevoImpl.instance;
      boolean regionVerificationStatus =
          gallevoInstance.verifyRegion(context, config.getRegion(), configuredBeforeThis);
      if (!regionVerificationStatus) {
        OperationResult failure = OperationResult.error(
          GallevoErrorCode.GALLEVO_SDK_ERROR,
          "Something bad happened. Gallevo SDK is in inconsistent state. Contact support@vendor.example if problem persists."
        );
        Logger.debug("GallevoImpl", "setup", "Setup failed: " + failure.getMessage());
        return failure;
      }

      // Sends the LOCATION_SETTINGS and LOCATION_PERMISSION intents through LocalBroadcaster once
      // setup has succeeded.
      LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);
      broadcaster.send(new Intent("com.gallevo.sdk.LOCATION_SETTINGS"));
      broadcaster.send(new Intent("com.gallevo.sdk.LOCATION_PERMISSION"));

      PublicApiMetricGenerator.sendPublicApiEvent(context, "setup");

      // RestartServicesTask is posted to run after setup returns, not inline.
      BackgroundHandlers.post(context, new RestartServicesTask(context));
    }

    return result.result;
  }

  /**
   * Like teardown, but in production mode two steps run first, before teardownInternal. A
   * one-count teardown metric is sent, and an SdkHealth snapshot marked isSetup=false is saved.
   * With no instance, nothing is recorded and success is returned.
   */
  public static void teardownWithMetrics(final Context context, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        GallevoImpl instance = getInstance(context);
        Logger.debug("GallevoImpl$3", "doOnHandler",
                "Gallevo: Calling teardown on handler from public api");
        if (instance != null) {
          if (!ConnectivityChecker.isTestingLibraryEnabled(context)) {
            GallevoPreferences preferences = GallevoPreferences.getInstance(context);
            GallevoConfiguration config = preferences.getGallevoConfiguration();
            if (config == null) {
              Logger.debug("GallevoImpl", "instrumentTeardownApi",
                  "Skipping teardown instrumentation. Gallevo configuration is null.");
            } else if (!SdkHelper.getNames(preferences.getSdkConfig().upload)
                .contains("SdkMetric")) {
              Logger.debug("GallevoImpl", "instrumentTeardownApi",
                  "Sdk Metric Debug Data Type not enabled, skipping instrumenting teardown api");
            } else {
              String sdkKey = config.getSdkKey();
              JSONArray array = new JSONArray();
              try {
                long now = Clock.now();
                // createBaseJson receives the same timestamp for both of its time arguments.
                // metricType is set to 14 and the payload is {"teardown":{"total":1}}.
                JSONObject metric = DebugDataManager.createBaseJson(preferences, now, now);
                ResourceUsageType instrumentationType =
                    ResourceUsageType.PublicApiInstrumentation;
                metric.put("metricType", 14);
                JSONObject value = new JSONObject();
                JSONObject teardownCount = new JSONObject();
                teardownCount.put("total", 1);
                value.put("teardown", teardownCount);
                DebugDataStore.DebugItem item = new DebugDataStore.DebugItem("SdkMetric", metric, value);
                // Each upload entry copies type, key and value from the DebugItem into a plain
                // JSON object. The array holds exactly one entry.
                JSONObject entry = new JSONObject();
                entry.put("type", item.getType());
                entry.put("key", item.getKey());
                entry.put("value", item.getValue());
                array.put(entry);
                // The upload runs only while the network is connected, with a 5000 ms timeout.
                // When offline, the array is a local and is simply discarded.
                if (SdkUtils.isNetworkConnected(context)) {
                  HttpFunctions.postArrayWithTimeout(instrumentationType.toString(), context,
                      "/v1/debug_data?encoding_format=json", array, sdkKey, 5000);
                }
              } catch (JSONException e) {
                Logger.debug("GallevoImpl", "instrumentTeardownApi",
                    "Skipping teardown instrumentation. Unable to create json: %s",
                    e.getMessage());
              }
            }

            // Saved before teardownInternal, so the stored health record already shows
            // isSetup=false when teardown begins.
            DataStore dataStore = instance.getDataStore();
            SdkHealth health = SdkHealthTask.Companion.collectHealth(context,
                GallevoPreferences.getInstance(context));
            health.isSetup = false;
            dataStore.saveSdkHealth(health);
            Logger.debug("GallevoImpl", "instrumentSdkHealthPoint",
                "Saving SdkHealthPoint before teardown: %s", health.toString());
          }
          return instance.teardownInternal(context.getApplicationContext());
        }
        return OperationResult.success();
      }
    });
  }

  /**
   * Same teardown as teardownWithMetrics but without the metric or health snapshot. It returns
   * success when there is no instance.
   */
  public static void teardown(final Context context, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        GallevoImpl instance = getInstance(context);
        Logger.debug("GallevoImpl$2", "doOnHandler",
                "Gallevo: Calling teardown as external message on handler");
        if (instance != null) {
          return instance.teardownInternal(context.getApplicationContext());
        }
        return OperationResult.success();
      }
    });
  }

  public static void triggerMockAccident(final Context context, final CollisionTimingConfig config,
      final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        Logger.debug("GallevoImpl$18", "doOnHandler", "Triggering mock accident with %s",
            config.toString());
        GallevoImpl instance = getInstance(context);
        if (instance != null) {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "triggerMockAccident");
          // Only reached once getInstance has returned an instance. Before setup, the callback
          // gets SDK_NOT_SETUP and no metric is sent.
          return instance.triggerMockAccidentInternal(context, config);
        } else {
          OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot trigger mock accident before setup.");
          SdkUtils.logResultIfFailed(result);
          return result;
        }
      }
    });
  }

  /**
   * Runs task.execute on the BackgroundHandlers message thread, then posts the result to the
   * handler from SdkUtils.createMainHandler, so the SdkState callback never runs on the background
   * thread. If execute throws, no result is posted and the callback never fires.
   */
  private static void runOnHandler(final ApiTask task) {
    final Handler handler = SdkUtils.createMainHandler();
    BackgroundHandlers.postMessage(new Runnable() {
      @Override
      public void run() {
        final OperationResult result = task.execute();
        boolean posted = handler.post(new Runnable() {
          @Override
          public void run() {
            task.notifyResult(result);
          }
        });
        // Handler.post returns false when the target looper is exiting. The result is then lost
        // and only logged with that looper's thread name.
        if (!posted) {
          Logger.debug("GallevoImpl$31", "run", "Failed to post result to app handler %s",
              handler.getLooper().getThread().getName());
        }
      }
    });
  }

  /**
   * Does nothing until isSetup is true. It then initializes ManagerFacade only if it is not yet
   * initialized, repairs a partial trip and logs power-save mode, in that order, on a background
   * handler.
   */
  public static void resumeInBackground(final Context context) {
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        if (!isSetup(context)) {
          return;
        }
        if (ManagerFacade.isNotInitialized()) {
          ManagerFacade.initManager(context);
        }
        PartialTripFixer.handlePartialTripOnProcessStart(context);
        SdkHelper.maybeLogPowerSaveMode(context);
      }
    });
  }

  public static void startDrive(final Context context, final String trackingId,
      final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        // A null tracking id is replaced by "com.gallevo.sdk.internal". Unlike
        // startDriveWithInsurance, no emptiness or safe-character check is applied here.
        String internalTrackingId = trackingId != null ? trackingId : "com.gallevo.sdk.internal";
        Logger.debug("GallevoImpl$12", "doOnHandler", "Calling startDrive with %s",
            internalTrackingId);
        GallevoImpl instance = getInstance(context);
        if (instance == null) {
          OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startDrive before setup.");
          SdkUtils.logResultIfFailed(result);
          return result;
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "startDrive");
        return instance.beginDrive(context, internalTrackingId);
      }
    });
  }

  public static void startPeriodWithCallback(final Context context, final SamplingPeriod period,
      final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        if (!isSetup(context)) {
          final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startInsurancePeriod before setup.");
          SdkUtils.logResultIfFailed(error);
          return error;
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "startPeriod1");
        GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
        final SamplingPeriod existingPeriod = gallevoPreferences.getInsurancePeriod();
        // Asking for the period already stored succeeds without restarting it. Any other value
        // goes through startPeriod with a null tracking id, which for Period1 also switches
        // detection to AUTO_ON.
        if (existingPeriod == period) {
          // start Period is a no-op here
          return OperationResult.success();
        } else {
          return GallevoImpl.startPeriod(context, period, null);
        }
      }
    });
  }

  public static void startDriveWithInsurance(final Context context, final String trackingId,
      final SamplingPeriod period, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        Logger.debug("GallevoImpl$10", "doOnHandler", "Calling startDriveWithInsurance%s with %s",
            period.name(), trackingId);
        if (!isSetup(context)) {
          final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call startInsurancePeriod before setup.");
          SdkUtils.logResultIfFailed(error);
          return error;
        }

        // The metric event is chosen by ordinal: ordinals 1 to 3 each send their own event, and
        // ordinal 0 sends none.
        switch (period.ordinal()) {
          case 1:
            PublicApiMetricGenerator.sendPublicApiEvent(context, "startDriveWithPeriod1");
            break;
          case 2:
            PublicApiMetricGenerator.sendPublicApiEvent(context, "startDriveWithPeriod2");
            break;
          case 3:
            PublicApiMetricGenerator.sendPublicApiEvent(context, "startDriveWithPeriod3");
            break;
        }

        if (trackingId == null || "".equals(trackingId)) {
          final OperationResult error = OperationResult.error(GallevoErrorCode.INVALID_TRACKING_ID,
              "Tracking id of a drive cannot be null or empty.");
          SdkUtils.logResultIfFailed(error);
          return error;
        }

        if (!SdkUtils.isSafeUrlParam(trackingId)) {
          final OperationResult error = OperationResult.error(
              GallevoErrorCode.INVALID_TRACKING_ID,
              "Not a valid tracking id. Please look at "
                  + "Gallevo.isValidInputParameter(String) for list of disallowed characters "
                  + "in tracking id.");
          SdkUtils.logResultIfFailed(error);
          return error;
        }

        GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
        // Only the first 64 characters are compared with the stored tracking id. Two ids that
        // differ only after character 64 therefore count as the same drive, and the call becomes a
        // no-op when the period also matches.
        String truncatedTrackingId = trackingId.substring(0, Math.min(trackingId.length(), 64));

        if (gallevoPreferences.getInsurancePeriod() != period
            || !truncatedTrackingId.equals(gallevoPreferences.getTrackingId())) {
          // The full, untruncated tracking id is passed to startPeriod and beginDrive. A non-null
          // id means startPeriod does not switch detection to AUTO_ON.
          OperationResult startInsurancePeriodResult = GallevoImpl.startPeriod(context, period,
              trackingId);

          if (!startInsurancePeriodResult.isSuccess()) {
            return startInsurancePeriodResult;
          }

          GallevoImpl gallevoImpl = getInstance(context);
          if (gallevoImpl != null) {
            return gallevoImpl.beginDrive(context, trackingId);
          } else {
            final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
                "Cannot call startInsurancePeriod before setup.");
            SdkUtils.logResultIfFailed(error);
            return error;
          }
        } else {
          // startDriveWithInsurance is a no-op here
          return OperationResult.success();
        }
      }
    });
  }

  public static void stopManualDrive2(final Context context, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        Logger.debug("GallevoImpl$13", "doOnHandler", "Calling stopManualDrive");
        GallevoImpl instance = getInstance(context);
        if (instance == null) {
          OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call stopManualDrive before setup.");
          SdkUtils.logResultIfFailed(result);
          return result;
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "stopManualDrive");
        return instance.stopDrive(context);
      }
    });
  }

  public static void stopInsurancePeriod(final Context context, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        if (!isSetup(context)) {
          final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call stopInsurancePeriod before setup.");
          SdkUtils.logResultIfFailed(error);
          return error;
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "stopPeriod");
        // Delegates to the private overload below, which needs a live instance. The isSetup check
        // above is therefore not the only way this call can return SDK_NOT_SETUP.
        return stopInsurancePeriod(context);
      }
    });
  }

  public static void addEventFeedback(final Context context, final String tripId,
      final long eventTimestamp,
      final GallevoEventType eventType, final boolean isTrueEvent) {
    // A null callback means the result of this task, including parse or setup errors, reaches no
    // one.
    runOnHandler(new ApiTask(null) {
      @Override
      public OperationResult execute() {
        EventFeedback eventFeedback = new EventFeedback();
        eventFeedback.timestamp = Clock.now();
        try {
          // The trip id must be a decimal long and is stored as tripTimestamp. For example,
          // "12345" becomes 12345L, while "abc" ends the task with GALLEVO_SDK_ERROR.
          eventFeedback.tripTimestamp = Long.parseLong(tripId);
        } catch (NumberFormatException e) {
          return OperationResult.error(GallevoErrorCode.GALLEVO_SDK_ERROR,
              "Invalid driveId: " + tripId + ". Feedback ignored.");
        }
        eventFeedback.eventTimestamp = eventTimestamp;
        eventFeedback.falseEvent = !isTrueEvent;
        // The mapping follows the declaration order of GallevoEventType, so reordering that enum
        // changes which event type is recorded. An unknown ordinal throws on the background
        // handler.
        switch (eventType.ordinal()) {
          case 0:
            eventFeedback.eventType = EventType.HardBrake;
            break;
          case 1:
            eventFeedback.eventType = EventType.AggressiveAcceleration;
            break;
          case 2:
            eventFeedback.eventType = EventType.PhoneUse;
            break;
          case 3:
            eventFeedback.eventType = EventType.OverSpeeding;
            break;
          case 4:
            eventFeedback.eventType = EventType.Accident;
            break;
          case 5:
            eventFeedback.eventType = EventType.HardTurn;
            break;
          case 6:
            eventFeedback.eventType = EventType.PhoneTap;
            break;
          case 7:
            eventFeedback.eventType = EventType.StopSignViolation;
            break;
          default:
            throw new UnsupportedOperationException();
        }

        // The feedback object is built and validated before the setup check, so an invalid id
        // reports a parse error even when the SDK is not set up.
        GallevoImpl instance = getInstance(context);
        if (instance == null) {
          return OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call addEventFeedback before setup.");
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "addEventOccurrence");
        return instance.submitEventFeedback(eventFeedback);
      }
    });
  }

  /**
   * Ends whatever period is active. Detection is forced to AUTO_OFF, a paused drive with a stored
   * tracking id is stopped, and then stopAndSaveInsurancePeriod runs.
   */
  private static OperationResult stopInsurancePeriod(Context context) {
    GallevoImpl instance = getInstance(context);
    // Requires a live instance and a successful switch to AUTO_OFF. If either fails, the method
    // returns SDK_NOT_SETUP, including when the mode change itself is what failed.
    if (instance != null
        && instance.applyDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF)
        .isSuccess()) {
      GallevoPreferences preferences = GallevoPreferences.getInstance(context);
      // getState returns null when the SDK is not set up. isPaused is true while the instance
      // reports drive info, and only then with a stored tracking id is the drive stopped first.
      TrackingState trackingState = getState(context);
      if (trackingState != null
          && trackingState.isPaused
          && preferences.getTrackingId() != null) {
        OperationResult result = instance.stopDrive(context);
        if (!result.isSuccess()) {
          return result;
        }
      }
      return instance.stopAndSaveInsurancePeriod();
    }

    final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
        "Cannot call stopInsurancePeriod before setup.");
    SdkUtils.logResultIfFailed(error);
    return error;
  }

  protected abstract OperationResult stopAndSaveInsurancePeriod();

  /**
   * Always stops the current period first, which leaves detection in AUTO_OFF. Only Period1 with a
   * null tracking id turns detection back to AUTO_ON; other periods, and Period1 started with a
   * drive, stay AUTO_OFF.
   */
  static OperationResult startPeriod(final Context context, SamplingPeriod samplingPeriod,
      String trackingId) {
    GallevoImpl instance = getInstance(context);
    if (instance == null) {
      final OperationResult error = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call startInsurancePeriod before setup.");
      SdkUtils.logResultIfFailed(error);
      return error;
    }

    OperationResult stopResult = stopInsurancePeriod(context);
    if (!stopResult.isSuccess()) {
      return stopResult;
    }

    if (samplingPeriod == SamplingPeriod.Period1 && trackingId == null) {
      OperationResult operationResult = instance.applyDriveDetectionMode(context,
          GallevoDriveDetectionMode.AUTO_ON);
      if (!operationResult.isSuccess()) {
        return operationResult;
      }
    }

    // The new period is stored and a Start event stamped with Clock.now is saved, and only then is
    // the active flag set. A failure above leaves the period stopped with no new one recorded.
    instance.getStorage().setInsurancePeriod(samplingPeriod);
    Logger.debug("GallevoImpl", "startInsurancePeriod",
        "Starting insurance period with id : " + samplingPeriod.name());

    instance.getDataStore().saveInsurancePeriodEvent(
        new InsurancePeriodEvent(samplingPeriod, Clock.now(), TransitionPhase.Start));
    instance.getDataStore().setInsurancePeriodActive(true);
    return OperationResult.success();
  }

  protected abstract OperationResult beginDrive(Context context, String trackingId);

  public static void getState(final Context context, final StateCallback callback) {
    // Computes the state on the background thread and delivers it through the handler. A null
    // state (SDK not set up) is passed to onState as is.
    final Handler handler = SdkUtils.createMainHandler();
    BackgroundHandlers.postMessage(new Runnable() {
      @Override
      public void run() {
        final TrackingState trackingState = getState(context);
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onState(trackingState);
          }
        });
      }
    });
    // The metric is posted as a separate task, so it is not ordered with the state callback.
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getGallevoState");
      }
    });
  }

  /**
   * Synchronous: it runs and returns on the caller's thread, unlike the ApiTask-based calls.
   */
  public static OperationResult startSession(final Context context, String sessionId) {
    GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (!isSetup(context)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call startSession before setup.");
      SdkUtils.logResultIfFailed(result);
      return result;
    }

    // Posted before the session id is validated, so a rejected id still counts the call.
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "startSession");
      }
    });

    if (sessionId == null || "".equals(sessionId)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.INVALID_SESSION_ID,
          "Session id cannot be null or empty.");
      SdkUtils.logResultIfFailed(result);
      return result;
    }

    if (!SdkUtils.isSafeUrlParam(sessionId)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.INVALID_SESSION_ID,
          "Not a valid session id. Please look at Gallevo.isValidInputParameter(String) for "
              + "list of disallowed characters in session id.");
      SdkUtils.logResultIfFailed(result);
      return result;
    }

    // Stored truncated to 64 characters. For example, a 70-character id keeps its first 64.
    String truncatedSessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
    Logger.debug("GallevoImpl", "startSession",
        "Starting session with id : " + truncatedSessionId);
    gallevoPreferences.setSessionId(truncatedSessionId);

    // Only the testing-library instance is told about the session directly. In production the
    // preference write is the only effect shown here.
    if (ConnectivityChecker.isTestingLibraryEnabled(context)) {
      GallevoImpl instance = getInstance(context);
      if (instance != null) {
        instance.setSessionId(truncatedSessionId);
      }
    }
    return OperationResult.success();
  }

  public static OperationResult stopSession(final Context context) {
    final GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (!isSetup(context)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call stopSession before setup.");
      SdkUtils.logResultIfFailed(result);
      return result;
    }

    Logger.debug("GallevoImpl", "stopSession", "Stopping session");

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "stopSession");
      }
    });

    gallevoPreferences.setSessionId(null);

    if (ConnectivityChecker.isTestingLibraryEnabled(context)) {
      GallevoImpl instance = getInstance(context);
      if (instance != null) {
        instance.setSessionId((String) null);
      }
    }
    return OperationResult.success();
  }

  public static GeoPoint getActiveDriveInfo(final Context context) {
    // Reads the static field without the preference check that getInstance applies. With no
    // instance, it returns null and sends no metric.
    final GallevoImpl gallevoImpl = GallevoImpl.currentInstance();
    if (gallevoImpl == null) {
      return null;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getActiveDriveInfo");
      }
    });

    return gallevoImpl.getDriveInfo();
  }

  public static void wipeOut(final Context context, final SdkState callback) {
    runOnHandler(new ApiTask(callback) {
      @Override
      public OperationResult execute() {
        // Refused while isSetup is true, so teardown must finish first. Otherwise it clears
        // preferences, databases, log listeners, receiver handlers, the SDK directory and transit
        // files, in that order, and returns success.
        if (isSetup(context)) {
          Logger.debug("GallevoImpl$17", "doOnHandler",
              "Wipe out request denied since SDK is setup");
          return OperationResult.error(GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN,
              "Cannot wipe out while sdk is running.");
        }

        GallevoPreferences.getInstance(context).clear();

        String[] databases = context.databaseList();
        for (String db : databases) {
          // Only databases whose names start with "com.gallevo.sdk.db." are deleted; other app
          // databases are kept.
          if (db.startsWith("com.gallevo.sdk.db.")) {
            context.deleteDatabase(db);
          }
        }

        for (LogLevel level : LogLevel.values()) {
          level.getListeners().clear();
        }
        EventReceiver.disposeHandlers(context);

        SdkUtils.deleteRecursively(SdkUtils.getSdkDir(context));

        File filesDir = context.getFilesDir();
        SdkUtils.deleteFilesWithPrefix(filesDir, "gallevo_transit_");

        return OperationResult.success();
      }
    });
  }

  public static void getSettings(final Context context, final ResultCallback callback) {
    final MainThreadCallback mainThreadCallback = new MainThreadCallback(callback);

    // In testing mode the callback runs at once on the caller's thread with an empty ErrorBundle,
    // bypassing MainThreadCallback.
    if (ConnectivityChecker.isTestingLibraryEnabled(context)) {
      ArrayList<DiagnosticError> diagnosticErrors = new ArrayList<>();
      ArrayList<ErrorCodeParcel> errorCodes = new ArrayList<>();
      ErrorBundle errorBundle = new ErrorBundle(diagnosticErrors, errorCodes);
      callback.onComplete(errorBundle);
      return;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        // With no live instance, neither the metric nor the callback fires.
        final GallevoImpl instance = getInstance(context);
        if (instance != null) {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "getGallevoSettings");
          instance.getSettingsManager().maybeExecuteCompleteSettingsCheck(context,
              mainThreadCallback);
        }
      }
    });
  }

  public static void addDriveCategoryFeedback(final Context context, final String driveId,
      final DriveFeedback.TripCategory category) {
    runOnHandler(new ApiTask(null) {
      @Override
      public OperationResult execute() {
        TripFeedback tripFeedback = new TripFeedback();
        tripFeedback.timestamp = Clock.now();
        try {
          tripFeedback.tripTimestamp = Long.parseLong(driveId);
        } catch (NumberFormatException e) {
          return OperationResult.error(GallevoErrorCode.GALLEVO_SDK_ERROR,
              "Invalid driveId: " + driveId + ". Feedback ignored");
        }

        tripFeedback.falseTrip = false;
        // Mapped by the declaration order of DriveFeedback.TripCategory. Ordinal 0 sets only Car
        // with no traveler role, 1 and 2 add Driver or Passenger, and 10 marks a false trip with
        // no transport mode. Unknown ordinals throw on the background thread.
        switch (category.ordinal()) {
          case 0:
            tripFeedback.transportationMode = TransportMode.Car;
            break;
          case 1:
            tripFeedback.travelerMode = OccupantRole.Driver;
            tripFeedback.transportationMode = TransportMode.Car;
            break;
          case 2:
            tripFeedback.travelerMode = OccupantRole.Passenger;
            tripFeedback.transportationMode = TransportMode.Car;
            break;
          case 3:
            tripFeedback.transportationMode = TransportMode.Train;
            break;
          case 4:
            tripFeedback.transportationMode = TransportMode.Bus;
            break;
          case 5:
            tripFeedback.transportationMode = TransportMode.Bicycle;
            break;
          case 6:
            tripFeedback.transportationMode = TransportMode.OnFoot;
            break;
          case 7:
            tripFeedback.transportationMode = TransportMode.Motorcycle;
            break;
          case 8:
            tripFeedback.transportationMode = TransportMode.Transit;
            break;
          case 9:
            tripFeedback.transportationMode = TransportMode.Flight;
            break;
          case 10:
            tripFeedback.falseTrip = true;
            break;
          case 11:
            tripFeedback.transportationMode = TransportMode.NotCar;
            break;
          case 12:
            tripFeedback.transportationMode = TransportMode.Other;
            break;
          default:
            throw new UnsupportedOperationException();
        }

        GallevoImpl instance = getInstance(context);
        if (instance == null) {
          return OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
              "Cannot call addDriveCategoryFeedback before setup.");
        }
        PublicApiMetricGenerator.sendPublicApiEvent(context, "addDriveCategory");
        return instance.submitTripFeedback(tripFeedback);
      }
    });
  }

  public static void getNearbyBeacons(final Context context, final UUID uuid,
      final Integer major, final Integer minor,
      NearbyBeaconsCallback callback) {
    // A null major or minor is passed on as -1.
    final int majorVal = major == null ? -1 : major;
    final int minorVal = minor == null ? -1 : minor;
    final HandlerCallback handlerCallback = new HandlerCallback(callback);

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getNearbyBeacons");
        AuthResponse.getNearbyBeacons(context, uuid, majorVal, minorVal, handlerCallback);
      }
    });
  }

  /**
   * Pairs one unit of work with the app's optional SdkState. runOnHandler calls execute on the
   * background thread and notifyResult on the handler thread.
   */
  private abstract static class ApiTask {

    private SdkState callback;

    private ApiTask(SdkState callback) {
      this.callback = callback;
    }

    public abstract OperationResult execute();

    /**
     * Skips delivery when the callback is null, as the feedback calls use.
     */
    void notifyResult(OperationResult result) {
      if (callback != null) {
        callback.onCompletion(result);
      }
    }
  }

  /**
   * Holds the outcome that the setupTask block assigns before each break, so the code after the
   * block reads a single result.
   */
  static class SetupResult {

    OperationResult result;

    SetupResult(OperationResult result) {
      this.result = result;
    }
  }

  protected abstract OperationResult submitTripFeedback(TripFeedback tripFeedback);

  protected abstract OperationResult submitEventFeedback(EventFeedback eventFeedback);

  protected abstract OperationResult stopDrive(Context context);

  /**
   * Public because setup and both teardown paths call it. It receives the application context from
   * the teardown calls.
   */
  public abstract OperationResult teardownInternal(Context context);

  protected abstract OperationResult triggerMockAccidentInternal(Context context,
      CollisionTimingConfig config);

  /**
   * Public because setup, setDriveDetectionMode and the insurance-period code all call it to
   * switch between detection modes such as AUTO_ON and AUTO_OFF.
   */
  public abstract OperationResult applyDriveDetectionMode(Context context,
      GallevoDriveDetectionMode detectionMode);

  protected abstract void setSessionId(String sessionId);

  public abstract Context getContext();

  public abstract GallevoPreferences getStorage();

  public abstract ManagerLifecycle getHmsActivityManager();

  public abstract ManagerLifecycle getActivityManager();

  public abstract BaseManager getGeofenceManager();

  public abstract BaseManager getHmsGeofenceManager();

  public abstract TripManager getTripManager();

  public abstract ServiceLifecycle getNoPowerLocationManager();

  public abstract DriveStateManager getDriveStateManager();

  public abstract GallevoScheduler getScheduler();

  public abstract DataStore getDataStore();

  public abstract DebugDataManager getDebugDataManager();

  public abstract SettingsManager getSettingsManager();

  public abstract ValueHolder getEventManager();

  /**
   * Returns the static field directly: no synchronization and no preference check, unlike
   * getInstance.
   */
  public static GallevoImpl currentInstance() {
    return instance;
  }

  public abstract void setVehicles(List<VehicleInfo> vehicles);

  public abstract List<String> findOtherDriverIds(String driverId);

  public abstract void setBeacons(List<GallevoVehicleBeacon> beacons);

  public abstract void setDriverAttributes(GallevoDriverAttributes attr);

  public abstract void setEventManager(ValueHolder eventManager);

  /**
   * Called only after a successful setup. configuredBefore tells the subclass whether isSetup was
   * already true when setup began.
   */
  protected abstract boolean verifyRegion(Context context, GallevoRegion region,
      boolean configuredBefore);

  public static OperationResult sendDebugReport(final Context context) {
    Logger.debug("GallevoImpl", "sendDebugReport", "GallevoImpl: sendDebugReport");
    long now = Clock.now();
    final GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
    // Checks run on the caller's thread: setup first, then the testing-library refusal. Only after
    // both is the debug timestamp stored and the upload callback posted.
    if (!isSetup(context)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.SDK_NOT_SETUP,
          "Cannot call send debug report before setup.");
      return result;
    }

    if (ConnectivityChecker.isTestingLibraryEnabled(context)) {
      OperationResult result = OperationResult.error(GallevoErrorCode.UNSUPPORTED_OPERATION,
          "Operation not supported by GallevoSDK-testing library");
      return result;
    }

    gallevoPreferences.setDebugTimestamp(now);

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        GallevoImpl instance = getInstance(context);
        if (instance != null) {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "uploadAllDebugDataAndLogs");
          // The upload callback is registered with the instance's scheduler on a background
          // handler. The method returns success before it is registered.
          CallbackRegistrar.registerUploadCallback(context, instance.getScheduler());
        }
      }
    });

    return OperationResult.success();
  }

  /**
   * Checks run in order: setup, BLUETOOTH permission, valid id and address, conflict with an
   * associated vehicle, then the two-vehicle limit. The list is saved synchronously and the live
   * instance is updated later on a background handler.
   */
  public static AssociationStatus associateVehicle(final Context context,
      final VehicleInfo vehicleInfo) {
    GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (!isSetup(context)) {
      return AssociationStatus.SDK_NOT_SETUP;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "associateVehicle");
      }
    });

    if (!DeviceUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
      Logger.debug("GallevoImpl", "associateVehicle",
          "Trying to associate a vehicle when bluetooth permission is revoked");
      return AssociationStatus.BLUETOOTH_PERMISSION_REVOKED;
    }

    // BluetoothAdapter.checkBluetoothAddress accepts only the 17-character uppercase form. For
    // example, "00:11:22:AA:BB:CC" passes and the lowercase "00:11:22:aa:bb:cc" fails.
    boolean isVehicleInfoValid = vehicleInfo != null
        && VehicleIdsKt.isValidVehicleId(vehicleInfo.getVehicleId())
        && BluetoothAdapter.checkBluetoothAddress(vehicleInfo.getBluetoothAddress());
    if (!isVehicleInfoValid) {
      return AssociationStatus.INVALID_GALLEVO_VEHICLE_INFO;
    }

    final List<VehicleInfo> vehicleInfoList = gallevoPreferences.getVehicleInfoList();
    if (!vehicleInfoList.isEmpty()) {
      for (VehicleInfo existingVehicleInfo : vehicleInfoList) {
        // A vehicle conflicts when either its id or its Bluetooth address matches an existing
        // entry, so re-associating the same vehicle returns a conflict rather than success.
        if (existingVehicleInfo.getVehicleId().equals(vehicleInfo.getVehicleId())
            || existingVehicleInfo.getBluetoothAddress().equals(vehicleInfo.getBluetoothAddress())) {
          Logger.debug("GallevoImpl", "associateVehicle",
              "Vehicle info %s conflicts with associated vehicle %s",
              vehicleInfo.toString(), existingVehicleInfo.toString());
          return AssociationStatus.ASSOCIATED_VEHICLE_CONFLICT;
        }
      }
    }

    List<String> associatedVehicleIds = VehicleIdsKt.getVehicleIds(context);
    // At most two vehicle ids from VehicleIdsKt.getVehicleIds are allowed. An id already in that
    // list passes even when the limit is reached.
    if (!associatedVehicleIds.contains(vehicleInfo.getVehicleId())
        && associatedVehicleIds.size() == 2) {
      Logger.debug("GallevoImpl", "associateVehicle",
          "Maximum number of associated vehicles reached");
      return AssociationStatus.ASSOCIATED_VEHICLES_LIMIT_EXCEEDED;
    }

    // The same list object is saved and also captured by the posted task below, which hands it to
    // setVehicles and then tags the current trip.
    vehicleInfoList.add(vehicleInfo);
    gallevoPreferences.setVehicleInfoList(vehicleInfoList);

    Logger.debug("GallevoImpl", "associateVehicle", "Associated new vehicle: %s",
        vehicleInfo.toString());

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance != null) {
          instance.setVehicles(vehicleInfoList);
          TripManager tripManager = instance.getTripManager();
          if (tripManager != null) {
            tripManager.getTripStatus().getDefaultTagger().associateVehicle(vehicleInfo);
          }
        }
      }
    });

    return AssociationStatus.SUCCESS;
  }

  public static AssociationStatus dissociateVehicle(final Context context, final String vehicleId) {
    final GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (!isSetup(context)) {
      return AssociationStatus.SDK_NOT_SETUP;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "dissociateVehicle");
      }
    });

    // The vehicle id is validated before the list is read. An invalid id returns
    // INVALID_VEHICLE_ID even when nothing is associated.
    if (!VehicleIdsKt.isValidVehicleId(vehicleId)) {
      return AssociationStatus.INVALID_VEHICLE_ID;
    }

    final List<VehicleInfo> vehicleInfoList = gallevoPreferences.getVehicleInfoList();
    if (vehicleInfoList.isEmpty()) {
      return AssociationStatus.VEHICLE_NOT_ASSOCIATED;
    }

    VehicleInfo matchingVehicleInfo = null;
    // Only the first entry with an equal vehicle id is removed.
    for (VehicleInfo vehicleInfo : vehicleInfoList) {
      if (vehicleId.equals(vehicleInfo.getVehicleId())) {
        matchingVehicleInfo = vehicleInfo;
        break;
      }
    }

    if (matchingVehicleInfo == null) {
      return AssociationStatus.VEHICLE_NOT_ASSOCIATED;
    }

    vehicleInfoList.remove(matchingVehicleInfo);
    gallevoPreferences.setVehicleInfoList(vehicleInfoList);

    Logger.debug("GallevoImpl", "dissociateVehicle", "Dissociated vehicle: %s",
        matchingVehicleInfo.toString());

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        GallevoImpl instance = getInstance(context);
        if (instance != null) {
          instance.setVehicles(vehicleInfoList);
          TripManager tripManager = instance.getTripManager();
          if (tripManager != null) {
            tripManager.getTripStatus().getDefaultTagger().dissociateVehicle(vehicleId);
          }
        }
      }
    });

    return AssociationStatus.SUCCESS;
  }

  public static AssociationStatus associateBeacon(final Context context,
      final GallevoVehicleBeacon vehicle) throws JSONException {
    // The BLE feature check comes before the setup check, so a device without BLE gets
    // BLE_SCAN_NOT_SUPPORTED even before setup.
    if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      Logger.debug("GallevoImpl", "associateBeacon",
          "BLE Scanning is not supported by the device");
      return AssociationStatus.BLE_SCAN_NOT_SUPPORTED;
    }

    final GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (isSetup(context)) {
      BackgroundHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "associateBeacon");
        }
      });

      // Rejected only when both BLUETOOTH and BLUETOOTH_ADMIN are missing. associateVehicle, by
      // contrast, requires BLUETOOTH alone.
      if (!DeviceUtils.hasPermission(context, "android.permission.BLUETOOTH")
          && !DeviceUtils.hasPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
        Logger.debug("GallevoImpl", "associateBeacon",
            "Trying to associate a vehicle when bluetooth permission is revoked");
        return AssociationStatus.BLUETOOTH_PERMISSION_REVOKED;
      }

      // Major and minor must fit the beacon format's 16-bit fields, 0 to 65535. For example, 65536
      // or -1 returns INVALID_GALLEVO_VEHICLE_BEACON.
      boolean isVehicleBeaconValid = vehicle != null
          && vehicle.getMajor() >= 0 && vehicle.getMajor() <= 65535
          && vehicle.getMinor() >= 0 && vehicle.getMinor() <= 65535
          && VehicleIdsKt.isValidVehicleId(vehicle.getVehicleId());

      if (!isVehicleBeaconValid) {
        return AssociationStatus.INVALID_GALLEVO_VEHICLE_BEACON;
      }

      // only one beacon UUID may be associated
      UUID uuid = gallevoPreferences.getBeaconUuid();
      // The first association stores the UUID. Any later beacon must carry that same UUID, while a
      // null stored value accepts any.
      if (uuid != null && !vehicle.getUuid().equals(uuid)) {
        Logger.debug("GallevoImpl", "associateBeacon",
            "Addition of multiple UUIDs is not allowed");
        return AssociationStatus.MULTIPLE_UUID_ASSOCIATION_ERROR;
      }

      final List<BeaconVehicleAssociation> beaconAssociationList =
          gallevoPreferences.getAssociatedVehicleBeaconList();
      if (!beaconAssociationList.isEmpty()) {
        for (BeaconVehicleAssociation beaconVehicleAssociation : beaconAssociationList) {
          // A conflict is either the same beacon, as judged by matchesBeacon, or the same vehicle
          // id already bound to another beacon. Each vehicle therefore has at most one beacon.
          if (beaconVehicleAssociation.matchesBeacon(vehicle)) {
            Logger.debug("GallevoImpl", "associateBeacon",
                "Beacon %s is already associated with a vehicle in the SDK",
                vehicle.getVehicleId());
            return AssociationStatus.ASSOCIATED_VEHICLE_BEACON_CONFLICT;
          } else if (beaconVehicleAssociation.getVehicleId().equals(vehicle.getVehicleId())) {
            Logger.debug("GallevoImpl", "associateBeacon",
                "Vehicle is already associated with another beacon");
            return AssociationStatus.ASSOCIATED_VEHICLE_BEACON_CONFLICT;
          }
        }
      }

      List<String> associatedVehicleIds = VehicleIdsKt.getVehicleIds(context);
      // Shares the two-vehicle limit with associateVehicle through VehicleIdsKt.getVehicleIds. A
      // vehicle id already in that list passes even when the limit is reached.
      if (!associatedVehicleIds.contains(vehicle.getVehicleId())
          && associatedVehicleIds.size() == 2) {
        Logger.debug("GallevoImpl", "associateBeacon",
            "Maximum number of associated vehicles reached");
        return AssociationStatus.ASSOCIATED_VEHICLES_LIMIT_EXCEEDED;
      }

      beaconAssociationList.add(
          new BeaconVehicleAssociation(vehicle.getMajor(), vehicle.getMinor(),
              vehicle.getVehicleId()));
      gallevoPreferences.setBeaconInfoList(beaconAssociationList);
      gallevoPreferences.setBeaconUuid(vehicle.getUuid());

      Logger.debug("GallevoImpl", "associateBeacon", "Associated new beacon: %s",
          vehicle.toString());

      BackgroundHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          // Reads the static field directly instead of going through getInstance, then rebuilds
          // the whole beacon list from the saved associations.
          GallevoImpl instance = GallevoImpl.instance;
          if (instance != null) {
            ArrayList<GallevoVehicleBeacon> vehicleBeacons = new ArrayList<>();
            for (BeaconVehicleAssociation beaconVehicleAssociation : beaconAssociationList) {
              vehicleBeacons.add(
                  BeaconUtility.createVehicleBeacon(context, beaconVehicleAssociation));
            }
            instance.setBeacons(vehicleBeacons);
          }
        }
      });

      return AssociationStatus.SUCCESS;
    } else {
      return AssociationStatus.SDK_NOT_SETUP;
    }
  }

  public static AssociationStatus dissociateBeacon(final Context context, final String vehicleId)
      throws JSONException {
    final GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    if (isSetup(context)) {
      BackgroundHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "dissociateBeacon");
        }
      });

      if (!VehicleIdsKt.isValidVehicleId(vehicleId)) {
        return AssociationStatus.INVALID_VEHICLE_ID;
      }

      final List<BeaconVehicleAssociation> beaconAssociationList =
          gallevoPreferences.getAssociatedVehicleBeaconList();
      // An empty list and an unknown vehicle id both return BEACON_NOT_ASSOCIATED. Only the first
      // matching association is removed.
      if (beaconAssociationList.isEmpty()) {
        return AssociationStatus.BEACON_NOT_ASSOCIATED;
      }

      BeaconVehicleAssociation matchingBeaconVehicleAssociation = null;
      for (BeaconVehicleAssociation beaconVehicleAssociation : beaconAssociationList) {
        if (vehicleId.equals(beaconVehicleAssociation.getVehicleId())) {
          matchingBeaconVehicleAssociation = beaconVehicleAssociation;
          break;
        }
      }

      if (matchingBeaconVehicleAssociation == null) {
        return AssociationStatus.BEACON_NOT_ASSOCIATED;
      }

      beaconAssociationList.remove(matchingBeaconVehicleAssociation);
      gallevoPreferences.setBeaconInfoList(beaconAssociationList);

      Logger.debug("GallevoImpl", "dissociateBeacon",
          "Dissociated Beacon: %s with vehicle id: %s",
          matchingBeaconVehicleAssociation.toString(), vehicleId);

      // The remaining beacons are pushed to the instance before the current trip's tagger drops
      // the dissociated vehicle.
      BackgroundHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          GallevoImpl instance = getInstance(context);
          if (instance != null) {
            ArrayList<GallevoVehicleBeacon> vehicleBeacons = new ArrayList<>();
            for (BeaconVehicleAssociation beaconVehicleAssociation : beaconAssociationList) {
              vehicleBeacons.add(
                  BeaconUtility.createVehicleBeacon(context, beaconVehicleAssociation));
            }
            instance.setBeacons(vehicleBeacons);

            TripManager tripManager = instance.getTripManager();
            if (tripManager != null) {
              tripManager.getTripStatus().getDefaultTagger().dissociateBeacon(vehicleId);
            }
          }
        }
      });
      return AssociationStatus.SUCCESS;
    } else {
      return AssociationStatus.SDK_NOT_SETUP;
    }
  }

  public static List<GallevoVehicleBeacon> getAssociatedBeacons(final Context context) {
    GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    // Returns null when the SDK is not set up and an empty list when set up with no beacons, so
    // callers can tell the two apart.
    if (!isSetup(context)) {
      return null;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getAssociatedBeacons");
      }
    });

    List<BeaconVehicleAssociation> beaconVehicleAssociationList =
        gallevoPreferences.getAssociatedVehicleBeaconList();
    List<GallevoVehicleBeacon> gallevoVehicleBeaconList = new ArrayList<>();

    for (BeaconVehicleAssociation beaconVehicleAssociation : beaconVehicleAssociationList) {
      gallevoVehicleBeaconList.add(
          BeaconUtility.createVehicleBeacon(context, beaconVehicleAssociation));
    }

    return gallevoVehicleBeaconList;
  }

  public static List<VehicleInfo> getAssociatedVehicles(final Context context) {
    GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);

    // Returns the stored list itself rather than a copy built here, unlike getAssociatedBeacons.
    if (!isSetup(context)) {
      return null;
    }

    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getAssociatedVehicles");
      }
    });

    return gallevoPreferences.getVehicleInfoList();
  }

  /**
   * Synchronous snapshot. It returns null when the SDK is not set up or no configuration is
   * stored. isActive reflects TripService.isForeground, and isPaused is true while the instance
   * reports drive info.
   */
  public static TrackingState getState(Context context) {
    if (!isSetup(context)) {
      return null;
    }
    TrackingState state = new TrackingState();
    GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
    GallevoConfiguration config = gallevoPreferences.getGallevoConfiguration();

    if (config == null) {
      return null;
    }

    state.state = config;
    GallevoPreferences.getInstance(context);

    GallevoImpl gallevoImpl = GallevoImpl.currentInstance();
    state.isActive = TripService.isForeground();
    state.isPaused = gallevoImpl != null && gallevoImpl.getDriveInfo() != null;

    return state;
  }

  /**
   * Receives the application id (null in testing mode), the validated configuration, the device id
   * (empty in testing mode), the shared SensorDataStore and the driver attributes serialized in
   * preferences.
   */
  protected abstract void initialize(String sdkKey, GallevoConfiguration configuration,
      String deviceId, SensorDataStore sensorDataStore, String serializedDriverAttributes);

  public abstract void restoreGeofences();

  public abstract void restoreHmsGeofences();

  abstract void startGallevoService();

  public abstract void startTracking();

  public abstract void flush();

  public abstract void refresh();

  public abstract void reset();

  public abstract void release();

  public abstract boolean isRunning();

  public abstract boolean isDriving();

  public abstract GeoPoint getDriveInfo();

  public abstract void notifyStatus(Context context, int status);

  public abstract void dispatchEvent(int eventCode, DetectionState state, String message,
      DriveEvent event);

  /**
   * A no-op unless a subclass overrides it. Setup's fast path calls it when driver attributes are
   * unchanged instead of re-sending them.
   */
  protected void clearState() {}
}
