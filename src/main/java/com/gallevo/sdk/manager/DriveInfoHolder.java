/*
 * Keeps DriveInfo objects in one static HashMap, keyed by a DataRecord built from trip start
 * timestamp, driver id and callback type. Every method rebuilds the key from those three values,
 * so an entry is found again only when all three match as DataRecord equality decides. Reads and
 * clear are static, while save and remove go through INSTANCE, yet all of them touch the same map.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.data.DataRecord;
import com.gallevo.sdk.data.TripEventType;
import com.gallevo.sdk.utilities.Logger;

import java.util.HashMap;
import java.util.Map;

public interface DriveInfoHolder {

    // In-memory store of drive info, keyed by trip timestamp, driver id and callback type
    final class DriveInfoMap {
        public static final DriveInfoMap INSTANCE = new DriveInfoMap();
        /**
         * Static, so INSTANCE and the static methods share this one map.
         */
        private static final Map<DataRecord, DriveInfo> driveInfos = new HashMap<>();

        private DriveInfoMap() {
        }

        public static final DriveInfo getDriveInfo(long tripStartTimestamp, String driverId, TripEventType callbackType) {
            DataRecord key = new DataRecord(tripStartTimestamp, driverId, callbackType);
            // Returns null when no entry exists for the key.
            return driveInfos.get(key);
        }

        public final void saveDriveInfo(
                long tripStartTimestamp,
                String driverId,
                TripEventType callbackType,
                DriveInfo driveInfo) {
            Logger.d("DriveInfoMap", "set", "Saving " + callbackType + " callback for driverId: " + driverId + " and trip timestamp:" + tripStartTimestamp);

            DataRecord key = new DataRecord(tripStartTimestamp, driverId, callbackType);

            // A second save with the same three values replaces the earlier DriveInfo.
            driveInfos.put(key, driveInfo);
        }

        public final void removeDriveInfo(long tripStartTimestamp, String driverId, TripEventType callbackType) {
            Logger.d("DriveInfoMap", "remove", "Deleting " + callbackType + " callback for driverId: " + driverId + " and trip timestamp:" + tripStartTimestamp);

            DataRecord key = new DataRecord(tripStartTimestamp, driverId, callbackType);

            driveInfos.remove(key);
        }

        public static final void clear() {
            driveInfos.clear();
        }
    }
}
