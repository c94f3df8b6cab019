/*
 * Handles a drive that moves this state machine in from the ordinal-0 state. Entering from that
 * state disables recording, creates a RecentGpsBuffer and starts the sensors. Each GPS fix then
 * goes into the buffer until its maximum distance exceeds 500, at which point the start time and
 * reason are logged once and the state moves to IN_DRIVE. Leaving for the ordinal-4 state hands
 * the buffered fixes to tripManager.ingestGpsBatch. Motion, activity and the maximum trip time all
 * keep the current state.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

import java.util.List;

public class ManualDriveState extends TripState {

  private RecentGpsBuffer tripDetector;
  /**
   * Makes sure the start timestamp and reason are written only once, even if IN_DRIVE is returned
   * again later.
   */
  private boolean tripStartLogged = false;

  ManualDriveState(TripStateMachine owner) {
    super(DetectionState.HIGH_POWER_READY_FOR_DRIVE, owner,
        PhysicalActivity.ActivityType.UNKNOWN.getValue());
  }

  @Override
  public DetectionState getState() {
    // Reports an illegal state on every call and still returns the current state.
    reportIllegalState("Manual Drive end cannot be called in state: " + holder.state.name());
    return holder.state;
  }

  @Override
  protected DetectionState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    // This switches on the ordinal, so reordering GallevoDriveDetectionMode changes which mode
    // ends the drive here.
    switch (detectionMode.ordinal()) {
      case 1:
        return DetectionState.END;
      default:
        break;
    }
    return holder.state;
  }

  @Override
  public DetectionState onGps(GPS gps) {
    // tripDetector is assigned only in onTransitionIn, when entering from the ordinal-0 state.
    tripDetector.addSample(gps);

    // The check is strictly greater, so a buffer whose maximum distance is exactly 500.0 keeps the
    // current state.
    boolean isTripStart = tripDetector.getMaxDistance()
        > 500.0;

    if (isTripStart) {
      long maybeTripStartTimestamp = tripDetector.getWindowStart();
      if (!tripStartLogged) {
        tripStartLogged = true;
        holder.logger.putLong("kMaybeTripStartTimestamp", maybeTripStartTimestamp);
        // Stored as a raw int, which InDriveState.onTransitionIn reads back through
        // EventTrigger.fromValue.
        holder.logger.putInt("kTripStartReason", 3);
      }
      return DetectionState.IN_DRIVE;
    }
    return holder.state;
  }

  @Override
  public DetectionState onMotion(Motion motion) {
    return holder.state;
  }

  @Override
  public DetectionState onActivity(RecognizedActivity activity) {
    return holder.state;
  }

  @Override
  public DetectionState onMessage(String message) {
    // Every message keeps the drive in MANUAL_DRIVE, whatever its content.
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public void onTransitionOut(StateHolder newState, TripManager tripManager) {
    List<GPS> gpsQueue;
    // Cases are ordinals of the next DetectionState
    switch (newState.state.ordinal()) {
      case 4:
        // Moving to the ordinal-4 state passes on the fixes collected so far.
        gpsQueue = tripDetector.getRecentGps();
        break;
      case 7:
      case 8:
      case 9:
        gpsQueue = null;
        break;
      default:
        return;
    }
    // Next ordinals 7 to 9 hand over a null batch. Any other unlisted ordinal returns before
    // ingesting.
    tripManager.ingestGpsBatch(gpsQueue);
  }

  @Override
  public void onTransitionIn(StateHolder oldState, TripManager tripManager,
      TaskScheduler scheduler) {
    // Cases are ordinals of the previous DetectionState
    switch (oldState.state.ordinal()) {
      case 0:
        tripManager.disableRecording();
        tripDetector = new RecentGpsBuffer(Clock.now());
        tripManager.startSensors();
        break;
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        // These previous ordinals are reported as illegal, and tripDetector stays unassigned in
        // that case.
        reportIllegalState("Illegal state transition");
        break;
      // Ordinal 3 and any ordinal above 9 fall through silently without creating the buffer.
      default:
        break;
    }
  }

  @Override
  public DetectionState onMaxTripTime() {
    // Reaching the maximum trip time does not change the state here.
    return holder.state;
  }

}
