package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.utilities.Logger;

/**
 * Sticky service. A start with calledFrom 1, or a restart without an intent, wakes the threads
 * waiting on {@link GallevoImpl#beaconLock}.
 */
public class GallevoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand", "Gallevo Service started.");

        // A null intent means a sticky restart and counts as calledFrom 1, so waiters are woken
        // after a restart too. A missing extra gives -1, which wakes nobody.
        int calledFrom = (intent == null) ? 1 : intent.getIntExtra("calledFrom", -1);

        if (calledFrom == 1) {
            // notifyAll needs the monitor held, hence the synchronized block on the same lock
            // object.
            synchronized (GallevoImpl.beaconLock) {
                GallevoImpl.beaconLock.notifyAll();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy", "Gallevo Service destroyed.");
        super.onDestroy();
    }

    private static final String TAG = GallevoService.class.getSimpleName();
}
