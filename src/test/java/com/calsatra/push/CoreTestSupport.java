package com.calsatra.push;

import com.calsatra.push.sync.ApiConfig;
import com.calsatra.push.sync.SyncManager;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendSeed;
import backend.BackendServer;
import backend.BackendState;

/**
 * What the core's tests share: the backend stand-in with this device registered, and waiting for
 * the answers that come back on the main looper.
 */
final class CoreTestSupport {
    private CoreTestSupport() {
    }

    /** Starts the backend on a free port with this device registered, and points the app at it. */
    static BackendServer startBackend() throws IOException {
        // A request of an earlier test's application never answers: its queue was dropped.
        SyncManager.INSTANCE.setReportsPending(false);
        BackendState state = BackendSeed.create();
        BackendState.Tracker tracker = state.register("worker@example.com", "device-1");
        BackendServer backend = BackendServer.start(0, state);
        ApiConfig.Companion.saveCustomEndpoint("http://127.0.0.1:" + backend.port() + "/", "");
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putBoolean("registered", true);
        prefs.putString("tracker_id", tracker.trackerId);
        prefs.putString("email", "worker@example.com");
        prefs.putString("T24SMART24DEVICEID", "device-1");
        return backend;
    }

    static BackendState.Tracker tracker(BackendServer backend) {
        return backend.state.tracker(AppPrefs.getInstance().getString("tracker_id", ""));
    }

    /** Runs the main looper until the condition holds (or about five seconds pass). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
