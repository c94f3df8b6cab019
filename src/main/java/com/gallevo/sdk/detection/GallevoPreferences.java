/*
 * Keeps the SDK's persisted settings in one private SharedPreferences file, with an in-memory copy
 * of most values that is filled on first read. getInstance must run first: it opens the file,
 * moves a fixed set of older keys out of the app's default preferences once, and turns a
 * JSON-stored SDK config into Base64 binary form. Most getters read their key only while the
 * cached field still holds its unloaded marker (null, or -1 for two primitive fields), and most
 * setters update both the field and the stored string. reset() puts each cached value back to that
 * marker so the next read goes to storage again, and clear() also empties the file.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.Logger;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.AuthStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for storing and retrieving GallevoSDK preferences.
 */
public class GallevoPreferences extends PreferencesBase {
  /**
   * Eager singleton whose preferences handle stays null until getInstance is given a Context; most
   * instance methods read through that handle, so getInstance has to run before them.
   */
  private static final GallevoPreferences INSTANCE = new GallevoPreferences();

  /**
   * Opened once by getInstance and never replaced afterwards; reset() leaves it in place, so only
   * the cached values are dropped.
   */
  private SharedPreferences preferences;
  private Long lastAuthenticationSuccessTimestamp;
  private Long debugTimestamp;
  private Class<? extends GallevoBroadcastReceiver> appIntentServiceClass;
  private Class<? extends NotificationProvider> notificationProviderClass;
  /**
   * -1 marks the version as not yet read, so getGallevoConfiguration loads it on demand. A stored
   * -1 looks the same as unloaded and is therefore parsed again on each call.
   */
  private int configVersion = -1;
  private Long firstAuthenticationFailureTimestamp;
  private SamplingPeriod insurancePeriod;
  private Long lastUploadJobTimestamp;
  private Boolean locationPermissionState;
  private Boolean settingsErrors;
  private Boolean settingsWarnings;
  /**
   * -1 is the unloaded marker for this primitive field, so a stored -1 is read from storage again
   * on every call to getLastSdkMetricTimestamp.
   */
  private long lastSdkMetricTimestamp = -1;
  private Long feedbackTimestamp;
  private SdkConfig sdkConfig;
  /**
   * Raw bytes decoded from the Base64 text under GALLEVO_BINARY_SDK_CONFIG; sdkConfig holds the
   * parsed form of these same bytes, and setBinarySdkConfig updates both together.
   */
  private byte[] binarySdkConfigBytes;
  private UUID beaconUuid;
  private String sessionId;
  private String trackingId;
  private String lastSavedDriverKey;
  private Boolean powerSaverModeStatus;
  private String connectedBluetoothStereoVehicleId;
  private String connectedBeaconVehicleId;
  private Long lastResetConnectionsTimestamp;
  private Long lastSdkHealthTimestamp;
  private Long lastGeofenceAdditionTimestamp;
  private String driverId;
  /**
   * Cached result of shouldShowNotification; setNotificationProviderClass and reset set it back to
   * null so the next call computes it again.
   */
  private Boolean notificationProviderRequired;
  private Boolean partialTripExists;
  private String internalDriverAttributes;

  /**
   * Unlike most timestamp getters this returns null rather than -1 when nothing is stored, and a
   * missing value is not cached, so the key is read again on the next call.
   */
  public synchronized Long getFeedbackTimestamp() {
    if (feedbackTimestamp == null) {
      String timestampValue = preferences.getString(PrefKey.FEEDBACK_TIMESTAMP.getKey(), null);
      if (timestampValue == null) {
        return null;
      }
      feedbackTimestamp = Long.parseLong(timestampValue);
    }
    return feedbackTimestamp;
  }

  public synchronized String getPublicKeyForEncryption() {
    return getString(PrefKey.PUBLIC_KEY_FOR_ENCRYPTION);
  }

  /**
   * The stored bytes are decoded and parsed only on the first call after a reset, and the Logger
   * level is set from the parsed config at that moment. When no binary config is stored it returns
   * null and caches nothing.
   */
  public synchronized SdkConfig getSdkConfig() {
    if (sdkConfig == null) {
      byte[] sdkConfigBytes = getBinarySdkConfig();
      if (sdkConfigBytes == null) {
        return null;
      }
      sdkConfig = SdkHelper.parseSdkConfig(sdkConfigBytes);
      logSdkConfig(sdkConfig);
    }
    return sdkConfig;
  }

  public synchronized String getSessionId() {
    if (sessionId == null) {
      sessionId = preferences.getString(PrefKey.SESSION_ID.getKey(), null);
    }
    // The stored value is returned, not the cached one.
    return preferences.getString(PrefKey.SESSION_ID.getKey(), null);
  }

  public synchronized String getTrackingId() {
    if (trackingId == null) {
      trackingId = preferences.getString(PrefKey.TRACKING_ID.getKey(), null);
    }
    return trackingId;
  }

  /**
   * Rebuilt from the stored JSON array on each call, so the returned list can be changed freely
   * without touching storage; saving needs setVehicleInfoList.
   */
  public synchronized List<VehicleInfo> getVehicleInfoList() {
    List<VehicleInfo> vehicleInfoList = new ArrayList<>();
    String vehicleInfoListString = getString(PrefKey.VEHICLE_INFO_LIST);
    if (vehicleInfoListString != null) {
      try {
        JSONArray vehicleInfoListJson = new JSONArray(vehicleInfoListString);
        for (int i = 0; i < vehicleInfoListJson.length(); ++i) {
          JSONObject vehicleInfoJson = vehicleInfoListJson.getJSONObject(i);
          VehicleInfo vehicleInfo;
          // An element lacking vehicleId or bluetoothAddress is logged and skipped while the loop
          // goes on. Example: [{"vehicleId":"a","bluetoothAddress":"x"},{"vehicleId":"b"}] gives a
          // list with one VehicleInfo.
          try {
            vehicleInfo = new VehicleInfo(vehicleInfoJson.getString("vehicleId"),
                vehicleInfoJson.getString("bluetoothAddress"));
          } catch (JSONException e) {
            Logger.e("VehicleTaggingUtil", "vehicleInfoFromJson", e,
                "Unable to get GallevoVehicleInfo from Json");
            vehicleInfo = null;
          }
          if (vehicleInfo != null) {
            vehicleInfoList.add(vehicleInfo);
          }
        }
      } catch (JSONException e) {
        Logger.e("GallevoSharedPreferences", "getVehicleInfoList", e,
                "Unable to get list of vehicleInfo");
      }
    }
    return vehicleInfoList;
  }

  /**
   * The stored name is loaded through this class's own class loader and kept only when it is a
   * NotificationProvider subtype. A missing or wrong-typed class gives null without a log and is
   * not cached, so each later call tries the load again.
   */
  public synchronized Class<? extends NotificationProvider> getNotificationProviderClass() {
    if (notificationProviderClass == null) {
      String notificationProviderClassName = preferences.getString(
              PrefKey.NOTIFICATION_PROVIDER_CLASS.getKey(), null);
      if (notificationProviderClassName != null) {
        try {
          Class<NotificationProvider> baseBroadcastReceiverClass = NotificationProvider.class;
          Class<?> notificationProviderClass =
                  this.getClass().getClassLoader().loadClass(notificationProviderClassName);
          if (baseBroadcastReceiverClass.isAssignableFrom(notificationProviderClass)) {
            this.notificationProviderClass =
                    (Class<? extends NotificationProvider>) notificationProviderClass;
          }
        } catch (ClassNotFoundException ignored) {
        }
      }
    }
    return this.notificationProviderClass;
  }

  // False only when a receiver class name is stored but the class cannot be loaded.
  public synchronized boolean hasAppIntentService() {
    // Computed once and kept until setAppIntentService or reset sets the field back to null.
    if (hasAppIntentService == null) {
      hasAppIntentService = getAppIntentService() != null
              || preferences.getString(PrefKey.APP_INTENT_SERVICE.getKey(), null) == null;
    }
    return hasAppIntentService;
  }

