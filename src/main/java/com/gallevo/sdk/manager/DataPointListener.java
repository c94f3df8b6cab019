/*
 * Fans out sensor points from SensorDataProcessor to detectors, the active trip and the session
 * tracker. GPS and high-frequency GPS always reach the active trip (when set), every listener and
 * the tracker. Motion reaches the listeners and the tracker only while motion detection is on.
 * Taps go only to the first PhoneScreenTapDetector in the list.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.detection.EventListener;
import com.gallevo.sdk.detection.PhoneScreenTapDetector;
import com.gallevo.sdk.detection.SensorDataProcessor;

import java.util.List;

/**
 * Listens for data points and redirects them to detectors.
 */
public class DataPointListener extends SensorDataProcessor {

    private final List<EventListener> listeners;
    private final ActiveTrip gpsListener;
    private final DetectorSession tracker;
    private PhoneScreenTapDetector tapListener = null;
    private boolean isDriving = false;

    /**
     * Motion detection starts from tracker.isActive() and is forced on when any listener is given.
     * The tap detector is looked up only in that case, so an empty list leaves it null.
     */
    public DataPointListener(ActiveTrip gpsListener, DetectorSession tracker,
                             List<EventListener> listeners) {
        this.gpsListener = gpsListener;
        this.tracker = tracker;
        this.listeners = listeners;
        isDriving = tracker.isActive();
        if (listeners.isEmpty()) {
            return;
        } else {
            isDriving = true;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            if (listeners.get(i) instanceof PhoneScreenTapDetector) {
                tapListener = (PhoneScreenTapDetector)this.listeners.get(i);
                break;
            }
        }
    }

    @Override
    protected void processGps(GPS point) {
        if (gpsListener != null) {
            gpsListener.onGpsUpdate(point);
        }

        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onGps(point);
        }
        tracker.record(point);
    }

    @Override
    protected void processHighFreqGps(HighFreqGps point) {
        if (gpsListener != null) {
            gpsListener.onHighFreqGps(point);
        }

        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onHighFreqGps(point);
        }
        tracker.record(point);
    }

    /**
     * When motion detection is off the point is dropped before it reaches the tracker too, unlike
     * GPS points.
     */
    @Override
    protected void processMotion(Motion point) {
        if (!isDriving) {
            return;
        }

        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onMotion(point);
        }

        tracker.record(point);
    }

    @Override
    protected void processTap(PhoneScreenTap tap) {
        if (tapListener == null) {
            return;
        }
        tapListener.onTapPoint(tap);
    }

    /**
     * Reports the flag set once in the constructor; nothing else in this class changes it.
     */
    boolean hasMotionDetection() {
        return isDriving;
    }

    boolean hasTapListener() {
        return tapListener != null;
    }
}
