/*
 * Starts and stops activity-recognition updates through a GeofenceIntentHandler provider. start
 * checks the activity permission, then asks the provider for updates at
 * DataConstants.ACTIVITY_UPDATE_INTERVAL. It passes a callback that sets started on success. stop
 * and teardown branch on that flag: once updates have started, they ask the provider to stop or
 * tear down, using shared logging callbacks; otherwise they only cancel the provider's pending
 * intent.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.data.DataConstants;
import com.gallevo.sdk.manager.ManagerLifecycle;
import com.gallevo.sdk.manager.transition.GeofenceIntentHandler;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

public final class HmsActivityManager implements ManagerLifecycle {
  private final GeofenceIntentHandler activityProvider;
  
  /**
   * Written by the start callback and read by stop and teardown; nothing here sets it back to
   * false.
   */
  private boolean started;
  
  public HmsActivityManager(GeofenceIntentHandler hmsActivityProvider) {
    this.activityProvider = hmsActivityProvider;
  }
  
  /**
   * Gets the provider's pending intent and cancels it; a null result is only logged.
   */
  private final void cancelPendingIntent(Context context) {
    PendingIntent pendingIntent = this.activityProvider.createPendingIntent(context);
    if (pendingIntent != null) {
      pendingIntent.cancel();
      return;
    } 
    Logger.d("HmsActivityManager", "cancelPendingIntentIfExists", "No HMS activity pending intent found for cancelling updates.");
  }
  
  @Override
  public boolean start(Context context) {
    // Without the permission, no request is made and started keeps its earlier value.
    if (!DeviceUtils.isActivityPermissionGranted(context)) {
      Logger.d("HmsActivityManager", "startActivityUpdates", "Activity permission denied, cannot start updates");
      return false;
    } 
    SdkState sdkState = new SdkState() {
        @Override
        public final void onCompletion(OperationResult result) {
          if (result.isSuccess()) {
            Logger.d("HmsActivityManager$startActivityUpdates$gallevoOperationCallback$1", "onCompletion", "started HMS activity updates successfully");
            HmsActivityManager.this.started = true;
            return;
          } 
          Logger.d("HmsActivityManager$startActivityUpdates$gallevoOperationCallback$1", "onCompletion", "failed to start HMS activity updates " + result.getMessage());
        }
      };
    // The outcome arrives later through sdkState, not through the return value.
    this.activityProvider.startActivityUpdates(context, DataConstants.ACTIVITY_UPDATE_INTERVAL, sdkState);
    return false;
  }
  
  @Override
  public void stop(Context context) {
    if (this.started) {
      this.activityProvider.stopActivityUpdates(context, StopActivityCallback.INSTANCE);
      return;
    } 
    cancelPendingIntent(context);
  }
  
  @Override
  public void teardown(Context context) {
    if (this.started) {
      this.activityProvider.teardownActivityUpdates(context, TeardownActivityCallback.INSTANCE);
      return;
    } 
    cancelPendingIntent(context);
  }
}
