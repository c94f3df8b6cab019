/*
 * Feeds recognised-activity broadcasts into trip detection. Each activity is stamped with the
 * current time and with a wall-clock time derived from its elapsed-time extra, and the clock is
 * reset to the current time. With auto detection off, the activity is only stored and made
 * current. Otherwise, when the SDK is not active, TripStartDetector compares it with the
 * previously stored activity, and a detected start dispatches a possible-drive event, records the
 * activity time on the trip manager and may broadcast the activity. In every case the new activity
 * becomes current, and it becomes the stored previous one unless its tilting confidence is 100.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.TripStartDetector;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.ConnectivityUtils;
import com.gallevo.sdk.utilities.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class HmsActivityReceiver extends BaseGallevoReceiver {
  private final void handleIntent(Context context, Intent intent, boolean isActive) {
    GallevoImpl sdkInstance = GallevoImpl.getInstance(context);
    // A missing SDK instance or extras bundle ends the call with no effect.
    if (sdkInstance == null || intent.getExtras() == null) {
      return;
    }

    Bundle extras = intent.getExtras();
    if (extras == null) {
      Intrinsics.throwNpe();
      throw null;
    }
    // A bundle without the recognizedActivity parcel leads to a NullPointerException below rather
    // than a quiet return.
    RecognizedActivity activity = extras.getParcelable("recognizedActivity");
    Bundle timeExtras = intent.getExtras();
    if (timeExtras == null) {
      Intrinsics.throwNpe();
      throw null;
    }
    // Bundle.getLong yields 0 when elapsedTimeMillis is absent, and that 0 is then converted to
    // wall-clock time.
    long elapsedTimeMillis = timeExtras.getLong("elapsedTimeMillis");
    if (activity == null) {
      Intrinsics.throwNpe();
      throw null;
    }
    activity.timestamp = Clock.now();
    activity.generatedAtTimestamp = Clock.toWallClock(elapsedTimeMillis);
    Clock.reset(activity.timestamp);
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    Intrinsics.checkNotNullExpressionValue(preferences, "sharedPreferences");
    // The previous activity is read before this one is stored, so detection compares the new
    // activity against the last one kept.
    RecognizedActivity lastHmsActivity = preferences.getLastHmsActivity();
    boolean isAutoDetectionEnabled = RecognizedActivityUtils.isAutoDetectionEnabled(preferences);
    if (!isAutoDetectionEnabled) {
      // Activities with tilting confidence exactly 100 are not kept as the previous activity,
      // though they still become current.
      if (activity.getTiltingConfidence() != 100) {
        preferences.setLastHmsActivity(activity);
      }

      RecognizedActivityUtils.setCurrentActivity(context, activity);
      return;
    }
    // When isActive is true, trip-start detection is skipped, but the activity is still stored and
    // made current below.
    if (!isActive) {
      TripStartDetector.Result detectionResult = TripStartDetector.detect(context,
          activity, lastHmsActivity);

      if (detectionResult.isTripStart()) {
        Logger.debug("HmsActivityReceiver", "handleIntent",
            "Detected potential auto trip by HMS activity using %s",
            detectionResult.getTripStartDetector());
        // The detector's provider name selects the event trigger and is also stored on the
        // DriveEvent.
        EventTrigger eventTrigger = TripStartDetector.fromProviderName(detectionResult.getTripStartDetector());
        DriveEvent driveEvent = new DriveEvent(eventTrigger, lastHmsActivity, activity, detectionResult
                .getTripStartDetector());
        GallevoImpl sdk = GallevoImpl.getInstance(context);
        if (sdk != null) {
          // Dispatch uses MAYBE_IN_DRIVE with the value 4 and is repeated when the SDK has no trip
          // manager.
          sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, driveEvent);
          TripManager tripManager = sdk.getTripManager();
          if (tripManager == null) {
            sdk.dispatchEvent(4, DetectionState.MAYBE_IN_DRIVE, null, driveEvent);
          }
        }
        // If the SDK instance is gone at this lookup, the dispatch above was skipped and this
        // throws.
        if (sdk == null) {
          Intrinsics.throwNpe();
          throw null;
        }

        TripManager manager = sdk.getTripManager();
        RecognizedActivity triggerEvent =
            driveEvent.getEndActivity();
        if (manager != null) {
          // The trip manager receives the generation time of the event's end activity.
          manager.setLastActivityTimestamp(triggerEvent.generatedAtTimestamp);
        }
        // Broadcasting the activity also depends on ConnectivityUtils.shouldBroadcastActivity.
        if (ConnectivityUtils.shouldBroadcastActivity(context)) {
          RecognizedActivityUtils.broadcastActivity(context,
              activity);
        }
      }
    }
    if (activity.getTiltingConfidence() != 100) {
      preferences.setLastHmsActivity(activity);
    }
    RecognizedActivityUtils.setCurrentActivity(context, activity);


  }

  @Override
  protected void onIntentReceived(final Context context, final Intent intent) {
    GallevoServiceManager.startTripService(context, 4);
    // The trip service is started first, then the handler is posted. execute starts the SDK
    // service only when there is no SDK core or no trip manager.
    BackgroundHandlers.post(context, new ScheduledTask() {
      @Override
      public void run() {
        // isGallevoActive is evaluated when the task runs on the background handler.
        HmsActivityReceiver.this.handleIntent(context,
            intent,
            isGallevoActive(context));
      }

      @Override
      public void execute() {
        GallevoImpl sdkInstance = GallevoImpl.getInstance(context);
        if (sdkInstance != null && sdkInstance.getTripManager() != null) return;
        GallevoServiceManager.startService(context);
      }
    });
  }

  @Override
  protected void onIntentReceivedFlagged(Context context, Intent intent, boolean sdkRunningState) {
    // Flagged intents bypass the service start and the background posting.
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    handleIntent(context, intent, sdkRunningState);
  }
}