  /**
   * Stored as "true" or "false" by setSettingsErrors. Boolean.valueOf reads any text other than
   * "true", ignoring case, as false, and a missing key reads as false without caching.
   */
  public synchronized boolean isSettingsErrors() {
    if (settingsErrors == null) {
      String settingsErrorsString = getString(PrefKey.SETTINGS_ERRORS);
      if (settingsErrorsString != null) {
        settingsErrors = Boolean.valueOf(settingsErrorsString);
      }
    }
    return settingsErrors == null ? false : settingsErrors;
  }

  /**
   * Same pattern as isSettingsErrors: a missing key returns false and leaves the field null, so
   * storage is read again on the next call.
   */
  public synchronized boolean isLocationPermissionState() {
    if (locationPermissionState == null) {
      String locationPermissionStateStr = getString(PrefKey.LOCATION_PERMISSION_STATE);
      if (locationPermissionStateStr != null) {
        locationPermissionState = Boolean.parseBoolean(locationPermissionStateStr);
      }
    }
    return locationPermissionState == null ? false : locationPermissionState;
  }

  /**
   * Boolean.TRUE.equals turns the unloaded null into false, which matches the ternary form the
   * neighbouring getters use.
   */
  public synchronized boolean isSdkSetupExternally() {
    if (isSdkSetupExternally == null) {
      String isSdkSetupExternallyStr = getString(PrefKey.IS_SDK_SETUP_EXTERNALLY);
      if (isSdkSetupExternallyStr != null) {
        isSdkSetupExternally = Boolean.parseBoolean(isSdkSetupExternallyStr);
      }
    }
    return Boolean.TRUE.equals(isSdkSetupExternally);
  }

  public synchronized boolean isSdkSetupInternally() {
    if (isSdkSetupInternally == null) {
      String isSdkSetupInternallyStr = getString(PrefKey.IS_SDK_SETUP_INTERNALLY);
      if (isSdkSetupInternallyStr != null) {
        isSdkSetupInternally = Boolean.parseBoolean(isSdkSetupInternallyStr);
      }
    }
    return Boolean.TRUE.equals(isSdkSetupInternally);
  }

  public synchronized boolean isSettingsWarnings() {
    if (settingsWarnings == null) {
      String settingsWarningsString = getString(PrefKey.SETTINGS_WARNINGS);
      if (settingsWarningsString != null) {
        settingsWarnings = Boolean.valueOf(settingsWarningsString);
      }
    }
    return settingsWarnings == null ? false : settingsWarnings;
  }

  /**
   * Inside the if block the local string shadows the field, so the assignment names the field with
   * this; the return is outside that block and reads the field.
   */
  public synchronized boolean isPartialTripExists() {
    if (partialTripExists == null) {
      String partialTripExists = getString(PrefKey.PARTIAL_TRIP_EXISTS);
      if (partialTripExists != null) {
        this.partialTripExists = Boolean.parseBoolean(partialTripExists);
      }
    }
    return partialTripExists == null ? false : partialTripExists;
  }

  /**
   * Keys from the app's default preferences file that the migration in getInstance deletes without
   * copying anywhere.
   */
  enum LegacyKey {
    GALLEVO_AUTHENTICATION_RESPONSE("gallevo_authentication_response"),
    APPLICATION_KEY_STRING("gallevo_application_key"),
    USERID("gallevo_latest_userid"),
    BUILD_VERSION("kBuildVersionKey");

    private final String key;

    private LegacyKey(String key) {
      this.key = key;
    }

    String getKey() {
      return key;
    }
  }

  /**
   * Each key string is the name used on disk, so changing one leaves values written under the old
   * name unreadable. The job timestamp keys take their names from PreferentialJobScheduler work
   * type tags, so changing a tag also changes where that job's timestamp is stored.
   */
  enum PrefKey {
    SESSION_ID("gallevo_latest_session_id"),
    INSURANCE_PERIOD("gallevo_insurance_period"),
    TRACKING_ID("gallevo_latest_tracking_id"),
    GALLEVO_CONFIGURATION("gallevo_configuration"),
    LAST_AUTHENTICATION_SUCCESS_TIMESTAMP("gallevo_last_authentication_success"),
    GALLEVO_CONFIG_VERSION("gallevo_config_version"),
    APP_INTENT_SERVICE("gallevo_app_intent_service"),
    NOTIFICATION_PROVIDER_CLASS("gallevo_notification_provider"),
    GALLEVO_SDK_CONFIG("gallevo_sdk_config"),
    LAST_SAVED_DRIVER_KEY("last_saved_driver_key"),
    DEBUG_TIMESTAMP("debug_timestamp"),
    FEEDBACK_TIMESTAMP("gallevo_latest_feedback_timestamp"),
    LAST_SDK_METRIC_TIMESTAMP("gallevo_last_sdk_metric_timestamp"),
    LAST_UPLOAD_JOB_TIMESTAMP(PreferentialJobScheduler.WorkType.UPLOAD.getTag()),
    LAST_CLEANUP_JOB_TIMESTAMP(PreferentialJobScheduler.WorkType.CLEANUP.getTag()),
    LAST_LAME_DUCK_WATERMARK_TIMESTAMP(
        PreferentialJobScheduler.WorkType.LAME_DUCK_WATERMARK.getTag()),
    LAST_KILL_SWITCH_POLLER_TIMESTAMP(
        PreferentialJobScheduler.WorkType.KILL_SWITCH_POLLER.getTag()),
    LAST_RESET_CONNECTIONS_TIMESTAMP(
        PreferentialJobScheduler.WorkType.RESET_CONNECTIONS.getTag()),
    LAST_SDK_HEALTH_TIMESTAMP(PreferentialJobScheduler.WorkType.SDK_HEALTH.getTag()),
    MIGRATED("gallevo_migrated"),
    LAST_ACTIVITY("gallevo_last_activity"),
    LAST_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_activity_generated_at_timestamp"),
    LAST_ACTIVITY_TIMESTAMP("gallevo_last_activity_timestamp"),
    LAST_HMS_ACTIVITY("gallevo_last_hms_activity"),
    LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP(
        "gallevo_last_hms_activity_generated_at_timestamp"),
    LAST_HMS_ACTIVITY_TIMESTAMP("gallevo_last_hms_activity_timestamp"),
    FIRST_AUTHENTICATION_FAILURE_TIMESTAMP("gallevo_first_authentication_failure"),
    LAST_GEOFENCE_ADDITION_TIMESTAMP("gallevo_last_geofence_breach_timestamp"),
    PARTIAL_TRIP_EXISTS("partial_trip_exists"),
    DRIVER_ID("gallevo_driver_id"),
    IS_SDK_SETUP_INTERNALLY("gallevo_is_sdk_setup_internally"),
    IS_SDK_SETUP_EXTERNALLY("gallevo_is_sdk_setup_externally"),
    LOCATION_MODE_STATE("location_mode_state"),
    GOOGLE_PLAY_LOCATION_STATE("google_play_location_state"),
    LOCATION_PERMISSION_STATE("location_settings_state"),
    SEND_LOCATION_SETTING_BROADCAST("send_location_setting_broadcast"),
    LAST_POWER_SAVER_MODE_STATUS("last_power_saver_mode_status"),
    PUBLIC_KEY_FOR_ENCRYPTION("public_key_for_encryption"),
    SETTINGS_ERRORS("settings_errors"),
    SETTINGS_WARNINGS("settings_warnings"),
    DRIVE_STATE_TIMEOUT_MINS("drive_state_timeout_mins"),
    GALLEVO_BINARY_SDK_CONFIG("gallevo_binary_sdk_config"),
    CONNECTED_BLUETOOTH_STEREO_VEHICLE_ID("connected_bluetooth_stereo_vehicle_id"),
    CONNECTED_BEACON_VEHICLE_ID("connected_beacon_vehicle_id"),
    VEHICLE_INFO_LIST("vehicle_info_list"),
    BEACON_INFO_LIST("beacon_info_list"),
    BEACON_UUID("beacon_uuid"),
    INTERNAL_DRIVER_ATTRIBUTES("internal_driver_attributes"),
    CURRENT_VEHICLE_TYPE("current_vehicle_type"),
    ACTIVE_BLUETOOTH_DEVICES("active_bluetooth_devices"),
    GENERATED_BLUETOOTH_DEVICE_IDS("generated_bluetooth_device_ids"),
    LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP("last_hms_geofence_addition_timestamp");

