/*
 * Defines the contract for a monitoring manager: start and stop monitoring, geofence removal and
 * re-adding after a trip, transition actions, GPS updates and the PendingIntent it uses.
 * Subclasses implement all of these. The base class adds two final helpers that every subclass
 * shares: a duration clamp and a lookup of the newest stored GPS point.
 */
package com.gallevo.sdk.manager;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.utilities.Clock;

import java.util.ArrayList;

public abstract class BaseManager {
    public enum UpdateAction {ADD, REMOVE, NONE}

    // Scales by 60, rounds and keeps the result within [200, 2000].
    public final int clampDuration(double duration) {
        // For example, 2.5 gives 150 and is raised to 200, 10 gives 600, and 40 gives 2400 and is
        // lowered to 2000.
        return kotlin.ranges.RangesKt.coerceIn(kotlin.math.MathKt.roundToInt(duration * 60), 200, 2000);
    }

    public abstract void startMonitoring(Context context);
    public abstract void removeGeofences();
    public abstract void onAction(Context context, TransitionType transitionType, boolean processNow);
    public abstract void onGpsUpdate(Context context, GPS gpsDataPoint);
    public abstract void onGpsUpdateWithAction(
            Context context, GPS gpsDataPoint, TransitionType transitionType);
    public abstract void addGeofenceAfterTripEnd();
    public abstract PendingIntent getPendingIntent(Context context);
    public abstract void stopMonitoring(Context context);

    // Most recent GPS point stored up to now.
    public final GPS getLastSavedGps(DataStore dataStore) {
        // Asks for at most one GPS point between time 0 and now, newest first.
        ArrayList<GPS> lastSavedGps =
                dataStore.getDataPoints(GPS.class, 0L, Clock.now(), 1, DataStore.SortOrder.DESC);
        // Returns null when the store holds no GPS points.
        return (GPS) kotlin.collections.CollectionsKt.firstOrNull(lastSavedGps);
    }
}
