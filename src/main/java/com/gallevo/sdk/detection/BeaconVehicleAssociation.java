/*
 * Pairs a beacon's major and minor numbers with a vehicle id and tests whether a configured or
 * scanned beacon carries that same pair. Instances are immutable values compared on all three
 * fields.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.BeaconIdentity;
import kotlin.jvm.internal.Intrinsics;
import com.gallevo.sdk.GallevoVehicleBeacon;

public final class BeaconVehicleAssociation {

    private final int major;
    private final int minor;
    private final String vehicleId;

    public BeaconVehicleAssociation(int major, int minor, String vehicleId) {
        // Rejects a null id up front, so getVehicleId never returns null for an object built here.
        Intrinsics.checkNotNullParameter(vehicleId, "vehicleId");
        this.major = major;
        this.minor = minor;
        this.vehicleId = vehicleId;
    }

    public final int getMajor() {
        return major;
    }

    /**
     * Compares only major and minor, so associations for different vehicles that share a pair both
     * match the same beacon.
     */
    public final boolean matchesBeacon(GallevoVehicleBeacon gallevoVehicleBeacon) {
        Intrinsics.checkNotNullParameter(gallevoVehicleBeacon, "gallevoVehicleBeacon");
        return gallevoVehicleBeacon.getMajor() == major && gallevoVehicleBeacon.getMinor() == minor;
    }

    public final boolean matchesScannedBeacon(BeaconIdentity scannedBeaconInfo) {
        Intrinsics.checkNotNullParameter(scannedBeaconInfo, "scannedBeaconInfo");
        return scannedBeaconInfo.getMajor() == major && scannedBeaconInfo.getMinor() == minor;
    }

    public final int getMinor() {
        return minor;
    }

    public final String getVehicleId() {
        return vehicleId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof BeaconVehicleAssociation) {
            BeaconVehicleAssociation other = (BeaconVehicleAssociation) obj;
            if (this.major == other.major) if (this.minor == other.minor) if (Intrinsics.areEqual(this.vehicleId, other.vehicleId)) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold: major 1 and minor 2 give 33, then 33 * 31 = 1023 plus the
        // id's hash, consistent with equals.
        int result = (this.major * 31) + this.minor;
        return (result * 31) + (this.vehicleId != null ? this.vehicleId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BeaconVehicleAssociation(major=" + this.major + ", minor=" + this.minor + ", vehicleId=" + this.vehicleId + ")";
    }
}
