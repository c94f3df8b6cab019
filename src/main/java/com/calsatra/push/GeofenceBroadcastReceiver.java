package com.calsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * {@link BroadcastReceiver} subclass to dispatch method invocation for {@link GeoFenceIntentService}.
 * {@link GeoFenceIntentService#enqueueIntent(Context, Intent)} will be called from onReceive.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the intent to the JobIntentService so geofence handling runs as queued work
        // instead of inside onReceive.
        GeoFenceIntentService.enqueueIntent(context, intent);
    }
}
