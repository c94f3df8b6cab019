package com.gallevo.sdk.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * What the SDK may reach out to: the switches the app sets as meta-data of its manifest's
 * application (each off unless set to true), and whether the device is online.
 */
public final class ConnectivityChecker {
  private static final String DISABLE_NETWORK = "com.gallevo.sdk.DISABLE_NETWORK";
  private static final String DISABLE_UPLOAD = "com.gallevo.sdk.DISABLE_UPLOAD";
  private static final String DISABLE_TRIP_SERVICE = "com.gallevo.sdk.DISABLE_TRIP_SERVICE";
  private static final String ENABLE_TESTING_LIBRARY = "com.gallevo.sdk.ENABLE_TESTING_LIBRARY";
  private static final String NOTIFICATION_PROVIDER_OPTIONAL =
      "com.gallevo.sdk.NOTIFICATION_PROVIDER_OPTIONAL";

  private ConnectivityChecker() {
  }

  /**
   * True when the app blocks the SDK's network calls; authentication still goes through.
   */
  public static boolean isNetworkBlocked(Context context) {
    return isSet(context, DISABLE_NETWORK);
  }

  /**
   * True when the app keeps the SDK from uploading its data.
   */
  public static boolean isUploadDisabled(Context context) {
    return isSet(context, DISABLE_UPLOAD);
  }

  public static boolean isAllUploadDisabled(Context context) {
    return isUploadDisabled(context);
  }

  /**
   * False when the app keeps the SDK's trip service out of the foreground.
   */
  public static boolean isTripServiceEnabled(Context context) {
    return !isSet(context, DISABLE_TRIP_SERVICE);
  }

  /**
   * True when the app runs the SDK on its testing library (mock drives) instead of the device.
   */
  public static boolean isTestingLibraryEnabled(Context context) {
    return isSet(context, ENABLE_TESTING_LIBRARY);
  }

  /**
   * True unless the app lets the SDK run without a notification provider.
   */
  public static boolean isNotificationProviderRequired(Context context) {
    return !isSet(context, NOTIFICATION_PROVIDER_OPTIONAL);
  }

  public static boolean check(Context context) {
    return isNotificationProviderRequired(context);
  }

  /**
   * True when the device has a connected network.
   */
  public static boolean isConnected(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  private static boolean isSet(Context context, String key) {
    Bundle metaData = ManifestConfig.getMetaData(context);
    return metaData != null && metaData.getBoolean(key, false);
  }
}
