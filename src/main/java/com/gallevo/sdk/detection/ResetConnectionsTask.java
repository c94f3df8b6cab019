/*
 * Restarts detection listeners that look stale, running the work synchronously on the handler
 * dispatcher. runJob hands a callable to GallevoHandlerDispatcher.runBlocking. If the SDK instance
 * exists and the job is not cancelled, the callable applies each fallback rule from the stored
 * config and then marks the connections as reset. Under the rules, activity sources restart after
 * 15 minutes without an update, and geofence sources restart one hour after their last addition.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.services.GallevoWorker.Result;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

public class ResetConnectionsTask {

  /**
   * An activity source whose last update is older than this, or that has none, is stopped and
   * started again.
   */
  static final long ACTIVITY_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15L);
  static final long GEOFENCE_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1L);
  private Context context;

  public ResetConnectionsTask(Context context) {
    this.context = context;
  }

  /**
   * Fallback rules are only applied in AUTO_ON mode. startGallevoService at the end runs in every
   * mode.
   */
  static void maybeStopActivityUpdates(ResetConnectionsTask resetConnectionsTask,
      GallevoImpl gallevo) {
    GallevoPreferences preferences = gallevo.getStorage();
    if (preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
      for (FallbackMode fallback : SdkHelper.getRules(preferences.getSdkConfig())) {
        switch (fallback) {
          // Example: with now at 1,000,000 ms and the last activity at 0, 1,000,000 > 900,000, so
          // the manager is stopped and then started. Standard and HMS activity are checked
          // independently.
          case Default:
            // Reset activity updates.
            long now = Clock.now();
            GallevoPreferences pref = gallevo.getStorage();
            DataPoint lastActivity = pref.getLastActivity();
            if (lastActivity == null || now - lastActivity.timestamp > ACTIVITY_TIMEOUT_MS) {
              Logger.d("ResetConnectionsTask", "maybeStopActivityUpdates",
                  "No recent recognizedActivity, reconnecting");
              gallevo.getActivityManager()
                  .stop(resetConnectionsTask
                      .context);
              gallevo.getActivityManager().start(resetConnectionsTask.context);
            }

            DataPoint lastHmsActivity = pref.getLastHmsActivity();
            if (lastHmsActivity == null
                || now - lastHmsActivity.timestamp > ACTIVITY_TIMEOUT_MS) {
              Logger.d("ResetConnectionsTask", "maybeStopActivityUpdates",
                  "No recent HMS recognizedActivity, reconnecting");
              gallevo.getHmsActivityManager()
                  .stop(resetConnectionsTask
                      .context);
              gallevo.getHmsActivityManager().start(resetConnectionsTask.context);
            }
            break;

          case Geofence:
            resetConnectionsTask.maybeStopGeofenceManager(gallevo);
            break;

          // Restarted on every run, with no timestamp check.
          case FallbackNoPowerLocation:
            gallevo.getNoPowerLocationManager().stop(resetConnectionsTask.context);
            gallevo.getNoPowerLocationManager().start(resetConnectionsTask.context);
            break;

          // Nothing is reset for this rule.
          case NoGoogleActivityRecognitionMode:
            break;

          case DeviceBasedGeofence:
            // Same geofence check as the Geofence rule, but only while the SDK reports it is
            // running.
            if (gallevo.isRunning()) {
              resetConnectionsTask.maybeStopGeofenceManager(gallevo);
            }
        }
      }
    }

    gallevo.startGallevoService();
  }

  private void maybeStopGeofenceManager(GallevoImpl gallevo) {
    long now = Clock.now();
    GallevoPreferences pref = gallevo.getStorage();
    long lastGeofence = pref.getLastGeofenceAdditionTimestamp();
    // -1 means no addition was recorded and forces a reset; otherwise the test is inclusive, so
    // exactly one hour elapsed also resets.
    if (lastGeofence == -1 || now - lastGeofence >= GEOFENCE_TIMEOUT_MS) {
      Logger.d("ResetConnectionsTask", "maybeStopGeofenceManager", "Resetting geofences");
      gallevo.getGeofenceManager().stopMonitoring(context);
      gallevo.getGeofenceManager().startMonitoring(context);
    }

    long lastHmsGeofence = pref.getLastHmsGeofenceAdditionTimestamp();
    if (lastHmsGeofence == -1 || now - lastHmsGeofence >= GEOFENCE_TIMEOUT_MS) {
      Logger.d("ResetConnectionsTask", "maybeStopGeofenceManager", "Resetting HMS geofences");
      gallevo.getHmsGeofenceManager().stopMonitoring(context);
      gallevo.getHmsGeofenceManager().startMonitoring(context);
    }
  }

  public Result runJob(final Job job) {
    Logger.d("ResetConnectionsTask", "runJob", "resetConnectionsTask running");
    // A job already cancelled reports SUCCESS without touching the dispatcher.
    if (job.isCancelled()) {
      return Result.SUCCESS;
    }

    Result result = GallevoHandlerDispatcher
        .getOrCreate(context)
        .runBlocking(new Callable<Result>() {
          @Override
          public Result call() {
            Result result;
            GallevoImpl gallevo = GallevoImpl
                .getInstance(ResetConnectionsTask.this.context);
            if (gallevo != null && !job.isCancelled()) {
              Logger.d("ResetConnectionsTask$1", "call", "Reset connections job in progress");
              ResetConnectionsTask.maybeStopActivityUpdates(ResetConnectionsTask.this, gallevo);
              // Set only after every rule has run inside this callable.
              gallevo.getDataStore().setConnectionsReset(true);
              result = Result.SUCCESS;
            } else {
              result = Result.FAILURE;
            }

            return result;
          }
        });
    // null means runBlocking refused the thread, the session changed, or the callable threw; each
    // of these maps to FAILURE.
    return result != null ? result : Result.FAILURE;
  }
}
