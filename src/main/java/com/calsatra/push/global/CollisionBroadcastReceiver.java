/*
 * Turns two broadcast action strings into DriveManager calls. ACTION_ALERT_ADMIN alerts the admin
 * with true, and ACTION_CANCEL_COLLISION cancels the collision. A null action or any other action
 * string does nothing.
 */
package com.calsatra.push.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.push.DriveManager;

import kotlin.jvm.internal.Intrinsics;

public final class CollisionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            // The match is exact and case-sensitive, and the return keeps one intent from reaching
            // both branches.
            if (Intrinsics.areEqual(action, "ACTION_ALERT_ADMIN")) {
                DriveManager.Companion.alertAdmin(true);
                return;
            }
            if (Intrinsics.areEqual(action, "ACTION_CANCEL_COLLISION")) {
                DriveManager.Companion.cancelCollision();
            }
        }
    }
}
