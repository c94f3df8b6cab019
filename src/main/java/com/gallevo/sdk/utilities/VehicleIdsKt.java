package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.detection.BeaconVehicleAssociation;
import com.gallevo.sdk.detection.GallevoPreferences;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class VehicleIdsKt {
    /**
     * Lists the vehicle ids from the stored vehicle infos and the associated vehicle beacons
     * @param context application context
     * @return list of vehicle ids
     */
    public static final List<String> getVehicleIds(Context context) {
        // The LinkedHashSet drops duplicates and keeps first-seen order, vehicle infos before
        // beacons: infos [a, b] and beacons [b, c] give [a, b, c].
        Set<String> vehicleIds = new LinkedHashSet<>();
        GallevoPreferences sharedPreferences = GallevoPreferences.getInstance(context);
        for (VehicleInfo vehicleInfo : sharedPreferences.getVehicleInfoList()) {
            String id = vehicleInfo.getVehicleId();
            vehicleIds.add(id);
        }

        for (BeaconVehicleAssociation association : sharedPreferences.getAssociatedVehicleBeaconList()) {
            vehicleIds.add(association.getVehicleId());
        }

        return CollectionsKt.toList(vehicleIds);
    }

    /**
     * Requirement for a valid vehicle id
     * @param vehicleId id of vehicle about to be tested
     * @return whether or not it is a valid vehicle id
     */
    public static final boolean isValidVehicleId(String vehicleId) {
        // Both checks must pass; the limit is 64 UTF-16 chars inclusive, so 65 fails.
        return SdkUtils.isSafeUrlParam(vehicleId) && vehicleId.length() <= 64;
    }
}