    private final String key;

    private PrefKey(String key) {
      this.key = key;
    }

    String getKey() {
      return key;
    }
  }
  /**
   * Keys whose string values are copied from the default preferences file into the private file
   * during migration; any PrefKey not listed here starts empty in the private file.
   */
  private static final EnumSet<PrefKey> migratedKeys = EnumSet.of(
      PrefKey.SESSION_ID,
      PrefKey.TRACKING_ID,
      PrefKey.GALLEVO_CONFIGURATION,
      PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
      PrefKey.GALLEVO_CONFIG_VERSION,
      PrefKey.APP_INTENT_SERVICE,
      PrefKey.GALLEVO_SDK_CONFIG,
      PrefKey.LAST_SAVED_DRIVER_KEY,
      PrefKey.DEBUG_TIMESTAMP,
      PrefKey.FEEDBACK_TIMESTAMP);

  /**
   * Name of the private file; with a different name the store would start empty and, lacking the
   * MIGRATED flag, would run the migration again.
   */
  private static final String SHARED_PREFERENCES_NAME = "com.gallevo.sdk._prefs";
  private Boolean isSdkSetupInternally;
  private Boolean isSdkSetupExternally;
  private Boolean hasAppIntentService;
  private String currentVehicleType;
  private String activeBluetoothDevices;
  private String generatedBluetoothDeviceIds;
  private Long lastHmsGeofenceAdditionTimestamp;

  private GallevoPreferences() {
  }

  /**
   * Only the first call opens the file and migrates; later calls ignore their context and return
   * the same object. Being static and synchronized keeps two first callers from both migrating.
   */
  public static synchronized GallevoPreferences getInstance(Context context) {
    if (INSTANCE.preferences == null) {
      SharedPreferences preferences =
          context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
      // Migrate.
      if (!preferences.getBoolean(PrefKey.MIGRATED.getKey(), false)) {
        // Runs only while MIGRATED is absent from the private file. When the default file holds no
        // GALLEVO_CONFIGURATION nothing is copied and the migration is simply marked done.
        SharedPreferences oldPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor newEditor = preferences.edit();
        if (!oldPreferences.contains(PrefKey.GALLEVO_CONFIGURATION.getKey())) {
          newEditor.putBoolean(PrefKey.MIGRATED.getKey(), true).apply();
        } else {
          SharedPreferences.Editor oldEditor = oldPreferences.edit();
          // Each string value is copied and then removed from the old file; a non-string value
          // throws ClassCastException before the remove, so it stays in the old file. A missing
          // value is not copied but its remove is still queued.
          for (PrefKey key : GallevoPreferences.migratedKeys) {
            String keyValue = key.getKey();
            try {
              String value = oldPreferences.getString(keyValue, null);
              if (value != null) {
                newEditor.putString(keyValue, value);
              }
              oldEditor.remove(keyValue);
            } catch (ClassCastException ignored) {
            }
          }

          // Legacy keys are only deleted; none of their values reach the private file.
          for (LegacyKey key : LegacyKey.values()) {
            oldEditor.remove(key.getKey());
          }

          // MIGRATED goes into the same editor as the copied values, so they are applied together
          // and the copy is not repeated on the next start.
          newEditor.putBoolean(PrefKey.MIGRATED.getKey(), true).apply();
          oldEditor.apply();
        }
      }

      // Must be assigned before migrateSdkConfig runs, because that method reads through
      // INSTANCE.preferences and getString.
      INSTANCE.preferences = preferences;
      migrateSdkConfig();
    }
    return INSTANCE;
  }

  /**
   * Sets the process-wide Logger level from the config's saveLevel, using Info when there is no
   * config or it carries no level.
   */
  private void logSdkConfig(SdkConfig sdkConfig) {
    LogLevel logLevel = null;
    if (sdkConfig != null) {
      logLevel = SdkHelper.getLogConfig(sdkConfig).saveLevel;
    }
    if (logLevel == null) {
      logLevel = LogLevel.Info;
    }
    Logger.setLogLevel(logLevel);
  }

  /**
   * Acts only when JSON config text exists and no binary form does, so after one successful pass
   * it does nothing. The JSON is read through Thrifty's JsonProtocol into an SdkConfig, written
   * again with BinaryProtocol, and passed to setBinarySdkConfig, which stores it as Base64.
   */
  private static void migrateSdkConfig() {
    SharedPreferences preferences = INSTANCE.preferences;
    String currentConfig = INSTANCE.getString(PrefKey.GALLEVO_SDK_CONFIG);
    String binaryConfig = preferences.getString(PrefKey.GALLEVO_BINARY_SDK_CONFIG.getKey(), null);
    if (binaryConfig == null && currentConfig != null) {
      // Migrate the SDK Config from JSON to binary format.
      SdkConfig config;
      try {
        Transport jsonTransport = new BufferTransport();
        jsonTransport.write(currentConfig.getBytes(StandardCharsets.UTF_8));
        JsonProtocol jsonProtocol = new JsonProtocol(jsonTransport);
        config = SdkConfig.ADAPTER.read(jsonProtocol);
      } catch (IOException e) {
        Logger.d("SdkConfigUtil", "fromJson",
                 "Unable to write SDKConfig JSON bytes to transport: " + e.getMessage());
        config = null;
      } catch (ThriftException e) {
        Logger.d("SdkConfigUtil", "fromJson",
                 "Couldn't read SdkConfig from JSON protocol " + e.getMessage());
        config = null;
      }
      // When the JSON cannot be read the old key is kept and only a debug line is logged, so the
      // conversion is tried again the next time the process initializes the store.
      if (config == null) {
        Logger.d("GallevoSharedPreferences", "migrateSdkConfig",
                 "Cannot build sdk config from string: " + currentConfig);
      } else {
        byte[] binarySdkConfig = null;
        try {
          BufferTransport binaryTransport = new BufferTransport();
          config.serialize(new BinaryProtocol(binaryTransport));
          byte[] writtenBytes = binaryTransport.b.readByteArray();
          byte[] copiedBytes = new byte[writtenBytes.length];
          System.arraycopy(writtenBytes, 0, copiedBytes, 0, writtenBytes.length);
          binarySdkConfig = copiedBytes;
        } catch (IOException e) {
          Logger.d("SdkConfigUtil", "toBinary",
                   "Unable to write SDKConfig to protocol: " + e.getMessage());
        }
        INSTANCE.setBinarySdkConfig(binarySdkConfig);
        // Removing the JSON key after the binary form is stored makes the condition above false on
        // later starts.
        preferences.edit().remove(PrefKey.GALLEVO_SDK_CONFIG.getKey()).apply();
      }
    }
  }

