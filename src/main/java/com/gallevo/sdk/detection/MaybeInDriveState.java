package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

/**
 * MaybeInDrive state.
 */
public class MaybeInDriveState extends TripState {

    private Context context;

    /**
     * Timestamp when this state object is created.
     */
    private long startTimestamp = Clock.now();

    /**
     * Track if we already came across location or activity event indicating possible trip start.
     */
    private boolean tripStartRecorded = false;

    /**
     * Track if we have already recorded start location.
     */
    private boolean startLocationRecorded = false;

    /**
     * Count number of GPS readings with speed of at least 4.0 m/s.
     */
    private int highSpeedPointCount = 0;

    /**
     * Number of GPS readings seen with speed of at least 1.0 m/s.
     * Used to end this state if no such reading is found within 25 seconds.
     */
    private int speedPointCount = 0;

    /**
     * Reason for which state machine transitions out of MaybeInDrive state.
     */
    private DetectionResult terminationReason = DetectionResult.TEARDOWN;

    /**
     * Number of GPS events seen in this state.
     */
    private int eventCount;

    /**
     * Holds the activities whose in-vehicle confidence is reported when leaving this state.
     */
    private DriveEvent activityInfo;

    private TripManager tripManager;

    public MaybeInDriveState(TripStateMachine eventSink, Context context, DriveEvent activityInfo,
                             TripManager tripManager) {
        super(DetectionState.MAYBE_IN_DRIVE, eventSink,
                PhysicalActivity.ActivityType.UNKNOWN.getValue());

        this.context = context;
        this.eventCount = 0;
        this.activityInfo = activityInfo;

        this.tripManager = tripManager;
    }

    /**
     * Only the first GPS point, or the first activity with high in-vehicle confidence, stores the
     * start time and starts the trip processor. Later calls do nothing.
     */
    private void recordMaybeTripStart(long timestamp) {
        if (!tripStartRecorded) {
            holder.logger.putLong("kMaybeTripStartTimestamp", timestamp);
            tripManager.startNewTripProcessorForMaybeInDriveState(timestamp);
            tripStartRecorded = true;
        }
    }

    @Override
    public DetectionState getState() {
        return holder.state;
    }

    @Override
    protected DetectionState onDetectionMode(GallevoDriveDetectionMode hMode) {
        // Only the detection mode with ordinal 1 turns auto detection off.
        if (hMode.ordinal() != 1) {
            return holder.state;
        }
        terminationReason = DetectionResult.AUTO_DETECTION_OFF;
        return DetectionState.END;
    }

    @Override
    public DetectionState onGps(GPS gps) {
        // The limit is 125 s from state creation, compared with the event's own timestamp. It is
        // checked first, so a late point neither counts nor records a start.
        if (gps.timestamp - startTimestamp > 125000L) {
            terminationReason = DetectionResult.TIMEOUT;
            return DetectionState.END;
        }

        eventCount++;
        recordMaybeTripStart(gps.timestamp);
        if (!startLocationRecorded) {
            holder.logger.putLocation("kTripStartLocation", gps);
            startLocationRecorded = true;
        }

        // Checks run in this order and the first failure sets the reason. The start time and
        // location are already recorded even when the state ends here.
        if (!eventSink.callbacks.isValidTrip()) {
            terminationReason = DetectionResult.NOT_VALID;
            return DetectionState.END;
        }
        if (eventSink.callbacks.isWalking()) {
            terminationReason = DetectionResult.WALKING;
            return DetectionState.END;
        }
        if (eventSink.callbacks.isLowDisplacement()) {
            terminationReason = DetectionResult.LOW_DISPLACEMENT;
            return DetectionState.END;
        }

        // Fast points need not be consecutive, and the count never resets. The third one moves to
        // IN_DRIVE before the slower speed check runs.
        if (gps.estimatedSpeed >= 4.0) {
            // Three points at 4 m/s or more mean the drive has started.
            if (++highSpeedPointCount >= 3) {
                terminationReason = DetectionResult.AUTO_DRIVE_STARTS;
                return DetectionState.IN_DRIVE;
            }
        }

        // Check if speed is at least 1m/s
        if (gps.estimatedSpeed >= 1.0) { ++speedPointCount; }

        // If no point with speed of at least 1m/s was seen within 25 seconds of the start
        // of this state, end it.
        if (speedPointCount < 1 &&
                (gps.timestamp - startTimestamp) > 25000L) {
            // Only reached after 25 s with no point at 1 m/s or more. A single such point disables
            // this exit for the rest of the state.
            terminationReason = DetectionResult.NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD;
            return DetectionState.END;
        }

        return holder.state;
    }

