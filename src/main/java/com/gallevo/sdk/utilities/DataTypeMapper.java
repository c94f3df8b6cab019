/*
 * Translates between concrete DataPoint classes and SdkDataType enum values in both directions,
 * and exposes two fixed registries built once at class load. toDataType matches a Class by
 * identity in an if-else chain; toDataClass switches on the enum; both return null when nothing
 * matches. The two mappings are not mutual inverses: several classes share one type and some types
 * resolve to another class, so a round trip can change the value.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.GeofenceBreach;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SdkHealth;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.TagInfo;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.GallevoBluetoothDevice;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.detection.SdkDataType;

import java.util.ArrayList;

public class DataTypeMapper {
  public static final int UNKNOWN_TYPE = 0;

  /**
   * Registry of 27 DataPoint classes in the order the static block adds them; it is independent of
   * dataTypes, so indexes in the two lists do not line up.
   */
  private static ArrayList<Class<? extends DataPoint>> dataClasses =
      new ArrayList<Class<? extends DataPoint>>();

  /**
   * Registry of 16 SdkDataType values, filled by the static block; it is shorter than dataClasses
   * and ordered differently.
   */
  private static ArrayList<SdkDataType> dataTypes = new ArrayList<SdkDataType>();

  static {
    // The field initializers above run before this block because static initialization follows
    // source order, so both lists already exist when these add calls execute.
    dataClasses.add(ClientSnapshot.class);
    dataClasses.add(Driver.class);
    dataClasses.add(Event.class);
    dataClasses.add(GPS.class);
    dataClasses.add(HighFreqGps.class);
    dataClasses.add(Motion.class);
    dataClasses.add(AccidentMotion.class);
    dataClasses.add(Trip.class);
    dataClasses.add(PartialTrip.class);
    dataClasses.add(RecognizedActivity.class);
    dataClasses.add(AccidentRawAccelerometer.class);
    dataClasses.add(SdkLog.class);
    dataClasses.add(TripTrail.class);
    dataClasses.add(GPSDerivedFeature.class);
    dataClasses.add(TripFeedback.class);
    dataClasses.add(EventFeedback.class);
    dataClasses.add(TripInsight.class);
    dataClasses.add(InsurancePeriodEvent.class);
    dataClasses.add(SpeedLimitDataPoint.class);
    dataClasses.add(PhoneScreenTap.class);
    dataClasses.add(Barometer.class);
    dataClasses.add(TripAdditionalInfo.class);
    dataClasses.add(DetectorInfo.class);
    dataClasses.add(GeofenceBreach.class);
    dataClasses.add(SdkHealth.class);
    dataClasses.add(TagInfo.class);
    dataClasses.add(GallevoBluetoothDevice.class);

    // GeoFence has no class of the same name; both conversion methods pair it with GeofenceBreach
    // instead.
    dataTypes.add(SdkDataType.Driver);
    dataTypes.add(SdkDataType.GPS);
    dataTypes.add(SdkDataType.Motion);
    dataTypes.add(SdkDataType.RecognizedActivity);
    dataTypes.add(SdkDataType.TripSummary);
    dataTypes.add(SdkDataType.AccidentRawAccelerometer);
    dataTypes.add(SdkDataType.SdkLog);
    dataTypes.add(SdkDataType.ClientSnapshot);
    dataTypes.add(SdkDataType.TripFeedback);
    dataTypes.add(SdkDataType.EventFeedback);
    dataTypes.add(SdkDataType.InsurancePeriodEvent);
    dataTypes.add(SdkDataType.PhoneScreenTap);
    dataTypes.add(SdkDataType.AccidentMotion);
    dataTypes.add(SdkDataType.Barometer);
    dataTypes.add(SdkDataType.GeoFence);
    dataTypes.add(SdkDataType.SdkHealth);
  }

  /**
   * Compares Class objects with ==, so a subclass of a listed class does not match and falls
   * through to null, as does a null argument. Example: HighFreqGps.class returns GPS, and
   * toDataClass(GPS) then gives GPS.class, not HighFreqGps.class.
   */
  public static SdkDataType toDataType(Class<? extends DataPoint> clazz) {
    if (clazz == ClientSnapshot.class) {
      return SdkDataType.ClientSnapshot;
    } else if (clazz == Driver.class) {
      return SdkDataType.Driver;
    } else if (clazz == Event.class) {
      return SdkDataType.Event;
    } else if (clazz == GPS.class || clazz == HighFreqGps.class) {
      return SdkDataType.GPS;
    } else if (clazz == Motion.class) {
      return SdkDataType.Motion;
    } else if (clazz == AccidentMotion.class) {
      return SdkDataType.AccidentMotion;
    } else if (clazz == Trip.class) {
      return SdkDataType.TripSummary;
    } else if (clazz == RecognizedActivity.class) {
      return SdkDataType.RecognizedActivity;
    } else if (clazz == AccidentRawAccelerometer.class) {
      return SdkDataType.AccidentRawAccelerometer;
    } else if (clazz == SdkLog.class) {
      return SdkDataType.SdkLog;
    } else if (clazz == TripSummary.class) {
      return SdkDataType.TripSummary;
    } else if (clazz == AccidentSummary.class) {
      return SdkDataType.AccidentSummary;
    } else if (clazz == TripFeedback.class) {
      return SdkDataType.TripFeedback;
    } else if (clazz == EventFeedback.class) {
      return SdkDataType.EventFeedback;
    } else if (clazz == InsurancePeriodEvent.class) {
      return SdkDataType.InsurancePeriodEvent;
    } else if (clazz == PhoneScreenTap.class) {
      return SdkDataType.PhoneScreenTap;
    } else if (clazz == Barometer.class) {
      return SdkDataType.Barometer;
    } else if (clazz == GeofenceBreach.class) {
      return SdkDataType.GeoFence;
    } else if (clazz == SdkHealth.class) {
      return SdkDataType.SdkHealth;
    } else {
      // Reached by every class absent from the chain above, including PartialTrip, TripTrail and
      // TagInfo from dataClasses.
      return null;
    }
  }

  /**
   * A null dataType throws NullPointerException, because switching on an enum reads its ordinal;
   * enum constants with no case here fall to default and return null.
   */
  public static Class<? extends DataPoint> toDataClass(SdkDataType dataType) {
    switch (dataType) {
      case ClientSnapshot:
        return ClientSnapshot.class;
      case Driver:
        return Driver.class;
      case Event:
        return Event.class;
      // GeoFence resolves to GeofenceBreach.class, and toDataType maps GeofenceBreach back to
      // GeoFence, so this pair round-trips.
      case GeoFence:
        return GeofenceBreach.class;
      case GPS:
        return GPS.class;
      case Motion:
        return Motion.class;
      case AccidentMotion:
        return AccidentMotion.class;
      case RecognizedActivity:
        return RecognizedActivity.class;
      case TripSummary:
        return TripSummary.class;
      case AccidentSummary:
        return AccidentSummary.class;
      case AccidentRawAccelerometer:
        return AccidentRawAccelerometer.class;
      case SdkLog:
        return SdkLog.class;
      // TripTrailPoint resolves to TripSummary.class, and converting that back gives TripSummary,
      // not TripTrailPoint.
      case TripTrailPoint:
        return TripSummary.class;
      case TripFeedback:
        return TripFeedback.class;
      case EventFeedback:
        return EventFeedback.class;
      case InsurancePeriodEvent:
        return InsurancePeriodEvent.class;
      case PhoneScreenTap:
        return PhoneScreenTap.class;
      case Barometer:
        return Barometer.class;
      case SdkHealth:
        return SdkHealth.class;
      default:
        return null;
    }
  }

  /**
   * Returns the static list itself rather than a copy, so any change a caller makes is seen by
   * every later caller.
   */
  public static ArrayList<Class<? extends DataPoint>> getDataClasses() {
    return dataClasses;
  }

  /**
   * As with getDataClasses, the shared dataTypes list is returned directly and can be modified
   * through the result.
   */
  public static ArrayList<SdkDataType> getDataTypes() {
    return dataTypes;
  }
}