  /**
   * Changes memory only: stored values stay and are loaded again by the next getter call.
   * configVersion and lastSdkMetricTimestamp go back to -1 because that is their unloaded marker.
   */
  public static synchronized void reset() {
    INSTANCE.configVersion = -1;
    INSTANCE.lastSdkMetricTimestamp = -1;
    INSTANCE.driverId = null;
    INSTANCE.sdkConfig = null;
    INSTANCE.lastAuthenticationSuccessTimestamp = null;
    INSTANCE.firstAuthenticationFailureTimestamp = null;
    INSTANCE.lastGeofenceAdditionTimestamp = null;
    INSTANCE.insurancePeriod = null;
    INSTANCE.debugTimestamp = null;
    INSTANCE.appIntentServiceClass = null;
    INSTANCE.sessionId = null;
    INSTANCE.trackingId = null;
    INSTANCE.lastSavedDriverKey = null;
    INSTANCE.feedbackTimestamp = null;
    INSTANCE.notificationProviderClass = null;
    INSTANCE.isSdkSetupInternally = null;
    INSTANCE.isSdkSetupExternally = null;
    INSTANCE.hasAppIntentService = null;
    INSTANCE.notificationProviderRequired = null;
    INSTANCE.lastUploadJobTimestamp = null;
    INSTANCE.partialTripExists = null;
    INSTANCE.powerSaverModeStatus = null;
    INSTANCE.lastResetConnectionsTimestamp = null;
    INSTANCE.locationPermissionState = null;
    INSTANCE.settingsErrors = null;
    INSTANCE.settingsWarnings = null;
    INSTANCE.binarySdkConfigBytes = null;
    INSTANCE.beaconUuid = null;
    INSTANCE.connectedBluetoothStereoVehicleId = null;
    INSTANCE.connectedBeaconVehicleId = null;
    INSTANCE.lastSdkHealthTimestamp = null;
    INSTANCE.internalDriverAttributes = null;
    INSTANCE.currentVehicleType = null;
    INSTANCE.activeBluetoothDevices = null;
    INSTANCE.generatedBluetoothDeviceIds = null;
    INSTANCE.lastHmsGeofenceAdditionTimestamp = null;
  }

  /**
   * Returns -1 when nothing is stored; the missing value is not cached, so the key is read again
   * next time.
   */
  public synchronized long getLastHmsGeofenceAdditionTimestamp() {
    if (lastHmsGeofenceAdditionTimestamp == null) {
      String lastHmsGeofenceAdditionTimestamp =
              getString(PrefKey.LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP);
      if (lastHmsGeofenceAdditionTimestamp != null) {
        this.lastHmsGeofenceAdditionTimestamp = Long.parseLong(lastHmsGeofenceAdditionTimestamp);
      }
    }
    return lastHmsGeofenceAdditionTimestamp == null ? -1 : lastHmsGeofenceAdditionTimestamp;
  }

  public synchronized boolean isPowerSaverModeStatus() {
    if (powerSaverModeStatus == null) {
      String powerSaverModeStatusStr = getString(PrefKey.LAST_POWER_SAVER_MODE_STATUS);
      if (powerSaverModeStatusStr != null) {
        powerSaverModeStatus = Boolean.parseBoolean(powerSaverModeStatusStr);
      }
    }
    return powerSaverModeStatus == null ? false : powerSaverModeStatus;
  }

  /**
   * Not cached: the key is read and parsed on every call, and -1 means no timestamp has been
   * saved.
   */
  public synchronized long getLastLameDuckWatermarkTimestamp() {
    String lastLameDuckWatermarkTimestamp =
        getString(PrefKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP);
    if (lastLameDuckWatermarkTimestamp != null) {
      return Long.parseLong(lastLameDuckWatermarkTimestamp);
    }
    return -1;
  }

  public synchronized long getLastResetConnectionsTimestamp() {
    if (lastResetConnectionsTimestamp == null) {
      String lastResetConnectionsTimestamp =
          getString(PrefKey.LAST_RESET_CONNECTIONS_TIMESTAMP);
      if (lastResetConnectionsTimestamp != null) {
        this.lastResetConnectionsTimestamp = Long.parseLong(lastResetConnectionsTimestamp);
      }
    }

    return lastResetConnectionsTimestamp == null ? -1 : lastResetConnectionsTimestamp;
  }

  public synchronized long getLastSdkHealthTimestamp() {
    if (lastSdkHealthTimestamp == null) {
      String lastSdkHealthTimestamp = getString(PrefKey.LAST_SDK_HEALTH_TIMESTAMP);
      if (lastSdkHealthTimestamp != null) {
        this.lastSdkHealthTimestamp = Long.parseLong(lastSdkHealthTimestamp);
      }
    }

    return lastSdkHealthTimestamp == null ? -1 : lastSdkHealthTimestamp;
  }

  /**
   * -1 doubles as the unloaded marker here, so this reads storage whenever the field is -1 and
   * keeps -1 when the key is missing.
   */
  public synchronized long getLastSdkMetricTimestamp() {
    if (lastSdkMetricTimestamp == -1) {
      String lastSdkMetricTimestamp =
          preferences.getString(PrefKey.LAST_SDK_METRIC_TIMESTAMP.getKey(), null);
      if (lastSdkMetricTimestamp != null) {
        this.lastSdkMetricTimestamp = Long.parseLong(lastSdkMetricTimestamp);
      }
    }
    return lastSdkMetricTimestamp;
  }

  public synchronized long getLastUploadJobTimestamp() {
    if (lastUploadJobTimestamp == null) {
      String lastUploadJobTimestamp = getString(PrefKey.LAST_UPLOAD_JOB_TIMESTAMP);
      if (lastUploadJobTimestamp != null) {
        this.lastUploadJobTimestamp = Long.parseLong(lastUploadJobTimestamp);
      }
    }

    return lastUploadJobTimestamp == null ? -1 : lastUploadJobTimestamp;
  }

  /**
   * Returns null for a missing key. Apart from the MIGRATED flag every value in this store is kept
   * as a string, so the typed getters all start from this kind of read.
   */
  String getString(PrefKey prefKey) {
    return preferences.getString(prefKey.getKey(), null);
  }

