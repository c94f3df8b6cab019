/*
 * Catches up on periodic SDK jobs that have gone too long without running, outside WorkManager.
 * runPendingJobs gets the preferences, scheduler and data store from GallevoImpl and tests every
 * WorkType with canRunJob. For each type that is due, it hands a JobRunner to the scheduler. Most
 * types count as due when their stored timestamp is older than twice their flex window. A
 * JobRunner runs the matching task with the Job it receives, and stores the current time in that
 * type's last-run preference only when the task returns SUCCESS.
 */
package com.gallevo.sdk.services;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.SdkDataType;
import com.gallevo.sdk.detection.CleanUpTask;
import com.gallevo.sdk.detection.DataCallback;
import com.gallevo.sdk.detection.LameDuckCleanUpTask;
import com.gallevo.sdk.detection.ResetConnectionsTask;
import com.gallevo.sdk.detection.UploaderTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.manager.KillSwitchPoller;
import com.gallevo.sdk.manager.GallevoScheduler;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

public class LongPendingJobTask {
    private Context context;

    public LongPendingJobTask(Context context) {
        // Keeping the application context, not the caller's, avoids holding on to an Activity or
        // Service.
        this.context = context.getApplicationContext();
    }

    private boolean isTimedOut(long jobTimeStamp, PreferentialJobScheduler.WorkType workType) {
        long now = Clock.now();
        // A job counts as overdue when more than two flex windows have passed. With a flex of 900
        // seconds the limit is 900 * 2 * 1000 = 1,800,000 ms, or 30 minutes.
        return (now - jobTimeStamp) > (workType.getFlexSeconds(context) * 2 * 1000);
    }

    private boolean canRunJob(PreferentialJobScheduler.WorkType workType, List<String> driverIds, GallevoPreferences preferences, DataStore dataStore) {
        switch (workType) {
            case UPLOAD:
                long lastUploadJobTimestamp = preferences.getLastUploadJobTimestamp();
                boolean canRunUpload = isTimedOut(lastUploadJobTimestamp, PreferentialJobScheduler.WorkType.UPLOAD);
                if (!canRunUpload) {
                    // An upload that is not yet overdue still runs when the newest stored trip is
                    // newer than the Trip upload watermark. Only one trip is fetched, newest
                    // first, from time 0 to now.
                    ArrayList<Trip> trips = dataStore.getDataPoints(Trip.class, 0L, Clock.now(), 1, DataStore.SortOrder.DESC);
                    if (trips.size() >= 1) {
                        Trip lastTrip = trips.get(0);
                        if (dataStore.getClientSnapshot().getUploadWatermark(SdkDataType.Trip) < lastTrip.timestamp) {
                            canRunUpload = true;
                        }
                    }
                }
                return canRunUpload;
            case CLEANUP:
                long lastCleanupJobTimestamp = preferences.getLastCleanupJobTimestamp();
                return isTimedOut(lastCleanupJobTimestamp, PreferentialJobScheduler.WorkType.CLEANUP);
            case LAME_DUCK_WATERMARK:
                // This type runs only while the stored lame-duck timestamp is below 1 and there
                // are other driver ids. Once a success stores a timestamp, this check stays false.
                return preferences.getLastLameDuckWatermarkTimestamp() < 1 && driverIds != null && driverIds.size() > 0;
            case KILL_SWITCH_POLLER:
                long lastKillSwitchPollerTimestamp = preferences.getLastAuthenticationSuccessTimestamp();
                return isTimedOut(lastKillSwitchPollerTimestamp, PreferentialJobScheduler.WorkType.KILL_SWITCH_POLLER);
            case RESET_CONNECTIONS:
                long lastResetConnectionTimeStamp = preferences.getLastResetConnectionsTimestamp();
                return isTimedOut(lastResetConnectionTimeStamp, PreferentialJobScheduler.WorkType.RESET_CONNECTIONS);
            case SDK_HEALTH:
                // An interval of -1 turns the health job off, whatever its timestamp.
                if (PreferentialJobScheduler.WorkType.SDK_HEALTH.getIntervalSeconds(context) == -1) {
                    return false;
                }
                long lastSdkHealthTimestamp = preferences.getLastSdkHealthTimestamp();
                return isTimedOut(lastSdkHealthTimestamp, PreferentialJobScheduler.WorkType.SDK_HEALTH);
        }
        // Reached only for a WorkType that has no case above.
        return false;
    }

