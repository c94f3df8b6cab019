/*
 * Wraps a BroadcastReceiver so intents reach handleIntent only while an active flag is set;
 * register sets it before attaching through LocalBroadcaster, and unregister clears it after
 * detaching.
 */
package com.gallevo.sdk.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class GatedBroadcastReceiver extends BroadcastReceiver {

    private boolean active;

    public abstract void handleIntent(Context context, Intent intent);

    public void unregister(LocalBroadcaster localBroadcaster) {
        localBroadcaster.unregisterReceiver(this);
        active = false;
    }

    public void register(LocalBroadcaster localBroadcaster, IntentFilter intentFilter) {
        active = true;
        localBroadcaster.registerReceiver(this, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Drops anything delivered while inactive, including after unregister.
        if (active) {
            handleIntent(context, intent);
        }
    }
}
