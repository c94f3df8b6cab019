/*
 * Handles an active drive inside the trip state machine, where each input returns the next
 * DetectionState and holder.state means staying put. A GPS or motion sample ends the trip when the
 * callbacks report an invalid trip or low displacement, and moves to DRIVE_ENDING_BY_WALKING when
 * they report walking. A GPS fix with a valid speed refreshes lastMovementTimestamp, and a motion
 * sample ends the drive once more than 300 seconds have passed since that time. onTransitionIn
 * starts a new active drive, resumes one, or only re-arms the scheduler, depending on the previous
 * state's ordinal.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.SdkUtils;

public class InDriveState extends TripState {

  /**
   * Set at construction and by GPS fixes with a valid speed; onMotion compares it with motion
   * timestamps after dividing both by 1000.
   */
  private long lastMovementTimestamp;

  public InDriveState(TripStateMachine owner, TaskScheduler scheduler) {
    super(DetectionState.IN_DRIVE, owner, PhysicalActivity.ActivityType.VEHICLE.getValue());
    lastMovementTimestamp = Clock.now();
  }

  @Override
  public DetectionState getState() {
    return holder.state;
  }

  @Override
  protected DetectionState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    // Only ordinal 1 ends the drive, logging AutoOff; every other mode keeps the current state.
    switch (detectionMode.ordinal()) {
      case 1:
        holder.logger.putString("kTripEndReason", "AutoOff");
        return DetectionState.END;
    }
    return holder.state;
  }

  @Override
  public DetectionState onGps(GPS gps) {
    // The checks run in a fixed order: invalid trip, then low displacement, then walking. The
    // first one that matches decides the result and the end reason that is logged.
    if (!eventSink.callbacks.isValidTrip()) {
      holder.logger.putString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }

    if (eventSink.callbacks.isLowDisplacement()) {
      holder.logger.putString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }

    if (eventSink.callbacks.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }

    // Only fixes with a valid speed count as movement; other fixes leave the timeout clock
    // running.
    if (SdkUtils.isValidSpeed(gps)) {
      lastMovementTimestamp = gps.timestamp;
    }
    return holder.state;
  }

  @Override
  public DetectionState onMotion(Motion motion) {
    if (!eventSink.callbacks.isValidTrip()) {
      holder.logger.putString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }

    if (eventSink.callbacks.isLowDisplacement()) {
      holder.logger.putString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }

    if (eventSink.callbacks.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }

    // Each timestamp is divided by 1000 separately. For example, with the last movement at 100000
    // and motion at 400500, the result is 400 - 100 = 300, which is not over 300, so the drive
    // stays; motion at 401000 gives 301 and ends it with DriveTimeout.
    long timeElapsed = (motion.timestamp / 1000) - (lastMovementTimestamp / 1000);
    // Runs for every motion sample that passes the three checks, including the one that then times
    // out.
    eventSink.reset();
    if (timeElapsed > 300) {
      holder.logger.putString("kTripEndReason", "DriveTimeout");
      return DetectionState.END;
    }
    return holder.state;
  }

  @Override
  public DetectionState onActivity(RecognizedActivity activity) {
    // Requires confidence strictly above 25, so a confidence of exactly 25 leads to DRIVE_ENDING.
    boolean shouldResumeDrive = activity.getInVehicleConfidence() > 25;
    if (shouldResumeDrive) {
      // The drive only goes on for these most probable activity types
      int activityType = activity.getMostProbableActivity().getType().ordinal();
      // Any other most probable type leads to DRIVE_ENDING even when the in-vehicle confidence is
      // high.
      shouldResumeDrive = activityType == 0 || activityType == 3
          || activityType == 4 || activityType == 5;
    }
    if (!shouldResumeDrive) {
      return DetectionState.DRIVE_ENDING;
    }
    return holder.state;
  }

  @Override
  public DetectionState onMessage(String message) {
    // Any message, whatever its content, records ManualStart and switches to MANUAL_DRIVE.
    holder.logger.putString("kTripEndReason", "ManualStart");
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public void onTransitionIn(StateHolder oldState, TripManager tripManager,
      TaskScheduler scheduler) {
    // Cases are ordinals of the previous DetectionState
    switch (oldState.state.ordinal()) {
      case 0: {
        // Coming from ordinal 0, the drive starts only when the recorded start reason maps to
        // Bluetooth; otherwise the transition is reported and nothing is started.
        Integer allegedTripStartEvent = oldState.logger.getInt("kTripStartReason");
        if (EventTrigger.Bluetooth != EventTrigger.fromValue(allegedTripStartEvent)) {
          reportIllegalTransition(oldState.state);
          return;
        }
        break;
      }
      case 1:
        // Ordinal 1 continues the existing drive instead of starting a new one.
        eventSink.reset();
        scheduler.schedule(300);
        tripManager.resumeActiveDrive();
        return;
      case 2:
      // Ordinals 2 and 3 go straight to the start-new-drive path below.
      case 3:
        break;
      case 5:
      case 6:
        // Ordinals 5 and 6 only reset the sink and re-arm the 300 timer; no drive is started or
        // resumed.
        eventSink.reset();
        scheduler.schedule(300);
        return;
      case 7:
      case 8:
      case 9:
        reportIllegalTransition(oldState.state);
        return;
      default:
        // Ordinal 4 and any ordinal above 9 return without doing anything.
        return;
    }
    Long maybeTripStartTimestamp = oldState.logger.getLong("kMaybeTripStartTimestamp");
    long tripStartTimestamp = (maybeTripStartTimestamp == null)
        ? Clock.now() : maybeTripStartTimestamp;
    Integer tripStartTrigger = oldState.logger.getInt("kTripStartReason");
    EventTrigger tripStartEvent;
    if (tripStartTrigger == null
        || (tripStartEvent = EventTrigger.fromValue(tripStartTrigger)) == null) {
      // A missing start reason, or one that EventTrigger.fromValue does not recognise, is recorded
      // as Auto.
      tripStartEvent = EventTrigger.Auto;
    }
    if (oldState.state == DetectionState.MAYBE_IN_DRIVE) {
      // The tentative trip from MAYBE_IN_DRIVE is closed before the active drive begins.
      tripManager.endMaybeInDriveTrip(Clock.now(), "InvalidTrip");
    }
    tripManager.startNewActiveDrive(
        null, tripStartTimestamp, tripStartEvent
    );
    eventSink.reset();
    scheduler.schedule(300);
    // The start location recorded by the previous state is dispatched after the drive starts, so
    // it becomes part of the new drive.
    GPS tripStartLocation = (GPS) oldState.logger.getObject("kTripStartLocation");
    tripManager.dispatchGps(tripStartLocation);
  }
}
