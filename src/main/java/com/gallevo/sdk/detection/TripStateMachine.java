/*
 * Drives a trip through detection states, each held by a TripState object that receives inputs and
 * returns the DetectionState to move to. GPS, motion, activity, manual-drive, mode and
 * max-trip-time inputs reach the current state only after start, and switchUserState replaces the
 * state object, runs the exit and entry hooks and broadcasts the change locally. A local receiver
 * registered in the constructor forces END when high accuracy becomes unavailable while started.
 * Timeouts run through the shared TaskScheduler, and onTimeout ends the drive. stop and teardown
 * leave the machine unstarted and clear the receiver. Nearly all input methods are synchronized on
 * the instance.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.DetectorSession;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

public class TripStateMachine {
	/**
	 * Scheduler built around this machine and handed to every entry hook; reset, onLongWalkTimeout
	 * and states drive the timeout through it.
	 */
	TaskScheduler stateContext;
	private TripManager driveManager;
	public DetectorSession callbacks;
	GallevoDriveDetectionMode detectionMode;
	/**
	 * Null until start, so switchUserState does nothing before then.
	 */
	TripState currentState;
	/**
	 * Drive event from start, passed to each new MaybeInDriveState.
	 */
	private DriveEvent startInfo;
	/**
	 * Gates every input method and the receiver; set only after the initial state's entry hook has
	 * run.
	 */
	private boolean started = false;
	private Reserved timeoutPolicy;
	private Context context;
	GatedBroadcastReceiver tripStartReceiver;

	/**
	 * Always 300; the getClass call only fails when timeoutPolicy is null.
	 */
	public int getTimeoutSeconds() {
		this.timeoutPolicy.getClass();
		return 300;
	}

	public TripStateMachine(GallevoDriveDetectionMode mode, TripManager driveManager,
			GallevoScheduler gallevoScheduler,
			DetectorSession callbacks, Context context) {
		this.driveManager = driveManager;
		this.stateContext = new TaskScheduler(this);
		this.detectionMode = mode;
		this.callbacks = callbacks;
		this.context = context;
		this.timeoutPolicy = new Reserved();
		// Registered at construction, before start, so the handler must check started itself.
		registerTripReceiver(context);
	}

	/**
	 * Builds a new state object on every transition. MAYBE_IN_DRIVE receives the drive event stored
	 * by start, and MANUAL_DRIVE receives the tracking id.
	 */
	private TripState createState(DetectionState detectionState, String trackingId) {
		switch (detectionState) {
			case START:
				return new StartState(this);
			case MAYBE_IN_DRIVE:
				return new MaybeInDriveState(this, this.context, this.startInfo, this.driveManager);
			case HIGH_POWER_READY_FOR_DRIVE:
				return new ManualDriveState(this);
			case IN_DRIVE:
				return new InDriveState(this, this.stateContext);
			case DRIVE_ENDING:
				return new DriveEndingState(this);
			case DRIVE_ENDING_BY_WALKING:
				return new WalkingDriveEndDetector(this);
			case END:
				return new EndState(this);
			case MANUAL_DRIVE:
				return new ManualStartState(trackingId, this, this.driveManager);
			case TEARDOWN:
				return new TeardownState(this);
			case PARTIAL_TRIP:
				return new PartialTripState(this);
			default:
				new IllegalStateException("Cannot transition to state: " + detectionState.name());
				return null;
		}
	}

	/**
	 * Nothing changes for a null target, a missing current state, a null current state value, or a
	 * target equal to the current state. On a change, the new state becomes current before the old
	 * state's onTransitionOut and the new state's onTransitionIn run. A local broadcast then carries
	 * the from and to StatePair.
	 */
	private void switchUserState(DetectionState detectionState, String trackingId) {
		if (detectionState != null) {
			TripState previousState = this.currentState;
			if (previousState != null) {
				DetectionState previousDetectionState = previousState.holder.state;
				if (!(previousDetectionState == null || previousDetectionState == detectionState)) {
					Logger.d("TripStateMachine", "switchUserState", "UserState changing from " + previousState.holder.state.name() + " to " + detectionState.name());
					TripState createdState = createState(detectionState, trackingId);
					this.currentState = createdState;
					previousState.onTransitionOut(createdState.holder, this.driveManager);
					this.currentState.onTransitionIn(previousState.holder, this.driveManager, this.stateContext);
					// The broadcast pair is read from the holders after both hooks have run.
					DetectionState fromState = previousState.holder.state;
					DetectionState toState = this.currentState.holder.state;
					StatePair statePair = new StatePair(fromState, toState);
					Intent intent = new Intent();
					intent.setAction("trip_state_machine_transition_event");
					intent.putExtra("trip_state_machine_transition_event", statePair);
					LocalBroadcaster.getInstance(this.context).sendBroadcast(intent);
				}
			}
		}
	}

	private void registerTripReceiver(Context context) {
		this.tripStartReceiver = new GatedBroadcastReceiver() {

			@Override
			public void handleIntent(Context context, Intent intent) {
				if (!TripStateMachine.this.started) {
					return;
				}
				TripStateMachine.this.transitionTo(DetectionState.END);
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE");
		tripStartReceiver.register(LocalBroadcaster.getInstance(context), intentFilter);
	}

	public synchronized void setDetectionMode(GallevoDriveDetectionMode gallevoDriveDetectionMode) {
		// Ignored while not started or when the mode is unchanged; the new mode is stored before
		// the current state chooses the target.
		if (gallevoDriveDetectionMode != this.detectionMode && this.started) {
			this.detectionMode = gallevoDriveDetectionMode;
			TripState state = this.currentState;
			switchUserState(state.onDetectionMode(state.eventSink.detectionMode), (String) null);
		}
	}

	public synchronized void processGps(GPS gps) {
		if (!this.started) {
			Logger.d("TripStateMachine", "processGPS", "TripStateMachine not started");
		} else {
			// A null target or one equal to the current state leaves the machine where it is.
			switchUserState(this.currentState.onGps(gps), (String) null);
		}
	}

	public synchronized void processMotion(Motion motion) {
		if (!this.started) {
			Logger.d("TripStateMachine", "processMotion", "TripStateMachine not started");
		} else {
			switchUserState(this.currentState.onMotion(motion), (String) null);
		}
	}

	public synchronized void processRecognizedActivity(RecognizedActivity recognizedActivity) {
		if (!this.started) {
			Logger.d("TripStateMachine", "processRecognizedActivity", "TripStateMachine not started");
		} else if (Clock.now() - recognizedActivity.generatedAtTimestamp > 120000) {
		} else {
			switchUserState(this.currentState.onActivity(recognizedActivity), (String) null);
		}
	}

	public synchronized void transitionTo(DetectionState detectionState) {
		switchUserState(detectionState, (String) null);
	}

	/**
	 * The initial state's onTransitionIn sees a synthetic previous holder in START that carries the
	 * trip start reason. started becomes true only after that setup; detectionState and driveEvent
	 * must be non-null.
	 */
	public synchronized void start(DetectionState detectionState, String trackingId, DriveEvent driveEvent) {
		TripState.StateHolder stateHolder = new TripState.StateHolder();
		stateHolder.state = DetectionState.START;
		stateHolder.logger.put("kTripStartReason", driveEvent.getStartReason().value);
		Logger.d("TripStateMachine", "start", "UserState starting with %s", detectionState.name());
		this.startInfo = driveEvent;
		// start does not check started, so a second call replaces the current state without
		// running the old state's exit hook.
		this.currentState = createState(detectionState, trackingId);
		this.currentState.onTransitionIn(stateHolder, this.driveManager, this.stateContext);
		this.started = true;
	}

	public synchronized void startManualDrive(String trackingId) {
		if (!this.started) {
			Logger.d("TripStateMachine", "startManualDrive", "TripStateMachine not started");
		} else {
			// The tracking id matters only if the target is MANUAL_DRIVE, the one state built with
			// it.
			switchUserState(this.currentState.onMessage(trackingId), trackingId);
		}
	}

	public synchronized boolean processTripTimeout() {
		if (!this.started) {
			Logger.d("TripStateMachine", "processTripTimeout", "TripStateMachine not started. Could not process the timed out trip.");
			return false;
		}
		switchUserState(this.currentState.onMaxTripTime(), (String) null);
		// True only when the max-trip-time input moved the machine into END.
		return this.currentState.holder.state == DetectionState.END;
	}

	public synchronized void stop() {
		// Before any start, currentState is null and this switch does nothing; the receiver is
		// still unregistered.
		switchUserState(DetectionState.END, (String) null);
		this.tripStartReceiver.unregister(LocalBroadcaster.getInstance(this.context));
		this.tripStartReceiver = null;
		this.started = false;
	}

	public synchronized void stopManualDrive() {
		if (!this.started) {
			Logger.d("TripStateMachine", "stopManualDrive", "TripStateMachine not started");
		} else {
			// The target is whatever state the current state reports from getState.
			switchUserState(this.currentState.getState(), (String) null);
		}
	}

	public synchronized void teardown() {
		switchUserState(DetectionState.TEARDOWN, (String) null);
		this.tripStartReceiver.unregister(LocalBroadcaster.getInstance(this.context));
		this.tripStartReceiver = null;
		this.started = false;
	}

	/**
	 * Restarts the pending timeout: an input arrived.
	 */
	public void reset() {
		this.stateContext.reset();
	}

	/**
	 * With the long walk timeout the walking state waits 300 s instead of 60 s before it ends
	 * the drive.
	 */
	public void onLongWalkTimeout() {
		// Schedules 300 s only when the current timeout is not already 300, so an existing 300 s
		// wait is not restarted.
		if (this.stateContext.getTimeoutSeconds() != 300) {
			this.stateContext.schedule(300);
		}
	}

	/**
	 * The timeout of the current state ran out with no input to end it: the drive ends, as the
	 * walking state ends it after its wait and the others after 300 s without input.
	 */
	public synchronized void onTimeout() {
		if (!this.started) {
			return;
		}
		TripState.StateHolder holder = this.currentState.holder;
		// An end reason a state already recorded is kept; otherwise the reason is WalkingDetector
		// or DriveTimeout, depending on whether the walking state was current.
		if (holder.logger.getObject("kTripEndReason") == null) {
			holder.logger.put("kTripEndReason",
					holder.state == DetectionState.DRIVE_ENDING_BY_WALKING ? "WalkingDetector" : "DriveTimeout");
		}
		switchUserState(DetectionState.END, (String) null);
	}
}
