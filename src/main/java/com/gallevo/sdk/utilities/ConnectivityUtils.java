package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.manager.transition.GeofenceHandler;
import com.gallevo.sdk.manager.transition.GeofenceIntentHandler;
import com.gallevo.sdk.manager.transition.LocationRequester;
import com.gallevo.sdk.manager.transition.MobileServicesChecker;
import com.gallevo.sdk.manager.transition.TransitionComponents;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Which mobile services the SDK's location, activity and geofence work goes through: Google Play
 * services, or Huawei Mobile Services where the SDK is built with an HMS implementation of
 * TransitionComponents and Play services are absent. This build carries none (HMS isn't served),
 * so getHmsApi() is null and every HMS path takes its no-HMS branch.
 */
public final class ConnectivityUtils {
  private static ConnectivityUtils instance;

  private final TransitionComponents hmsApi = null;
  private final MobileServicesChecker checker = new GoogleMobileServicesChecker();

  public static synchronized ConnectivityUtils getInstance() {
    if (instance == null) {
      instance = new ConnectivityUtils();
    }
    return instance;
  }

  /**
   * The provider of the mobile services in use, whose checker tells whether they are missing or
   * need an update.
   */
  public static ConnectivityUtils getMobileServicesProvider() {
    return getInstance();
  }

  public MobileServicesChecker getChecker() {
    return checker;
  }

  /**
   * The HMS implementation the SDK is built with, or null (none in this build).
   */
  public static TransitionComponents getHmsApi() {
    return getInstance().hmsApi;
  }

  public GeofenceIntentHandler getHmsActivityKey() {
    return hmsApi == null ? null : hmsApi.getIntentHandler();
  }

  public GeofenceHandler getHmsGeofenceKey() {
    return hmsApi == null ? null : hmsApi.getTransitionHandler();
  }

  public LocationRequester getHmsLocationProvider() {
    return hmsApi == null ? null : hmsApi.getLocationRequester();
  }

  public static boolean isPlayServicesAvailable(Context context) {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        == ConnectionResult.SUCCESS;
  }

  public static boolean isPlayServicesUpdateRequired(Context context) {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
  }

  public static boolean isGmsAvailable(Context context) {
    return isPlayServicesAvailable(context);
  }

  /**
   * The fused location of Play services.
   */
  public static boolean isLocationServiceAvailable(Context context) {
    return isPlayServicesAvailable(context);
  }

  public static boolean isHmsAvailable(Context context) {
    TransitionComponents hms = getHmsApi();
    return hms != null && hms.getMobileServicesChecker().areMobileServicesAvailable(context);
  }

  /**
   * HMS takes over activity recognition only where Play services are absent.
   */
  public static boolean isHmsActivityAvailable(Context context) {
    return !isGmsAvailable(context) && isHmsAvailable(context)
        && getInstance().getHmsActivityKey() != null;
  }

  public static boolean isHmsGeofenceAvailable(Context context) {
    return !isGmsAvailable(context) && isHmsAvailable(context)
        && getInstance().getHmsGeofenceKey() != null;
  }

  /**
   * HMS activities are broadcast to the running drive when HMS does the activity recognition.
   */
  public static boolean shouldBroadcastActivity(Context context) {
    return isHmsActivityAvailable(context);
  }
}
