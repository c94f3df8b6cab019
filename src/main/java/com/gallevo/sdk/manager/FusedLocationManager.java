/*
 * Abstract base that owns a GoogleApiClient bound to LocationServices; subclasses implement the
 * update requests and the lifecycle hooks. A null client means nothing is started. The connected
 * flag is set only after the connection callback's work runs on a background handler, and
 * restartPending records a refresh requested mid-connection so it can be replayed once the outcome
 * is known. On connection failure the client is torn down and a retry is posted after one minute,
 * unless a refresh was pending.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.GooglePlayApiHelper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public abstract class FusedLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ServiceLifecycle {
    protected Context context;
    protected GoogleApiClient googleApiClient;
    /**
     * Set true only from the posted onConnected work and reset in disconnectClient, so a client
     * can be non-null while this is false during connection.
     */
    protected boolean connected;

    /**
     * Set by refreshConnection while a connection is in flight, and consumed by onConnected or
     * onConnectionFailed.
     */
    private boolean restartPending;

    protected FusedLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns false when a client already exists or location permission is missing. Whenever no
     * client exists, the permission state is broadcast on every attempt. A true result means a
     * connection was started, not completed.
     */
    private boolean connectClient() {
        SdkUtils.assertOnMainLooper();

        if (googleApiClient != null) {
            return false;
        }

        boolean permissionState = DeviceUtils.hasLocationPermission(context);
        Intent intent = new Intent("com.gallevo.sdk.LOCATION_PERMISSION");
        intent.putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", permissionState);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
        if (!permissionState) {
            return false;
        }

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();

        Logger.d("LocationManager", "doStart", "Connecting for Location Updates.");
        return true;
    }

    /**
     * Updates are removed only while the client is connected. The client is then dropped and the
     * connected flag cleared, so a later connectClient builds a fresh client.
     */
    private void disconnectClient() {
        SdkUtils.assertOnMainLooper();
        if (googleApiClient == null) {
            return;
        }

        if (googleApiClient.isConnected()) {
            removeUpdates();
        }

        googleApiClient.disconnect();
        googleApiClient = null;
        connected = false;

        Logger.d("LocationManager", "doStop", "Stopping Location Updates");
    }

    /**
     * Reconnects an existing client, or builds and connects a new one if permission allows; the
     * result of connectClient is ignored.
     */
    static void ensureConnected(FusedLocationManager manager) {
        if (manager.googleApiClient != null) {
            manager.googleApiClient.connect();
        } else {
            manager.connectClient();
        }
    }

    protected abstract void removeUpdates();

    protected abstract void onLocationClientReady();

    protected abstract void onConnectionResult();

    /**
     * Clears any pending restart, since a fresh connection attempt supersedes it.
     */
    protected boolean startConnecting() {
        restartPending = false;
        return connectClient();
    }

    @Override
    public abstract void teardown(Context context);

    @Override
    public abstract void stop(Context context);

    @Override
    public abstract boolean start(Context context);

    @Override
    public abstract void setInterval(long detectionInterval);

    /**
     * With no client, it starts connecting and, if that started, recurses. That call finds a
     * client that is not yet connected and sets restartPending, which onConnected later acts on by
     * running this method again. A connected client is disconnected. A client still connecting
     * only gets restartPending set.
     */
    protected void refreshConnection() {
        if (googleApiClient == null || connected) {
            if (googleApiClient == null) {
                if (startConnecting()) {
                    refreshConnection();
                }
            } else {
                disconnectClient();
            }
        } else {
            restartPending = true;
        }
    }

    /**
     * Connects the client synchronously, building a bare client without callbacks if none exists,
     * so that disconnectClient can remove updates, and then disconnects. If not connected and
     * permission is missing, it returns without disconnecting.
     */
    protected void blockingConnectAndStop() {
        if (googleApiClient == null || !connected) {
            // If user has not provided the required permission, don't connect client
            if (!DeviceUtils.hasLocationPermission(context)) {
                return;
            }

            Logger.d("LocationManager", "teardown",
                "Blocking connect for Location Updates");
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .build();
            }
            googleApiClient.blockingConnect();
        }

        disconnectClient();
    }

    /**
     * The callback's work is posted to a background handler, so the client and connection state
     * are re-checked there; a disconnect may happen before it runs. The subclass is notified
     * before connected becomes true, and a pending refresh is replayed afterwards.
     * onConnectionResult runs right after posting, without waiting for the posted work.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        BackgroundHandlers.post(context, new Runnable() {
            @Override
            public void run() {
                if (googleApiClient == null) {
                    return;
                }

                if (!googleApiClient.isConnected()) {
                    return;
                }

                Logger.d("LocationManager$1", "run","%s : connected for location updates",
                        getClass().getName());
                onLocationClientReady();
                FusedLocationManager.this.connected = true;

                if (restartPending) {
                    restartPending = false;
                    refreshConnection();
                }
            }
        });
        onConnectionResult();
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult result) {
        BackgroundHandlers.post(context, new Runnable() {
            @Override
            public void run() {
                Logger.d("LocationManager$3", "run", "%s : Connection to Location client failed: %s",
                        getClass().getName(), result.toString());

                disconnectClient();

                if (restartPending) {
                    restartPending = false;
                } else {
                    BackgroundHandlers.postDelayed(context, new ManagerRunnable(FusedLocationManager.this),
                            60 * 1000);
                }
            }
        });
        onConnectionResult();
    }

    /**
     * Suspension handling is delegated, with the current time and the cause code, on the
     * background handler.
     */
    @Override
    public final void onConnectionSuspended(int i) {
        final int status = i;
        BackgroundHandlers.post(context, new Runnable() {
            @Override
            public void run() {
                GooglePlayApiHelper.handleConnectionSuspended(context,
                        "LocationClient", Clock.now(), status);
            }
        });
    }
}
