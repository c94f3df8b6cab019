/*
 * Trip state used while a drive may be ending in a walk. It ends the trip once enough time has
 * passed since it was created, returns to IN_DRIVE on enough fast GPS fixes or confident
 * in-vehicle activity, and switches to a manual drive on any message. Each end records its reason
 * under kTripEndReason in the holder's logger.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

import java.util.ArrayList;

class WalkingDriveEndDetector extends TripState {

  private ArrayList<Double> speedSamples = new ArrayList<>(32);
  private GPS lastGps;
  private int inVehicleCount = 0;
  /**
   * Set when the detector is created, so the walking timeout counts from construction rather than
   * from the first event.
   */
  private long startTimestamp = Clock.now();

  WalkingDriveEndDetector(TripStateMachine eventSink) {
    super(DetectionState.DRIVE_ENDING_BY_WALKING, eventSink,
        PhysicalActivity.ActivityType.UNKNOWN.getValue());
  }

  private DetectionState checkWalkingEnd(long timestamp) {
    long duration;
    // The limit is 300 s when the long-walk timeout is enabled and 60 s otherwise;
    // onLongWalkTimeout fires on every check while it is enabled.
    if (eventSink.callbacks.isLongWalkTimeoutEnabled()) {
      eventSink.onLongWalkTimeout();
      duration = 300;
    } else {
      duration = 60;
    }

    // The limit is in seconds, scaled to milliseconds here. Example: starting at 1,000,000 ms with
    // the 60 s limit, an event at 1,061,000 gives 61,000 ≥ 60,000, so the trip ends.
    if (timestamp - startTimestamp >= duration * 1000L) {
      holder.logger.put(
          "kTripEndReason", "WalkingDetector");
      return DetectionState.END;
    }
    return holder.state;
  }

  @Override
  public DetectionState getState() {
    return holder.state;
  }

  @Override
  protected DetectionState onDetectionMode(
      GallevoDriveDetectionMode mode) {
    switch (mode) {
      case AUTO_ON:
        return holder.state;
      case AUTO_OFF:
        holder.logger.put(
            "kTripEndReason", "AutoOff");
        return DetectionState.END;
    }
    return holder.state;
  }

  @Override
  public DetectionState onGps(GPS gps) {
    if (!eventSink.callbacks.isValidTrip()) {
      holder.logger.put(
          "kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    // If GPS stops making progress, then the drive has ended.
    if (eventSink.callbacks.isLowDisplacement()) {
      holder.logger.put(
          "kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    lastGps = gps;
    speedSamples.add(gps.estimatedSpeed);

    // Counts fast samples across every fix since this state began, not consecutive ones, so any
    // three fast fixes return IN_DRIVE.
    int count = 0;
    for (Double speed : speedSamples) {
      if (speed >= 2.2351999282836914) {
        ++count;
      }
    }

    if (count >= 3) {
      return DetectionState.IN_DRIVE;
    }
    return checkWalkingEnd(lastGps.timestamp);
  }

  @Override
  public DetectionState onMotion(Motion motion) {
    return checkWalkingEnd(motion.timestamp);
  }

  @Override
  public DetectionState onActivity(
      RecognizedActivity recognizedActivity) {
    // Confident in-vehicle readings accumulate without needing to be consecutive; the third one
    // resets the count and returns IN_DRIVE.
    if (recognizedActivity
        .getInVehicleConfidence() >= 90) {
      ++inVehicleCount;
    }
    if (inVehicleCount >= 3) {
      inVehicleCount = 0;
      return DetectionState.IN_DRIVE;
    }
    return checkWalkingEnd(recognizedActivity.generatedAtTimestamp);
  }

  @Override
  public DetectionState onMessage(String message) {
    holder.logger.put(
        "kTripEndReason", "ManualStart");
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public void onTransitionIn(StateHolder holder,
      TripManager rulesExecutor, TaskScheduler taskScheduler) {
    // Dispatches on the ordinal of the new detection state.
    switch (holder.state.ordinal()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 7:
      case 8:
      case 9:
        reportIllegalTransition(holder.state);
        break;
      case 4:
      case 5:
        taskScheduler.schedule(60);
        break;
      default:
        break;
    }
  }
}
