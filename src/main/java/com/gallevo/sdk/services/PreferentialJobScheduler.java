/*
 * Schedules the SDK's recurring background jobs through WorkManager, giving each job type two
 * unique periodic requests. One runs under its plain tag with preferred constraints and the job's
 * interval; the other runs under a required tag with looser constraints and twice that interval.
 * rescheduleJob derives delays from last-run timestamps kept in GallevoPreferences, and
 * handleJobTrigger stores a fresh timestamp when work runs and re-enqueues both requests.
 * enableJob and enableAllJobs cancel a type's work and mark it in enabledJobs, so triggers do not
 * re-enqueue it until rescheduleJob clears the mark.
 */
package com.gallevo.sdk.services;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public class PreferentialJobScheduler {

    private static final String TAG = "PreferentialJobScheduler";

    private final GallevoPreferences dataStore;
    private Context appContext;
    private WorkManager workManager;
    /**
     * Types whose work was cancelled by enableJob or enableAllJobs and not yet rescheduled;
     * handleJobTrigger skips re-enqueueing these.
     */
    private EnumSet<WorkType> enabledJobs;

    public enum WorkType {
        UPLOAD(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(), new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()),
        CLEANUP(new Constraints.Builder().setRequiresDeviceIdle(true).setRequiresCharging(true).build(), new Constraints.Builder().build()),
        LAME_DUCK_WATERMARK(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(), new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()),
        KILL_SWITCH_POLLER(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(), new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()),
        RESET_CONNECTIONS(new Constraints.Builder().build(), new Constraints.Builder().build()),
        SDK_HEALTH(new Constraints.Builder().build(), new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        /**
         * Constraints for the plain-tag request; for example, UPLOAD waits for an unmetered
         * network.
         */
        final Constraints tagConstraints;
        /**
         * Constraints for the required-tag request, mostly weaker than tagConstraints (UPLOAD
         * needs only a connection), so this request can run when the preferred one cannot.
         */
        final Constraints requiredConstraints;

        WorkType(Constraints tagConstraints, Constraints requiredConstraints) {
            this.tagConstraints = tagConstraints;
            this.requiredConstraints = requiredConstraints;
        }

        /**
         * Interval in seconds between runs of this work, or -1 if none is configured.
         */
        public int getIntervalSeconds(Context context) {
            // Each case turns a millisecond constant into seconds: HOUR_IN_MILLIS 3,600,000 / 1000
            // = 3600, DAY_IN_MILLIS gives 86400, and RESET_CONNECTIONS gives 3600 / 4 = 900.
            switch (this) {
                case LAME_DUCK_WATERMARK:
                    return (int) DateUtils.HOUR_IN_MILLIS / 1000;
                case KILL_SWITCH_POLLER:
                    return (int) DateUtils.DAY_IN_MILLIS / 1000;
                case CLEANUP:
                    return (int) DateUtils.DAY_IN_MILLIS / 1000;
                case UPLOAD:
                    return (int) DateUtils.HOUR_IN_MILLIS / 1000;
                case RESET_CONNECTIONS:
                    return (int) DateUtils.HOUR_IN_MILLIS / 1000 / 4; //every 15 minutes
                case SDK_HEALTH:
                    // The configured value is returned as is. When it is null, control falls
                    // through to default and yields -1, which schedulePeriodicWork rejects as a
                    // non-positive period.
                    Integer intervalMinutes = SdkHelper.getIntervalMinutes(GallevoPreferences.getInstance(context).getSdkConfig());
                    if (intervalMinutes != null) {
                        return intervalMinutes;
                    }
                default:
                    return -1;
            }
        }

        public String getTag() {
            return "gallevo_" + this.name();
        }

        public int getFlexSeconds(Context context) {
            // Used as the period of the required-tag request, so for UPLOAD that request repeats
            // every 7200 seconds; a -1 interval gives -2 and is rejected the same way.
            return getIntervalSeconds(context) * 2;
        }

        public Constraints createConstraints() {
            // Builds a new Constraints object from requiredConstraints rather than handing out the
            // enum's shared instance.
            return new Constraints(this.requiredConstraints);
        }

        /**
         * Required tags also start with "gallevo_", so handleJobTrigger must test this longer
         * prefix first.
         */
        public String getRequiredTag() {
            return "gallevo_required_" + this.name();
        }
    }

    private PreferentialJobScheduler(Context context, GallevoPreferences prefs) {
        enabledJobs = EnumSet.noneOf(WorkType.class);
        this.appContext = context;
        this.dataStore = prefs;
    }

    private static PreferentialJobScheduler instance;

    /**
     * Copies the caller's data first, so the three keys written after it replace any same-named
     * keys already present, such as those carried in when handleJobTrigger passes a finished run's
     * data back.
     */
    private Data buildWorkData(Data workData, int initialDelay, boolean isRecurring) {
        Data.Builder workDataBuilder = new Data.Builder();
        if (workData != null) {
            workDataBuilder.putAll(workData);
        }
        workDataBuilder.putLong("scheduledTimestamp", Clock.now());
        workDataBuilder.putBoolean("is_recurring_key", isRecurring);
        // A zero delay marks the run as immediate.
        workDataBuilder.putBoolean("is_immediate_work_key", initialDelay == 0);
        return workDataBuilder.build();
    }

    /**
     * Only the first call's context is used, converted to the application context; later calls
     * ignore the argument.
     */
    public synchronized static PreferentialJobScheduler getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            GallevoPreferences prefs = GallevoPreferences.getInstance(context);
            instance = new PreferentialJobScheduler(context, prefs);
        }
        return instance;
    }

    private void schedulePeriodicWork(String tag, Constraints constraints, Data workData, int initialDelaySeconds, long periodSeconds) {
        WorkManager wm = getWorkManager();
        if (wm != null) {
            // A non-positive period, such as -1 from a missing SDK_HEALTH interval, is logged and
            // nothing is enqueued.
            if (periodSeconds <= 0) {
                Logger.debug(TAG, "schedulePeriodicWork", "Invalid period of %d given for work with tag: %s", periodSeconds, tag);
                return;
            }

            Logger.debug(TAG, "schedulePeriodicWork", "Scheduling periodic work with tag: " + tag);

            workData = buildWorkData(workData, initialDelaySeconds, true);
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GallevoWorker.class, periodSeconds, TimeUnit.SECONDS)
                    .addTag(tag)
                    .setConstraints(constraints)
                    .setInputData(workData)
                    .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                    .build();
            // Unique periodic work keyed by the tag with REPLACE, so scheduling the same tag again
            // swaps out the existing request instead of adding a second one.
            wm.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Caches the WorkManager lazily. If WorkManager is not initialized yet, it logs, returns null
     * and tries again on the next call, so every caller must handle null.
     */
    private WorkManager getWorkManager() {
        if (workManager == null) {
            try {
                workManager = WorkManager.getInstance(appContext);
            } catch (IllegalStateException e) {
                Logger.error(TAG, "getWorkManager", "Work manager instance not yet initialized.");
            }
        }
        return workManager;
    }

    public void enableAllJobs() {
        for (WorkType type : WorkType.values()) {
            // Without a WorkManager, nothing is cancelled and the type is not marked.
            WorkManager wm = getWorkManager();
            if (wm != null) {
                wm.cancelAllWorkByTag(type.getRequiredTag());
                wm.cancelAllWorkByTag(type.getTag());
                enabledJobs.add(type);
            }
        }
    }

    public void enableJob(WorkType type) {
        WorkManager wm = getWorkManager();
        if (wm != null) {
            wm.cancelAllWorkByTag(type.getRequiredTag());
            wm.cancelAllWorkByTag(type.getTag());
            enabledJobs.add(type);
        }
    }

    public void rescheduleJob(WorkType type, Data workData, boolean isStartupJob) {
        int repeatInterval = 0;
        int initialDelay = 0;

        // For a non-startup job, the remaining wait is the interval minus the seconds since the
        // last run; UPLOAD (3600) last run 1000 s ago gives 2600. A last run longer ago than the
        // interval gives 0 or less and is treated like a startup.
        if (!isStartupJob) {
            long lastRun = 0L;
            switch (type) {
                case UPLOAD:
                    lastRun = dataStore.getLastUploadJobTimestamp();
                    break;
                case CLEANUP:
                    lastRun = dataStore.getLastCleanupJobTimestamp();
                    break;
                case LAME_DUCK_WATERMARK: {
                    lastRun = dataStore.getLastLameDuckWatermarkTimestamp();
                    break;
                }
                case KILL_SWITCH_POLLER:
                    lastRun = dataStore.getLastAuthenticationSuccessTimestamp();
                    break;
                case RESET_CONNECTIONS:
                    lastRun = dataStore.getLastResetConnectionsTimestamp();
                    break;
                case SDK_HEALTH:
                    lastRun = dataStore.getLastSdkHealthTimestamp();
                    break;
                default:
                    lastRun = -1;
                    break;
            }
            long now = Clock.now();
            int interval = type.getIntervalSeconds(appContext);
            int remaining = interval - (int) ((now - lastRun) / 1000);
            if (remaining > 0) {
                repeatInterval = Math.min(interval, remaining);
            } else {
                repeatInterval = 0;
            }
        }

        // With no wait, the plain-tag request starts after one full interval and the required one
        // right away. With a 2600 s wait, the plain request starts in 2600 s and the required one
        // in 2600 + 3600 = 6200 s, with periods 3600 and 7200.
        if (repeatInterval == 0) {
            repeatInterval = type.getIntervalSeconds(appContext);
        } else {
            initialDelay = repeatInterval + type.getIntervalSeconds(appContext);
        }
        schedulePeriodicWork(type.getRequiredTag(), type.requiredConstraints, workData, initialDelay, type.getFlexSeconds(appContext));
        schedulePeriodicWork(type.getTag(), type.tagConstraints, workData, repeatInterval, type.getIntervalSeconds(appContext));
        // Clears any enableJob mark, so later triggers re-enqueue this type again.
        enabledJobs.remove(type);
    }

    public void cancelJob(String tag) {
        if (getWorkManager() != null) {
            getWorkManager().cancelAllWorkByTag(tag);
        }
    }

    /**
     * Unique one-time work with REPLACE, so a pending request with the same tag is replaced by
     * this one.
     */
    public void scheduleOneTimeWork(String tag, int delaySeconds, Constraints constraints, Data workData) {
        WorkManager wm = getWorkManager();
        if (wm == null) return;

        Logger.debug(TAG, "scheduleOneTimeWorkJob", "Scheduling one time work with tag: " + tag);

        workData = buildWorkData(workData, delaySeconds, false);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GallevoWorker.class)
                .addTag(tag)
                .setConstraints(constraints)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(workData)
                .build();

        wm.beginUniqueWork(tag, ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    /**
     * Maps a job tag back to its WorkType. Tags without a "gallevo_" prefix, or with an unknown
     * suffix (valueOf throws), are ignored.
     */
    void handleJobTrigger(String tag, Data workData) {
        WorkType type = null;

        try {
            if (tag.startsWith("gallevo_required_")) {
                int breakPoint = "gallevo_required_".length();
                type = WorkType.valueOf(tag.substring(breakPoint));
            } else if (tag.startsWith("gallevo_")) {
                int breakPoint = "gallevo_".length();
                type = WorkType.valueOf(tag.substring(breakPoint));
            }
        } catch (IllegalArgumentException e) {
            type = null;
        }

        if (type == null) {
            return;
        }

        // Either tag of a type records the same last-run timestamp that rescheduleJob reads back.
        switch (type) {
            case UPLOAD:
                dataStore.setLastUploadJobTimestamp(Clock.now());
                break;
            case CLEANUP:
                dataStore.setLastCleanupJobTimestamp(Clock.now());
                break;
            case LAME_DUCK_WATERMARK: {
                dataStore.setLastLameDuckWatermarkTimestamp(Clock.now());
                break;
            }
            case KILL_SWITCH_POLLER:
                dataStore.setLastAuthenticationSuccessTimestamp(Clock.now());
                break;
            case RESET_CONNECTIONS:
                dataStore.setLastResetConnectionsTimestamp(Clock.now());
                break;
            case SDK_HEALTH:
                dataStore.setLastSdkHealthTimestamp(Clock.now());
                break;
        }

        WorkType finalType = type;
        // The re-enqueue is handed to BackgroundHandlers.post, and enabledJobs is read inside the
        // task rather than here.
        BackgroundHandlers.post(appContext, new Runnable() {
            @Override
            public void run() {
                if (enabledJobs.contains(finalType)) {
                    return;
                }

                // A missing key defaults to recurring; data built by scheduleOneTimeWork carries
                // false, so that work is not re-enqueued.
                boolean isRecurring = workData.getBoolean("is_recurring_key", true);
                if (isRecurring) {
                    // Both requests are replaced, the plain one delayed by one interval and the
                    // required one by twice that, so after a run neither fires again before its
                    // own period.
                    schedulePeriodicWork(finalType.getTag(), finalType.tagConstraints, workData, finalType.getIntervalSeconds(appContext), finalType.getIntervalSeconds(appContext));
                    schedulePeriodicWork(finalType.getRequiredTag(), finalType.requiredConstraints, workData, finalType.getFlexSeconds(appContext), finalType.getFlexSeconds(appContext));
                }
            }
        });
    }

}
