/*
 * Computes the latest trip timestamp that is still eligible for upload of one data type, from its
 * upload config and the current trip upload state; -1 means no trip is eligible.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.utilities.Clock;

import java.util.EnumSet;
import java.util.Set;

final class TimestampResolver {
    private static final Set<SdkDataType> TIMESTAMPED_TYPES = EnumSet.of(SdkDataType.GPS, SdkDataType.Motion);

    static long resolveTimestamp(DataTypeUploadConfig config, TripUploadState tripUploadState) {
        boolean uploadAllowed = tripUploadState.uploadAllowed;
        long timestamp = -1;
        if (uploadAllowed) {
            SdkDataType sdkDataType = config.dataType;
            if (sdkDataType != null) {
                if (config.only_on_debug_upload) {
                    // latestPointTimestamp is unboxed only for GPS and Motion, where it must be
                    // non-null. For those types, if the latest point is non-negative and the
                    // device is charging and on Wi-Fi, the result is the later of the two
                    // timestamps; for example, latest 5000 and minimum 3000 give 5000. In every
                    // other case the result is the minimum.
                    long minimumTimestamp = tripUploadState.minimumTimestamp;
                    Long latestPointTimestamp = tripUploadState.latestPointTimestamp;
                    if (!TIMESTAMPED_TYPES.contains(sdkDataType) || latestPointTimestamp.longValue() < 0 || !tripUploadState.charging || !tripUploadState.onWifi) {
                        return minimumTimestamp;
                    }
                    return Math.max(latestPointTimestamp.longValue(), minimumTimestamp);
                } else if (isEnabled(config.only_on_wifi, config.only_when_charging, tripUploadState)) {
                    return Clock.now();
                }
            }
        }
        return timestamp;
    }

    /**
     * Both requirements must hold. The Wi-Fi requirement passes when it is not set or onWifi is
     * true, and the charging requirement passes when it is not set or charging is true.
     */
    static boolean isEnabled(boolean onlyOnWifi, boolean onlyWhenCharging, TripUploadState tripUploadState) {
        boolean result = true;
        boolean networkOk = !onlyOnWifi || tripUploadState.onWifi;
        if (onlyWhenCharging) {
            if (!networkOk || !tripUploadState.charging) {
                result = false;
            }
            return result;
        }
        return networkOk;
    }
}
