/*
 * Collects speed estimates into a caller-supplied list, keeping only those reported with the
 * changed flag set; unchanged ones are ignored.
 */
package com.gallevo.sdk.utilities;

import java.util.List;

final class ListAddingListener implements LocationFilter.SpeedEstimatorCallback {
    final List collected;

    ListAddingListener(List list) {
        this.collected = list;
    }

    @Override
    public void onSpeedEstimated(EstimatedGps estimate, boolean changed) {
        if (changed) {
            collected.add(estimate);
        }
    }
}
