/*
 * Records whether a detected event in a trip was false, identified by the trip and event
 * timestamps.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.detection.EventType;

public class EventFeedback extends DataPoint {

    public EventType eventType;
    public boolean falseEvent;
    public long tripTimestamp;
    public long eventTimestamp;

    /**
     * Returns a fixed 32 bytes whatever the field values.
     */
    @Override
    public int uploadSizeBytes() {
        return 32;
    }

    @Override
    public String toString() {
        // Formats as event time, "@", trip time, then the type and the false flag, separated by
        // spaces.
        return eventTimestamp + "@" + tripTimestamp + " " + eventType +
               " " + falseEvent;
    }
}
