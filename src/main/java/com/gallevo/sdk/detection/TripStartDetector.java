/*
 * Decides from a recognized activity, and optionally the one before it, whether a trip has
 * started. detect ignores activities more than two minutes old, picks a detector id from SDK
 * configuration, and applies that detector's in-vehicle confidence rules. The detector id is the
 * first known provider in the trip-detection list, defaulting to google_activity_v1, but on modern
 * OS versions a known provider from the default-config fallback list replaces it. The Result
 * carries both the decision and the detector id used, and fromProviderName maps a provider id to
 * an event trigger.
 */
package com.gallevo.sdk.detection;

import kotlin.collections.SetsKt;
import android.content.Context;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.OsVersionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class TripStartDetector {

	  public static final TripStartDetector INSTANCE = new TripStartDetector();

	  public static final class ActivityProviderIds {

	    public static final ActivityProviderIds INSTANCE = new ActivityProviderIds();

	    /**
	     * The only two accepted provider ids; configured detectors naming anything else are
	     * skipped.
	     */
	    private static final Set<String> ACTIVITY_PROVIDERS = SetsKt.setOf(
	        new String[] { "google_activity_v1", "fused_activity_v1" }
	    );

	    private ActivityProviderIds() {
	    }

	    public final Set<String> getProviders() {
	      return ACTIVITY_PROVIDERS;
	    }
	  }

	  private TripStartDetector() {
	  }

	  public static final TripStartDetector.Result detect(Context context, RecognizedActivity activity,
	      RecognizedActivity previousActivity) {
	    Intrinsics.checkNotNullParameter(context, "context");
	    Intrinsics.checkNotNullParameter(activity, "activity");
	    long activityTimeUtc = activity.generatedAtTimestamp;
	    // 120000 ms is two minutes; a stale activity yields a Result with no detector id.
	    if ((Clock.now() - activityTimeUtc) > 120000L) {
	      return new TripStartDetector.Result(false, (String) null);
	    }
	    GallevoPreferences prefs = GallevoPreferences.getInstance(context);
	    Intrinsics.checkNotNullExpressionValue(prefs, "GallevoSharedPreference\u2026haredPreferences(context)");
	    SdkConfig sdkConfig = prefs.getSdkConfig();
	    String tripStartDetectorId = getTripStartDetector(sdkConfig);

	    // On newer OS versions a matching fallback detector takes precedence
	    boolean isModernOs = OsVersionUtils.isModernOs();
	    if (isModernOs) {
	      String fallbackDetectorId = getFallBackTripStartDetectorId(sdkConfig);
	      if (fallbackDetectorId != null) {
	        tripStartDetectorId = fallbackDetectorId;
	      }
	    }

	    boolean isTripStart = false;
	    // Fused rule: confidence 9 or lower never starts a trip; HMS activities need 50 or more,
	    // and others need more than 73 or any drop from the previous confidence (previous 80,
	    // current 20 gives 20 - 80 < 0, so true).
	    if (tripStartDetectorId.equals("fused_activity_v1")) {
	      int confidence = activity.getInVehicleConfidence();

	      if (confidence > 9) {
	        if (activity.isFromHMS()) {
	          isTripStart = confidence > 49;
	        } else {
	          isTripStart = confidence > 73
	                  || (previousActivity != null && confidence - previousActivity.getInVehicleConfidence() < 0);
	        }
	      }
	    } else {
	      int confidence = activity.getInVehicleConfidence();

	      // Google rule: 48 or more starts a trip at once; below that the previous activity can
	      // help only if it is not newer and lies within 300 s.
	      if (confidence >= 48) {
	        isTripStart = true;
	      } else {
	        if (previousActivity != null && previousActivity.generatedAtTimestamp <= activity.generatedAtTimestamp) {
	          long lastTimestamp = previousActivity.generatedAtTimestamp;

	          long diff = activity.generatedAtTimestamp - lastTimestamp;
	          if (diff < TimeUnit.SECONDS.toMillis(300L)) {
	            int previousConfidence = previousActivity.getInVehicleConfidence();
	            if (previousConfidence != -1) {
	              // Example: previous 60 and current 30 give 60 + 60 = 120, so a trip starts;
	              // previous 50 gives 110, so it does not. A previous confidence of -1 is ignored.
	              isTripStart = previousConfidence + confidence * 2 >= 120;
	            }
	          }
	        }
	      }
	    }

	    return new TripStartDetector.Result(isTripStart, tripStartDetectorId);
	  }

	  public static final EventTrigger fromProviderName(String providerName) {
	    // "fused_activity_v1" and any other provider map to Auto
	    if (providerName != null && providerName.equals("google_activity_v1")) {
	      return EventTrigger.GoogleActivity;
	    }
	    return EventTrigger.Auto;
	  }

	  /**
	   * Null entries are dropped, and the first entry naming a known provider wins; returns null
	   * when there is none, which keeps the primary choice.
	   */
	  private static String getFallBackTripStartDetectorId(SdkConfig sdkConfig) {
	    List<TripStartDetectorConfig> detectors = new ArrayList<>();
	    List<TripStartDetectorConfig> fallbackDetectors = SdkHelper.getOrDefaultConfig(sdkConfig).tripStartDetectorsAndroid;
	    if (fallbackDetectors != null) {
	      for (TripStartDetectorConfig detector : fallbackDetectors) {
	        if (detector != null) {
	          detectors.add(detector);
	        }
	      }
	    }

	    Iterator<TripStartDetectorConfig> iterator = detectors.iterator();
	    while (iterator.hasNext()) {
	      TripStartDetectorConfig detector = iterator.next();
	      if (detector.providerName != null
	          && ActivityProviderIds.INSTANCE.getProviders().contains(detector.providerName)) {
	        return detector.providerName;
	      }
	    }
	    return null;
	  }

	  /**
	   * A null config, trip-detection section or list falls back to google_activity_v1, as does a
	   * list with no known provider.
	   */
	  private static String getTripStartDetector(SdkConfig sdkConfig) {
	    List<TripStartDetectorConfig> detectors = new ArrayList<>();
	    if (sdkConfig != null) {
	      TripDetectionSdkConfig tripDetection = sdkConfig.tripDetection;
	      if (tripDetection != null) {
	        List<TripStartDetectorConfig> configured = tripDetection.tripStartDetectorsAndroid;
	        if (configured != null) {
	          for (TripStartDetectorConfig detector : configured) {
	            if (detector != null) {
	              detectors.add(detector);
	            }
	          }
	        }
	      }
	    }

	    Iterator<TripStartDetectorConfig> iterator = detectors.iterator();
	    while (iterator.hasNext()) {
	      TripStartDetectorConfig detector = iterator.next();
	      if (detector.providerName != null
	          && ActivityProviderIds.INSTANCE.getProviders().contains(detector.providerName)) {
	        return detector.providerName;
	      }
	    }
	    return "google_activity_v1";
	  }

	  public static final class Result {

	    private final boolean isTripStart;

	    private final String tripStartDetector;

	    public Result(boolean isTripStart, String tripStartDetector) {
	      this.isTripStart = isTripStart;
	      this.tripStartDetector = tripStartDetector;
	    }

	    public final String getTripStartDetector() {
	      return this.tripStartDetector;
	    }

	    public final boolean isTripStart() {
	      return this.isTripStart;
	    }

	    @Override
	    public boolean equals(Object other) {
	      if (this != other) {
	        if (other instanceof Result) {
	          Result result = (Result) other;
	          if (this.isTripStart == result.isTripStart
	              && Intrinsics.areEqual(this.tripStartDetector, result.tripStartDetector)) {
	            return true;
	          }
	        }
	        return false;
	      }
	      return true;
	    }

	    @Override
	    public int hashCode() {
	      // Hash is 31 for a trip start or 0 otherwise, plus the detector's hash, consistent with
	      // equals comparing both fields.
	      int tripStartHash = (this.isTripStart ? 1 : 0) * 31;
	      String detector = this.tripStartDetector;
	      return tripStartHash + (detector != null ? detector.hashCode() : 0);
	    }

	    @Override
	    public String toString() {
	      return "Result(isTripStart=" + this.isTripStart + ", tripStartDetector=" + this.tripStartDetector + ")";
	    }
	  }
}
