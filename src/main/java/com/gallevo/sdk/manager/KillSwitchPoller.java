/*
 * Polls the authentication service with the stored configuration and device id, then acts on the
 * status it gets back. The SDK is torn down when the user is deprovisioned, when the key stays
 * rejected past a time limit, or when the configuration has privacy off and the vehicle type is a
 * motorcycle. On an OK status it clears the rejection clock, saves the new setup result and
 * adjusts the SDK health job if the preferential interval changed. runJob is the entry point, and
 * handlePreferentialIntervalChange runs only from its OK branch.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.detection.SdkConfig;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.AuthResult;
import com.gallevo.sdk.utilities.AuthStatus;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.LogLevel;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import kotlinx.coroutines.Job;

/**
 * Checks whether the application is still valid and tears down the SDK when it is not.
 */
public class KillSwitchPoller {
    private Context appContext;

    public KillSwitchPoller(Context context) {
        this.appContext = context;
    }

    /**
     * Checks whether the application is still allowed to use the SDK.
     *
     * @param jobParameters the running job; the check fails if it is cancelled.
     */
    public GallevoWorker.Result runJob(Job jobParameters) {
        Logger.debug("KillSwitchPoller", "checkApplication", "killSwitchPollerTask running");
        GallevoPreferences prefs = GallevoPreferences.getInstance(appContext);
        GallevoConfiguration config = prefs.getGallevoConfiguration();
        String androidId = SdkUtils.getAndroidId(appContext);
        // Cancellation is checked once, before the auth request. A cancel after this point does
        // not stop the run, and this is the only place that returns FAILURE.
        if (jobParameters.isCancelled()) {
            return GallevoWorker.Result.FAILURE;
        }

        AuthResult authorizationData = SdkUtils.getAuthenticateSdkResponse(appContext, config, androidId);

        AuthStatus updatedSetupStatus = authorizationData.status;
        // A rejected key never tears down on the first poll. The first rejection stores the time,
        // and teardown comes only when a later poll sees more than 72,000,000 ms since then. A
        // stored value of -1 means no rejection is recorded.
        if (updatedSetupStatus == AuthStatus.INVALID_SDK_KEY) {
            // The SDK Key was rejected by the server.
            long clientSideRejectionTime = prefs.getFirstAuthenticationFailureTimestamp();
            if (clientSideRejectionTime == -1L) {
                // No previously recorded time, so record the current time to start the clock.
                prefs.setFirstAuthenticationFailureTimestamp(Clock.now());
            } else if (Clock.now() - clientSideRejectionTime > 72000000L) {
                // It has been more than 20 hours since the recorded time, tear down the sdk
                Logger.debug("KillSwitchPoller", "checkApplication",
                        "Tearing down SDK because of consecutive unauthorized attempt.");
                GallevoImpl.teardown(appContext, null);
            }
        } else if (updatedSetupStatus == AuthStatus.USER_DEPROVISIONED) {
            Logger.debug("KillSwitchPoller", "checkApplication",
                    "Tearing down SDK because the user is deprovisioned.");
            GallevoImpl.teardown(appContext, null);
        } else if (updatedSetupStatus != AuthStatus.OK) {
            Logger.debug("KillSwitchPoller", "checkApplication",
                    authorizationData.status + " error checking application validity");
        } else {
            SdkConfig sdkConfig = SdkHelper.parseSdkConfig(authorizationData.configBytes);
            if (!SdkHelper.isPrivacyEnabled(sdkConfig) && config.getDriverAttributes().getVehicleType()
                    == GallevoVehicleType.MOTORCYCLE) {
                Logger.debug("KillSwitchPoller", "checkApplication",
                        "Tearing down SDK because the motorcycle feature is disabled");
                GallevoImpl.teardown(appContext, null);
            } else {
                Logger.debug("KillSwitchPoller", "checkApplication",
                        "Application is still valid.");
                // Resetting to -1 after a good poll means the next rejection starts a fresh window
                // instead of counting from an old one.
                prefs.setFirstAuthenticationFailureTimestamp(-1L);
                // The old config is read before saveSetupResult stores the new result, so the
                // interval comparison below sees the previous value.
                SdkConfig oldSdkConfig = GallevoPreferences.getInstance(appContext).getSdkConfig();
                SdkConfig newSdkConfig = SdkHelper.parseSdkConfig(authorizationData.configBytes);
                SdkUtils.flushPendingMetrics();
                GallevoPreferences.getInstance(appContext).saveSetupResult(authorizationData);
                // Clear the sink of every log level.
                for (LogLevel level : LogLevel.values()) {
                    level.setSink(null);
                }
                handlePreferentialIntervalChange(oldSdkConfig, newSdkConfig);
            }
        }
        // Every path that was not cancelled ends here, teardown paths included.
        return GallevoWorker.Result.SUCCESS;
    }

    /**
     * Compares the interval from both configs. Old 15 and new null enables the SDK_HEALTH job. Old
     * 15 and new 30, or old null and new 30, reschedule it. Equal values or two nulls leave it as
     * it is.
     */
    private void handlePreferentialIntervalChange(SdkConfig oldSdkConfig, SdkConfig newSdkConfig) {
        Integer oldPrefrentialIntervalMinutes =
                SdkHelper.getIntervalMinutes(oldSdkConfig);
        Integer newPrefrentialIntervalMinutes =
                SdkHelper.getIntervalMinutes(newSdkConfig);
        PreferentialJobScheduler instance =
                PreferentialJobScheduler.getInstance(appContext);

        if (oldPrefrentialIntervalMinutes != null) {
            if (newPrefrentialIntervalMinutes == null) {
                instance.enableJob(PreferentialJobScheduler.WorkType.SDK_HEALTH);
            } else if (!oldPrefrentialIntervalMinutes.equals(newPrefrentialIntervalMinutes)) {
                instance.rescheduleJob(PreferentialJobScheduler.WorkType.SDK_HEALTH, null, false);
            }
        } else {
            if (newPrefrentialIntervalMinutes != null) {
                instance.rescheduleJob(PreferentialJobScheduler.WorkType.SDK_HEALTH, null, false);
            }
        }
    }
}
