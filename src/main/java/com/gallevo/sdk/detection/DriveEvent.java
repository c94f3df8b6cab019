package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.RecognizedActivity;

/**
 * What set off a possible trip start: the trigger, and for an activity-based start the previous
 * and the current recognized activity and the name of the detector that fired.
 */
public class DriveEvent {
    private final EventTrigger startReason;
    private final RecognizedActivity startActivity;
    private final RecognizedActivity endActivity;
    private final String details;

    public DriveEvent(EventTrigger startReason) {
        this(startReason, null, null, null);
    }

    public DriveEvent(EventTrigger startReason, RecognizedActivity startActivity,
                      RecognizedActivity endActivity, String details) {
        this.startReason = startReason;
        this.startActivity = startActivity;
        this.endActivity = endActivity;
        this.details = details;
    }

    public EventTrigger getStartReason() {
        return startReason;
    }

    public RecognizedActivity getStartActivity() {
        return startActivity;
    }

    /**
     * The activity that fired the start.
     */
    public RecognizedActivity getEndActivity() {
        return endActivity;
    }

    public String getDetails() {
        return details;
    }
}
