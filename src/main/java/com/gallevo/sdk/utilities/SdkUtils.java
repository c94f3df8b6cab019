/*
 * Static helpers shared across the SDK: HTTP headers and SDK authentication, device and network
 * queries, file I/O under the SDK directory, GPS conversions, and trip post-processing. Trip data
 * moves from DataStore through scoreTrip, which stores a TripInsight at the trip start timestamp.
 * buildTripSummary reads that insight back, adds the trail with edge GPS fixes and trims the
 * result to a fixed upload budget. populateDriveInfo then maps the summary to the public
 * DriveInfo. getAuthenticateSdkResponse turns the result of getHttpResponse, either a direct call
 * or an encrypted proxy exchange, into an AuthStatus. The only mutable shared state is appContext,
 * cached by postDelayed and needed by getInstallationId.
 */
package com.gallevo.sdk.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadSystemException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveTag;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.PhonePosition;
import com.gallevo.sdk.ServiceConfig;
import com.gallevo.sdk.Waypoint;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventSeverity;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.GallevoTurnDirection;
import com.gallevo.sdk.GallevoUserMode;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.cdetectorlib.CEventData;
import com.gallevo.sdk.cdetectorlib.CEventDataList;
import com.gallevo.sdk.cdetectorlib.CEventList;
import com.gallevo.sdk.cdetectorlib.CLoggerConfig;
import com.gallevo.sdk.cdetectorlib.CStringList;
import com.gallevo.sdk.cdetectorlib.CTripFeatures;
import com.gallevo.sdk.cdetectorlib.CTripInfo;
import com.gallevo.sdk.cdetectorlib.CTripScore;
import com.gallevo.sdk.cdetectorlib.CTripScorer;
import com.gallevo.sdk.cdetectorlib.DetectorEventSeverity;
import com.gallevo.sdk.cdetectorlib.LogLevel;
import com.gallevo.sdk.cdetectorlib.TurnType;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.SpeedLimitQueryPoint;
import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.GallevoBluetoothDevice;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.BluetoothDeviceRecorder;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.DetectorSelector;
import com.gallevo.sdk.detection.EnabledEventDetector;
import com.gallevo.sdk.detection.EventActionMapper;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.PhonePositionType;
import com.gallevo.sdk.detection.ProvisioningError;
import com.gallevo.sdk.detection.Resolvability;
import com.gallevo.sdk.detection.SamplingPeriod;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.TravelMode;
import com.gallevo.sdk.detection.TripDetectionSdkConfig;
import com.gallevo.sdk.detection.TripStopReason;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.manager.CollisionEventHandler;
import com.gallevo.sdk.manager.DebugDataManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.Request;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Every member is static, so callers use it without an instance; appContext is the only field that
 * changes at run time.
 */
public class SdkUtils {

  /**
   * Base of the string returned by getSdkVersion and sent as the X-Build-Number header; the HMS
   * suffix is appended to it when an HMS API object is present.
   */
  private static final String SDK_VERSION_BASE_STRING = "android-7.2.0";
  private static final String HMS = "-HMS";

  /**
   * Application context cached by the first postDelayed call and read by getInstallationId; until
   * that call getInstallationId returns null.
   */
  private static Context appContext;

  /**
   * Checks that the caller runs on the looper returned by BackgroundHandlers, by delegating to
   * assertOnLooperThread.
   */
  public static void assertOnMainLooper() {
    if (Thread.currentThread() != null) {
      assertOnLooperThread(BackgroundHandlers.getLooper());
    }
  }

  /**
   * Compares Looper.myLooper() with the expected looper by identity; a thread without a looper has
   * a null myLooper, so it matches only when null is expected. The message names both threads,
   * with "null" standing in for a missing looper.
   */
  public static void assertOnLooperThread(Looper expectingLooper) {
    if (Thread.currentThread() == null) {
      return;
    }

    Looper actualLooper = Looper.myLooper();

    if (actualLooper != expectingLooper) {
      // The error is only built, never thrown.
      new AssertionError(String.format(
          "Running on unexpected looper thread: %s when expecting %s",
          actualLooper == null ? "null" : actualLooper.getThread().getName(),
          expectingLooper == null ? "null" : expectingLooper.getThread().getName()));
    }
  }

  /**
   * The inverse check: it reacts when the current thread's looper is the given one, including when
   * both are null.
   */
  public static void assertNotOnLooper(Looper looper) {
    Looper actualLooper = Looper.myLooper();

    if (actualLooper == looper) {
      // The error is only built, never thrown.
      new AssertionError(String.format(
          "Running on unexpected looper thread: %s when expecting %s",
          actualLooper == null ? "null" : actualLooper.getThread().getName(),
          looper == null ? "null" : looper.getThread().getName()));
    }
  }

  /**
   * Only failures reach the user-facing log, carrying the result's message; successful results are
   * ignored.
   */
  public static void logResultIfFailed(OperationResult result) {
    if (!result.isSuccess()) {
      Logger.logToUser("PublicAPIUtility", "maybeLogResultForUser", result.getMessage());
    }
  }

  /**
   * Adds the auth and device headers to an OkHttp request. The SDK key goes in Authorization with
   * an SDKKEY prefix, e.g. key abc gives "SDKKEY abc"; the device type joins manufacturer and
   * model with a hyphen, and the app version comes from getAppVersion for the host package.
   */
  static void addHeaders(final Context context,
                         final Request.Builder requestBuilder,
                         final String sdkKey,
                         final String userId) {
    requestBuilder.addHeader("Authorization", "SDKKEY " + sdkKey);
    requestBuilder.addHeader("X-User-Id", userId);
    requestBuilder.addHeader("X-Build-Number", getSdkVersion());
    requestBuilder.addHeader("X-Device-Type", Build.MANUFACTURER + "-" + Build.MODEL);
    requestBuilder.addHeader("X-Device-Os-Version", Integer.toString(Build.VERSION.SDK_INT));
    requestBuilder.addHeader("X-Country-Code", getCountryCode(context));
    requestBuilder.addHeader("X-App-Bundle-Id", context.getPackageName());
    requestBuilder.addHeader("X-App-Version", getAppVersion(context, context.getPackageName()));
  }

  /**
   * Same header set as addHeaders, but for an HttpsURLConnection. The caller's headers are applied
   * after the defaults, and setRequestProperty replaces an earlier value for the same name, so a
   * passed header overrides a default one.
   */
  static void setRequestHeaders(
      Context context,
      HttpsURLConnection httpsURLConnection,
      String sdkKey,
      Headers headers) {
    httpsURLConnection.setRequestProperty("Authorization", "SDKKEY " + sdkKey);
    httpsURLConnection.setRequestProperty("X-Build-Number", getSdkVersion());
    httpsURLConnection.setRequestProperty("X-Device-Type", Build.MANUFACTURER + "-" + Build.MODEL);
    httpsURLConnection.setRequestProperty("X-Device-Os-Version", Integer.toString(Build.VERSION.SDK_INT));
    httpsURLConnection.setRequestProperty("X-Country-Code", getCountryCode(context));
    httpsURLConnection.setRequestProperty("X-App-Bundle-Id", context.getPackageName());
    httpsURLConnection.setRequestProperty("X-App-Version", getAppVersion(context, context.getPackageName()));
    if (headers != null) {
      for (int ii = 0; ii < headers.size(); ii++) {
        httpsURLConnection.setRequestProperty(headers.name(ii), headers.value(ii));
      }
    }
    // The stored driver id is used only when the caller supplied no X-User-Id, so an explicit user
    // id is never replaced.
    if (headers == null || headers.get("X-User-Id") == null) {
      String userId = GallevoPreferences.getInstance(context).getDriverId();
      httpsURLConnection.setRequestProperty("X-User-Id", userId);
    }
  }

  /**
   * Maps the empty string to null and returns any other value, null included, unchanged.
   */
  public static String nullIfEmpty(String value) {
    return "".equals(value) ? null : value;
  }

  /**
   * Takes the user id from the stored driver id and then builds the same headers as addHeaders.
   */
  static void addRequestHeaders(final Context context,
                                   final Request.Builder requestBuilder,
                                   final String sdkKey) {
    String userId = GallevoPreferences.getInstance(context).getDriverId();
    addHeaders(context, requestBuilder, sdkKey, userId);
  }

  /**
   * The suffix depends only on whether ConnectivityUtils returns an HMS API object, so the
   * reported build string can differ between devices running the same SDK.
   */
  public static String getSdkVersion() {
    if (ConnectivityUtils.getHmsApi() != null) {
      return SDK_VERSION_BASE_STRING + HMS;
    }
    return SDK_VERSION_BASE_STRING;
  }

  /**
   * Accepts a value only if it is non-null, non-empty and contains none of "?", space, backslash,
   * "&", "/", ";" or "#". For example "driver-42" passes, while "a/b" or "x y" fail.
   */
  public static boolean isSafeUrlParam(String value) {
    return (value != null && !"".equals(value) && !value.matches(".*[? \\\\&/;#]+.*"));
  }

  /**
   * Prefers the network country ISO code and falls back to the SIM country when the network one is
   * empty; returns an empty string when no telephony service is available.
   */
  public static String getCountryCode(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return "";
    }

    String countryCode = telephonyManager.getNetworkCountryIso();
    if (countryCode.isEmpty()) {
      countryCode = telephonyManager.getSimCountryIso();
    }

