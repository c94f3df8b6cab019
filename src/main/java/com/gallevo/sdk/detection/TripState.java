/*
 * Each state reacts to detection mode changes, GPS, motion, activity and text messages by
 * returning the DetectionState to move to. It keeps a StateHolder with its DetectionState and its
 * own AnalyticsLogger. The transition hooks receive the other state's holder, and eventSink keeps
 * the machine passed in at construction.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.TripManager;

/**
 * Base class for the states of the trip state machine.
 */

public abstract class TripState {

    /**
     * Pairs a DetectionState with an AnalyticsLogger that is created fresh for each holder.
     */
    public static class StateHolder {
        public DetectionState state;
        public AnalyticsLogger logger;

        public StateHolder() {
            logger = new AnalyticsLogger();
        }
    }

    protected final TripStateMachine eventSink;
    protected StateHolder holder;

    /**
     * Each instance gets its own holder set to initState, so its logger is not shared with other
     * states.
     */
    public TripState(DetectionState initState, TripStateMachine sink,
                     int sequenceId) {
        holder = new StateHolder();
        holder.state = initState;
        eventSink = sink;
    }

    abstract protected DetectionState onDetectionMode(GallevoDriveDetectionMode mode);

    public abstract DetectionState onGps(GPS gps);

    public abstract DetectionState onMotion(Motion motion);

    public abstract DetectionState onActivity(RecognizedActivity activity);

    public abstract DetectionState onMessage(String msg);

    /**
     * No-op by default; subclasses override it to act on exit, given the holder of the state
     * being entered.
     */
    public void onTransitionOut(StateHolder newState, TripManager tripManager) {
    }

    /**
     * Receives the holder of the state being left, mirroring onTransitionOut, along with the trip
     * manager and a task scheduler.
     */
    public abstract void onTransitionIn(StateHolder oldState,
                                       TripManager tripManager,
                                       TaskScheduler taskScheduler);

    /**
     * Default handling of the maximum trip time: it logs MaxTripTime as the end reason and moves
     * to END. Subclasses may override it.
     */
    public DetectionState onMaxTripTime() {
        holder.logger.put("kTripEndReason", "MaxTripTime");
        return DetectionState.END;
    }

    public abstract DetectionState getState();

    protected void reportIllegalState(String msg) {
        IllegalStateException
            illegalState = new IllegalStateException("Illegal state " + holder.state.name() +
                                                     " msg: " + msg);
    }

    protected void reportIllegalTransition(DetectionState newState) {
        IllegalStateException
            illegalState = new IllegalStateException("Illegal TSM state " +
                                                     holder.state.name() + " from " +
                                                     newState.name());
    }
}
