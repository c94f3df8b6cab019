/*
 * Walks stored points of one GPS class between a start and end time by passing the store, class,
 * time range and count to DataPointIterator. The shouldSkip hook drops inaccurate fixes when
 * filtering is on, and current remembers the last value next returned.
 */
package com.gallevo.sdk.detection;

import androidx.annotation.NonNull;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.GPS;

public class GpsBuffer<T extends GPS> extends DataPointIterator {
    /**
     * The comparison in shouldSkip is strict: with filtering on, a fix reporting accuracy 65 is
     * kept and one reporting 65.5 is skipped.
     */
    private static final int GPS_HORIZONTAL_ACCURACY_THRESHOLD_IN_METERS = 65;

    private final boolean filterInaccurate;
    /**
     * Null until the first call to next, then the most recent point returned.
     */
    private T current;

    public GpsBuffer(DataStore datastore, long startTimeInMillis, long
            tripEndTimeInMillis, int count, boolean filterInaccurate, @NonNull
                  Class<T> clazz) {
        super(datastore, clazz, startTimeInMillis, tripEndTimeInMillis, count);
        this.filterInaccurate = filterInaccurate;
        this.current = null;
    }

    // True for a fix that is too inaccurate while filtering is on.
    @Override
    protected boolean shouldSkip(@NonNull DataPoint dataPoint) {
        final GPS gps = (GPS) dataPoint;
        return this.filterInaccurate && gps.horizontalAccuracy >
                GPS_HORIZONTAL_ACCURACY_THRESHOLD_IN_METERS;
    }

    public T getCurrent() {
        return this.current;
    }

    @Override
    public T next() {
        this.current = (T) super.next();
        return this.current;
    }
}