  /**
   * reset runs first so no cached value outlives the wiped file; commit writes synchronously,
   * unlike the apply calls used everywhere else here.
   */
  public synchronized void clear() {
    GallevoPreferences.reset();
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Stored as decimal text, which getGallevoConfiguration reads with Integer.parseInt.
   */
  synchronized void setConfigVersion(int configVersion) {
    this.configVersion = configVersion;
    String configVersionValue = String.valueOf(configVersion);
    preferences.edit()
        .putString(PrefKey.GALLEVO_CONFIG_VERSION.getKey(), configVersionValue)
        .apply();
  }

  /**
   * Kept as decimal text; getFirstAuthenticationFailureTimestamp parses it back and caches the
   * number.
   */
  public synchronized void setFirstAuthenticationFailureTimestamp(long timestamp) {
    this.firstAuthenticationFailureTimestamp = timestamp;
    putString(PrefKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP, String.valueOf(timestamp));
  }

  /**
   * Spread over three keys; getLastActivity returns null unless all three are present and parses
   * both timestamps with Long.parseLong.
   */
  public synchronized void setLastActivity(RecognizedActivity activity) {
    putString(PrefKey.LAST_ACTIVITY, activity.activity);
    putString(PrefKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP,
        String.valueOf(activity.generatedAtTimestamp));
    putString(PrefKey.LAST_ACTIVITY_TIMESTAMP, String.valueOf(activity.timestamp));
  }

  /**
   * The enum name is stored for SamplingPeriod.valueOf to read back; a null period stores null,
   * which removes the key, so getInsurancePeriod then returns null.
   */
  public synchronized void setInsurancePeriod(SamplingPeriod insurancePeriod) {
    this.insurancePeriod = insurancePeriod;
    String encodedPeriod = insurancePeriod == null ? null : insurancePeriod.name();
    preferences.edit()
        .putString(PrefKey.INSURANCE_PERIOD.getKey(), encodedPeriod)
        .apply();
  }

  /**
   * Stores the enum name that getCurrentVehicleType turns back with VehicleType.valueOf; null
   * removes the key.
   */
  public synchronized void setCurrentVehicleType(VehicleType vehicleType) {
    String vehicleTypeStr = vehicleType == null ? null : vehicleType.name();
    this.currentVehicleType = vehicleTypeStr;
    putString(PrefKey.CURRENT_VEHICLE_TYPE, vehicleTypeStr);
  }

  /**
   * Each call builds its own editor and applies it in the background; passing null as the value
   * removes the key, as SharedPreferences defines.
   */
  void putString(PrefKey key, String value) {
    preferences.edit()
        .putString(key.getKey(), value)
        .apply();
  }

  /**
   * A null config, or one whose toJson returns null, removes the saved JSON and marks the version
   * as -1; any other config is saved as version 3, the only version getGallevoConfiguration reads
   * back.
   */
  public synchronized void setGallevoConfiguration(GallevoConfiguration config) {
    JSONObject json = null;
    boolean isConfigNull = true;
    if (config != null) {
      json = config.toJson();
      isConfigNull = json == null;
    }
    if (isConfigNull) {
      preferences.edit()
          .putString(PrefKey.GALLEVO_CONFIGURATION.getKey(), null)
          .apply();
      setConfigVersion(-1);
    } else {
      String jsonValue = json.toString();
      preferences.edit()
          .putString(PrefKey.GALLEVO_CONFIGURATION.getKey(), jsonValue)
          .apply();
      setConfigVersion(3);
    }
  }

  public synchronized void saveSetupResult(AuthResult result) {
    // Only a successful result that carries config bytes changes anything; every other result
    // leaves stored state as it was.
    if (result.status != AuthStatus.OK || result.configBytes == null) {
      return;
    }
    // The server's config is stored and becomes the one getSdkConfig returns; storing it also sets
    // the log level from it.
    setBinarySdkConfig(result.configBytes);

    setConfigVersion(3);
    setLastAuthenticationSuccessTimestamp(Clock.now());
    // -1 is the value getFirstAuthenticationFailureTimestamp reports when nothing is stored, so a
    // successful setup puts the failure marker back to its no-failure value.
    setFirstAuthenticationFailureTimestamp(-1);
  }

  /**
   * The class name is stored for getAppIntentService to load later; null removes the key.
   * hasAppIntentService is cleared so it is worked out again for the new class.
   */
  public synchronized void setAppIntentService(
      Class<? extends GallevoBroadcastReceiver> appIntentService) {
    this.appIntentServiceClass = appIntentService;
    String appIntentServiceClassName =
        appIntentService == null ? null : appIntentService.getName();
    preferences.edit()
        .putString(PrefKey.APP_INTENT_SERVICE.getKey(), appIntentServiceClassName)
        .apply();
    this.hasAppIntentService = null;
  }

  /**
   * A null timestamp removes the key, after which getDebugTimestamp returns null; otherwise the
   * decimal text is stored and the cache updated.
   */
  public synchronized void setDebugTimestamp(Long timestampValue) {
    if (timestampValue == null) {
      preferences.edit()
          .putString(PrefKey.DEBUG_TIMESTAMP.getKey(), null)
          .apply();
    } else {
      preferences.edit()
          .putString(PrefKey.DEBUG_TIMESTAMP.getKey(), timestampValue.toString())
          .apply();
    }
    debugTimestamp = timestampValue;
  }

  public synchronized void setConnectedBeaconVehicleId(String connectedBeaconVehicleId) {
    this.connectedBeaconVehicleId = connectedBeaconVehicleId;
    putString(PrefKey.CONNECTED_BEACON_VEHICLE_ID, connectedBeaconVehicleId);
  }

  /**
   * An empty list removes the key, and getAssociatedVehicleBeaconList then returns an empty list.
   * Each association becomes an object with major, minor and vehicleId, the shape that getter
   * reads back; a failing put throws JSONException and nothing is stored.
   */
  public synchronized void setBeaconInfoList(List<BeaconVehicleAssociation> beaconInfoList)
      throws JSONException {
    String beaconInfoString = null;
    if (!beaconInfoList.isEmpty()) {
      JSONArray beaconInfoListJson = new JSONArray();
      for (BeaconVehicleAssociation beaconVehicleAssociation : beaconInfoList) {
        JSONObject beaconVehicleAssociationJson = new JSONObject();
        beaconVehicleAssociationJson.put("major", beaconVehicleAssociation.getMajor());
        beaconVehicleAssociationJson.put("minor", beaconVehicleAssociation.getMinor());
        beaconVehicleAssociationJson.put("vehicleId", beaconVehicleAssociation.getVehicleId());
        beaconInfoListJson.put(beaconVehicleAssociationJson);
      }
      beaconInfoString = beaconInfoListJson.toString();
    }
    putString(PrefKey.BEACON_INFO_LIST, beaconInfoString);
  }

  /**
   * The uuid is dereferenced, so it must not be null; its toString form is what UUID.fromString in
   * getBeaconUuid reads back.
   */
  public synchronized void setBeaconUuid(UUID uuid) {
    this.beaconUuid = uuid;
    putString(PrefKey.BEACON_UUID, uuid.toString());
  }

  /**
   * Only the text is cached; getActiveBluetoothDevices parses a new JSONObject from it on each
   * call.
   */
  public synchronized void setActiveBluetoothDevices(JSONObject activeBluetoothDevices) {
    String activeBluetoothDevicesStr = activeBluetoothDevices.toString();
    this.activeBluetoothDevices = activeBluetoothDevicesStr;
    putString(PrefKey.ACTIVE_BLUETOOTH_DEVICES, activeBluetoothDevicesStr);
  }

  public synchronized void setSettingsErrors(boolean settingsErrors) {
    putString(PrefKey.SETTINGS_ERRORS, String.valueOf(settingsErrors));
    this.settingsErrors = settingsErrors;
  }

  /**
   * Storage, raw bytes and parsed config are updated together so getSdkConfig and
   * getBinarySdkConfig agree. Flag 0 is Base64.DEFAULT, the same flag getBinarySdkConfig decodes
   * with. The Logger level is set again in both branches, falling back to Info when the config is
   * cleared.
   */
  public synchronized void setBinarySdkConfig(byte[] binarySdkConfigBytes) {
    if (binarySdkConfigBytes == null) {
      putString(PrefKey.GALLEVO_BINARY_SDK_CONFIG, null);
      sdkConfig = null;
      this.binarySdkConfigBytes = null;
    } else {
      String encoded = Base64.encodeToString(binarySdkConfigBytes, 0);
      preferences.edit()
          .putString(PrefKey.GALLEVO_BINARY_SDK_CONFIG.getKey(), encoded)
          .apply();
      sdkConfig = SdkHelper.parseSdkConfig(binarySdkConfigBytes);
      this.binarySdkConfigBytes = binarySdkConfigBytes;
    }
    logSdkConfig(sdkConfig);
  }

  /**
   * Keeps only the vehicle-to-generated-id pairs whose generated id is a key in the active devices
   * object. Example: generated {"v1":"g1","v2":"g2"} with active {"g1":...} stores {"v1":"g1"}.
   * Nothing is written when no ids are stored, and a JSON error is logged with storage left as it
   * was.
   */
  public void clearGeneratedBluetoothDeviceIds() {
    synchronized (this) {
      try {
        JSONObject generatedIds = getGeneratedBluetoothDeviceIds();
        if (generatedIds.length() != 0) {
          JSONObject activeDevices = getActiveBluetoothDevices();
          JSONObject validIds = new JSONObject();
          Iterator<String> iterator = generatedIds.keys();
          while (iterator.hasNext()) {
            String vehicleId = iterator.next();
            String generatedId = generatedIds.getString(vehicleId);
            if (activeDevices.has(generatedId)) {
              validIds.put(vehicleId, generatedIds.getString(vehicleId));
            }
          }
          synchronized (this) {
            String generatedBluetoothDeviceIdsStr = validIds.toString();
            generatedBluetoothDeviceIds = generatedBluetoothDeviceIdsStr;
            putString(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS,
                    generatedBluetoothDeviceIdsStr);
          }
        }
      } catch (JSONException e) {
        Logger.e("GallevoSharedPreferences",
                 "clearGeneratedBluetoothDeviceIds", e,
                 "Unable to clear device ids for non active bluetooth devices");
      }
    }
  }

  public synchronized void setLastCleanupJobTimestamp(long lastCleanupJobTimestamp) {
    putString(PrefKey.LAST_CLEANUP_JOB_TIMESTAMP, String.valueOf(lastCleanupJobTimestamp));
  }

  public synchronized void setLastHmsActivity(RecognizedActivity activity) {
    putString(PrefKey.LAST_HMS_ACTIVITY, activity.activity);
    putString(PrefKey.LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP,
        String.valueOf(activity.generatedAtTimestamp));
    putString(PrefKey.LAST_HMS_ACTIVITY_TIMESTAMP, String.valueOf(activity.timestamp));
  }

  /**
   * Stores the class name or removes the key for null, and clears the cached
   * shouldShowNotification result so the new provider is taken into account.
   */
  public synchronized void setNotificationProviderClass(Class<? extends NotificationProvider>
                                                            notificationProviderClass) {
    this.notificationProviderClass = notificationProviderClass;
    String notificationProviderClassName =
        notificationProviderClass == null ? null : notificationProviderClass.getName();
    preferences.edit()
        .putString(PrefKey.NOTIFICATION_PROVIDER_CLASS.getKey(), notificationProviderClassName)
        .apply();
    this.notificationProviderRequired = null;
  }

  public synchronized void setLastAuthenticationSuccessTimestamp(Long timestampValue) {
    if (timestampValue == null) {
      preferences.edit()
          .putString(PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP.getKey(), null)
          .apply();
    } else {
      preferences.edit()
          .putString(PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP.getKey(),
              timestampValue.toString())
          .apply();
    }
    lastAuthenticationSuccessTimestamp = timestampValue;
  }

  public synchronized void setConnectedBluetoothStereoVehicleId(String connectedBluetoothStereoVehicleId) {
    this.connectedBluetoothStereoVehicleId = connectedBluetoothStereoVehicleId;
    putString(PrefKey.CONNECTED_BLUETOOTH_STEREO_VEHICLE_ID, connectedBluetoothStereoVehicleId);
  }

  /**
   * Unlike the beacon list, an empty list is stored as "[]" rather than removing the key. An entry
   * whose fields fail to serialize is still appended, possibly partly filled, and
   * getVehicleInfoList skips it when a field is missing.
   */
  public synchronized void setVehicleInfoList(List<VehicleInfo> vehicleInfoList) {
    JSONArray vehicleInfoListJson = new JSONArray();
    for (VehicleInfo vehicleInfo : vehicleInfoList) {
      JSONObject vehicleInfoJson = new JSONObject();
      try {
        vehicleInfoJson.put("vehicleId", vehicleInfo.getVehicleId());
        vehicleInfoJson.put("bluetoothAddress", vehicleInfo.getBluetoothAddress());
      } catch (JSONException e) {
        Logger.e("VehicleTaggingUtil", "vehicleInfoToJson", e,
            "Unable to convert GallevoVehicleInfo to Json");
      }
      vehicleInfoListJson.put(vehicleInfoJson);
    }
    String vehicleInfoListString = vehicleInfoListJson.toString();
    putString(PrefKey.VEHICLE_INFO_LIST, vehicleInfoListString);
  }

  public synchronized void setGeneratedBluetoothDeviceIds(JSONObject generatedBluetoothDeviceIds) {
    String generatedBluetoothDeviceIdsStr = generatedBluetoothDeviceIds.toString();
    this.generatedBluetoothDeviceIds = generatedBluetoothDeviceIdsStr;
    putString(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS,
        generatedBluetoothDeviceIdsStr);
  }

  public synchronized void setLocationPermissionState(boolean locationPermissionState) {
    this.locationPermissionState = locationPermissionState;
    String locationPermissionStateStr = String.valueOf(locationPermissionState);
    putString(PrefKey.LOCATION_PERMISSION_STATE, locationPermissionStateStr);
  }

  /**
   * True when ConnectivityChecker.check returns false for the context or a notification provider
   * class resolves. The result is cached, so later calls do not consult their context until
   * setNotificationProviderClass or reset clears it.
   */
  public synchronized boolean shouldShowNotification(Context context) {
    if (notificationProviderRequired == null) {
      notificationProviderRequired = !ConnectivityChecker.check(context)
              || getNotificationProviderClass() != null;
    }
    return notificationProviderRequired;
  }

  public synchronized void setLastKillSwitchPollerTimestamp(long timestamp) {
    putString(PrefKey.LAST_KILL_SWITCH_POLLER_TIMESTAMP, String.valueOf(timestamp));
  }

  public synchronized void setLastGeofenceAdditionTimestamp(Long lastGeofenceAdditionTimestamp) {
    this.lastGeofenceAdditionTimestamp = lastGeofenceAdditionTimestamp;
    putString(PrefKey.LAST_GEOFENCE_ADDITION_TIMESTAMP,
            String.valueOf(lastGeofenceAdditionTimestamp));
  }

  /**
   * A null id removes the key, after which getDriverId reads storage again on each call.
   */
  public synchronized void setDriverId(String driverId) {
    this.driverId = driverId;
    putString(PrefKey.DRIVER_ID, driverId);
  }

  public synchronized void setPartialTripExists(boolean partialTripExists) {
    this.partialTripExists = partialTripExists;
    this.putString(PrefKey.PARTIAL_TRIP_EXISTS, String.valueOf(partialTripExists));
  }

  /**
   * Returns a new object on each call, so changes to it are not saved until passed to
   * setActiveBluetoothDevices. A missing key gives an empty object; stored text that is not a JSON
   * object throws JSONException.
   */
  public synchronized JSONObject getActiveBluetoothDevices() throws JSONException {
    if (activeBluetoothDevices == null) {
      String active = getString(PrefKey.ACTIVE_BLUETOOTH_DEVICES);
      activeBluetoothDevices = active;
    }
    return activeBluetoothDevices == null ? new JSONObject() : new JSONObject(activeBluetoothDevices);
  }

  public synchronized void setLastLameDuckWatermarkTimestamp(long timestamp) {
    putString(PrefKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP, String.valueOf(timestamp));
  }

  public synchronized void setLastHmsGeofenceAdditionTimestamp(Long lastHmsGeofenceAdditionTimestamp) {
    this.lastHmsGeofenceAdditionTimestamp = lastHmsGeofenceAdditionTimestamp;
    this.putString(PrefKey.LAST_HMS_GEOFENCE_ADDITION_TIMESTAMP,
            String.valueOf(lastHmsGeofenceAdditionTimestamp));
  }

  public synchronized void setLastSavedDriverKey(String driverKey) {
    this.lastSavedDriverKey = driverKey;
    preferences.edit()
        .putString(PrefKey.LAST_SAVED_DRIVER_KEY.getKey(), driverKey)
        .apply();
  }

  public synchronized void setPowerSaverModeStatus(boolean powerSaverModeStatus) {
    this.powerSaverModeStatus = powerSaverModeStatus;
    String powerSaverModeStatusStr = String.valueOf(powerSaverModeStatus);
    putString(PrefKey.LAST_POWER_SAVER_MODE_STATUS, powerSaverModeStatusStr);
  }

  /**
   * Works like getNotificationProviderClass but logs a warning when the class cannot be found; a
   * class of the wrong type gives null silently. Nothing is cached on failure, so the load is
   * tried again next call.
   */
  public synchronized Class<? extends GallevoBroadcastReceiver> getAppIntentService() {
    if (appIntentServiceClass == null) {
      String appIntentServiceClassName =
          preferences.getString(PrefKey.APP_INTENT_SERVICE.getKey(), null);
      if (appIntentServiceClassName != null) {
        try {
          Class<GallevoBroadcastReceiver> baseBroadcastReceiverClass =
              GallevoBroadcastReceiver.class;
          Class<?> appBroadcastClass =
              this.getClass().getClassLoader().loadClass(appIntentServiceClassName);
          if (baseBroadcastReceiverClass.isAssignableFrom(appBroadcastClass)) {
            this.appIntentServiceClass =
                (Class<? extends GallevoBroadcastReceiver>) appBroadcastClass;
          }
        } catch (ClassNotFoundException ignored) {
          Logger.warn("GallevoSharedPreferences", "getAppIntentService",
              "Failed to load application's GallevoBroadcastReceiver");
        }
      }
    }
    return this.appIntentServiceClass;
  }

  public synchronized void setLastResetConnectionsTimestamp(long timestamp) {
    lastResetConnectionsTimestamp = timestamp;
    putString(PrefKey.LAST_RESET_CONNECTIONS_TIMESTAMP, String.valueOf(timestamp));
  }

  /**
   * A null timestamp removes the key, after which getFeedbackTimestamp returns null.
   */
  public synchronized void setFeedbackTimestamp(Long timestampValue) {
    if (timestampValue == null) {
      preferences.edit()
          .putString(PrefKey.FEEDBACK_TIMESTAMP.getKey(), null)
          .apply();
    } else {
      preferences.edit()
          .putString(PrefKey.FEEDBACK_TIMESTAMP.getKey(), timestampValue.toString())
          .apply();
    }
    feedbackTimestamp = timestampValue;
  }

  public synchronized void setInternalDriverAttributes(String driverAttributes) {
    this.internalDriverAttributes = driverAttributes;
    putString(PrefKey.INTERNAL_DRIVER_ATTRIBUTES, driverAttributes);
  }

  public synchronized void setSdkSetupExternally(boolean isExternal) {
    this.isSdkSetupExternally = isExternal;
    String isSdkSetupExternallyStr = String.valueOf(this.isSdkSetupExternally);
    putString(PrefKey.IS_SDK_SETUP_EXTERNALLY, isSdkSetupExternallyStr);
  }

  /**
   * Parses the sdkKey from the stored SDK config with SdkHelper.parseSdkKey and returns its
   * applicationId, or null when the key does not parse.
   */
  public synchronized String getConfigId() {
    SdkKey sdkKey = SdkHelper.parseSdkKey(getSdkConfig().sdkKey);
    return sdkKey != null ? sdkKey.applicationId : null;
  }

  public synchronized void setLastSdkHealthTimestamp(long time) {
    this.lastSdkHealthTimestamp = time;
    putString(PrefKey.LAST_SDK_HEALTH_TIMESTAMP, String.valueOf(time));
  }

  public synchronized void setPublicKeyForEncryption(String publicKeyForEncryption) {
    putString(PrefKey.PUBLIC_KEY_FOR_ENCRYPTION, publicKeyForEncryption);
  }

  public synchronized void setSdkSetupInternally(boolean isInternal) {
    this.isSdkSetupInternally = isInternal;
    String isSdkSetupInternallyStr = String.valueOf(this.isSdkSetupInternally);
    putString(PrefKey.IS_SDK_SETUP_INTERNALLY, isSdkSetupInternallyStr);
  }

  /**
   * Rebuilt from storage on each call. An entry missing vehicleId, major or minor throws and ends
   * the loop, so only the entries before it are returned, unlike the vehicle list, which skips a
   * bad entry and continues.
   */
  public synchronized List<BeaconVehicleAssociation> getAssociatedVehicleBeaconList() {
    List<BeaconVehicleAssociation> vehicleBeaconList = new ArrayList<>();
    String beaconInfoListString = getString(PrefKey.BEACON_INFO_LIST);
    if (beaconInfoListString != null) {
      try {
        JSONArray beaconInfoListJson = new JSONArray(beaconInfoListString);
        for (int i = 0; i < beaconInfoListJson.length(); ++i) {
          JSONObject beaconInfoJson = beaconInfoListJson.getJSONObject(i);
          String vehicleId = beaconInfoJson.getString("vehicleId");
          int major = beaconInfoJson.getInt("major");
          int minor = beaconInfoJson.getInt("minor");
          vehicleBeaconList.add(new BeaconVehicleAssociation(major, minor, vehicleId));
        }
      } catch (JSONException exception) {
        Logger.e("GallevoSharedPreferences", "getAssociatedVehicleBeaconList",
            exception, "Unable to get list of beaconInfo");
      }
    }
    return vehicleBeaconList;
  }

  public synchronized void setLastSdkMetricTimestamp(long lastSdkMetricTime) {
    this.lastSdkMetricTimestamp = lastSdkMetricTime;
    preferences.edit()
        .putString(PrefKey.LAST_SDK_METRIC_TIMESTAMP.getKey(), String.valueOf(lastSdkMetricTime))
        .apply();
  }

  public synchronized void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    preferences.edit()
        .putString(PrefKey.SESSION_ID.getKey(), sessionId)
        .apply();
  }

