/*
 * Plain Runnable that BaseGallevoReceiver posts when a partial trip exists and the trip service is
 * already running. run passes its receiver, context and intent to processIntent.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;

class IntentRunnable implements Runnable {

    final BaseGallevoReceiver receiver;
    final Context context;
    final Intent intent;

    IntentRunnable(BaseGallevoReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        BaseGallevoReceiver.processIntent(receiver, context, intent);
    }
}
