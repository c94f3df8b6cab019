/*
 * Posted by SetupReceiver; run initialises TripInitializer with the application context of the
 * stored context, and the receiver argument is not kept.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;

import com.gallevo.sdk.manager.TripInitializer;

class SetupRunnable implements Runnable {

    final Context context;

    SetupRunnable(/* outer */SetupReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        TripInitializer.initialize(context.getApplicationContext());
    }
}
