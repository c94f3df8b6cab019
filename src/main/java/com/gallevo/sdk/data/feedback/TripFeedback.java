/*
 * Records feedback on a trip, keyed by its timestamp, with the transport mode, the occupant role
 * and whether the trip was false.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.detection.OccupantRole;
import com.gallevo.sdk.detection.TransportMode;

public class TripFeedback extends DataPoint {
    public TransportMode transportationMode;
    public OccupantRole travelerMode;
    public long tripTimestamp;
    public boolean falseTrip;

    /**
     * Returns a fixed 28 bytes whatever the field values.
     */
    @Override
    public int uploadSizeBytes() {
        return 28;
    }

    @Override
    public String toString() {
        // For example, timestamp 1000 with no role gives "1000 - " followed by the mode, and a
        // role is appended after "/" only when travelerMode is non-null.
        String retValue = tripTimestamp + " - " +
                          transportationMode;

        if (travelerMode != null) {
            retValue += "/" + travelerMode;
        }
        return retValue;
    }
}
