package com.calsatra.push;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.util.Collections;
import java.util.List;

/**
 * The searchlight zones: each poll geofence is kept in the AppDatabase and registered with the
 * Play services geofencing client, whose transitions reach GeofenceBroadcastReceiver.
 */
public final class GeofenceManager {
    private static final String TAG = GeofenceManager.class.getSimpleName();
    private static GeofenceManager instance;

    private GeofenceManager() {
    }

    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    private GeofencingClient client() {
        return LocationServices.getGeofencingClient(Smart24.getAppContext());
    }

    private PendingIntent transitionIntent() {
        Context context = Smart24.getAppContext();
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // The location service adds the transition to the intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Stores the zone (unless it is one already stored, being registered again) and registers it.
     * Returns true when the zone was new.
     */
    @SuppressLint("MissingPermission")
    public boolean addGeofence(PollGeofence geofence, boolean alreadyStored) {
        boolean added = false;
        if (!alreadyStored) {
            added = Smart24.getDatabase().saveGeoFence(geofence);
            notifyUpdate();
        }
        if (!AppUtils.helper.hasLocationPermission(Smart24.getAppContext())) {
            return added;
        }
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence.toGeofence())
                .build();
        client().addGeofences(request, transitionIntent())
                .addOnSuccessListener(unused -> AppUtils2.logDebug(TAG, "Geofence registered: " + geofence.pollId))
                .addOnFailureListener(e -> AppUtils2.logDebug(TAG, "Geofence not registered: " + e));
        return added;
    }

    public void removeGeofence(String pollId) {
        List<String> ids = Collections.singletonList(pollId);
        Smart24.getDatabase().deleteGeofences(ids);
        notifyUpdate();
        // The request id PollGeofence.toGeofence gave the zone
        client().removeGeofences(Collections.singletonList("com.calsatra.sdk.geofence.poll." + pollId))
                .addOnFailureListener(e -> AppUtils2.logDebug(TAG, "Geofence not removed: " + e));
    }

    /** The home screen's panel and the map redraw the stored zones on this broadcast. */
    private static void notifyUpdate() {
        LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("geofence_update"));
    }

    /**
     * Registers every stored zone that hasn't expired again (for the time each has left), after a
     * start or a restart of the device.
     */
    public void reregisterAll() {
        for (PollGeofence geofence : Smart24.getDatabase().getAllGeofences()) {
            addGeofence(geofence, true);
        }
    }
}
