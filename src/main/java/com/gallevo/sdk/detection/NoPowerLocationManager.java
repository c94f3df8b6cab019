/*
 * Asks the fused location provider for no-power-priority updates at a fixed interval, delivered as
 * broadcasts to NoPowerLocationUpdateReceiver through one cached PendingIntent. start only begins
 * connecting; the request is sent from onLocationClientReady once the FusedLocationManager base
 * reports the client ready. removeUpdates withdraws the request with the same PendingIntent and
 * drops the cache. stop and teardown hand off to the base class's refreshConnection and
 * blockingConnectAndStop.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.manager.FusedLocationManager;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;
import com.gallevo.sdk.utilities.GooglePlayApiHelper;
import com.gallevo.sdk.utilities.Logger;

/**
 * Manages noPowerLocation updates.
 */
public class NoPowerLocationManager extends FusedLocationManager {
    private static final String TAG = "NoPowerLocationUpdateManager";

    /**
     * Fixed at construction; setInterval is a no-op, so a different interval needs a new instance.
     */
    private final long interval;
    private PendingIntent pendingIntent;

    NoPowerLocationManager(Context ctx, long interval) {
        super(ctx);
        this.interval = interval;
    }

    /**
     * Cached so that the request and its removal use the same PendingIntent. With request code 0
     * and FLAG_UPDATE_CURRENT, a later getBroadcast for the same receiver intent matches the
     * existing one.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(
                    this.context,
                    0,
                    new Intent(this.context, NoPowerLocationUpdateReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        return pendingIntent;
    }

    @Override
    public void setInterval(long interval) {
        // Ignore
    }


    @Override
    public void teardown(@NonNull Context context) {
        NoPowerLocationManager.this.blockingConnectAndStop();
    }

    @Override
    public void stop(@NonNull Context context) {
        NoPowerLocationManager.this.refreshConnection();
    }

    @Override
    protected void onLocationClientReady() {
        Logger.d(TAG, "handleStart", "%s : connected for noPowerLocation updates",
                NoPowerLocationManager.class.getName());
        LocationRequest mLocationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_NO_POWER)
                .setInterval(this.interval);

        // A failed request is only logged; nothing is retried and start's caller is not told.
        GooglePlayApiHelper.logOnFailure(
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient, mLocationRequest, getPendingIntent()),
                "NoPowerLocationUpdateManager.requestActivityUpdates");
    }

    @Override
    public boolean start(Context context) {
        return NoPowerLocationManager.this.startConnecting();
    }

    @Override
    protected void removeUpdates() {
        GooglePlayApiHelper.logOnFailure(
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(googleApiClient, getPendingIntent()),
                "NoPowerLocationUpdateManager:removeLocationUpdates"
        );

        // Cleared so the next request builds a fresh PendingIntent.
        this.pendingIntent = null;
        Logger.d(TAG, "handleStop", "Stopped noPowerLocation updates");
    }

    @Override
    protected void onConnectionResult() {
        // notifyAll requires holding setupLock's monitor, so it wakes every thread waiting on that
        // lock once a connection result arrives.
        synchronized (GallevoImpl.setupLock) {
            GallevoImpl.setupLock.notifyAll();
        }
    }
}
