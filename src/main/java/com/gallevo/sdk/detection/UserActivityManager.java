/*
 * Turns activity recognition updates from Google Play services on and off; the updates are
 * delivered as broadcasts to UserActivityReceiver through one shared PendingIntent. start begins
 * an asynchronous connect, and onConnected then requests updates every 60 seconds on a background
 * handler. The flags startRequested, updatesActive and restartPending let a stop that arrives
 * during a connect be replayed once the connect finishes. A failed connect tears the client down
 * and, unless a stop is pending, retries after 60 seconds. Each connection callback also wakes
 * threads waiting on GallevoImpl.sessionLock.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.manager.ManagerLifecycle;
import com.gallevo.sdk.receiver.UserActivityReceiver;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.GooglePlayApiHelper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class UserActivityManager implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    ManagerLifecycle {

  private Context context;
  /**
   * This field is non-null from connectClient until removeActivityUpdates or teardown clears it.
   * start treats a non-null client as already started.
   */
  private GoogleApiClient googleApiClient;
  /**
   * Set when a connect is issued; cleared by stop, teardown and an onConnected that finds no
   * connected client. restartIfRequested reconnects only while this flag is true.
   */
  private boolean startRequested = false;
  private PendingIntent pendingIntent;
  /**
   * True only after onConnected has requested updates. stop uses it to tell whether a connect is
   * still in flight.
   */
  private boolean updatesActive;
  /**
   * Set by stop while a connect is pending. It is consumed by onConnected, which then calls stop;
   * by onConnectionFailed, which then skips the retry; and by start.
   */
  private boolean restartPending;

  public UserActivityManager(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * The connect must be issued on the main looper and is asynchronous. Its result arrives in
   * onConnected or onConnectionFailed, because this manager is registered for both callbacks. The
   * method always returns true.
   */
  private boolean connectClient() {
    SdkUtils.assertOnMainLooper();
    googleApiClient = new GoogleApiClient.Builder(context)
        .addApi(ActivityRecognition.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    googleApiClient.connect();
    Logger.d("UserActivityManager", "doStartActivityUpdates", "Connecting for Activity Updates");
    return true;
  }

  /**
   * Does nothing when there is no client. It asks to remove updates only if the client is
   * connected, but it always disconnects and resets the client, the cached PendingIntent and
   * updatesActive.
   */
  private void removeActivityUpdates() {
    if (googleApiClient == null)
      return;
    SdkUtils.assertOnMainLooper();
    if (googleApiClient.isConnected()) {
      GooglePlayApiHelper.logOnFailure(
          ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
              googleApiClient, getPendingIntent()),
          "UserActivityManager.removeActivityUpdates");
    }
    googleApiClient.disconnect();
    googleApiClient = null;
    pendingIntent = null;
    updatesActive = false;
    Logger.d("UserActivityManager", "doStopActivityUpdates", "Stopped Activity Updates");
  }

  private PendingIntent getPendingIntent() {
    if (pendingIntent == null) {
      // Request code 0 with an Intent aimed at UserActivityReceiver matches the FLAG_NO_CREATE
      // lookups in stop and teardown, so those lookups find this same PendingIntent.
      pendingIntent =
          PendingIntent.getBroadcast(context, 0, new Intent(context, UserActivityReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }

  @Override
  public void stop(Context context) {

    // A connect is in flight; restartPending makes onConnected call stop again once updates are
    // active.
    if (startRequested && !updatesActive) {
      restartPending = true;
      // a start is in progress, return immediately
      return;
    }

    if (googleApiClient == null) {
      // Without permission, no client is built. The existing PendingIntent is cancelled instead;
      // FLAG_NO_CREATE gives null when none was ever created.
      if (!DeviceUtils.hasActivityRecognitionPermission(context)) {
        Logger.d(
            "UserActivityManager",
            "stopActivityUpdates",
            "Activity permission denied, cancelling pending intent to stop updates.");
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(
                this.context,
                0,
                new Intent(this.context, UserActivityReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
          pendingIntent.cancel();
        } else {
          Logger.d(
              "UserActivityManager",
              "stopActivityUpdates",
              "No pending intent found for cancelling updates.");
        }
        startRequested = false;
        this.pendingIntent = null;
        updatesActive = false;
        return;
      }

      // With permission but no client, updates may still be registered from an earlier run. The
      // method connects with restartPending set, so onConnected requests updates and then calls
      // stop again. That second stop finds a client and updatesActive true, so it goes on to
      // removeActivityUpdates.
      restartPending = true;
      startRequested = true;
      connectClient();
      return;
    }


    // With a client present, stop clears startRequested and tears the client down.
    startRequested = false;
    removeActivityUpdates();
  }

  @Override
  public boolean start(Context context) {
    // Returns false and changes no state when the permission is missing.
    if(!DeviceUtils.hasActivityRecognitionPermission(context)) {
      Logger.d("UserActivityManager",
          "startActivityUpdates", "Activity permission denied, cannot start "
              + "updates");
      return false;
    }

    // When no client exists, start connects and returns true. With a client it returns false and
    // clears restartPending.
    boolean alreadyStarted = googleApiClient != null;

    if (alreadyStarted) {
      if (!restartPending) {
        Logger.d("UserActivityManager",
            "startActivityUpdates", "Cannot start activity updates without stopping them.");
      } else {
        restartPending = false;
      }
      return false;
    } else {
      startRequested = true;
      restartPending = false;
      connectClient();
      return true;
    }
  }

  @Override
  public void teardown(Context context) {

    // When updates are confirmed active on a live client, removing them is all that teardown needs
    // to do.
    if (googleApiClient != null && updatesActive) {
      removeActivityUpdates();
      return;
    }

    if (!DeviceUtils.hasActivityRecognitionPermission(this.context)) {
      Logger.d(
          "UserActivityManager",
          "teardownActivityUpdates",
          "Activity permission denied, cancelling pending intent.");
      PendingIntent pendingIntent =
          PendingIntent.getBroadcast(
              this.context,
              0,
              new Intent(this.context, UserActivityReceiver.class),
              PendingIntent.FLAG_NO_CREATE);
      if (pendingIntent != null) {
        pendingIntent.cancel();
      } else {
        Logger.d(
            "UserActivityManager",
            "teardownActivityUpdates",
            "No pending intent found for cancelling updates.");
      }
      startRequested = false;
      updatesActive = false;
      this.pendingIntent = null;
      // The client is disconnected and its reference dropped.
      if (googleApiClient != null) {
        googleApiClient.disconnect();
      }
      googleApiClient = null;
      return;
    }

    // Use a blocking connect before removing the activity updates.
    if (googleApiClient == null) {
      // This client is built without callbacks, so its blocking connect never triggers onConnected
      // or onConnectionFailed.
      googleApiClient = new GoogleApiClient.Builder(this.context)
          .addApi(ActivityRecognition.API)
          .build();
    }

    Logger.d("UserActivityManager", "teardownActivityUpdates",
        "Blocking connect for Activity Updates");
    googleApiClient.blockingConnect();
    removeActivityUpdates();
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        // The client may have been removed or disconnected between the callback and this posted
        // run; in that case the pending start is simply dropped.
        if (googleApiClient == null || !googleApiClient.isConnected()) {
          startRequested = false;
          return;
        }

        Logger.d("UserActivityManager$1", "run", "Connected for activity updates");

        // Request updates every 60 seconds
        GooglePlayApiHelper.logOnFailure(
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                        googleApiClient, 60000, getPendingIntent()),
                "UserActivityManager.requestActivityUpdates");
        updatesActive = true;

        // Worked order: start, then stop before the connect finishes, sets restartPending. Here
        // updates are requested, updatesActive becomes true, and stop then skips its in-flight
        // branch and removes the updates it just requested.
        if (restartPending) {
          restartPending = false;
          stop(context);
        }
      }
    });
    // This runs on the callback thread right after posting, so waiters can wake before the posted
    // runnable has requested updates.
    synchronized (GallevoImpl.sessionLock) {
      GallevoImpl.sessionLock.notifyAll();
    }
  }

    /* Connection failure handling */

  @Override
  public void onConnectionFailed(final ConnectionResult result) {
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        String message = UserActivityManager.class.getName() +
                ": Connection to UserActivity services failed: " + result.toString();
        Logger.d("UserActivityManager$3", "run", message);
        new RuntimeException("Activity Detector Connection Failed - " + result.toString());
        // Disconnects and clears state but leaves startRequested set, so the delayed retry in
        // restartIfRequested will reconnect. A pending stop cancels that retry instead.
        removeActivityUpdates();
        if (restartPending) {
          restartPending = false;
        } else {
          scheduleRetry(UserActivityManager.this);
        }
      }
    });
    synchronized (GallevoImpl.sessionLock) {
      GallevoImpl.sessionLock.notifyAll();
    }
  }

  /**
   * Called when the connection to Google Play services is suspended.
   *
   * @param cause The reason for the disconnection.
   */
  @Override
  public void onConnectionSuspended(final int cause) {
    BackgroundHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        // Suspension handling is left to the shared helper, which gets the client label and the
        // current time.
        GooglePlayApiHelper.handleConnectionSuspended(
                context, "UserActivityClient", Clock.now(), cause);
      }
    });
  }

  static void scheduleRetry(UserActivityManager self) {
    // DeferredRunnable runs after 60000 ms on the background handler.
    BackgroundHandlers.postDelayed(self.context, new DeferredRunnable(self), 60_000);
  }

  static void restartIfRequested(UserActivityManager self) {
    // stop and teardown clear startRequested, so a retry that fires after either of them does
    // nothing.
    if (self.startRequested)
      self.connectClient();
  }
}
