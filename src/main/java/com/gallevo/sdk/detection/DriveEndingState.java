package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

import java.util.ArrayList;

/**
 * Decides between resuming the drive, ending the trip or switching to walking-based ending; with
 * no deciding signal it ends once the back-off has passed.
 */
public class DriveEndingState extends TripState {

  // last accurate GPS received
  private GPS lastGps;

  // Estimated speeds of the accurate GPS readings received in this state
  private ArrayList<Double> speeds = new ArrayList<>(32);

  // Time in seconds when this state was entered
  private long startTimeSeconds = -1;
  /**
   * Counts activity updates with in-vehicle confidence of at least 90. They need not be
   * consecutive, and the count resets only when it reaches 3.
   */
  private int inVehicleCount = 0;

  /**
   * Common back-off for DriveEnding state - how much to keep in drive
   * if not GPS updates or no valid exit condition detected.
   */
  private static final long TIME_TO_BACKOFF_IN_SECONDS = 300;

  public DriveEndingState(TripStateMachine stateMachine) {
    super(DetectionState.DRIVE_ENDING, stateMachine, PhysicalActivity.ActivityType.VEHICLE.getValue());
    startTimeSeconds = Clock.now()/1000;
  }

  @Override
  public DetectionState getState() {
    return holder.state;
  }

  @Override
  protected DetectionState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    // Only AUTO_OFF ends the trip here; every other mode keeps the current state.
    switch (detectionMode) {
      case AUTO_OFF:
        holder.logger.put("kTripEndReason", "AutoOff");
        return DetectionState.END;
      default:
        return holder.state;
    }
  }

  /**
   * Returns exit DetectionState if drive has been in ending state more than
   * TIME_TO_BACKOFF_IN_SECONDS seconds, otherwise the current state.
   */
  private DetectionState endIfTimedOut(long currentTimeInSeconds) {
    // Event timestamps are divided from milliseconds to seconds. Exactly 300 s in this state still
    // stays; only more than that ends the trip.
    long timedInState = currentTimeInSeconds - startTimeSeconds;
    eventSink.reset();
    if (timedInState > TIME_TO_BACKOFF_IN_SECONDS) {
      holder.logger.put("kTripEndReason", "DriveTimeout");
      return DetectionState.END;
    } else {
      return holder.state;
    }
  }

  @Override
  public DetectionState onGps(GPS gps) {
    // These trip-store checks run on every fix, including inaccurate ones, and take priority over
    // walking.
    if (!eventSink.callbacks.isValidTrip()) {
      holder.logger.put("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    if (eventSink.callbacks.isLowDisplacement()) {
      holder.logger.put("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    if (eventSink.callbacks.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }

    // Fixes with accuracy above 65 are not stored; they only drive the timeout.
    if (gps.horizontalAccuracy > 65) {
      return endIfTimedOut(gps.timestamp/1000);
    }

    lastGps = gps;
    // add estimated speed of gps point
    speeds.add(gps.estimatedSpeed);

    // Back to driving once at least 5 readings reach about 5 mph (in m/s)
    int fastEnoughCount = 0;
    // Counts every accurate reading since this state was entered, not consecutive ones. For
    // example, five fast fixes among twenty slow ones still resume the drive.
    for (double speed : speeds) {
      if (speed >= 2.2351999282836914) {
        fastEnoughCount++;
      }
    }
    final boolean exitDrive = fastEnoughCount >= 5;

    if (exitDrive) {
      return DetectionState.IN_DRIVE;
    } else {
      return endIfTimedOut(lastGps.timestamp/1000);
    }
  }

  @Override
  public DetectionState onMotion(Motion motion) {
    if (eventSink.callbacks.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }
    return endIfTimedOut(motion.timestamp/1000);
  }

  @Override
  public DetectionState onActivity(RecognizedActivity recognizedActivity) {
    long currentTimeInSeconds = recognizedActivity.generatedAtTimestamp/1000;
    PhysicalActivity activity = recognizedActivity.getMostProbableActivity();
    // Confidence must exceed 50, not equal it, and the 150 s window is measured from the
    // activity's generation time.
    if ((activity.getType() == PhysicalActivity.ActivityType.FOOT
        || activity.getType() == PhysicalActivity.ActivityType.BICYCLE) &&
        activity.getConfidence() > 50 && (
        (currentTimeInSeconds - this.startTimeSeconds) > 150)) {
      // Walking or cycling with enough confidence after 150 secs in this state ends the trip.
      holder.logger.put("kTripEndReason", "WalkingActivity");
      return DetectionState.END;
    }
    if (recognizedActivity.getInVehicleConfidence() >= 90) {
      inVehicleCount++;
    }
    // Returning to drive clears the counter, so the count starts again from zero.
    if (inVehicleCount >= 3) {
      inVehicleCount = 0;
      return DetectionState.IN_DRIVE;
    }
    return endIfTimedOut(currentTimeInSeconds);
  }

  @Override
  public DetectionState onMessage(String message) {
    // Any message, whatever its content, switches to a manual drive.
    holder.logger.put("kTripEndReason", "ManualStart");
    return DetectionState.MANUAL_DRIVE;
  }

  /**
   * Only reports illegal transitions; every other state needs no action here.
   */
  @Override
  public void onTransitionIn(StateHolder holder, TripManager tripManager, TaskScheduler scheduler) {
    // Ordinals of the states reported as illegal transitions
    switch (holder.state.ordinal()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 7:
      case 8:
      case 9:
        reportIllegalTransition(holder.state);
        return;
      default:
        break;
    }
  }
}
