/*
 * A terminal detection state for SDK teardown, in which every input handler returns the current
 * state. On entry it calls taskScheduler.schedule(-1). Depending on the ordinal of the state in
 * the given holder, it then ends or saves the trip in progress, stops the trip scheduler and shuts
 * the sensors down.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;

/**
 * Trip state for the teardown of the sdk.
 */
public class TeardownState extends TripState {

  /**
   * Fixed to TEARDOWN with activity type UNKNOWN, whatever the previous state was.
   */
  public TeardownState(TripStateMachine stateMachine) {
    super(DetectionState.TEARDOWN, stateMachine, PhysicalActivity.ActivityType.UNKNOWN.getValue());
  }

  /**
   * Every handler below returns holder.state unchanged, so no input causes a transition from
   * here.
   */
  @Override
  protected DetectionState onDetectionMode(
      GallevoDriveDetectionMode gallevoDetectionMode) {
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
  public DetectionState onMaxTripTime() {
    return holder.state;
  }

  @Override
  public DetectionState onMessage(String message) {
    return holder.state;
  }

  @Override
  public DetectionState getState() {
    return holder.state;
  }

  @Override
  public void onTransitionIn(
          StateHolder stateHolder, TripManager tripManager, TaskScheduler taskScheduler) {
    // Runs first, even when the branch below then reports an illegal transition.
    taskScheduler.schedule(-1);

    // Branches on ordinal(), so reordering the DetectionState constants changes which case runs.
    // Ordinal 1 reports an illegal transition and returns without shutting sensors; 3 only shuts
    // sensors; 4 to 7 stop and save the active drive. Any other ordinal, including 0, returns with
    // the sensors untouched.
    switch (stateHolder.state.ordinal()) {
    case 1:
      reportIllegalTransition(stateHolder.state);
      return;
    case 2:
      tripManager.endMaybeInDriveTrip(Clock.now(), "Teardown");
      tripManager.stopScheduler();
      break;
    case 3:
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      tripManager.stopAndSaveActiveDrive("Teardown");
      tripManager.stopScheduler();
      break;
    default:
      return;
    }
    tripManager.shutdownSensors();
  }
}
