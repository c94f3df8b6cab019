/*
 * Connects a RawMotionManager to a DetectorSession. The constructor builds a listener and creates
 * the detector with it. That listener stamps each accident motion, raw accelerometer and barometer
 * sample with the time it arrived, then passes it to the session. start and stop use a started
 * flag, so each call only acts when the manager is in the opposite state.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.detection.ComponentFactory;
import com.gallevo.sdk.detection.RawMotionManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

public class CollisionMotionManager {
    private static final String TAG = "CollisionMotionManager";

    private RawMotionManager detector;
    private RawMotionManager.RawMotionListener listener;
    private boolean started;

    public CollisionMotionManager(final Context context, final DetectorSession session) {
        this.listener = new RawMotionManager.RawMotionListener() {
            @Override
            public void onAccidentMotion(AccidentMotion motion) {
                // The accident motion is rebuilt through its Builder to add the receive time. The
                // other two sample types have the field set on the object they arrive with.
                motion = new AccidentMotion.Builder(motion)
                        .setReceivedAtTimestamp(Clock.now())
                        .build();
                session.handleAccidentMotion(motion);
            }

            @Override
            public void onRawAccelerometer(AccidentRawAccelerometer rawAccelerometer) {
                rawAccelerometer.receivedAtTimestamp = Clock.now();
                session.handleRawAccelerometer(rawAccelerometer);
            }

            @Override
            public void onBarometer(Barometer barometer) {
                barometer.receivedAtTimestamp = Clock.now();
                session.handleBarometer(barometer);
            }
        };

        // The detector is made once, here. start and stop only switch it on and off.
        this.detector = ComponentFactory.createSession(context, listener);
    }

    public void start() {
        // A second start while running only logs. After stop clears the flag, start works again.
        if (started) {
            Logger.d(TAG, "startMotionUpdates", "Cannot restart CollisionMotionManager");
            return;
        }

        detector.start();
        started = true;

        Logger.d(TAG, "startMotionUpdates", "Started motion updates for accident detection");
    }

    public void stop() {
        // Stopping before start, or stopping twice, only logs and never calls detector.stop.
        if (!started) {
            Logger.d(TAG, "stopMotionUpdates",
                    "Cannot stop, Accident motion manager not started.");
            return;
        }
        detector.stop();
        started = false;

        Logger.d(TAG, "stopMotionUpdates", "Stopped motion updates for accident detection");
    }
}
