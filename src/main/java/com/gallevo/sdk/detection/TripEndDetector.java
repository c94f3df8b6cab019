/*
 * Tracks trip end by feeding each GPS fix to a TripValidator and a StopDetector, both recreated by
 * start. tripEnded starts true and keeps its value whenever update returns null; stop replaces it
 * with finish's result and drops the validator. processGPS and stop do nothing unless start has
 * run.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.Logger;

public class TripEndDetector {
    private boolean started;
    private TripValidator tripEndTracker;
    private boolean tripEnded = true;
    private StopDetector stopDetector;

    public void start(long receivedAtTimestamp) {
        tripEndTracker = new TripValidator();
        tripEndTracker.start(receivedAtTimestamp);

        stopDetector = new StopDetector();
        stopDetector.start(receivedAtTimestamp);

        started = true;
        tripEnded = true;
    }

    public void processGPS(GPS gps) {
        if (!started) {
            Logger.d("TripEndDetector", "processGPS", "TripEndDetector.processGPS() called when not started");
            return;
        }

        // A null result means no decision for this fix, so the last known state stays.
        Boolean tripEndedIndicator = tripEndTracker.update(gps);
        if (tripEndedIndicator != null) {
            tripEnded = tripEndedIndicator;
        }

        stopDetector.processGps(gps);
    }

    public boolean isStopped() {
        return stopDetector.isStopped();
    }

    public boolean getTripEnded() {
        return tripEnded;
    }
    
    public void stop() {
        if (!started) {
            return;
        }

        tripEnded = tripEndTracker.finish();
        tripEndTracker = null;

        stopDetector.stop();

        started = false;
    }
}
