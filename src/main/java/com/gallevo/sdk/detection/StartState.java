/*
 * Leaves the machine's state unchanged for every input except a message: any message string leads
 * to MANUAL_DRIVE, and entering the state does nothing.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;

/**
 * No drive is being detected. Only a manual drive start leaves this state; the automatic starts
 * begin the machine in their own state.
 */
public class StartState extends TripState {

  public StartState(TripStateMachine stateMachine) {
    // The unknown activity type value fills the base constructor's sequence argument.
    super(DetectionState.START, stateMachine, PhysicalActivity.ActivityType.UNKNOWN.getValue());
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

  /**
   * The message text is not looked at.
   */
  @Override
  public DetectionState onMessage(String message) {
    return DetectionState.MANUAL_DRIVE;
  }

  /**
   * Overrides the base behaviour, so reaching the maximum trip time here neither records an end
   * reason nor moves to END.
   */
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
  }
}
