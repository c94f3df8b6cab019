/*
 * Receives local broadcasts of sensor points, activity recognition results and drive detection
 * mode changes, and hands each one to the TripManager. Each point's timestamp goes to Clock.reset
 * before the trip manager processes it. register builds the filter of handled actions and passes
 * it to the gated base receiver.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.detection.EventActionMapper;
import com.gallevo.sdk.detection.EventType;
import com.gallevo.sdk.detection.GatedBroadcastReceiver;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

public class DataPointReceiver extends GatedBroadcastReceiver {
    TripManager tripManager;

    public DataPointReceiver(TripManager tripManager) {
        super();
        this.tripManager = tripManager;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals("com.gallevo.sdk.GPS")) {
            GPS gps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (gps != null) {
                Clock.reset(gps.timestamp);
                this.tripManager.processGps(gps);
            }
        } else if (action.equals("com.gallevo.sdk.Motion")) {
            Motion motion =
                    intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (motion != null) {
                Clock.reset(motion.timestamp);
                this.tripManager.processMotion(motion);
            }
        } else if (action.equals("com.gallevo.sdk.RecognizedActivity")) {
            RecognizedActivity recognizedActivity =
                    intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            Clock.reset(recognizedActivity.timestamp);
            this.tripManager.processRecognizedActivity(recognizedActivity);
        } else if (action.equals(EventActionMapper.eventName(EventType.Accident)) ||
                action.equals(EventActionMapper.eventName(EventType.NearAccident))) {
            Event event =
                    intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            long acceptedTimestamp = intent.getLongExtra(
              "EventTripStartTimestamp", -1);
        } else if (action.equals("com.gallevo.sdk.DriveDetectionMode")) {
            // The mode arrives as a Serializable under its own extra key, not the shared data
            // point key.
            GallevoDriveDetectionMode mode =
                    (GallevoDriveDetectionMode) intent.getSerializableExtra(
                            "DRIVE_DETECTION_MODE_EXTRA_KEY");
            // The mode is changed while holding the trip manager's monitor, so it cannot
            // interleave with other code synchronized on that same object.
            synchronized (tripManager) {
                tripManager.tripProcessor.setDetectionMode(mode);
            }
        } else if (action.equals("com.gallevo.sdk.HighFreqGps")) {
            HighFreqGps point =
                    intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (point == null) {
                Logger.debug("DataPointReceiver", "onHandleIntent", "Received null high freq " +
                    "gps point in DataPointReceiver");
                return;
            }
            Clock.reset(point.timestamp);
            this.tripManager.processHighFreqGps(point);
        }
    }

    /**
     * The filter must name every action handleIntent checks; an action left out here never reaches
     * it. The accident and near-accident action names come from EventActionMapper rather than
     * fixed strings.
     */
    public void register(LocalBroadcaster manager) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallevo.sdk.GPS");
        filter.addAction("com.gallevo.sdk.Motion");
        filter.addAction(EventActionMapper.eventName(EventType.Accident));
        filter.addAction(EventActionMapper.eventName(EventType.NearAccident));
        filter.addAction("com.gallevo.sdk.RecognizedActivity");
        filter.addAction("com.gallevo.sdk.DriveDetectionMode");
        filter.addAction("com.gallevo.sdk.HighFreqGps");

        register(manager, filter);
    }

}
