package com.gallevo.sdk.detection;

import android.os.Handler;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

/**
 * The drive or its detection is over. Entering this state ends what the previous state had
 * started, with the trip end reason that state recorded, and then hands the trip manager back to
 * the SDK, which disposes of it and waits for the next trip start.
 */
public class EndState extends TripState {

  public EndState(TripStateMachine stateMachine) {
    super(DetectionState.END, stateMachine, PhysicalActivity.ActivityType.UNKNOWN.getValue());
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
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public DetectionState onMaxTripTime() {
    return holder.state;
  }

  @Override
  public DetectionState getState() {
    return holder.state;
  }

  @Override
  public void onTransitionIn(StateHolder oldState, TripManager tripManager, TaskScheduler taskScheduler) {
    taskScheduler.schedule(-1);
    Object endReason = oldState.logger.getObject("kTripEndReason");
    switch (oldState.state) {
      case PARTIAL_TRIP:
        tripManager.finalizePartialTrip();
        break;
      case MAYBE_IN_DRIVE:
        tripManager.endMaybeInDriveTrip(Clock.now(),
            endReason != null ? endReason.toString() : "FalseDetection");
        tripManager.stopScheduler();
        tripManager.stopSensors();
        break;
      case HIGH_POWER_READY_FOR_DRIVE:
        tripManager.stopScheduler();
        tripManager.stopSensors();
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
      case MANUAL_DRIVE:
        tripManager.stopAndSaveActiveDrive(endReason != null ? endReason.toString() : "DriveTimeout");
        break;
      default:
        reportIllegalTransition(oldState.state);
        return;
    }
    // Posted, so that the transition to this state completes before the SDK disposes of the trip
    // manager and its state machine.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        GallevoImpl instance = GallevoImpl.currentInstance();
        if (instance != null) {
          instance.release();
        }
      }
    });
  }
}
