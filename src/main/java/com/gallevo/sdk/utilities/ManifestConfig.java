package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Settings the app that carries the SDK gives it as meta-data of its manifest's application.
 */
public final class ManifestConfig {
  private static final String SDK_AUTH_PROXY_URL = "com.gallevo.sdk.SDK_AUTH_PROXY_URL";

  private ManifestConfig() {
  }

  /**
   * The proxy the SDK authenticates through instead of calling its server directly; null when the
   * manifest names none.
   */
  public static String getSdkAuthProxyUrl(Context context) {
    Bundle metaData = getMetaData(context);
    return metaData == null ? null : metaData.getString(SDK_AUTH_PROXY_URL);
  }

  static Bundle getMetaData(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      return info.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
