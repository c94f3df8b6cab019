/*
 * Wraps a replay of one trip as a Callable: call runs owner.replayWithSpeedLimits with null, the
 * store and the trip, then returns null.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

class SaveTripTask implements Callable {
    final PostTripAnalyzer owner;
    final DataStore store;
    final Trip trip;
    SaveTripTask( PostTripAnalyzer owner_, DataStore store_, Trip trip_) {
        owner = owner_;
        store = store_;
        trip = trip_;
    }
    @Override
    public Object call() {
        owner.replayWithSpeedLimits(null, store, trip);
        return null;
    }
}
