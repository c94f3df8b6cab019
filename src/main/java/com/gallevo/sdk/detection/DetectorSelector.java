package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.utilities.DetectorDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class encapsulating the logic for determining which plugins should be included in the
 * trigger list.
 */
public final class DetectorSelector {

  /**
   * Returns the list of enabled detectors to use during trip
   * tracking.
   *
   * @param context the current context
   * @param sdkConfig the current configuration
   * @return the enabled event detectors
   */
  public static List<EnabledEventDetector> selectDetectors(
      Context context,
      SdkConfig sdkConfig) {
    // A null config, missing eventDetection or v4Config, or an empty detector list all return an
    // immutable empty list.
    if (sdkConfig == null) {
      return Collections.emptyList();
    } else {
      if (sdkConfig.eventDetection == null ||
          sdkConfig.eventDetection.v4Config == null) {
        return Collections.emptyList();
      }
      final String[] defaultDetectors = DetectorDefaults.DEFAULT_DETECTOR_IDS;

      VehicleType vehicleType = GallevoPreferences.getInstance(context).getCurrentVehicleType();

      if (vehicleType == null || vehicleType == VehicleType.Unknown) {
        // If vehicleType is null (no trips have happened) or Unknown, then send
        // car trigger list to detection service.
        vehicleType = VehicleType.Car;
      }

      List<EnabledEventDetector> eventDetectors;
      EventConfig v4EventConfig = sdkConfig.eventDetection.v4Config;
      // The motorcycle list is used only when privacy is enabled; otherwise motorcycles get the
      // car list.
      if (vehicleType == VehicleType.Motorcycle && SdkHelper.isPrivacyEnabled(sdkConfig)) {
        eventDetectors = v4EventConfig.motorcycleEventDetectors;
      } else {
        eventDetectors = v4EventConfig.carEventDetectors;
      }

      if (eventDetectors == null || eventDetectors.isEmpty()) {
        return Collections.emptyList();
      }

      // Here the code will de-duplicate the event detectors and prioritize prod detectors over
      // regular ones for a given event type. Note that if there are multiple plugins for the same
      // type as production for which there are valid detector ids, only the first one will be
      // enabled.
      final Set<EventType> typesWithDefault = new HashSet<>();
      final Set<EventType> typesWithoutDefault = new HashSet<>();
      final List<EnabledEventDetector> enabledDetectors = new ArrayList<>();
      for (EnabledEventDetector detector : eventDetectors) {
        final String eventDetectorId = detector.eventDetectorId;
        final EventType eventType = detector.eventType;
        // Go to next iteration if this is a null event (invalid) or it is a prod default and we
        // have already chosen a prod default for this event.
        if (eventType == null ||
           (Boolean.TRUE.equals(detector.isProd) && typesWithDefault.contains(eventType)) ||
           !(eventDetectorId != null && eventType != null && detector.isProd != null)) {
          continue;
        }

        // Check if event detector id is a supported event detector
        boolean isSupportedEventDetector = cdetectorlibJNI.isSupportedEventDetector(eventDetectorId);
        // Or check if it is a legacy default enabled for backwards compatibility. Only activated
        // if the check above fails.
        if (!isSupportedEventDetector) {
          for (final String defaultDetector : defaultDetectors) {
            if (defaultDetector.equals(eventDetectorId)) {
              isSupportedEventDetector = true;
              break;
            }
          }
        }

        // Only a supported prod entry claims its type. An unsupported prod entry marks the type
        // for the fallback lookup below.
        if (isSupportedEventDetector) {
          if (Boolean.TRUE.equals(detector.isProd)) {
            typesWithDefault.add(eventType);
          }
          enabledDetectors.add(detector);
        } else if (Boolean.TRUE.equals(detector.isProd)) {
          typesWithoutDefault.add(eventType);
        }
      }

      // Example: a PhoneTap prod entry that is unsupported, followed by a supported one, claims
      // PhoneTap, so no fallback is added for it.
      typesWithoutDefault.removeAll(typesWithDefault);
      for (EventType eventType : typesWithoutDefault) {
        RuntimeException e = new RuntimeException("Getting default detector for event type: " +
                eventType.name());
        com.gallevo.sdk.cdetectorlib.DetectorConfig detectorConfig =
            DetectorDefaults.getDetectorConfig(eventType);
        // Ordinal 2 selects the motorcycle detector vehicle type; any other ordinal selects car. A
        // type without a DetectorConfig gets no native lookup.
        String defaultDetector = detectorConfig == null ? null :
                cdetectorlibJNI.getDefaultEventDetector(
                  (vehicleType.ordinal() == 2 ? com.gallevo.sdk.cdetectorlib.DetectorVehicleType.MOTORCYCLE :
                          com.gallevo.sdk.cdetectorlib.DetectorVehicleType.CAR).swigValue(),
                  detectorConfig.swigValue());
        // Only for non-motorcycle vehicles, PhoneTap falls back to a fixed id when the native
        // lookup returns nothing.
        if ((defaultDetector == null || defaultDetector.isEmpty())
            && vehicleType != VehicleType.Motorcycle) {
          if (eventType == EventType.PhoneTap) {
            defaultDetector = "sdk_phone_tap_v1";
          }
        }
        // Fallbacks come after all configured entries, with an empty config. A type with no
        // fallback is left without a prod detector.
        if (defaultDetector != null && !defaultDetector.isEmpty()) {
          enabledDetectors.add(new EnabledEventDetector.EnabledEventDetectorBuilder()
                  .setEventDetectorId(defaultDetector)
                  .setEventType(eventType)
                  .setIsProd(true)
                  .setConfig("")
                  .build());
        }
      }
      return enabledDetectors;
    }
  }
}
