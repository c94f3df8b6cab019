package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

/**
 * A drive the app started with a tracking id. It lasts, whatever the sensors say, until the app
 * stops it (stopManualDrive) or the maximum trip time is reached.
 */
public class ManualStartState extends TripState {

  private final String trackingId;

  public ManualStartState(String trackingId, TripStateMachine stateMachine, TripManager tripManager) {
    super(DetectionState.MANUAL_DRIVE, stateMachine, PhysicalActivity.ActivityType.VEHICLE.getValue());
    this.trackingId = trackingId;
  }

  @Override
  protected DetectionState onDetectionMode(GallevoDriveDetectionMode mode) {
    return holder.state;
  }

  @Override
  public DetectionState onGps(GPS gps) {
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
    return holder.state;
  }

  /**
   * Stopping the manual drive ends it.
   */
  @Override
  public DetectionState getState() {
    holder.logger.put("kTripEndReason", "ManualStop");
    return DetectionState.END;
  }

  /**
   * An automatic drive or detection that was going on ends with the reason its state recorded
   * (ManualStart) before the manual drive starts; a partial manual drive is resumed.
   */
  @Override
  public void onTransitionIn(StateHolder oldState, TripManager tripManager, TaskScheduler taskScheduler) {
    taskScheduler.schedule(-1);
    Object endReason = oldState.logger.getObject("kTripEndReason");
    switch (oldState.state) {
      case PARTIAL_TRIP:
        tripManager.resumeActiveDrive();
        return;
      case MAYBE_IN_DRIVE:
        tripManager.endMaybeInDriveTrip(Clock.now(), "ManualStart");
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        tripManager.stopAndSaveActiveDrive(endReason != null ? endReason.toString() : "ManualStart");
        break;
      case START:
      case HIGH_POWER_READY_FOR_DRIVE:
      case END:
        break;
      default:
        reportIllegalTransition(oldState.state);
        return;
    }
    tripManager.startNewActiveDrive(trackingId, Clock.now(), EventTrigger.Manual);
  }
}