    public void runPendingJobs() {
        Logger.d("LongPendingJobTask", "run", "Running long pending jobs");
        GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
        // Without an SDK instance there is nothing to check, so no job is launched.
        if (gallevoImpl == null) {
            return;
        }

        GallevoPreferences preferences = gallevoImpl.getStorage();
        GallevoScheduler scheduler = gallevoImpl.getScheduler();
        DataStore dataStore = gallevoImpl.getDataStore();

        String driverId = preferences.getDriverId();
        // Computed once and shared by the lame-duck check and its JobRunner.
        List<String> driverIds = gallevoImpl.findOtherDriverIds(driverId);

        PreferentialJobScheduler.WorkType[] workTypes = PreferentialJobScheduler.WorkType.values();
        // Each due type is launched separately, so one type's outcome does not decide whether
        // another runs.
        for (PreferentialJobScheduler.WorkType workType : workTypes) {
            if (canRunJob(workType, driverIds, preferences, dataStore)) {
                scheduler.launch(new JobRunner(context, workType, dataStore, driverIds, preferences));
            }
        }
    }

    /**
     * The scheduler receives this DataCallback. onResult expects the object it is given to be a
     * coroutine Job, which it passes on to the task.
     */
    private class JobRunner implements DataCallback {

        private PreferentialJobScheduler.WorkType workType;
        private DataStore dataStore;
        private List<String> vehicleIds;
        private Context context;
        private GallevoPreferences prefs;

        JobRunner(Context context, PreferentialJobScheduler.WorkType workType, DataStore dataStore, List<String> vehicleIds, GallevoPreferences prefs) {
            this.context = context;
            this.workType = workType;
            this.dataStore = dataStore;
            this.vehicleIds = vehicleIds;
            this.prefs = prefs;
        }

        @Override
        public void onResult(Object o) {
            // A value that is not a Job fails this cast with a ClassCastException.
            Job coroutineJob = (Job) o;
            GallevoWorker.Result result;
            switch (workType) {
                case UPLOAD:
                    result = new UploaderTask(context).runJob(coroutineJob);
                    // A FAILURE or RETRY leaves the timestamp unchanged, so the job stays overdue
                    // and is offered again on the next runPendingJobs call.
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastUploadJobTimestamp(Clock.now());
                    }
                    break;
                case CLEANUP:
                    result = new CleanUpTask(LongPendingJobTask.this.context, dataStore).runJob(coroutineJob);
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastCleanupJobTimestamp(Clock.now());
                    }
                    break;
                case LAME_DUCK_WATERMARK:
                    String[] driverIds =
                            new String[vehicleIds.size()];
                    // toArray fills the pre-sized array. canRunJob launches this type only when
                    // there is at least one id.
                    driverIds = vehicleIds.toArray(driverIds);
                    result = LameDuckCleanUpTask.runCleanUpTask(context, driverIds, coroutineJob);
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastLameDuckWatermarkTimestamp(Clock.now());
                    }
                    break;
                case KILL_SWITCH_POLLER:
                    result = new KillSwitchPoller(context).runJob(coroutineJob);
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastKillSwitchPollerTimestamp(Clock.now());
                    }
                    break;
                case RESET_CONNECTIONS:
                    result = new ResetConnectionsTask(context).runJob(coroutineJob);
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastResetConnectionsTimestamp(Clock.now());
                    }
                break;
                case SDK_HEALTH:
                    result = new SdkHealthTask(context, dataStore).runJob(coroutineJob);
                    if (result == GallevoWorker.Result.SUCCESS) {
                        prefs.setLastSdkHealthTimestamp(Clock.now());
                    }
                    break;
            }
        }
    }
}