    // Locale.US keeps the lower-casing independent of the device locale, so letters such as "I"
    // are not turned into locale-specific forms.
    return countryCode.toLowerCase(Locale.US);
  }

  public static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), "android_id");
  }

  /**
   * True only when there is an active network and it reports connected; no active network gives
   * false.
   */
  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager connManager = (ConnectivityManager)
        context.getApplicationContext().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  /**
   * Without ACCESS_WIFI_STATE the state cannot be read, and the method answers true rather than
   * false.
   */
  public static boolean isWifiEnabled(Context context) {
    if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
      return true;
    }

    // DeadSystemException exists only from API level 24 (N), so the class is referenced only on
    // this path; a dead system service yields false and any other exception is rethrown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
      } catch (Exception e) {
        if (e.getClass() == DeadSystemException.class) {
          return false;
        }
        throw e;
      }
    }

    return ((WifiManager)
      context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
  }

  /**
   * Inverts ConnectivityManager.isActiveNetworkMetered, so the result is true when the active
   * network is not metered.
   */
  public static boolean isUnmeteredNetwork(Context context) {
    ConnectivityManager connManager = (ConnectivityManager)
        context.getApplicationContext().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    return !connManager.isActiveNetworkMetered();
  }

  /**
   * Builds "versionName_versionCode", e.g. name 3.1.0 with code 310 gives "3.1.0_310"; the long
   * version code is used when DeviceUtils reports support for it.
   */
  private static String getAppVersion(Context context, String packageName) {
    PackageInfo pInfo;
    String version = "";
    try {
      pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      long versionCode = DeviceUtils.supportsLongVersionCode()
          ? pInfo.getLongVersionCode() : (long) pInfo.versionCode;
      version = pInfo.versionName + "_" + versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package yields an empty version.
    }
    return version;
  }

  /**
   * The region is chosen by ordinal: the first two regions each map to a fixed host, and any other
   * region throws IllegalStateException.
   */
  public static String getBaseUrl(GallevoRegion region) {
    // The setting com.gallevo.sdk.baseUrl (a system property) points every region at one server.
    String baseUrl = System.getProperty("com.gallevo.sdk.baseUrl");
    if (baseUrl != null) {
      return baseUrl;
    }
    int ordinal = region.ordinal();
    if (ordinal == 0) {
      return "https://sdk-api.acme.example";
    }
    if (ordinal == 1) {
      return "https://sdk-api.eu.acme.example";
    }
    throw new IllegalStateException("Unexpected value: " + region);
  }

  /**
   * Returns a GuardedHandler bound to the given looper rather than a plain Handler;
   * createMainHandler below returns a plain one.
   */
  public static Handler createHandler(Looper looper) {
    return new GuardedHandler(looper);
  }

  /**
   * Despite its name, this binds to the calling thread's looper when that thread has one, and
   * falls back to the main looper only for threads without a looper.
   */
  public static Handler createMainHandler() {
    Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();
    return new Handler(looper);
  }

  /**
   * Events in the window are requested in descending order, so the first PhoneTap met is the
   * latest one. Its end plus one is returned, so that a following query starting there excludes
   * that tap; e.g. a tap ending at 5000 gives 5001. With no tap in the window, the start timestamp
   * comes back unchanged.
   */
  public static long getLastPhoneTapEnd(DataStore dataStore, long startTimestamp, long endTimestamp) {
    List<Event> events = dataStore.getDataPoints(Event.class, startTimestamp, endTimestamp,
        -1, DataStore.SortOrder.DESC);
    Event lastPhoneTap = null;
    for (Event event : events) {
      if (event.eventType == EventType.PhoneTap) {
        lastPhoneTap = event;
        break;
      }
    }
    return lastPhoneTap != null ? lastPhoneTap.timestampEnd + 1 : startTimestamp;
  }

  /**
   * The delay is in milliseconds, as Handler.sendMessageDelayed expects. The first call caches the
   * application context, which getInstallationId needs.
   */
  public static void postDelayed(Context context, Runnable runnable, long delay, Handler handler) {
    if (appContext == null) {
      appContext = context.getApplicationContext();
    }
    String installationId = getInstallationId();

    // Message.obtain with a Runnable sets it as the message callback, so the handler runs the
    // runnable instead of handleMessage; arg1 carries the hash of the installation id, or 0 when
    // there is none.
    Message spuriousWakeup = Message.obtain(handler, runnable);
    spuriousWakeup.arg1 = installationId == null ? 0 : installationId.hashCode();

    handler.sendMessageDelayed(spuriousWakeup, delay);
  }

  /**
   * Returns the stored driver id; it stays null until appContext has been cached by postDelayed,
   * or while no driver id is stored.
   */
  static String getInstallationId() {
    if (appContext != null) {

      GallevoPreferences preferences =
          GallevoPreferences.getInstance(appContext);
      if (preferences.getDriverId() != null) {
        return GallevoPreferences.getInstance(appContext).getDriverId();
      }
    }
    return null;
  }

  /**
   * Fills a caller-supplied DriveInfo from the stored trip whose start timestamp equals driveId,
   * and returns false when the store is missing or has no such trip. Identity, type, user mode,
   * phone position and insurance period are set for every found trip. Distance, speeds, waypoints,
   * events, ratings and score are set only for trips that are not INVALID. Tags are set in every
   * case.
   */
  public static boolean populateDriveInfo(
      DataStore centralDataStore, long driveId, DriveInfo driveInfo) {
    if (centralDataStore == null) {
      Logger.d("GallevoIntent", "populateDriveInfo", "CentralDataStore is null");
      return false;
    }

    Trip trip = centralDataStore.findByTimestamp(Trip.class, driveId);
    if (trip == null) {
      Logger.d("GallevoIntent", "populateDriveInfo", "No trip in DB with trip timestamp: %d", driveId);
      return false;
    }

    // buildTripSummary applies the upload size trimming, so the waypoints and events reported here
    // are the trimmed ones.
    TripSummary tripSummary = buildTripSummary(trip, centralDataStore);
    Trip tripData = tripSummary.trip;

    driveInfo.driveId = Long.valueOf(tripData.timestamp).toString();
    driveInfo.startTimeMillis = tripData.timestamp;
    driveInfo.endTimeMillis = tripData.timestampEnd;
    // A trip stopped by the maximum trip time gets an UnexpectedTripDuration warning; other end
    // reasons add no warning.
    if (tripData.tripEndReason.equals("MaxTripTime")) {
      driveInfo.warnings.add(DriveInfo.DriveWarning.UnexpectedTripDuration);
    }
    driveInfo.trackingId = nullIfEmpty(tripData.trackingId);
    driveInfo.sessionId = nullIfEmpty(tripData.sessionId);
    driveInfo.driveType = getDriveType(tripData);
    // Vehicle type is set only for DRIVE trips: Motorcycle travel mode gives MOTORCYCLE, every
    // other driving mode gives CAR, and non-driving or invalid trips get null.
    driveInfo.vehicleType =
        getDriveType(tripData) == GallevoDriveType.DRIVE ?
            tripData.tripTypeV2 == TravelMode.Motorcycle ?
                GallevoVehicleType.MOTORCYCLE : GallevoVehicleType.CAR
            : null;
    // Only the Driver and Passenger travel modes map to a user mode; other modes leave it null.
    driveInfo.userMode =
        tripData.tripTypeV2 == TravelMode.Driver ?
            GallevoUserMode.DRIVER : tripData.tripTypeV2 == TravelMode.Passenger ?
            GallevoUserMode.PASSENGER : null;
    // Only a Mount position is reported as MOUNT; Unknown and every other position value become
    // UNKNOWN.
    driveInfo.phonePosition = tripData.phonePosition == PhonePositionType.Unknown ? PhonePosition.UNKNOWN
        : tripData.phonePosition == PhonePositionType.Mount ? PhonePosition.MOUNT : PhonePosition.UNKNOWN;
    driveInfo.insurancePeriod = toInsurancePeriod(tripData.insurancePeriod);

    if (driveInfo.driveType != GallevoDriveType.INVALID) {
      driveInfo.distanceMeters = tripData.distance;
      driveInfo.averageSpeed = tripData.averageSpeed;
      driveInfo.maxSpeed = tripData.maxSpeed;

      // Waypoints merge the trail points with the start and the end of each production event, so
      // one event adds two waypoints; the list is then sorted with WaypointComparator.
      ArrayList<Waypoint> waypoints = new ArrayList<>();
      for (TripTrail trail : tripSummary.tripTrail) {
        waypoints.add(new Waypoint(new GeoPoint2(trail.latitude, trail.longitude), trail.timestamp));
      }
      for (Event event : tripSummary.events) {
        if (!event.prod) {
          continue;
        }
        waypoints.add(new Waypoint(new GeoPoint2(event.latitudeStart, event.longitudeStart),
            event.timestamp));
        waypoints.add(new Waypoint(new GeoPoint2(event.latitudeEnd, event.longitudeEnd),
            event.timestampEnd));
      }
      Collections.sort(waypoints, new WaypointComparator());
      driveInfo.waypoints = waypoints;

      // Non-production events, and events for which CollisionEventHandler.isFirstAccidentCallback
      // is true, are left out of the public list; event types without a public counterpart are
      // dropped after the switch.
      for (Event event : tripSummary.events) {
        if (!event.prod || CollisionEventHandler.isFirstAccidentCallback(event)) {
          continue;
        }
        // Internal event types are matched by their ordinal.
        GallevoEventType type;
        switch (event.eventType.ordinal()) {
          case 1:
            type = GallevoEventType.AGGRESSIVE_ACCELERATION;
            break;
          case 2:
            type = GallevoEventType.HARD_BRAKE;
            break;
          case 7:
            type = GallevoEventType.PHONE_HANDLING;
            break;
          case 9:
            type = GallevoEventType.SPEEDING;
            break;
          case 12:
            type = GallevoEventType.COLLISION;
            break;
          case 17:
            type = GallevoEventType.PHONE_SCREEN_INTERACTION;
            break;
          case 18:
            type = GallevoEventType.HARD_TURN;
            break;
          case 19:
            type = GallevoEventType.STOP_SIGN_VIOLATION;
            break;
          default:
            type = null;
            break;
        }
        if (type == null) {
          continue;
        }

        GallevoEvent gallevoEvent = new GallevoEvent();
        gallevoEvent.type = type;
        gallevoEvent.startTime = event.timestamp;
        gallevoEvent.endTime = event.timestampEnd;
        gallevoEvent.startLocation = new GeoPoint2(event.latitudeStart, event.longitudeStart);
        gallevoEvent.endLocation = new GeoPoint2(event.latitudeEnd, event.longitudeEnd);

        // Aggressive acceleration (ordinal 1) takes the detector's own severity value and hard
        // brake (ordinal 2) grades its magnitude; every other type is NOT_AVAILABLE.
        GallevoEventSeverity severity;
        int ordinal = event.eventType.ordinal();
        if (ordinal == 1) {
          DetectorEventSeverity detectorSeverity = DetectorEventSeverity.fromValue(event.severity);
          int severityOrdinal = detectorSeverity.ordinal();
          if (severityOrdinal == 0) {
            severity = GallevoEventSeverity.NOT_AVAILABLE;
          } else if (severityOrdinal == 1) {
            severity = GallevoEventSeverity.LOW;
          } else if (severityOrdinal == 2) {
            severity = GallevoEventSeverity.HIGH;
          } else {
            new IllegalStateException("Unknown severity: " + detectorSeverity.name());
            severity = GallevoEventSeverity.NOT_AVAILABLE;
          }
        } else if (ordinal == 2) {
          severity = GallevoEventSeverity.NOT_AVAILABLE;
          try {
            JSONObject data = new JSONObject(event.data);
            // The magnitude is compared by absolute value, so -5.0 and 5.0 both give HIGH, while
            // 4.4 itself gives LOW; a missing magnitude or unparsable data leaves NOT_AVAILABLE.
            severity = data.has("magnitude_mps2")
                ? Math.abs(data.getDouble("magnitude_mps2")) > 4.4
                ? GallevoEventSeverity.HIGH : GallevoEventSeverity.LOW
                : GallevoEventSeverity.NOT_AVAILABLE;
          } catch (JSONException e) {
            Logger.d("PublicAPIUtility", "getSeverity", "Error parsing event.data %s", e.toString());
          }
        } else {
          severity = GallevoEventSeverity.NOT_AVAILABLE;
        }
        gallevoEvent.severity = severity;

        if (type == GallevoEventType.SPEEDING) {
          // Speeds are stored in mph and converted to m/s.
          try {
            JSONObject data = new JSONObject(event.data);
            // Each missing field becomes -1.0; for example, speed_limit_mph 60 gives about 26.82
            // m/s.
            GallevoEvent.SpeedingInfo speedingInfo = gallevoEvent.speedingInfo = new GallevoEvent.SpeedingInfo();
            speedingInfo.speedLimit = data.has("speed_limit_mph")
                ? data.getDouble("speed_limit_mph") * 0.4469444444444444 : -1.0;
            gallevoEvent.speedingInfo.maxUserSpeed = data.has("max_user_speed_mph")
                ? data.getDouble("max_user_speed_mph") * 0.4469444444444444 : -1.0;
            gallevoEvent.speedingInfo.userSpeed = data.has("user_speed_mph")
                ? 0.4469444444444444 * data.getDouble("user_speed_mph") : -1.0;
          } catch (JSONException e) {
            Logger.d("PublicAPIUtility", "getGallevoEvent", "Error parsing speeding event.data %s", e.toString());
          }
        } else if (type == GallevoEventType.HARD_TURN) {
          try {
            // The turn type string is read under the key the native library supplies, converted to
            // a native TurnType and matched by ordinal: 0 is LEFT, 1 is RIGHT, and any other value
            // leaves turnDirection unset.
            int turnOrdinal = TurnType.fromValue(cdetectorlibJNI.CHardTurnEvent_turnTypeFromString(
                new JSONObject(event.data).get(cdetectorlibJNI.CHardTurnEvent_turnTypeKey()).toString()))
                .ordinal();
            if (turnOrdinal == 0) {
              gallevoEvent.turnDirection = GallevoTurnDirection.LEFT;
            } else if (turnOrdinal == 1) {
              gallevoEvent.turnDirection = GallevoTurnDirection.RIGHT;
            }
          } catch (JSONException e) {
            Logger.d("PublicAPIUtility", "getGallevoEvent", "Error parsing hard turn event.data %s", e.toString());
          }
        }
        driveInfo.events.add(gallevoEvent);
      }
      TripInsight tripInsight = tripSummary.tripInsight;
      if (tripInsight != null) {
        // Ratings come from the stored TripInsight and are converted by
        // DetectorDefaults.toPublicRating; without an insight they keep the DriveInfo defaults.
        driveInfo.eventRatings.rapidAccelerationRating = DetectorDefaults.toPublicRating(tripInsight.rapidAccelerationRating);
        driveInfo.eventRatings.hardBrakeRating = DetectorDefaults.toPublicRating(tripInsight.hardBrakeRating);
        driveInfo.eventRatings.hardTurnRating = DetectorDefaults.toPublicRating(tripInsight.hardTurnRating);
        driveInfo.eventRatings.speedingRating = DetectorDefaults.toPublicRating(tripInsight.overSpeedingRating);
        driveInfo.eventRatings.phoneUseRating = DetectorDefaults.toPublicRating(tripInsight.phoneUseRating);
      }
      // The score is scaled to a whole percentage, e.g. 0.874 becomes 87; a missing insight or a
      // negative score gives -1.
      driveInfo.score.value = (tripInsight == null || tripInsight.gallevoScore < 0.0D ? -1 :
          (int) Math.round(tripInsight.gallevoScore * 100.0D));
    }
    // Tags are copied as key and value pairs even for INVALID trips.
    ArrayList<DriveTag> driveTags = new ArrayList<>();
    for (TagInfo tag : tripSummary.tags) {
      driveTags.add(new DriveTag(tag.key, tag.value));
    }
    driveInfo.tags = driveTags;

    return true;
  }

  /**
   * Two configurations match only if both are non-null and share the SDK key, driver id, service
   * level and service mode; the region is not compared.
   */
  public static boolean isSameLocationFix(GallevoConfiguration first, GallevoConfiguration second) {
    return first != null && second != null
        && first.getSdkKey().equals(second.getSdkKey()) && first.getDriverId().equals(second.getDriverId())
        && second.getServiceConfig().getServiceLevel().equals(first.getServiceConfig().getServiceLevel())
        && second.getServiceConfig().getMode() == first.getServiceConfig().getMode();
  }

  /**
   * Invalid trips are INVALID regardless of mode. Bicycle, Transit and HighSpeedVehicle are
   * NON_DRIVING. Every other mode, including Motorcycle, Passenger and a null mode, counts as
   * DRIVE.
   */
  public static GallevoDriveType getDriveType(Trip trip) {
    if (!trip.isValid) {
      return GallevoDriveType.INVALID;
    } else if (trip.tripTypeV2 == TravelMode.Bicycle
        || trip.tripTypeV2 == TravelMode.Transit
        || trip.tripTypeV2 == TravelMode.HighSpeedVehicle) {
      return GallevoDriveType.NON_DRIVING;
    } else {
      return GallevoDriveType.DRIVE;
    }
  }

  /**
   * Both bounds are inclusive, so speeds from about 2.235 up to 100.0 m/s pass, while 100.01
   * fails.
   */
  public static boolean isValidSpeed(GPS gps) {
    // Lower bound is 5 mph in m/s.
    return gps.estimatedSpeed <= 100.0 &&
        gps.estimatedSpeed >= 2.2351999282836914;
  }

  /**
   * No filtering happens here: the raw position is reused as the smoothed position and the raw
   * speed as the estimated speed, so a Location can stand where filtered data is expected.
   */
  public static GPS toSmoothedGps(Location location) {
    GPS gps = toGps(location);
    return new GPS.Builder(gps)
        .setSmoothedLatitude(gps.latitude)
        .setSmoothedLongitude(gps.longitude)
        .setEstimatedSpeed(gps.rawSpeed)
        .build();
  }

  public static GPS toGps(Location location) {
    // The fix time comes from elapsed realtime rather than Location.getTime: nanoseconds are
    // divided down to milliseconds (5,000,000,000 ns gives 5000 ms), and Clock.toWallClock turns
    // that into wall-clock time.
    long phoneTimeGpsTimestamp = Clock.toWallClock(location.getElapsedRealtimeNanos() / 1000000L);
    GPS.Builder builder = new GPS.Builder()
        .setTimestamp(phoneTimeGpsTimestamp)
        .setAltitude((int) location.getAltitude())
        .setLatitude(location.getLatitude())
        .setLongitude(location.getLongitude());

    // Bearing, accuracy and speed are set only when the Location reports them; otherwise the
    // builder keeps its defaults. Bearing and accuracy are truncated to whole numbers, so 12.9
    // becomes 12.
    if (location.hasBearing()) {
        builder.setCourse((int) location.getBearing());
    }

    if (location.hasAccuracy()) {
      builder.setHorizontalAccuracy((int) location.getAccuracy());
    }

    if (location.hasSpeed()) {
      builder.setRawSpeed(location.getSpeed());
    }

    return builder.build();
  }

  /**
   * Copies every raw field of the wrapped GPS, and takes the estimated speed and smoothed
   * coordinates from the estimate itself rather than from the inner GPS.
   */
  public static GPS toGps(EstimatedGps estimatedGps) {
    GPS gps = estimatedGps.gps;
    return new GPS.Builder()
        .setTimestamp(gps.timestamp)
        .setReceivedAtTimestamp(gps.receivedAtTimestamp)
        .setAltitude(gps.altitude)
        .setLatitude(gps.latitude)
        .setLongitude(gps.longitude)
        .setCourse(gps.course)
        .setHorizontalAccuracy(gps.horizontalAccuracy)
        .setRawSpeed(gps.rawSpeed)
        .setEstimatedSpeed(estimatedGps.estimatedSpeed)
        .setSmoothedLatitude(estimatedGps.smoothedLatitude)
        .setSmoothedLongitude(estimatedGps.smoothedLongitude)
        .build();

  }

  /**
   * Moves a file from the app's files directory into the SDK directory by reading it as UTF-8
   * text, writing that text back and then deleting the original; a missing source file makes the
   * call a no-op.
   */
  public static void moveFileToSdkPath(Context context, String fileName) {
    File currentFile = context.getFileStreamPath(fileName);
    if (currentFile == null || !currentFile.exists()) {
      return;
    }

    File newFile = new File(getSdkDir(context), fileName);

    try (FileInputStream stream = new FileInputStream(currentFile)) {
      writeFile(newFile, readInputStreamAsString(stream).getBytes(StandardCharsets.UTF_8), false);
      if (!currentFile.delete()) {
        new RuntimeException("Unable to delete current file");
      }
    } catch (IOException e) {
      new RuntimeException("Cannot read current file");
    }
  }

  /**
   * Reads the entire stream as UTF-8 text and closes it; closeFinally attaches any close failure
   * to the read exception as suppressed instead of hiding it.
   */
  public static final String readInputStreamAsString(InputStream $this$readInputStreamAsString) throws IOException {
    Throwable cause = null;
    try {
      return TextStreamsKt.readText(new InputStreamReader($this$readInputStreamAsString, Charsets.UTF_8));
    } catch (Throwable e) {
      cause = e;
      throw e;
    } finally {
      CloseableKt.closeFinally($this$readInputStreamAsString, cause);
    }
  }

  /**
   * Returns null when the file under the SDK directory is missing, cannot be read or is not a JSON
   * object; the missing-file case is the only one not logged.
   */
  public static JSONObject readJsonFromFile(Context context, String fileName) {
    String contents;
    try (FileInputStream stream = new FileInputStream(new File(getSdkDir(context), fileName))) {
      contents = readInputStreamAsString(stream);
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      Logger.d("SdkMetricUtil", "readFromFile", "Exception occurred when reading the file: " + e.getMessage());
      return null;
    }

    try {
      return new JSONObject(contents);
    } catch (JSONException e) {
      Logger.d("SdkMetricUtil", "readFromFile", "Couldn't create JSON object: " + e.getMessage());
      return null;
    }
  }

  /**
   * The directory is not created here; writeSdkFile creates it before writing.
   */
  public static final File getSdkDir(Context $this$getSdkPath) {
    return new File($this$getSdkPath.getFilesDir(), "com.gallevo.sdk");
  }

  /**
   * The file is replaced rather than appended to, because writeFile gets append set to false.
   */
  public static void writeSdkFile(Context context, String fileName, byte[] fileContent) throws IOException {
    File sdkDir = getSdkDir(context);
    if (!sdkDir.exists()) {
      sdkDir.mkdirs();
    }

    writeFile(new File(sdkDir, fileName), fileContent, false);
  }

  /**
   * With append false the file is truncated and overwritten; with true the content is added at the
   * end. sneakyThrow rethrows the original Throwable unchanged rather than wrapped, so callers see
   * the same exception type.
   */
  public static final void writeFile(File $this$writeFile, byte[] content, boolean append) throws IOException {
    // I/O errors propagate to the caller.
    try {
      FileOutputStream stream = new FileOutputStream($this$writeFile, append);
      Throwable cause = null;
      try {
        stream.write(content);
        stream.flush();
      } catch (Throwable e) {
        cause = e;
        throw e;
      } finally {
        CloseableKt.closeFinally(stream, cause);
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Hands the callback a BufferedWriter over the target, then flushes and closes it; closing the
   * BufferedWriter also closes the wrapped writer, so the caller must not use it afterwards.
   */
  public static final void writeToWriter(Writer $this$writeFile, StreamWriter writerCallback)
      throws IOException {
    BufferedWriter writer = new BufferedWriter($this$writeFile);
    Throwable cause = null;

    try {
      writerCallback.write(writer);
      writer.flush();
    } catch (Throwable e) {
      cause = e;
      throw e;
    } finally {
      CloseableKt.closeFinally(writer, cause);
    }
  }

  /**
   * Sums file lengths recursively. A missing path throws IllegalArgumentException, including a
   * child that disappears during the walk. A directory whose listing fails counts as 0, and a
   * plain file returns its length.
   */
  public static final long getDirectorySize(File file) {
    if (!file.exists()) {
      throw new IllegalArgumentException(file + " does not exist");
    } else if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files == null) {
        return 0L;
      } else {
        long size = 0L;
        for (File child : files) {
          size += getDirectorySize(child);
          // Overflow is reported as the largest size.
          if (size < 0L) {
            return Long.MAX_VALUE;
          }
        }

        return size;
      }
    } else {
      return file.length();
    }
  }

  /**
   * Deletes children first, because File.delete removes only empty directories. The result
   * reflects only the top-level delete, so a child that could not be removed shows up as false for
   * its parent.
   */
  public static boolean deleteRecursively(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }

    return file.delete();
  }

  /**
   * Deletes only regular files directly inside the directory whose names start with the prefix,
   * compared case-sensitively; subdirectories are left alone. A null or empty prefix, or a path
   * that is not a directory, does nothing, so an empty prefix never matches every file.
   */
  public static final void deleteFilesWithPrefix(File $this$deleteFileWithPrefix, String prefix) {
    if (prefix != null && prefix.length() != 0 && $this$deleteFileWithPrefix.isDirectory()) {
      File[] files = $this$deleteFileWithPrefix.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isFile()) {
            String name = file.getName();
            if (StringsKt.startsWith(name, prefix, false)
                && !file.delete()) {
              Logger.d("FileIOUtil", "deleteFileWithPrefix", "Deletion failed for file: " + file.getName());
            }
          }
        }
      }
    }

  }

  /**
   * Reads the stream to its end into a byte array and closes it, handling close failures the same
   * way as readInputStreamAsString.
   */
  public static final byte[] readInputStreamAsByteArray(InputStream $this$readInputStreamAsByteArray)
      throws IOException {
    Throwable cause = null;

    try {
      return ByteStreamsKt.readBytes($this$readInputStreamAsByteArray);
    } catch (Throwable e) {
      cause = e;
      throw e;
    } finally {
      CloseableKt.closeFinally($this$readInputStreamAsByteArray, cause);
    }
  }

  /**
   * Great-circle distance in meters between two coordinates, using the haversine formula.
   */
  public static double haversineDistance(
      double lat1, double lon1,
      double lat2, double lon2
  ) {
    // R is the mean Earth radius in meters; as a check, one degree of latitude along a meridian
    // gives about 111,195 m.
    final int R = 6371000;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLong = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.sin(dLong / 2) * Math.sin(dLong / 2) * Math.cos(
            Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
    // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians and stays stable for
    // both very small and nearly antipodal distances.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    double d = R * c;
    return d; // returns the distance in meters
  }

  /**
   * Sums the great-circle legs between consecutive points of the trail, including the edge GPS
   * fixes; with fewer than two points the distance is 0.
   */
  public static double computeTripDistance(DataStore dataStore, Trip trip) {
    double distance = 0;
    List<TripTrail> tripTrail = getTripTrailWithEdges(dataStore, trip.timestamp, trip.timestampEnd);
    for (int i = 1 ; i < tripTrail.size(); i++) {
      distance +=
          haversineDistance(tripTrail.get(i - 1).latitude, tripTrail.get(i - 1).longitude,
              tripTrail.get(i).latitude, tripTrail.get(i).longitude);
    }
    return distance;
  }

  /**
   * Extends the stored trail with one GPS fix on each side. Without trail points, both edges come
   * from one query over the whole window, so the same fix can be both first and last. The left
   * edge is the first fix in its list with accuracy 30 or better, and the right edge is the last
   * such fix. Fixes worse than 30 are skipped, and a side with none adds nothing.
   */
  public static List<TripTrail> getTripTrailWithEdges(DataStore dataStore, long startTimestamp, long endTimestamp) {
    List<TripTrail> tripTrail = dataStore.getDataPoints(TripTrail.class, startTimestamp, endTimestamp, -1);
    List<GPS> edgeLeftGps, edgeRightGps;

    if (tripTrail.isEmpty()) {
      edgeLeftGps = dataStore.queryGps(startTimestamp, endTimestamp, -1, 65);
      edgeRightGps = edgeLeftGps;
    } else {
      // With a trail present, the edge queries stop one millisecond before the first trail point
      // and start one after the last, so edge fixes always lie outside the trail's time span.
      edgeLeftGps = dataStore.queryGps(startTimestamp, tripTrail.get(0).timestamp - 1, -1, 65);
      edgeRightGps = dataStore.queryGps(tripTrail.get(tripTrail.size() - 1).timestamp + 1, endTimestamp, -1, 65);
    }

    GPS gpsLeft = null, gpsRight = null;
    for (int i = 0; i < edgeLeftGps.size(); ++i) {
      if (edgeLeftGps.get(i).horizontalAccuracy <= 30) {
        gpsLeft = edgeLeftGps.get(i);
        break;
      }
    }

    for (int i = edgeRightGps.size() - 1; i >= 0; --i) {
      if (edgeRightGps.get(i).horizontalAccuracy <= 30) {
        gpsRight = edgeRightGps.get(i);
        break;
      }
    }

    if (gpsLeft != null) {
      tripTrail.add(0, TripTrail.getTripTrailPoint(gpsLeft));
    }

    if (gpsRight != null) {
      tripTrail.add(TripTrail.getTripTrailPoint(gpsRight));
    }

    return tripTrail;
  }

  /**
   * Collects everything uploaded for a trip and trims it to the byte budget noted below, in a
   * fixed order: events first, then trail points from the remaining bytes, then speed-limit data
   * only if it still fits. isTrimmed is set whenever something is dropped for size. TripInsight
   * and speed-limit data are looked up at the trip start timestamp only.
   */
  public static TripSummary buildTripSummary(Trip trip, DataStore dataStore) {
    TripSummary tripSummary = new TripSummary();
    tripSummary.timestamp = trip.timestamp;
    tripSummary.trip = trip;
    tripSummary.tripSummaryVersion = trip.version;

    // Events are read up to the later of the trip end and the trip end decision time, so near
    // accidents after the end can be kept by the filter below.
    tripSummary.events = dataStore.getEvents(
        trip.timestamp, Math.max(trip.timestampEnd, trip.tripEndDecisionTimestamp), -1, false);

    // Get trip trail points with edges.
    tripSummary.tripTrail = getTripTrailWithEdges(dataStore, trip.timestamp, trip.timestampEnd);

    List<TripInsight> tripInsightList =
        dataStore.getDataPoints(TripInsight.class, trip.timestamp, trip.timestamp, 1);
    tripSummary.tripInsight = tripInsightList.isEmpty() ? null : tripInsightList.get(0);

    List<SpeedLimitDataPoint> speedLimitDataPoints =
        dataStore.getDataPoints(SpeedLimitDataPoint.class, trip.timestamp, trip.timestamp, 1);
    tripSummary.speedLimitData = speedLimitDataPoints.isEmpty() ? null : speedLimitDataPoints.get(0).speedLimitData;

    List<DetectorInfo> detectorInfoList =
        dataStore.getDataPoints(DetectorInfo.class, trip.timestamp, trip.timestampEnd, -1);
    // The HashSet removes duplicate DetectorInfo entries as defined by their equals; its iteration
    // order decides the order of the prod and non-prod lists.
    Set<DetectorInfo> detectorInfoSet = new HashSet<>(detectorInfoList);
    ArrayList<DetectorInfo> prodDetectors = new ArrayList<>();
    ArrayList<DetectorInfo> nonProdDetectors = new ArrayList<>();
    for (DetectorInfo detectorInfo : detectorInfoSet) {
      if (detectorInfo.isProd) {
        prodDetectors.add(detectorInfo);
      } else {
        nonProdDetectors.add(detectorInfo);
      }
    }

    tripSummary.prodDetectors = prodDetectors;
    tripSummary.nonProdDetectors = nonProdDetectors;
    // The summary is limited to 196608 bytes (192 KiB).
    int trimmedEventBytes = 0, trimmedTrailSectionBytes = 0;
    if (tripSummary.events != null) {
      ArrayList<Event> trimmed = new ArrayList<>();
      for (int i = 0; i < tripSummary.events.size(); ++i) {
        Event event = tripSummary.events.get(i);
        // An event is kept if it is among the first getMaxNumEventsToUpload events or is an
        // accident, and if it starts by the trip end or is a near accident. Accidents are sized
        // with their own accident upload size.
        if ((i < tripSummary.getMaxNumEventsToUpload() || event.eventType == EventType.Accident)
            && (event.timestamp <= trip.timestampEnd || event.eventType == EventType.NearAccident)) {
          int eventBytes = event.eventType == EventType.Accident
                    ? event.uploadSizeBytesForAccident()
                    : event.uploadSizeBytes();
          // The loop stops at the first event that would exceed the budget, so later events are
          // dropped even if they are smaller; e.g. with 190,000 bytes used, a 10,000-byte event
          // ends the loop.
          if (trimmedEventBytes + eventBytes > 196608) {
            tripSummary.isTrimmed = true;
            break;
          }

          trimmedEventBytes += eventBytes;
          trimmed.add(event);
        }
      }

      tripSummary.events = trimmed;
    }

    if (tripSummary.tripTrail != null && !tripSummary.tripTrail.isEmpty()) {
      ArrayList<TripTrail> trimmed = new ArrayList<>();
      int remainingBytes = 196608 - trimmedEventBytes;
      // All trail points are sized like the first one; e.g. 20,000 bytes left at 100 bytes per
      // point allow 200 points, further capped by getMaxNumTripTrailsToUpload.
      int trailPoints = remainingBytes / tripSummary.tripTrail.get(0).uploadSizeBytes();
      // skip trip trail if there is no room
      if (trailPoints > 0) {
        trailPoints = Math.min(trailPoints, tripSummary.getMaxNumTripTrailsToUpload());
        // Points are thinned evenly: with 10 points and room for 7, toSkip is 3 and skipStep is 10
        // / 4 = 2, so indexes 1, 3 and 5 are skipped. The first and last points are always kept,
        // and skipping stops once toSkip points are gone.
        int skipStep = 0;
        int toSkip = tripSummary.tripTrail.size() - trailPoints;
        if (toSkip > 0) {
          skipStep = tripSummary.tripTrail.size() / (toSkip + 1);
        }
        int skipped = 0;
        for (int i = 0; i < tripSummary.tripTrail.size(); i++) {
          TripTrail trailPoint = tripSummary.tripTrail.get(i);
          if (i == 0 || i == tripSummary.tripTrail.size() - 1 ||
              skipped >= toSkip || skipStep == 0 || (i + 1) % skipStep != 0) {
            trimmedTrailSectionBytes += trailPoint.uploadSizeBytes();
            trimmed.add(trailPoint);
          } else {
            skipped++;
          }
        }

        if (skipped > 0) {
          tripSummary.isTrimmed = true;
        }
      }
      // When trailPoints is 0 or less the loop never runs, and the trail becomes empty.
      tripSummary.tripTrail = trimmed;
    }

    // filter out speed limit if doesn't fit
    if (tripSummary.speedLimitData != null &&
        tripSummary.speedLimitData.length >= (196608
            - trimmedEventBytes - trimmedTrailSectionBytes)) {
      tripSummary.isTrimmed = true;
      tripSummary.speedLimitData = null;
    }

    // Tags are read at the trip start timestamp and are not counted against the byte budget.
    tripSummary.tags = dataStore.getDataPoints(TagInfo.class, trip.timestamp, trip.timestamp, -1);

    return tripSummary;
  }

  /**
   * A mountFraction of 0.8 or more gives Mount; e.g. 0.8 gives Mount and 0.79 gives Unknown.
   */
  public static PhonePositionType getMountPosition(Trip trip) {
    return (trip.mountFraction >= 0.8) ? PhonePositionType.Mount : PhonePositionType.Unknown;
  }

  /**
   * Stores one debug record per feature name, with the feature name as subType and its value
   * parsed as a JSON object; a value that does not parse is logged and skipped without stopping
   * the others.
   */
  public static void saveTripFeaturesToDebugData(
      CTripFeatures tripFeatures, GallevoPreferences mPrefs, Trip trip, Context mContext) {
    CStringList features = tripFeatures.getFeatureNames();
    for (int i = 0; i < features.size(); i++) {
      String key = features.get(i);
      saveToDebugData(mPrefs, trip.timestamp, trip.timestampEnd, "TripFeatures",
          key, tripFeatures.getFeature(key), mContext);
    }
  }

  /**
   * The record pairs a base object from DebugDataManager, extended with the trip start, end and
   * subType, with the parsed payload; both go to the SDK instance's debug data manager under the
   * given data source.
   */
  private static void saveToDebugData(GallevoPreferences mPrefs, long tripTimestamp, long tripTimestampEnd,
                              String dataSource, String tag, String data, Context mContext) {
    try {
      JSONObject baseObj = DebugDataManager.createBaseJson(mPrefs, tripTimestamp, tripTimestampEnd);
      baseObj.put("tripTimestamp", tripTimestamp);
      baseObj.put("tripTimestampEnd", tripTimestampEnd);
      baseObj.put("subType", tag);
      JSONObject finalObj = new JSONObject(data);

      GallevoImpl.getInstance(mContext).getDebugDataManager().saveRecord(dataSource, baseObj, finalObj);
    } catch (JSONException ex) {
      Logger.d("TripUtil", "saveToDebugData", "JsonException in " + dataSource + " debug data: " + ex.getMessage());
    }
  }

  /**
   * Groups connections by device id. A known device gets another entry appended to its
   * connectionTimeline, while a new device starts a timeline and records its classes. Classes
   * passed for an already known device are ignored, so the first connection's classes win.
   */
  private static void putBluetoothConnection(
      JSONObject deviceJson, String deviceId, long connectedTime, long disconnectedTime, int majorClass, int minorClass)
      throws JSONException {
    JSONObject bluetoothDevice;
    if (deviceJson.has(deviceId)) {
      bluetoothDevice = deviceJson.getJSONObject(deviceId);
      JSONArray connectionTimeline = bluetoothDevice.getJSONArray("connectionTimeline");
      JSONObject deviceConnection = new JSONObject();
      deviceConnection.put("connectionTimestamp", connectedTime);
      deviceConnection.put("disconnectionTimestamp", disconnectedTime);
      connectionTimeline.put(deviceConnection);
      bluetoothDevice.put("connectionTimeline", connectionTimeline);
    } else {
      bluetoothDevice = new JSONObject();
      JSONArray connectionTimeline = new JSONArray();
      JSONObject deviceConnection = new JSONObject();
      deviceConnection.put("connectionTimestamp", connectedTime);
      deviceConnection.put("disconnectionTimestamp", disconnectedTime);
      connectionTimeline.put(deviceConnection);

      bluetoothDevice.put("connectionTimeline", connectionTimeline);
      bluetoothDevice.put("minorClass", minorClass);
      bluetoothDevice.put("majorClass", majorClass);
    }
    deviceJson.put(deviceId, bluetoothDevice);
  }

  /**
   * Saves the trip end decision time and start reason value as an AdditionalInfo record under the
   * TripFeatures source; if building the JSON fails, nothing is saved.
   */
  public static void saveAdditionalInfoToDebugData(
      GallevoPreferences mPrefs, Trip trip, Context mContext) {
    JSONObject additionalInfo = new JSONObject();
    try {
      additionalInfo.put("tripEndDecisionTimestamp", trip.tripEndDecisionTimestamp);
      additionalInfo.put("tripStartReason", trip.tripStartReason.value);
    } catch (JSONException ex) {
      Logger.d("TripUtil", "saveAdditionalInfoToDebugData", "JsonException in AdditionalInfo debug data: " + ex.getMessage());
      return;
    }
    saveToDebugData(mPrefs, trip.timestamp, trip.timestampEnd, "TripFeatures",
            "AdditionalInfo", additionalInfo.toString(), mContext);
  }

  /**
   * Sets the debug timestamp to the current time when the trip has a production accident not from
   * the mock_collision detector, or, failing that, a near accident that
   * DetectorDefaults.isValidNearAccident accepts. The trip is written back to the store in both
   * cases.
   */
  public static void setDebugTimestampOnAccident(GallevoPreferences mPrefs, DataStore dataStore, Trip trip) {
    boolean hasAccident = false;
    for (Event event : dataStore.getEventsOfType(trip.timestamp, trip.timestampEnd, EventType.Accident, -1)) {
      if (event.prod && !event.eventDetectorId.equals("mock_collision")) {
        hasAccident = true;
        break;
      }
    }
    if (!hasAccident) {
      for (Event event : dataStore.getEventsOfType(trip.timestamp, trip.timestampEnd, EventType.NearAccident, -1)) {
        if (DetectorDefaults.isValidNearAccident(event)) {
          hasAccident = true;
          break;
        }
      }
    }
    if (hasAccident) {
      long debugTimestamp = Clock.now();
      Logger.d("TripUtil", "setDebugTimestampOnAccident", "Set debug timestamp on accident : %d", debugTimestamp);
      mPrefs.setDebugTimestamp(Long.valueOf(debugTimestamp));
    }
    dataStore.updateTrip(trip);
  }

  /**
   * Looks for the vehicle id tag among the tags stored at the trip start timestamp; the first
   * match wins, and the empty string means none.
   */
  public static String getVehicleId(DataStore dataStore, Trip trip) {
    List<TagInfo> tags = dataStore.getDataPoints(TagInfo.class, trip.timestamp, trip.timestamp, -1);
    for (TagInfo tag : tags) {
      if (tag.key.equals("com.gallevo.sdk.vehicleId")) {
        return tag.value;
      }
    }
    return "";
  }

  /**
   * Skips trips without a vehicle id tag; otherwise saves it as VehicleTagInfo under the
   * BluetoothData source.
   */
  public static void saveTagInfoToDebugData(Context mContext, GallevoPreferences mPrefs, DataStore dataStore,
                                            Trip trip) {
    String vehicleId = getVehicleId(dataStore, trip);
    if (vehicleId.isEmpty()) {
      return;
    }
    JSONObject tagInfo = new JSONObject();
    try {
      tagInfo.put("vehicleId", vehicleId);
    } catch (JSONException e) {
      Logger.e("TripUtil", "saveTagInfoToDebugData", e, "JsonException in TagInfo debug data");
    }
    saveToDebugData(mPrefs, trip.timestamp, trip.timestampEnd, "BluetoothData",
        "VehicleTagInfo", tagInfo.toString(), mContext);
  }

  /**
   * Scores a trip once: an existing TripInsight at the trip start timestamp ends the call, so
   * repeated calls do not rescore. It picks the enabled production detectors and groups the trip's
   * events by detector id. These go, with the trip totals, to the native CTripScorer, and the
   * resulting scores and ratings are stored as a TripInsight keyed by the trip start.
   */
  @SuppressWarnings("ConstantConditions")
  public static void scoreTrip(Context context, Trip trip, DataStore dataStore) {
    List<TripInsight> tripInsights =
        dataStore.getDataPoints(TripInsight.class, trip.timestamp, trip.timestamp, 1);
    if (!tripInsights.isEmpty()) {
      return;
    }
    // The trailing true flag is passed through to getEvents; events come from the trip window
    // only, not the extended window that buildTripSummary uses.
    List<Event> events = dataStore.getEvents(trip.timestamp, trip.timestampEnd, -1, true);

    GallevoPreferences preferences = GallevoPreferences.getInstance(context.getApplicationContext());

    // Detectors come from the SDK config in preferences, through DetectorSelector.
    List<EnabledEventDetector> enabledEventDetectorList =
        DetectorSelector.selectDetectors(context, preferences.getSdkConfig());
    List<String> detectorIds = new ArrayList<>();
    for (EnabledEventDetector enabledEventDetector : enabledEventDetectorList) {
      // Internal event types are matched by their ordinal.
      GallevoEventType eventType;
      switch (enabledEventDetector.eventType.ordinal()) {
        case 1:
          eventType = GallevoEventType.AGGRESSIVE_ACCELERATION;
          break;
        case 2:
          eventType = GallevoEventType.HARD_BRAKE;
          break;
        case 7:
          eventType = GallevoEventType.PHONE_HANDLING;
          break;
        case 9:
          eventType = GallevoEventType.SPEEDING;
          break;
        case 12:
          eventType = GallevoEventType.COLLISION;
          break;
        case 17:
          eventType = GallevoEventType.PHONE_SCREEN_INTERACTION;
          break;
        case 18:
          eventType = GallevoEventType.HARD_TURN;
          break;
        case 19:
          eventType = GallevoEventType.STOP_SIGN_VIOLATION;
          break;
        default:
          eventType = null;
          break;
      }
      // A detector counts only when its type maps to a public type that is switched on in the
      // event states and its production flag is TRUE. Hard turns also need both turn counts to be
      // non-negative.
      boolean isDetectorEnabled =
        eventType != null && EventActionMapper.getEventDetectionStates(context).get(eventType);
      if (eventType == GallevoEventType.HARD_TURN) {
        isDetectorEnabled = isDetectorEnabled
            && trip.numLeftTurns >= 0 && trip.numRightTurns >= 0;
      }
      // Boolean.TRUE.equals accepts only a true production flag, so a null one counts as false.
      if (isDetectorEnabled && Boolean.TRUE.equals(enabledEventDetector.isProd)) {
        detectorIds.add(enabledEventDetector.eventDetectorId);
      }
    }

    // Each detector in detectorIds gets an entry, even one with no matching events; events for
    // which isFirstAccidentCallback is true are left out.
    CEventDataList eventDataList = new CEventDataList();
    for (String detectorId : detectorIds) {
      CEventData eventData = new CEventData();
      eventData.setDetectorId(detectorId);
      CEventList eventList = new CEventList();
      for (Event event : events) {
        if (detectorId.equals(event.eventDetectorId) &&
            !CollisionEventHandler.isFirstAccidentCallback(event)) {
          com.gallevo.sdk.cpp.NativeEvent cppEvent = new com.gallevo.sdk.cpp.NativeEvent(event);
          eventList.add(cppEvent);
        }
      }
      eventData.setEvents(eventList);
      eventDataList.add(eventData);
      Logger.d("GallevoScorer", "calculateTripScore",
          "Added " + eventData.getEvents().size() + " events for detector_id: " + eventData.getDetectorId()
              + " to eventDataList.");
    }

    CTripInfo tripInfo = new CTripInfo();
    tripInfo.setCountryCode(trip.countryCode);
    tripInfo.setDistance(trip.distance);
    tripInfo.setNonIdleTimeMillis(trip.nonIdleTimeMillis);
    // The turn counts are narrowed to short for the native API. The vehicle type is MOTORCYCLE
    // only when its ordinal is 2, and a null type counts as CAR.
    tripInfo.setNumLeftTurns((short) trip.numLeftTurns);
    tripInfo.setNumRightTurns((short) trip.numRightTurns);
    tripInfo.setVehicleType(
        trip.vehicleType == null || trip.vehicleType.ordinal() != 2 ?
        com.gallevo.sdk.cdetectorlib.DetectorVehicleType.CAR : com.gallevo.sdk.cdetectorlib.DetectorVehicleType.MOTORCYCLE);

    CTripScorer.Config config1 = new CTripScorer.Config();
    // The native scorer logs at INFO level through JLoggerSink.
    config1.setLoggerConfig(new CLoggerConfig(LogLevel.LOGLEVEL_INFO, JLoggerSink.instance));

    CTripScorer scorer = new CTripScorer(config1);
    CTripScore tripScore = scorer.score(tripInfo, eventDataList);

    TripInsight tripInsight = new TripInsight(
        tripScore.getRapidAccelerationScore(),
        DetectorDefaults.toRating(tripScore.getRapidAccelerationRating()),
        tripScore.getHardBrakeScore(),
        DetectorDefaults.toRating(tripScore.getHardBrakeRating()),
        tripScore.getHardTurnScore(),
        DetectorDefaults.toRating(tripScore.getHardTurnRating()),
        tripScore.getPhoneUseScore(),
        DetectorDefaults.toRating(tripScore.getPhoneUseRating()),
        tripScore.getOverSpeedingScore(),
        DetectorDefaults.toRating(tripScore.getOverSpeedingRating()),
        tripScore.getGallevoScore(),
        trip.timestamp);

    Logger.d("GallevoScorer", "calculateTripScore", "Created %s", tripInsight.toString());
    // Saving the insight also marks the store dirty.
    dataStore.saveTripInsight(tripInsight);
    dataStore.markDirty(true);
  }

  /**
   * Empty duration objects are not saved.
   */
  public static void saveBluetoothActiveDurations(Context mContext, GallevoPreferences mPrefs, Trip trip,
                                                  JSONObject activeDurations) {
    if (activeDurations.length() != 0) {
      saveToDebugData(mPrefs, trip.timestamp, trip.timestampEnd, "BluetoothData",
          "BluetoothActiveDurationsInfo", activeDurations.toString(), mContext);
    }
  }

  /**
   * Builds a JSON object keyed by device id from the stored connections in the trip window, then
   * adds one open connection per device still listed as active, with its disconnection set to -1.
   * A JSON failure stops the walk, but whatever was built so far is returned.
   */
  public static JSONObject buildBluetoothDebugInfo(Context context, GallevoPreferences mPrefs, DataStore dataStore,
                                                   Trip trip) {
    List<GallevoBluetoothDevice> btConnections = dataStore
        .getDataPoints(GallevoBluetoothDevice.class, trip.timestamp, trip.timestampEnd, -1);
    JSONObject bluetoothDevices = new JSONObject();
    try {
      for (GallevoBluetoothDevice bluetoothDevice : btConnections) {
        putBluetoothConnection(
            bluetoothDevices, bluetoothDevice.deviceId, bluetoothDevice.connectionTimestamp,
            bluetoothDevice.disconnectionTimestamp, bluetoothDevice.majorClass,
            bluetoothDevice.minorClass);
      }

      // Devices that are still connected have no disconnection timestamp yet.
      JSONObject activeDevices = mPrefs.getActiveBluetoothDevices();
      for (Iterator<String> it = activeDevices.keys(); it.hasNext(); ) {
        String deviceId = it.next();
        long connectionTimestamp = activeDevices.getLong(deviceId);
        int deviceClass = -1,
            majorDeviceClass = -1,
            disconnectedTimestamp = -1;

        // Class details for active devices are looked up only with the BLUETOOTH permission;
        // otherwise both stay -1. getDeviceClass is passed as the minor class and
        // getMajorDeviceClass as the major class.
        if (DeviceUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
          BluetoothDevice device = BluetoothDeviceRecorder.findDeviceByDeviceId(mPrefs, deviceId);
          if (device != null && device.getBluetoothClass() != null) {
            deviceClass = device.getBluetoothClass().getDeviceClass();
            majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
          }
        }
        putBluetoothConnection(
            bluetoothDevices, deviceId, connectionTimestamp, disconnectedTimestamp,
            majorDeviceClass, deviceClass);
      }
    } catch (JSONException e) {
      Logger.e("TripUtil", "populateBluetoothActiveDurationsInfo", e, "JsonException in BluetoothDeviceInfo debug data");
    }

    return bluetoothDevices;
  }

  /**
   * Turns trail points flagged for speed limits into query points. High-frequency GPS fixes with
   * accuracy 65 or better are run through LocationFilter to get smoothed positions and estimated
   * speeds. Each pair of consecutive flagged points is then matched to those fixes by exact
   * timestamp, and the fix halfway between them supplies the speed and position.
   */
  public static List<SpeedLimitQueryPoint> getSpeedLimitQueryPoints(
      DataStore dataStore, long startTimestamp, long endTimestamp, List<TripTrail> tripTrail) {
    List<TripTrail> speedLimitPoints = new ArrayList<>();
    for (TripTrail trail : tripTrail) {
      if (trail.isSpeedLimitPoint) {
        speedLimitPoints.add(trail);
      }
    }

    List<HighFreqGps> highFreqGpsList = dataStore.getDataPoints(HighFreqGps.class, startTimestamp, endTimestamp, -1);
    List<HighFreqGps> accurateGps = new ArrayList<>();
    for (HighFreqGps gps : highFreqGpsList) {
      if (gps.horizontalAccuracy <= 65) {
        accurateGps.add(gps);
      }
    }

    List<DataPoint> smoothedGps;
    if (accurateGps.isEmpty()) {
      Logger.d("GPSUtility", "getHighFreqGPSWithEstimatedSpeed", "No GPS points for estimated speed calculation");
      smoothedGps = Collections.emptyList();
    } else {
      ArrayList<EstimatedGps> estimatedGpsList = new ArrayList<>();
      LocationFilter estimator = new LocationFilter(new ListAddingListener(estimatedGpsList));
      // estimate runs once with the last fix after every fix has been processed; a resulting point
      // with that same timestamp is added only if an equal point is not already in the list.
      HighFreqGps lastGps = accurateGps.get(accurateGps.size() - 1);
      for (HighFreqGps gps : accurateGps) {
        estimator.process(gps);
      }
      estimator.estimate(lastGps);
      List<DataPoint> points = new ArrayList<>();
      for (int i = 0; i < estimatedGpsList.size(); i++) {
        EstimatedGps estimatedGps = estimatedGpsList.get(i);
        GPS gps = new GPS.Builder(estimatedGps.gps)
            .setEstimatedSpeed(estimatedGps.estimatedSpeed)
            .setSmoothedLatitude(estimatedGps.smoothedLatitude)
            .setSmoothedLongitude(estimatedGps.smoothedLongitude)
            .build();
        DataPoint point = new HighFreqGps.Builder(gps).build();
        if (lastGps.timestamp != point.timestamp || !points.contains(point)) {
          points.add(point);
        }
      }
      smoothedGps = points;
    }

    // Collections.binarySearch needs these timestamps in ascending order, so the estimator output
    // must keep time order.
    List<Long> timestamps = new ArrayList<>();
    for (int i = 0; i < smoothedGps.size(); i++) {
      timestamps.add(Long.valueOf(((HighFreqGps) smoothedGps.get(i)).timestamp));
    }

    List<SpeedLimitQueryPoint> queryPoints = new ArrayList<>();
    int unmatchedPoints = 0;
    for (int i = 1; i < speedLimitPoints.size(); i++) {
      TripTrail previous = speedLimitPoints.get(i - 1);
      TripTrail current = speedLimitPoints.get(i);
      int previousIndex = Collections.binarySearch(timestamps, Long.valueOf(previous.timestamp));
      int currentIndex = Collections.binarySearch(timestamps, Long.valueOf(current.timestamp));
      // Both points must match a fix exactly; e.g. indexes 10 and 15 give middle index 12. A pair
      // without two exact matches only counts as unmatched and adds no query point.
      if (previousIndex > -1 && currentIndex > -1) {
        int middleIndex = (previousIndex + currentIndex) / 2;
        if (middleIndex < smoothedGps.size()) {
          GPS gps = (HighFreqGps) smoothedGps.get(middleIndex);
          SpeedLimitQueryPoint queryPoint = new SpeedLimitQueryPoint();
          // The query point keeps the earlier point's timestamp.
          queryPoint.timestamp = previous.timestamp;
          queryPoint.speed = gps.estimatedSpeed;
          queryPoint.latitude = gps.smoothedLatitude;
          queryPoint.longitude = gps.smoothedLongitude;
          // Initial bearing in degrees from the previous to the current point.
          double lat1 = Math.toRadians(previous.latitude);
          double lat2 = Math.toRadians(current.latitude);
          double dLong = Math.toRadians(current.longitude - previous.longitude);
          // Adding 360 before the modulo maps negative angles into the 0 to 360 range: going east
          // from (0, 0) to (0, 1) gives 90, going north gives 0, and going west gives -90, which
          // becomes 270.
          queryPoint.bearing = (int) ((Math.toDegrees(Math.atan2(Math.sin(dLong) * Math.cos(lat2),
              Math.cos(lat1) * Math.sin(lat2)
              - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLong))) + 360.0) % 360.0);
          queryPoints.add(queryPoint);
        }
      } else {
        unmatchedPoints++;
      }
    }
    // Unmatched pairs are only logged with their count; the method still returns the query points
    // it built.
    if (unmatchedPoints > 0) {
      String message = "Speed limit marked pts in Trip Trail don't match GPS timestamp: " + unmatchedPoints;
      Logger.d("SpeedLimitQueryPointGenerator", "computeSpeedLimitQueryPoints", message);
      new RuntimeException(message);
    }
    return queryPoints;
  }

  /**
   * Resolves the final travel mode, and fills in Drive when the trip has none, which changes the
   * trip itself. For auto-started drives without a connected beacon or Bluetooth stereo vehicle,
   * an average speed of at least 42.0 or a maximum speed of at least 58.11 marks a
   * HighSpeedVehicle; e.g. an average of 30.0 with a maximum of 60.0 qualifies.
   */
  public static TravelMode resolveTripType(Context context, Trip trip) {
    if (trip.tripTypeV2 == null) {
      trip.tripTypeV2 = TravelMode.Drive;
    }

    if (trip.tripTypeV2 == TravelMode.Drive) {
      if (trip.isAutoStart()) {
        GallevoPreferences preferences = GallevoPreferences.getInstance(context);
        String activeBeaconId = preferences.getConnectedBeaconVehicleId();
        String activeBluetoothVehicleId = preferences.getConnectedBluetoothStereoVehicleId();
        boolean vehicleConnected = (activeBeaconId != null) || (activeBluetoothVehicleId != null);
        if (!vehicleConnected && (
          trip.averageSpeed >= 42.0 ||
          trip.maxSpeed >= 58.11)) {
          return TravelMode.HighSpeedVehicle;
        }
      }

      // Dedicated-vehicle trips become Motorcycle when the vehicle type ordinal is 2 and Drive
      // otherwise; the remaining drives keep their mode.
      if (trip.isDedicatedVehicleType == true) {
        return trip.vehicleType != null && trip.vehicleType.ordinal() == 2
            ? TravelMode.Motorcycle : TravelMode.Drive;
      }

    } else if (trip.tripTypeV2 != TravelMode.Motorcycle) {
      // Any other mode except Motorcycle is changed to Drive when a beacon or Bluetooth stereo
      // vehicle is connected; e.g. a Passenger trip with a connected stereo becomes Drive.
      GallevoPreferences preferences = GallevoPreferences.getInstance(context);
      String activeBeaconId = preferences.getConnectedBeaconVehicleId();
      String activeBluetoothVehicleId = preferences.getConnectedBluetoothStereoVehicleId();
      boolean vehicleConnected = (activeBeaconId != null) || (activeBluetoothVehicleId != null);
      if (vehicleConnected) {
        return TravelMode.Drive;
      }

    }

    return trip.tripTypeV2;
  }

  /**
   * Only auto-started trips get the trip detection settings from the stored SDK config; manual
   * trips or a missing SDK instance give null.
   */
  public static TripDetectionSdkConfig getTripDetectionConfig(Trip trip, Context context) {
    GallevoImpl gallevo = GallevoImpl.getInstance(context);
    return gallevo == null || !trip.isAutoStart()
        ? null : gallevo.getStorage().getSdkConfig().tripDetection;
  }

  /**
   * Reads, through SdkHelper, whether trip features are enabled in the stored SDK config.
   */
  public static boolean isRemoteFeatureEnabled(Context context) {
    return SdkHelper.isTripFeatureEnabled(
        GallevoImpl.getInstance(context).getStorage().getSdkConfig());
  }

  /**
   * Intents with another action give UNKNOWN. For the accident action, the integer extra is
   * converted by CollisionOrder.fromValue, with -1 passed when the extra is missing.
   */
  public static CollisionOrder getAccidentCallbackType(Intent intent) {
    if (!"com.gallevo.sdk.accident".equals(intent.getAction())) {
      return CollisionOrder.UNKNOWN;
    }
    return CollisionOrder.fromValue(intent.getIntExtra("accident_callback_key", -1));
  }

  /**
   * Maps the HTTP result of getHttpResponse to an AuthStatus. 200 is OK and is the only case that
   * can carry a body; 401 and 403 mean an invalid key. Other codes, including the synthetic 404
   * from getHttpResponse, are NETWORK_NOT_AVAILABLE. fromServer is set in every case.
   */
  public static AuthResult getAuthenticateSdkResponse(
      Context context, GallevoConfiguration configuration, String installationId) {
    HttpResponse response = getHttpResponse(context, configuration.getSdkKey(), configuration.getDriverId(),
        installationId, configuration.getServiceConfig().getServiceLevel(), configuration.getRegion(), true);
    int statusCode = response.statusCode;
    byte[] body = null;
    AuthStatus status;
    if (statusCode == 200) {
      status = AuthStatus.OK;
      body = response.body;
    } else if (statusCode == 400) {
      // A 400 starts as NETWORK_NOT_AVAILABLE and is refined from the error JSON: type 0
      // (Unresolvable) with code 101 gives REGION_UNSUPPORTED, and with code 100 gives
      // USER_DEPROVISIONED. Anything else, or unparsable JSON, keeps the default.
      Logger.d("SDKApiClient", "parseGallevoHttpResponse", "Bad request, error: %s",
          new String(response.errorBody, StandardCharsets.UTF_8));
      status = AuthStatus.NETWORK_NOT_AVAILABLE;
      try {
        JSONObject error = new JSONObject(new String(response.errorBody, StandardCharsets.UTF_8))
            .getJSONObject("error");
        int type = error.getInt("type");
        Resolvability resolvability = type == 0 ? Resolvability.Unresolvable
            : type == 1 ? Resolvability.Resolvable : null;
        int code = error.getInt("code");
        ProvisioningError provisioningError = code == 100 ? ProvisioningError.UserDeprovisioned
            : code == 101 ? ProvisioningError.RegionUnsupported : null;
        Logger.d("SDKApiClient", "parseErrorBytes", error.getString("message"));
        if (resolvability == Resolvability.Unresolvable) {
          if (provisioningError == ProvisioningError.RegionUnsupported) {
            status = AuthStatus.REGION_UNSUPPORTED;
          } else if (provisioningError == ProvisioningError.UserDeprovisioned) {
            status = AuthStatus.USER_DEPROVISIONED;
          }
        }
      } catch (JSONException e) {
        Logger.d("SDKApiClient", "parseErrorBytes",
            "Unable to create json with error bytes: %s: " + e.getMessage());
      }
    } else if (statusCode == 401 || statusCode == 403) {
      status = AuthStatus.INVALID_SDK_KEY;
    } else {
      status = AuthStatus.NETWORK_NOT_AVAILABLE;
    }

    // Only the region and key failures are written to the user-facing log.
    if (body == null) {
      if (AuthStatus.REGION_UNSUPPORTED == status) {
        Logger.logToUser("PublicAPIUtility", "getAuthenticateSDKResponse",
            "Region is not supported for this account.");
      }
      if (AuthStatus.INVALID_SDK_KEY == status) {
        Logger.logToUser("PublicAPIUtility", "getAuthenticateSDKResponse", "Failed to verify acme api key.");
      }
    }
    AuthResult authResponse = new AuthResult(body, status);
    authResponse.fromServer = true;
    return authResponse;
  }

  /**
   * Calls the auth endpoint directly when the manifest has no proxy URL, passing the user id,
   * installation id and service level as URL-encoded query parameters. With a proxy, it sends an
   * RSA-encrypted one-time password as the token and decrypts the proxy's 200 response with that
   * password. An empty proxy URL, a missing token or a failed second decryption each produce a
   * synthetic 404 with no body.
   */
  private static HttpResponse getHttpResponse(Context context, String sdkKey, String userId, String installationId,
                                              ServiceConfig.ServiceLevel serviceLevel, GallevoRegion region,
                                              boolean retryOnFailure) {
    String proxyUrl = ManifestConfig.getSdkAuthProxyUrl(context);
    String url = "";
    if (proxyUrl == null) {
      try {
        url = String.format("/v6/authenticate_sdk?user_id=%s&installation_id=%s&service_level=%s",
            URLEncoder.encode(userId, StandardCharsets.UTF_8.name()),
            URLEncoder.encode(installationId, StandardCharsets.UTF_8.name()),
            serviceLevel.toString());
      } catch (UnsupportedEncodingException e) {
        Logger.e("SDKApiClient", "getHttpResponse", e, "Error encoding sdk auth url params");
      }
      Logger.d("SDKApiClient", "getHttpResponse", "Network call to url %s with region %s", url, region);
      return HttpFunctions.getWithUserId("auth", context, url, sdkKey, userId, region);
    }
    if (proxyUrl.isEmpty()) {
      Logger.d("SDKApiClient", "getHttpResponse", "SdkAuth proxy url is empty in AndroidManifest - HTTP_NOT_FOUND");
      return new HttpResponse(404, null, null);
    }

    // Random password for the encrypted response, followed by the current time.
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    // Twelve characters are drawn from the 62-character alphabet by index 0 to 61, and the current
    // time from Clock.now is appended, so the password is 12 characters followed by the time
    // digits.
    for (int i = 0; i < 12; i++) {
      builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
          .charAt(random.nextInt(62)));
    }
    String password = builder.append(String.valueOf(Clock.now())).toString();

    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    // The public key is cached in preferences and fetched from the proxy only when absent; a
    // failed fetch leaves it null, which leads to the 404 below.
    String publicKey = preferences.getPublicKeyForEncryption();
    if (publicKey == null) {
      HttpResponse keyResponse = HttpFunctions.getWithUserId("auth", context, proxyUrl + "/v6/key_management/public_key",
          sdkKey, userId, region);
      if (keyResponse.statusCode == 200 && keyResponse.body != null) {
        try {
          publicKey = new JSONObject(new String(keyResponse.body, StandardCharsets.UTF_8)).getString("public_key");
          preferences.setPublicKeyForEncryption(publicKey);
        } catch (JSONException e) {
          Logger.d("SDKApiClient", "getPublicKey", "Error parsing publicKey response");
        }
      }
    }

    String token;
    if (password != null && publicKey != null) {
      try {
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        // The key is base64 X.509 SubjectPublicKeyInfo data. The encrypted password is sent as
        // URL-safe base64 without line breaks so it can travel in a query parameter, and it is
        // URL-encoded again below.
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        token = Base64.encodeToString(cipher.doFinal(passwordBytes), Base64.URL_SAFE | Base64.NO_WRAP);
      } catch (Exception e) {
        Logger.d("SDKApiClient", "getToken", "Exception in generation sdk_auth token: " + e.getMessage());
        token = null;
      }
    } else {
      token = null;
    }
    if (token == null) {
      Logger.d("SDKApiClient", "getHttpResponse", "Token for SdkAuth is null - HTTP_NOT_FOUND");
      return new HttpResponse(404, null, null);
    }

    try {
      url = String.format(proxyUrl + "/v6/authenticate_sdk?token=%s",
          URLEncoder.encode(token, StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException e) {
      Logger.e("SDKApiClient", "getHttpResponse", e, "Error encoding proxy sdk auth url params");
    }
    Logger.d("SDKApiClient", "getHttpResponse", "Network call to url %s", url);
    HttpResponse response = HttpFunctions.getWithUserId("auth", context, url, sdkKey, userId, region);
    int statusCode = response.statusCode;
    if (statusCode == 200 && response.body != null) {
      // The 200 body is a JNCryptor AES-256 payload keyed from the password with 1000
      // key-derivation iterations; on success, the decrypted bytes replace the body.
      AES256JNCryptor cryptor = new AES256JNCryptor(1000);
      try {
        response.body = cryptor.decryptData(response.body, password.toCharArray());
      } catch (CryptorException e) {
        Logger.d("SDKApiClient", "getHttpResponse", "Exception decrypting sdk auth response: " + e.getMessage());
        // A decryption failure or a 401 clears the cached public key and retries once with
        // retryOnFailure set to false, so the key is fetched again and the recursion stops after
        // one extra call.
        if (retryOnFailure) {
          Logger.d("SDKApiClient", "getHttpResponse", "Retrying sdk authentication");
          GallevoPreferences.getInstance(context).setPublicKeyForEncryption(null);
          return getHttpResponse(context, sdkKey, userId, installationId, serviceLevel, region, false);
        }
        Logger.d("SDKApiClient", "getHttpResponse", "Decryption failed - HTTP_NOT_FOUND");
        return new HttpResponse(404, null, null);
      }
    } else if (statusCode == 401 && retryOnFailure) {
      Logger.d("SDKApiClient", "getHttpResponse", "SdkConfig auth unauthorized. Retrying");
      GallevoPreferences.getInstance(context).setPublicKeyForEncryption(null);
      response = getHttpResponse(context, sdkKey, userId, installationId, serviceLevel, region, false);
    }
    return response;
  }

  /**
   * Only sampling period ordinals 1, 2 and 3 map, to Period1 through Period3; ordinal 0, any
   * higher ordinal and null give null.
   */
  public static com.gallevo.sdk.InsurancePeriod toInsurancePeriod(SamplingPeriod period) {
    if (period != null) {
      switch (period.ordinal()) {
        case 1:
          return com.gallevo.sdk.InsurancePeriod.Period1;
        case 2:
          return com.gallevo.sdk.InsurancePeriod.Period2;
        case 3:
          return com.gallevo.sdk.InsurancePeriod.Period3;
      }
    }
    return null;
  }

  /**
   * Flushes records only when called on the database thread, and only for log categories that have
   * listeners; each flush uses a new LogFileManager.
   */
  public static void flushPendingMetrics() {
    for (com.gallevo.sdk.utilities.LogLevel logCategory
        : com.gallevo.sdk.utilities.LogLevel.values()) {
      if (SdkHelper.isDatabaseThread() && logCategory.getListeners().size() > 0) {
        new LogFileManager()
          .flushRecords(logCategory);
      }
    }
  }

  /**
   * Matches the stored end-reason text exactly and case-sensitively. Unknown text gives null, and
   * a null reason throws NullPointerException, as a switch on a null String does.
   */
  public static TripStopReason parseTripEndReason(String reason) {
    switch (reason) {
      case "ManualStop":
        return TripStopReason.ManualStop;

      case "InvalidTrip":
        return TripStopReason.InvalidTrip;

      case "MaxTripTime":
        return TripStopReason.MaxTripTime;

      case "DriveTimeout":
        return TripStopReason.DriveTimeout;

      case "AutoOff":
        return TripStopReason.AutoOff;

      case "WalkingActivity":
        return TripStopReason.WalkingActivity;

      case "WalkingDetector":
        return TripStopReason.WalkingDetector;

      case "LowDisplacement":
        return TripStopReason.LowDisplacement;

      case "FalseDetection":
        return TripStopReason.FalseDetection;

      case "Teardown":
        return TripStopReason.Teardown;

      case "PartialTrip":
        return TripStopReason.PartialTrip;

      case "ManualStart":
        return TripStopReason.ManualStart;

      default:
        return null;
    }
  }

  /**
   * The unchecked cast to T is erased at run time, so any Throwable, checked ones included, is
   * thrown as is without being declared. The RuntimeException return type only lets callers write
   * "throw sneakyThrow(e)"; the method never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