    @Override
    public DetectionState onMotion(Motion motionEvent) {
        // Walking only ends this state once a trip start was recorded.
        if (tripStartRecorded && eventSink.callbacks.isWalking()) {
            terminationReason = DetectionResult.WALKING;
            return DetectionState.END;
        }

        if (motionEvent.timestamp - startTimestamp > 125000L) {
            terminationReason = DetectionResult.TIMEOUT;
            return DetectionState.END;
        }

        return holder.state;
    }

    @Override
    public DetectionState onActivity(RecognizedActivity ra) {
        if (ra.generatedAtTimestamp - startTimestamp > 125000L) {
            terminationReason = DetectionResult.TIMEOUT;
            return DetectionState.END;
        }

        // An in-vehicle confidence of 90 or more only records a possible start. It never moves to
        // IN_DRIVE by itself.
        if (ra.getInVehicleConfidence() >= 90) {
            recordMaybeTripStart(ra.generatedAtTimestamp);
        }

        PhysicalActivity modeProbableActivity = ra.getMostProbableActivity();
        if (PhysicalActivity.ActivityType.FOOT == modeProbableActivity.getType() &&
                modeProbableActivity.getConfidence() > 50) {
            terminationReason = DetectionResult.WALKING_ACTIVITY;
            return DetectionState.END;
        }

        return holder.state;
    }

    @Override
    public DetectionState onMessage(String message) {
        // Any message, whatever its content, switches to manual drive.
        terminationReason = DetectionResult.MANUAL_DRIVE_STARTS;
        return DetectionState.MANUAL_DRIVE;
    }

    @Override
    public void onTransitionOut(StateHolder sh, TripManager tripManager) {
        // Nothing to report if the state did not change.
        if (sh.state == DetectionState.MAYBE_IN_DRIVE) {
            return;
        }

        // Measured with Clock.now(), unlike the event-timestamp timeouts above.
        long tripDuration = Clock.now() - startTimestamp;
        Integer driveStartReasonInt = holder.logger.getInteger("kTripStartReason");
        EventTrigger trigger = EventTrigger.Auto;
        // A missing or unrecognised start reason falls back to Auto.
        if (driveStartReasonInt != null) {
            trigger = EventTrigger.fromValue(driveStartReasonInt);
            if (trigger == null) {
                trigger = EventTrigger.Auto;
            }
        }

        if (sh.state == DetectionState.TEARDOWN) {
            terminationReason = DetectionResult.TEARDOWN;
        }

        if (sh.state == DetectionState.END) {
            Logger.d("MaybeInDriveState", "onTransitionOut",
                    "MAYBE_IN_DRIVE exit reason: %s",
                    terminationReason.name());
        }

        // Both scores stay -1 unless both the start and the end activity are present.
        int startActivityScore = -1, endActivityScore = -1;
        if (activityInfo.getStartActivity() != null && activityInfo.getEndActivity() != null) {
            startActivityScore = activityInfo.getStartActivity().getInVehicleConfidence();
            endActivityScore = activityInfo.getEndActivity().getInVehicleConfidence();
        }

        DetectionEvent ide = new DetectionEvent(sh.state, tripDuration, trigger,
                eventCount, terminationReason.name(), startActivityScore, endActivityScore,
                startTimestamp, activityInfo.getDetails());

        Intent intent = new Intent();
        intent.setAction("in_detection_event");
        intent.putExtra("in_detection_event", ide);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);

        // Exits to END or MANUAL_DRIVE report GPS usage as falseInDetection. A drive start or
        // teardown does not.
        if (sh.state != DetectionState.IN_DRIVE && sh.state != DetectionState.TEARDOWN) {
            GpsUsageEvent.broadcast(context, GpsUsageEvent.UsageType.falseInDetection,
                    tripDuration, trigger.name(), eventCount);
        }

        eventCount = 0;
    }

    @Override
    public void onTransitionIn(StateHolder sh, TripManager tripManager, TaskScheduler taskScheduler) {
        // The state with ordinal 0 starts the drive; the other listed ordinals are illegal here.
        switch (sh.state.ordinal()) {
            case 0:
                tripManager.startSensors();
                tripManager.startScheduler();
                // The start reason from the incoming holder is copied here so that
                // onTransitionOut can read it when this state is left.
                holder.logger.putInteger("kTripStartReason", sh.logger.getInteger("kTripStartReason"));
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(sh.state);
                break;
            default:
                break;
        }

        this.eventCount = 0;
    }

    @Override
    public DetectionState onMaxTripTime() {
        return holder.state;
    }
}
