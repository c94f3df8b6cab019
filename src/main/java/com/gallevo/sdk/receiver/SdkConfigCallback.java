package com.gallevo.sdk.receiver;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataCallback;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.AuthStatus;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import kotlinx.coroutines.Job;

/**
 * The callback used as part of {@link GallevoPackageReplacedReceiver} class.
 * It refetches the sdk config; on success the result is stored, otherwise the sdk is torn down.
 * On success {@link ServiceRestartTask} is posted afterwards.
 */
class SdkConfigCallback implements DataCallback {
  final Context context;

  SdkConfigCallback(GallevoPackageReplacedReceiver receiver, Context context) {
    this.context = context;
  }

  @Override
  public void onResult(Object dataStore) {
    Job dataStoreParam = (Job) dataStore;
    Context context = this.context;
    GallevoPreferences zp = GallevoPreferences.getInstance(context);
    // ANDROID_ID is read fresh on each callback and passed to the config fetch.
    String androidId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    AuthResult result = SdkUtils.getAuthenticateSdkResponse(context,
        ((GallevoPreferences) zp).getGallevoConfiguration(), androidId);

    // A null result is handled like a non-OK status: the SDK is torn down.
    if (result != null && result.status == AuthStatus.OK) {
      Logger.d("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
          "Sdk config fetched. Setting auth response");
      ((GallevoPreferences) zp).saveSetupResult(result);
      // Posted only while the SDK stays set up: after a teardown there is no instance to track.
      BackgroundHandlers.post(this.context, new ServiceRestartTask(this));
    } else {
      Logger.error("PublicAPIUtility", "handleSdkConfigSchemaVersionChange",
          "Couldn't fetch sdk config. Tearing down the sdk.");
      GallevoImpl.teardown(context, null);
    }
  }
}
