/*
 * Robolectric tests of GallevoWorker. runJob builds the WorkerParameters by hand with the job's
 * tags and input, calls startWork as WorkManager would, and drains SdkHost until the future
 * completes. setUp releases any earlier SDK, starts the server with one account under KEY, and
 * sets up driver-7, so each test starts from a set-up SDK; tearDown tears it down and stops the
 * server. The tests change the account or the clock, run the kill-switch, cleanup or one-time
 * jobs, and check whether the SDK is still set up and which data points and databases remain.
 */
package com.gallevo.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.calsatra.push.DriveBroadcastReceiver;
import com.calsatra.push.DriveNotificationProvider;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkHost;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.utilities.Clock;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/**
 * The SDK's jobs as WorkManager starts them: the worker runs the task its tag names. The
 * kill switch asks the SDK servers' stand-in again whether the key and the user still hold: a
 * deprovisioned user tears the SDK down at once, a refused key only after 20 hours of refusals.
 * The cleanup drops what lies outside drives once it is older than the retention. Setup for another
 * driver leaves one-time work that deletes the earlier driver's database.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
  private static final String KEY = "smart24-local-sdk-key";
  /**
   * The kill-switch job's tag; the worker picks its task from the tags it is given.
   */
  private static final String TAG = "gallevo_required_KILL_SWITCH_POLLER";
  private static final String CLEANUP = "gallevo_required_CLEANUP";
  private final Context context = RuntimeEnvironment.getApplication();
  private SdkServer server;

  @Before
  public void setUp() throws Exception {
    SdkHost.releaseSdk();
    server = SdkServer.start(0);
    server.addAccount(KEY);
    SdkHost.install();
    setUpDriver("driver-7");
  }

  /**
   * Polls at most 300 rounds of SdkHost.idle, stopping once the callback has set a result. It then
   * asserts isSetup rather than the result, so a failed setup shows as isSetup being false.
   */
  private void setUpDriver(String driverId) {
    AtomicReference<OperationResult> result = new AtomicReference<>();
    GallevoImpl.setupWithCallback(context, new GallevoConfiguration(KEY, driverId),
        DriveBroadcastReceiver.class, DriveNotificationProvider.class, result::set);
    for (int i = 0; i < 300 && result.get() == null; i++) {
      SdkHost.idle();
    }
    assertTrue(GallevoImpl.isSetup(context));
  }

  @After
  public void tearDown() throws Exception {
    // Runs the same polling for teardown, also after a test whose kill switch already tore the SDK
    // down; releaseSdk then drops the instance before the server stops.
    AtomicReference<OperationResult> result = new AtomicReference<>();
    GallevoImpl.teardownWithMetrics(context, result::set);
    for (int i = 0; i < 300 && result.get() == null; i++) {
      SdkHost.idle();
    }
    SdkHost.releaseSdk();
    server.stop();
  }

  /** Starts the worker as WorkManager does for a job under this tag, and waits for its result. */
  private ListenableWorker.Result runJob(String tag) throws Exception {
    // The input carries "scheduledTimestamp" set to the current clock, as one job's single tag is
    // paired with it.
    return runJob(Collections.singletonList(tag), new Data.Builder().putLong("scheduledTimestamp", Clock.now()).build());
  }

  private ListenableWorker.Result runJob(Collection<String> tags, Data input) throws Exception {
    // A random work id, run attempt 0 and generation 0. Runnable::run as the background executor
    // runs queued tasks inline on the calling thread.
    WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, tags,
        new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
    ListenableFuture<ListenableWorker.Result> future = new GallevoWorker(context, parameters).startWork();
    for (int i = 0; i < 300 && !future.isDone(); i++) {
      SdkHost.idle();
    }
    // One more idle after the future is done; future.get then returns the result or throws if the
    // work failed.
    SdkHost.idle();
    return future.get();
  }

  @Test
  public void aDeprovisionedUserIsTornDownByTheKillSwitch() throws Exception {
    // A first run with the account in good standing succeeds and leaves the SDK set up.
    assertEquals(ListenableWorker.Result.success(), runJob(TAG));
    assertTrue(GallevoImpl.isSetup(context));

    // Marking driver-7 as deprovisioned is enough for the next run to tear the SDK down.
    server.account(KEY).deprovisionedUsers.add("driver-7");
    assertEquals(ListenableWorker.Result.success(), runJob(TAG));

    assertFalse(GallevoImpl.isSetup(context));
  }

  @Test
  public void aRefusedKeyIsTornDownOnlyAfterTwentyHoursOfRefusals() throws Exception {
    server.account(KEY).revoked = true;
    // One refusal leaves the SDK set up; only after the clock moves 21 hours, past the 20, does
    // the next run tear it down.
    runJob(TAG);
    assertTrue(GallevoImpl.isSetup(context));

    ShadowSystemClock.advanceBy(Duration.ofHours(21));
    runJob(TAG);

    assertFalse(GallevoImpl.isSetup(context));
  }

  @Test
  public void cleanupDropsFixesOutsideDrivesOnceOlderThanTheRetention() throws Exception {
    DataStore dataStore = DataStore.getInstance();
    long now = Clock.now();
    // Two fixes at rest, 5 days and 2 hours old, stored with no drive around them. Only the
    // 2-hour-old one survives cleanup, so the retention lies between those ages.
    dataStore.insertDataPoint(fix(now - Duration.ofDays(5).toMillis()), false);
    dataStore.insertDataPoint(fix(now - Duration.ofHours(2).toMillis()), false);

    assertEquals(ListenableWorker.Result.success(), runJob(CLEANUP));

    List<GPS> left = dataStore.getDataPoints(GPS.class, 0L, now, -1);
    assertEquals(1, left.size());
    assertEquals(now - Duration.ofHours(2).toMillis(), left.get(0).timestamp);
  }

  @Test
  public void cleanupKeepsTheDriverRecordOlderThanTheRetention() throws Exception {
    DataStore dataStore = DataStore.getInstance();
    // Setup has stored exactly one Driver record.
    assertEquals(1, dataStore.getDataPoints(Driver.class, 0L, Clock.now(), -1).size());

    // Four days on, the cleanup still leaves that one record in place.
    ShadowSystemClock.advanceBy(Duration.ofDays(4));
    assertEquals(ListenableWorker.Result.success(), runJob(CLEANUP));

    assertEquals(1, dataStore.getDataPoints(Driver.class, 0L, Clock.now(), -1).size());
  }

  @Test
  public void setupForAnotherDriverSchedulesTheCleanupOfTheEarlierDriversDatabase() throws Exception {
    // The name is read before the second setup, since afterwards DataStore.getInstance refers to
    // driver-8's store.
    String earlier = DataStore.getInstance().getDatabaseName();
    setUpDriver("driver-8");

    // The one-time work that setup left with WorkManager runs with its own tags and input.
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
    for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
      // The WorkSpec is read on another thread because Room refuses database queries on the main
      // thread by default.
      WorkSpec spec = CompletableFuture.supplyAsync(
          () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
      // Periodic jobs are skipped; each one-time job runs with its own tags and stored input, and
      // must succeed.
      if (!spec.isPeriodic()) {
        assertEquals(ListenableWorker.Result.success(), runJob(work.getTags(), spec.input));
      }
    }

    List<String> databases = Arrays.asList(context.databaseList());
    assertFalse(databases.contains(earlier));
    assertTrue(databases.contains(DataStore.getInstance().getDatabaseName()));
  }

  private static GPS fix(long timestamp) {
    // A fix at rest at a fixed point with 5 m accuracy; only its timestamp varies between calls.
    return new GPS.Builder().setTimestamp(timestamp).setReceivedAtTimestamp(timestamp)
        .setLatitude(37.0).setLongitude(-122.0).setRawSpeed(0).setEstimatedSpeed(0).setHorizontalAccuracy(5).build();
  }
}