  public synchronized void setSettingsWarnings(boolean settingsWarnings) {
    putString(PrefKey.SETTINGS_WARNINGS, String.valueOf(settingsWarnings));
    this.settingsWarnings = settingsWarnings;
  }

  /**
   * A missing key leaves the field null, so storage is read again on the next call.
   */
  public synchronized UUID getBeaconUuid() {
    if (beaconUuid == null) {
      String uuidString = getString(PrefKey.BEACON_UUID);
      if (uuidString != null) {
        beaconUuid = UUID.fromString(uuidString);
      }
    }

    return beaconUuid;
  }


  public synchronized void setLastUploadJobTimestamp(long lastUploadJobTimestamp) {
    this.lastUploadJobTimestamp = lastUploadJobTimestamp;
    putString(PrefKey.LAST_UPLOAD_JOB_TIMESTAMP, String.valueOf(lastUploadJobTimestamp));
  }

  public synchronized void setTrackingId(String trackingId) {
    this.trackingId = trackingId;
    preferences.edit()
        .putString(GallevoPreferences.PrefKey.TRACKING_ID.getKey(), trackingId)
        .apply();
  }

  /**
   * Decodes the Base64 text once and keeps the array; later calls return that same array until
   * setBinarySdkConfig or reset replaces it.
   */
  public synchronized byte[] getBinarySdkConfig() {
    if (binarySdkConfigBytes == null) {
      String binarySdkConfig = getString(PrefKey.GALLEVO_BINARY_SDK_CONFIG);
      if (binarySdkConfig == null) {
        return null;
      }
      byte[] decodedBytes = Base64.decode(binarySdkConfig, android.util.Base64.DEFAULT);
      binarySdkConfigBytes = decodedBytes;
    }
    return binarySdkConfigBytes;
  }

