package com.calsatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.RegistrationController;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.sync.ApiConfig;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendSeed;
import backend.BackendServer;
import backend.BackendState;

/**
 * What the screens' tests share: the backend's stand-in on this machine with the app pointed at
 * it, typing and tapping, waiting for the backend's replies, and a device registered through the
 * launcher's form.
 */
final class ScreensSupport {
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    private ScreensSupport() {
    }

    /** Starts the backend on a free port and points the app, its maps and its clock at it (CoreTestSupport's too). */
    static BackendServer startBackend() throws IOException {
        // A request of an earlier test's application never answers: its queue was dropped.
        SyncManager.INSTANCE.setReportsPending(false);
        SyncManager.setSyncing(false);
        BackendServer backend = BackendServer.start(0, BackendSeed.create());
        ApiConfig.Companion.saveCustomEndpoint(backend.baseUrl(), "");
        System.setProperty("com.mapbox.api.baseUrl", backend.baseUrl());
        Smart24.setPushEnabled(true);
        // The device's clock reads the time the app stamps its reports and logs with.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        return backend;
    }

    /** The device's last fix: central London. */
    static void locateInLondon() {
        Location here = new Location("fused");
        here.setLatitude(51.5074);
        here.setLongitude(-0.1278);
        here.setTime(System.currentTimeMillis());
        LocationHandler.lastLocation = here;
    }

    /** Starts a screen as the system would, through to resumed. */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(screen);
        return screen;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /**
     * Lets the app's requests still under way finish, closes the screens (their receivers live in
     * the process-wide broadcast manager) and stops the backend.
     */
    static void tearDown(BackendServer backend) {
        waitFor(() -> !SyncManager.INSTANCE.getReportsPending());
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).close();
        }
        OPENED.clear();
        backend.stop();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's requests answer on it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Registers this device as the user would: the introduction read, a token asked for by email
     * and typed into the launcher's form. Returns the backend's record of the device.
     */
    static BackendState.Tracker registerThroughLauncher(BackendServer backend, String email) {
        AppUtils.helper.setOnboardingPagesRead(true);
        RegistrationController form = open(RegistrationController.class);
        type(form, R.id.etEmail, email);
        tap(form, R.id.btnResendToken);
        waitFor(() -> backend.state.registrationTokens.containsKey(email));
        type(form, R.id.etToken, backend.state.registrationTokens.get(email));
        tap(form, R.id.btnRegister);
        waitFor(form::isFinishing);
        nextStarted(form, HomeController.class);
        return backend.state.trackerOfEmail(email);
    }
}
