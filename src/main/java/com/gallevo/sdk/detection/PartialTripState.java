/*
 * Trip state that holds the detection state PARTIAL_TRIP with an unknown activity type. Activity,
 * GPS, motion, detection-mode and maximum-trip-time events all return the state already in its
 * holder. Only onMessage returns a different state, MANUAL_DRIVE. Entering and leaving the state
 * do nothing.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;

public class PartialTripState extends TripState {
  public PartialTripState(TripStateMachine tripStateMachine) {
    super(DetectionState.PARTIAL_TRIP, tripStateMachine, PhysicalActivity.ActivityType.UNKNOWN.getValue());
  }
  
  @Override
  public DetectionState getState() {
    return this.holder.state;
  }
  
  @Override
  public DetectionState onActivity(RecognizedActivity activity) {
    return this.holder.state;
  }
  
  @Override
  protected DetectionState onDetectionMode(GallevoDriveDetectionMode mode) {
    return this.holder.state;
  }
  
  @Override
  public DetectionState onGps(GPS gps) {
    return this.holder.state;
  }
  
  @Override
  public DetectionState onMaxTripTime() {
    return this.holder.state;
  }
  
  @Override
  public DetectionState onMessage(String message) {
    // The message text is not inspected; any message gives MANUAL_DRIVE.
    return DetectionState.MANUAL_DRIVE;
  }
  
  @Override
  public DetectionState onMotion(Motion motion) {
    return this.holder.state;
  }
  
  @Override
  public void onTransitionOut(TripState.StateHolder stateHolder, TripManager tripManager) {}
  
  @Override
  public void onTransitionIn(TripState.StateHolder stateHolder, TripManager tripManager, TaskScheduler taskScheduler) {}
}