  /**
   * The version is read once and cached; with no version stored it returns null without caching.
   * Any version other than 3 gives null: after setGallevoConfiguration(null) the stored "-1" is
   * parsed on each call and null returned. Stored text that is not valid JSON also gives null.
   */
  public synchronized GallevoConfiguration getGallevoConfiguration() {
    int configVersion = -1;
    JSONObject configurationJson = null;
    synchronized (this) {
      if (this.configVersion == -1) {
        String configVersionString =
            preferences.getString(PrefKey.GALLEVO_CONFIG_VERSION.getKey(), null);
        if (configVersionString == null) {
          return null;
        } else {
          this.configVersion = Integer.parseInt(configVersionString);
        }
      }
      configVersion = this.configVersion;
    }
    // Only configuration version 3 is read back.
    if (3 == configVersion) {
      String savedConfigurationString =
        preferences.getString(PrefKey.GALLEVO_CONFIGURATION.getKey(), null);
      if (savedConfigurationString == null) {
        return null;
      }
      try {
        configurationJson = new JSONObject(savedConfigurationString);
        return new GallevoConfiguration(configurationJson);
      } catch (JSONException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * A missing id leaves the field null, so every later call reads storage again until a value is
   * set.
   */
  public synchronized String getConnectedBeaconVehicleId() {
    if (connectedBeaconVehicleId == null) {
      String connectedBeaconVehicleId = getString(PrefKey.CONNECTED_BEACON_VEHICLE_ID);
      this.connectedBeaconVehicleId = connectedBeaconVehicleId;
    }
    return connectedBeaconVehicleId;
  }

  public synchronized String getConnectedBluetoothStereoVehicleId() {
    if (connectedBluetoothStereoVehicleId == null) {
      String vehicleID =
              getString(PrefKey.CONNECTED_BLUETOOTH_STEREO_VEHICLE_ID);
      connectedBluetoothStereoVehicleId = vehicleID;
    }
    return connectedBluetoothStereoVehicleId;
  }

  /**
   * The stored enum name is cached as text and turned back into a VehicleType with valueOf on each
   * call.
   */
  public synchronized VehicleType getCurrentVehicleType() {
    if (currentVehicleType == null) {
      String vehicleType =
          getString(PrefKey.CURRENT_VEHICLE_TYPE);
      currentVehicleType = vehicleType;
    }
    return currentVehicleType == null ? null : VehicleType.valueOf(currentVehicleType);
  }

  public synchronized Long getDebugTimestamp() {
    if (debugTimestamp == null) {
      String timestampValue = preferences.getString(PrefKey.DEBUG_TIMESTAMP.getKey(), null);
      if (timestampValue == null) {
        return null;
      }
      debugTimestamp = Long.parseLong(timestampValue);
    }
    return debugTimestamp;
  }

  public synchronized String getDriverId() {
    if (driverId == null) {
      String id = getString(PrefKey.DRIVER_ID);
      driverId = id;
    }
    return driverId;
  }

  /**
   * One of the migrated keys, so its stored value may have come from the default preferences file
   * during migration.
   */
  public synchronized String getLastSavedDriverKey() {
    if (lastSavedDriverKey == null) {
      lastSavedDriverKey =
          preferences.getString(PrefKey.LAST_SAVED_DRIVER_KEY.getKey(), null);
    }
    return lastSavedDriverKey;
  }

  /**
   * INSURANCE is never returned: it maps to AUTO_ON when the insurance period is Period1 and to
   * AUTO_OFF for any other period or none. Other modes pass through unchanged, and null comes back
   * when there is no readable configuration.
   */
  public GallevoDriveDetectionMode getDriveDetectionMode() {
    synchronized (this) {
      GallevoConfiguration config = getGallevoConfiguration();
      GallevoDriveDetectionMode mode =
          config == null ? null : config.getDriveDetectionMode();
      if (mode == GallevoDriveDetectionMode.INSURANCE) {
        return getInsurancePeriod() == SamplingPeriod.Period1
            ? GallevoDriveDetectionMode.AUTO_ON : GallevoDriveDetectionMode.AUTO_OFF;
      } else {
        return mode;
      }
    }
  }

  /**
   * Returns -1 when nothing is stored, the same value saveSetupResult writes back after a
   * successful setup.
   */
  public synchronized long getFirstAuthenticationFailureTimestamp() {
    if (firstAuthenticationFailureTimestamp == null) {
      String firstAuthenticationFailureTimestamp =
          getString(PrefKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP);
      if (firstAuthenticationFailureTimestamp != null) {
        this.firstAuthenticationFailureTimestamp = Long.parseLong(firstAuthenticationFailureTimestamp);
      }
    }

    return firstAuthenticationFailureTimestamp == null ? -1 : firstAuthenticationFailureTimestamp;
  }

  /**
   * Holds vehicle id to generated device id pairs, as clearGeneratedBluetoothDeviceIds reads them;
   * a new object is parsed on each call and a missing key gives an empty one.
   */
  public synchronized JSONObject getGeneratedBluetoothDeviceIds()
          throws JSONException {
    if (generatedBluetoothDeviceIds == null) {
      generatedBluetoothDeviceIds = getString(PrefKey.GENERATED_BLUETOOTH_DEVICE_IDS);
    }
    return generatedBluetoothDeviceIds == null ? new JSONObject() : new JSONObject(generatedBluetoothDeviceIds);
  }

  /**
   * Reads back the enum name written by setInsurancePeriod and caches the value; a missing key
   * returns null.
   */
  public synchronized SamplingPeriod getInsurancePeriod() {
    if (insurancePeriod == null) {
      String insurancePeriodEncoded = preferences.getString(PrefKey.INSURANCE_PERIOD.getKey(), null);
      if (insurancePeriodEncoded != null) {
        insurancePeriod = SamplingPeriod.valueOf(insurancePeriodEncoded);
      }
    }
    return insurancePeriod;
  }

  /**
   * Returns the text of an empty JSON object when nothing is stored, without caching it, so
   * storage is read again next time.
   */
  public synchronized String getInternalDriverAttributes() {
    if (internalDriverAttributes == null) {
      String driverAttributes = getString(PrefKey.INTERNAL_DRIVER_ATTRIBUTES);
      internalDriverAttributes = driverAttributes;
    }
    return internalDriverAttributes == null ? "{}" : internalDriverAttributes;
  }

  /**
   * Not cached; built again from the three keys written by setLastActivity on each call.
   */
  public synchronized RecognizedActivity getLastActivity() {
    String lastActivity = getString(PrefKey.LAST_ACTIVITY);
    String lastActivityTimestamp = getString(PrefKey.LAST_ACTIVITY_TIMESTAMP);
    String lastActivityGeneratedAtTimestamp =
        getString(PrefKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP);
    if (lastActivity == null || lastActivityGeneratedAtTimestamp == null || lastActivityTimestamp == null) {
      return null;
    }
    RecognizedActivity activity = new RecognizedActivity();
    activity.activity = lastActivity;
    activity.generatedAtTimestamp = Long.parseLong(lastActivityGeneratedAtTimestamp);
    activity.timestamp = Long.parseLong(lastActivityTimestamp);
    return activity;
  }

  /**
   * Returns a boxed -1 rather than null when nothing is stored, unlike getDebugTimestamp and
   * getFeedbackTimestamp.
   */
  public synchronized Long getLastAuthenticationSuccessTimestamp() {
    if (lastAuthenticationSuccessTimestamp == null) {
      String timestampValue =
          preferences.getString(PrefKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP.getKey(), null);
      if (timestampValue != null) {
        lastAuthenticationSuccessTimestamp = Long.parseLong(timestampValue);
      }
    }
    return lastAuthenticationSuccessTimestamp == null ? -1 : lastAuthenticationSuccessTimestamp;
  }

  /**
   * Not cached: read and parsed on every call, with -1 when no cleanup time has been saved.
   */
  public synchronized long getLastCleanupJobTimestamp() {
    String lastCleanupJobTimestamp = getString(PrefKey.LAST_CLEANUP_JOB_TIMESTAMP);
    if (lastCleanupJobTimestamp != null) {
      return Long.parseLong(lastCleanupJobTimestamp);
    }
    return -1;
  }

  /**
   * Returns -1 when nothing is stored; the parsed value is cached until the setter or reset
   * changes it.
   */
  public synchronized long getLastGeofenceAdditionTimestamp() {
    if (lastGeofenceAdditionTimestamp == null) {
      String lastGeofenceAdditionTimestamp = getString(PrefKey.LAST_GEOFENCE_ADDITION_TIMESTAMP);
      if (lastGeofenceAdditionTimestamp != null) {
        this.lastGeofenceAdditionTimestamp = Long.parseLong(lastGeofenceAdditionTimestamp);
      }
    }
    return lastGeofenceAdditionTimestamp == null ? -1 : lastGeofenceAdditionTimestamp;
  }

  /**
   * Same as getLastActivity but over the separate keys written by setLastHmsActivity, so the two
   * records never overwrite each other.
   */
  public synchronized RecognizedActivity getLastHmsActivity() {
    String lastHmsActivity = getString(PrefKey.LAST_HMS_ACTIVITY);
    String lastHmsActivityTimestamp = getString(PrefKey.LAST_HMS_ACTIVITY_TIMESTAMP);
    String lastHmsActivityGeneratedAtTimestamp =
        getString(PrefKey.LAST_HMS_ACTIVITY_GENERATED_AT_TIMESTAMP);
    if (lastHmsActivity == null || lastHmsActivityGeneratedAtTimestamp == null || lastHmsActivityTimestamp == null) {
      return null;
    }
    RecognizedActivity activity = new RecognizedActivity();
    activity.activity = lastHmsActivity;
    activity.generatedAtTimestamp = Long.parseLong(lastHmsActivityGeneratedAtTimestamp);
    activity.timestamp = Long.parseLong(lastHmsActivityTimestamp);
    return activity;
  }

}
