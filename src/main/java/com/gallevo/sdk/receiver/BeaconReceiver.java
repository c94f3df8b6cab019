/*
 * Handles Bluetooth LE scan-result broadcasts: each result is parsed into a beacon identity and
 * matched against the vehicle-beacon associations stored in preferences. The first scanned beacon
 * that matches an association with a vehicle id ends processing. If the current SDK core has a
 * trip session, its beacon scanner is stopped and the session records that vehicle id. Nothing is
 * done on devices where beacon scanning is unsupported, and error codes and callback types are
 * only logged.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.BeaconIdentity;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.detection.BeaconVehicleAssociation;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.TripDetectionState;
import com.gallevo.sdk.detection.TripSession;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.services.BeaconScanner;
import com.gallevo.sdk.utilities.BeaconUtility;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class BeaconReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (DeviceUtils.isBeaconScanningSupported()) {
            // -1 is the default when the extra is absent, so errorCode == -1 below means the
            // broadcast carried no error code.
            int callbackType = intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1);
            int errorCode = intent.getIntExtra("android.bluetooth.le.extra.ERROR_CODE", -1);
            List<ScanResult> listScanResults = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
            // A missing result list becomes an empty list, so the loop below runs zero times
            // instead of failing.
            if (listScanResults == null) {
                listScanResults = kotlin.collections.CollectionsKt.emptyList();
            }
            if (errorCode != -1) {
                Logger.debug("BeaconReceiver", "onReceive", "BleReceiver error code: " + errorCode);
            } else {
                Logger.debug("BeaconReceiver", "onReceive", "BleReceiver callbackType received: " + callbackType);
            }
            // Results are handled in order, and results for which parseBeacon returns null are
            // skipped.
            for (ScanResult it : listScanResults) {
                BeaconIdentity scannedBeacon = BeaconUtility.parseBeacon(it);
                if (scannedBeacon != null) {
                    Logger.debug("BeaconReceiver", "onReceive", "Beacon scanned: " + scannedBeacon);
                    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
                    Intrinsics.checkNotNullExpressionValue(preferences, "preferences");
                    Iterable<BeaconVehicleAssociation> associatedBeacons = preferences.getAssociatedVehicleBeaconList();
                    Intrinsics.checkNotNullExpressionValue(associatedBeacons, "associatedBeacons");
                    // Linear search for the first stored association matching this beacon; later
                    // matches are ignored.
                    Iterator<BeaconVehicleAssociation> beaconIterator = associatedBeacons.iterator();
                    BeaconVehicleAssociation vehicleAssoc = null;
                    while (beaconIterator.hasNext()) {
                        BeaconVehicleAssociation association = beaconIterator.next();
                        if (association.matchesScannedBeacon(scannedBeacon)) {
                            vehicleAssoc = association;
                            break;
                        }
                    }
                    String vehicleId = vehicleAssoc != null ? vehicleAssoc.getVehicleId() : null;
                    if (vehicleId != null) {
                        // Any null in the chain SDK core, trip manager, trip status, default
                        // session leaves currentTripSession null, and the method still returns
                        // below without updating anything.
                        TripSession currentTripSession = null;
                        GallevoImpl sdkCore = GallevoImpl.currentInstance();
                        if (sdkCore != null) {
                            TripManager tripManager = sdkCore.getTripManager();
                            if (tripManager != null) {
                                TripDetectionState tripStatus = tripManager.getTripStatus();
                                if (tripStatus != null) {
                                    currentTripSession = tripStatus.getDefaultTagger();
                                }
                            }
                        }
                        if (currentTripSession != null) {
                            // Scanning for this session is stopped once a vehicle is identified,
                            // before the vehicle id is recorded on the session.
                            BeaconScanner beaconScanner = currentTripSession.getBeaconScanner();
                            if (beaconScanner != null) {
                                beaconScanner.stop();
                            }
                        }
                        if (currentTripSession != null) {
                            currentTripSession.updateConnectedBeaconVehicleId(vehicleId);
                        }
                        // Returning here means at most one matched beacon per broadcast is acted
                        // on, even if more results follow.
                        return;
                    }
                }
            }
        }
    }
}
