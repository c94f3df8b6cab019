/*
 * Checks what the application's start leaves behind and how the foreground state follows the
 * launcher's lifecycle. First it checks that five notification channels exist and that the
 * activity log starts empty. Then it creates the start-up provider and sets up
 * RegistrationController, which must become the current activity with the app in the foreground.
 * Pausing and stopping it, then running the main looper, must move the app to the background and
 * store a timestamp.
 */
package com.calsatra.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.startup.InitializationProvider;

import com.calsatra.push.activity.RegistrationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The program's start does the start-up work that nothing else does (the launcher's routes:
 * RegistrationJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    @Test
    public void smart24SetsUpChannelsDatabaseAndTheForegroundState() {
        NotificationManager manager = (NotificationManager) Smart24.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is also the assert message, so a failure names the missing channel.
        for (String channel : new String[]{"Foreground", "Location", "Default", "Geofence", "channelCollisionDetected"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        // A fresh start has logged no activity yet.
        assertTrue(Smart24.getDatabase().getActivityLog().isEmpty());

        // Android creates the manifest's start-up provider before the Application; Robolectric
        // leaves that to the host.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.calsatra.push.androidx-startup");
        ActivityController<RegistrationController> launcher = Robolectric.buildActivity(RegistrationController.class).setup();
        // The launched activity is published as the current one once it is set up.
        assertSame(launcher.get(), Smart24.currentActivity);
        assertTrue(ApplicationState.instance.isInForeground());

        launcher.pause().stop();
        // Background is asserted only after one second of main-looper time has run, so work posted
        // during stop gets to run first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ApplicationState.instance.isInForeground());
        // Only the presence of bg_timestamp is checked, not its value.
        assertTrue(AppPrefs.getInstance().contains("bg_timestamp"));
        launcher.destroy();
    }
}
