package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/**
 * Setup authenticates against the SDK servers' stand-in and applies the config it serves;
 * its refusals give the errors they map to.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkServerSetupTest {
  private static final String KEY = "smart24-local-sdk-key";
  private SdkServer server;
  /**
   * The Robolectric application, shared by setup, teardown and the ANDROID_ID setting.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void startServer() throws Exception {
    server = SdkServer.start(0);
    server.addAccount(KEY);
    // A device's installation id, which setup sends
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4086");
  }

  /**
   * Runs after both tests, including after refused setups, so teardownWithMetrics must still
   * answer or await fails.
   */
  @After
  public void tearDownAndStopServer() throws Exception {
    AtomicReference<OperationResult> result = new AtomicReference<>();
    GallevoImpl.teardownWithMetrics(context, result::set);
    await(result);
    server.stop();
  }

  @Test
  public void setupAuthenticatesAndAppliesTheServersConfig() throws Exception {
    OperationResult result = setup(new GallevoConfiguration(KEY, "driver-7"));

    assertTrue(result.getMessage(), result.isSuccess());
    assertTrue(server.account(KEY).users.get("driver-7").contains("5f3a9c2e7b1d4086"));
    SdkConfig config = GallevoPreferences.getInstance(context).getSdkConfig();
    assertEquals("hard_brake_v1", config.eventDetection.v4Config.carEventDetectors.get(0).eventDetectorId);
  }

  @Test
  public void refusalsGiveTheErrorsTheyMapTo() throws Exception {
    assertEquals(GallevoErrorCode.INVALID_SDK_KEY, setup(new GallevoConfiguration("unknown-key", "driver-7")).getErrorCode());
    server.account(KEY).deprovisionedUsers.add("driver-8");
    assertEquals(GallevoErrorCode.USER_DEPROVISIONED, setup(new GallevoConfiguration(KEY, "driver-8")).getErrorCode());
    // The account's flags are changed in turn and stay set, so each later setup meets all earlier
    // changes; driver-7 is used again because only driver-8 is deprovisioned.
    server.account(KEY).regionServed = false;
    assertEquals(GallevoErrorCode.REGION_UNSUPPORTED, setup(new GallevoConfiguration(KEY, "driver-7")).getErrorCode());
    server.account(KEY).revoked = true;
    // With regionServed still false, a revoked key is expected to give INVALID_SDK_KEY, not
    // REGION_UNSUPPORTED.
    assertEquals(GallevoErrorCode.INVALID_SDK_KEY, setup(new GallevoConfiguration(KEY, "driver-7")).getErrorCode());
  }

  private OperationResult setup(GallevoConfiguration configuration) throws Exception {
    AtomicReference<OperationResult> result = new AtomicReference<>();
    GallevoImpl.setupWithCallback(context, configuration, Receiver.class, SdkHost.Notifications.class, result::set);
    return await(result);
  }

  private OperationResult await(AtomicReference<OperationResult> result) throws Exception {
    // Up to 300 rounds with a 50 ms sleep each, about fifteen seconds, while the SDK works on its
    // own threads.
    for (int i = 0; i < 300 && result.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // the system's part: start the services the SDK asks for
      for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
        // Robolectric only records start requests, so each one is turned into a created service
        // given a single start command with startId 1.
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
            .create().startCommand(0, 1);
      }
      Thread.sleep(50);
    }
    assertNotNull("the call did not complete", result.get());
    return result.get();
  }

  public static class Receiver extends GallevoBroadcastReceiver {
    @Override public void onDriveStart(Context context, DriveStartData startInfo) {}
    @Override public void onDriveResume(Context context, DriveResumeData resumeData) {}
    @Override public void onDriveEnd(Context context, EstimatedDriveInfo endInfo) {}
    @Override public void onDriveAnalyzed(Context context, AnalyzedDriveInfo driveInfo) {}
    @Override public void onAccident(Context context, AccidentInfo accidentInfo) {}
    @Override public void onGallevoSettingsConfigChanged(Context context, boolean collectSensorData, boolean isVehicleDetectionDeferred) {}
  }
}
