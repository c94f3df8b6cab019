/*
 * Decides which associated vehicle a trip is tagged with, keeping the beacon and Bluetooth stereo
 * vehicle IDs in GallevoPreferences through the two update methods. onStart launches a beacon
 * scanner and a connected-device lookup when there is something to match. onStop stops the scanner
 * and clears both stored IDs. getTags turns whatever IDs are stored at that moment into tag pairs,
 * and the associate and dissociate methods adjust them while a trip runs.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.VehicleInfo;
import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.services.BeaconScanner;
import com.gallevo.sdk.utilities.BluetoothUtil;
import com.gallevo.sdk.utilities.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class TripSession implements TagSource {

  /**
   * An empty companion holder with a private constructor; it carries no members.
   */
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

  }
  final GallevoPreferences sharedPreferences;

  /**
   * Set only by onStart when beacons are associated; null otherwise and after onStop.
   */
  private BeaconScanner beaconScanner;
  private final Context context;

  public TripSession(Context context) {
    this.context = context;
    sharedPreferences = GallevoPreferences.getInstance(context);
  }

  @Override
  public void onStop() {
    Logger.debug("VehicleTagging", "stopTagging", "Stopped vehicle tagging");

    BeaconScanner scanner = this.beaconScanner;
    if (scanner != null) {
      scanner.stop();
    }

    this.beaconScanner = null;
    // Both IDs are cleared so a later getTags call does not pick up this trip's vehicle.
    this.updateConnectedBeaconVehicleId(null);
    this.updateConnectedBluetoothStereoVehicleId(null);
  }

  public final void associateVehicle(VehicleInfo gallevoVehicleInfo) {
    // The argument is only logged; the lookup hands BluetoothUtil a matcher bound to this session.
    Logger.debug("VehicleTagging", "associateVehicle", "Vehicle associated while trip in progress, %s", gallevoVehicleInfo.getVehicleId());
    BluetoothUtil.getConnectedDevices(this.context, new BluetoothVehicleMatcher(this));
  }

  public final void dissociateBeacon(String vehicleId) {
    // Intrinsics.areEqual is a null-safe equals, so the stored ID is cleared only when it matches
    // the given one (or both are null); otherwise only a log line is written.
    if (Intrinsics.areEqual(vehicleId, this.sharedPreferences.getConnectedBeaconVehicleId())) {
      Logger.debug("VehicleTagging", "dissociateBeacon", "Dissociated a connected beacon while trip in progress");
      this.sharedPreferences.setConnectedBeaconVehicleId((String) null);
    } else {
      Logger.debug("VehicleTagging", "dissociateBeacon", "Dissociated a beacon while trip in progress");
    }

  }

  @Override
  public void onStart() {

    Logger.debug("VehicleTagging", "startTagging", "Started vehicle tagging");

    List<?> beaconList = this.sharedPreferences.getAssociatedVehicleBeaconList();
    // No scanner is created when no beacons are associated, leaving beaconScanner null.
    if (!beaconList.isEmpty()) {
      UUID beaconUuid = this.sharedPreferences.getBeaconUuid();
      BeaconScanner scanner = new BeaconScanner(this.context, beaconUuid);
      this.beaconScanner = scanner;
      scanner.start();
    }

    // The Bluetooth lookup is skipped when a stereo vehicle is already recorded or no vehicles are
    // associated.
    if (this.sharedPreferences.getConnectedBluetoothStereoVehicleId() == null) {
      List<VehicleInfo> vehicleInfoList = this.sharedPreferences.getVehicleInfoList();
      if (!vehicleInfoList.isEmpty()) {
        BluetoothUtil.getConnectedDevices(this.context, new BluetoothVehicleMatcher(this));
      }
    }

  }

  public final void dissociateVehicle(String vehicleId) {
    // Same null-safe comparison as dissociateBeacon, applied to the stored stereo vehicle ID.
    if (Intrinsics.areEqual(vehicleId, this.sharedPreferences.getConnectedBluetoothStereoVehicleId())) {
      Logger.debug("VehicleTagging", "dissociateVehicle", "Dissociated a connected vehicle while trip in progress");
      this.sharedPreferences.setConnectedBluetoothStereoVehicleId((String) null);
    } else {
      Logger.debug("VehicleTagging", "dissociateVehicle", "Dissociated a vehicle while trip in progress");
    }

  }

  @Override
  public List<TagInfo> getTags() {
    List<TagInfo> tags = new ArrayList<>();
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);

    String stereoVehicleId = preferences.getConnectedBluetoothStereoVehicleId();
    String beaconVehicleId = preferences.getConnectedBeaconVehicleId();
    if (stereoVehicleId != null) {
      Logger.debug("VehicleTagging", "getTagsForDrive", "Bluetooth Stereo vehicle tag for drive: " + stereoVehicleId);
      tags.add(new TagInfo("com.gallevo.sdk.vehicleId", stereoVehicleId));
      tags.add(new TagInfo("com.gallevo.sdk.isTaggedByBluetoothStereo", String.valueOf(true)));
    } else {
      Logger.debug("VehicleTagging", "getTagsForDrive", "Was not connected to bluetooth stereo of any associated vehicle");
    }

    if (beaconVehicleId != null) {
      Logger.debug("VehicleTagging", "getTagsForDrive", "Beacon vehicle tag for drive: " + beaconVehicleId);
      if (stereoVehicleId == null) {
        tags.add(new TagInfo("com.gallevo.sdk.vehicleId", beaconVehicleId));
        tags.add(new TagInfo("com.gallevo.sdk.isTaggedByBeacon", String.valueOf(true)));
      } else {
        if (!Intrinsics.areEqual(beaconVehicleId, stereoVehicleId)) {
          Logger.debug("VehicleTagging", "getTagsForDrive", "Not using Beacon vehicle tag as it is different from Bluetooth Stereo vehicle tag");
          return tags;
        }

        // vehicleId is already set from the stereo match, so only the beacon flag is added.
        tags.add(new TagInfo("com.gallevo.sdk.isTaggedByBeacon", String.valueOf(true)));
      }
    } else {
      Logger.debug("VehicleTagging", "getTagsForDrive", "Was not connected to beacon of any associated vehicle");
    }

    return tags;

  }

  /**
   * A null argument clears the stored ID, as onStop does.
   */
  public final void updateConnectedBeaconVehicleId(String vehicleId) {
    Logger.debug("VehicleTagging", "updateConnectedBeaconVehicleId", "Beacon: Updated connected vehicleId to " + vehicleId);
    this.sharedPreferences.setConnectedBeaconVehicleId(vehicleId);
  }

  public final BeaconScanner getBeaconScanner() {
    return this.beaconScanner;
  }

  public final void updateConnectedBluetoothStereoVehicleId(String vehicleId) {
    Logger.debug("VehicleTagging", "updateConnectedBluetoothStereoVehicleId", "Bluetooth Stereo: Updated connected vehicleId to " + vehicleId);
    this.sharedPreferences.setConnectedBluetoothStereoVehicleId(vehicleId);
  }
}
