/*
 * Holds an immutable trip-detection configuration and converts it to and from a Thrift protocol.
 * Values are gathered in the Builder, whose defaults stand in for fields that are absent, and the
 * private constructor copies them into final fields. ADAPTER.read walks the encoded struct field
 * by field and fills a Builder. ADAPTER.write emits each non-null field with its numeric id and
 * type byte and ends with a stop marker. read and write must agree on every id and type byte for
 * data to survive a round trip.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TripDetectionSdkConfig {
  /**
   * Any field can be null when a Builder setter was given null; write leaves null fields out.
   */
  public final Boolean transitClassifierEnabled;
  public final Boolean cyclingClassifierEnabled;
  public final Boolean driverPassengerDetectionEnabled;
  public final Integer inDetectionTimeoutSecsIos;
  public final FallbackMode tripStartModeAndroid;
  public final TripStartModeIos tripStartModeIos;
  public final TripStartModeIos tripStartModeV2Ios;
  public final DvpConfig dvpConfig;
  /**
   * Either null or an unmodifiable view over the list held by the Builder, so changes to that list
   * made later still show through here.
   */
  public final List<FallbackMode> tripStartModeAndroidV2;
  public final Boolean motorcycleFeatureEnabled;
  public final Boolean bluetoothTripStartEnabled;
  public final List<TripStartDetectorConfig> tripStartDetectorsAndroid;

  private TripDetectionSdkConfig(Builder builder) {
    this.transitClassifierEnabled = builder.transitClassifierEnabled;
    this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
    this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
    this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
    this.tripStartModeAndroid = builder.tripStartModeAndroid;
    this.tripStartModeIos = builder.tripStartModeIos;
    this.tripStartModeV2Ios = builder.tripStartModeV2Ios;
    this.dvpConfig = builder.dvpConfig;
    // Scalar fields are copied as they are; the lists are wrapped in unmodifiable views rather
    // than copied, so the list handed to the Builder must not be changed afterward if this config
    // is to stay fixed.
    this.tripStartModeAndroidV2 = (builder.tripStartModeAndroidV2 == null)
        ? null
        : Collections.unmodifiableList(builder.tripStartModeAndroidV2);
    this.motorcycleFeatureEnabled = builder.motorcycleFeatureEnabled;
    this.bluetoothTripStartEnabled = builder.bluetoothTripStartEnabled;
    this.tripStartDetectorsAndroid = (builder.tripStartDetectorsAndroid != null)
        ? Collections.unmodifiableList(builder.tripStartDetectorsAndroid)
        : null;
  }

  /**
   * One shared adapter instance; it holds no state between calls.
   */
  public static final Adapter<TripDetectionSdkConfig, Builder> ADAPTER = new TripDetectionSdkConfigAdapter();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof TripDetectionSdkConfig)) return false;
    TripDetectionSdkConfig that = (TripDetectionSdkConfig) other;
    // Two fields match when they are both null, the same reference, or equal by equals; the lists
    // compare element by element through List.equals.
    return (this.transitClassifierEnabled == that.transitClassifierEnabled || (this.transitClassifierEnabled != null && this.transitClassifierEnabled.equals(that.transitClassifierEnabled)))
      && (this.cyclingClassifierEnabled == that.cyclingClassifierEnabled || (this.cyclingClassifierEnabled != null && this.cyclingClassifierEnabled.equals(that.cyclingClassifierEnabled)))
      && (this.driverPassengerDetectionEnabled == that.driverPassengerDetectionEnabled || (this.driverPassengerDetectionEnabled != null && this.driverPassengerDetectionEnabled.equals(that.driverPassengerDetectionEnabled)))
      && (this.inDetectionTimeoutSecsIos == that.inDetectionTimeoutSecsIos || (this.inDetectionTimeoutSecsIos != null && this.inDetectionTimeoutSecsIos.equals(that.inDetectionTimeoutSecsIos)))
      && (this.tripStartModeAndroid == that.tripStartModeAndroid || (this.tripStartModeAndroid != null && this.tripStartModeAndroid.equals(that.tripStartModeAndroid)))
      && (this.tripStartModeIos == that.tripStartModeIos || (this.tripStartModeIos != null && this.tripStartModeIos.equals(that.tripStartModeIos)))
      && (this.tripStartModeV2Ios == that.tripStartModeV2Ios || (this.tripStartModeV2Ios != null && this.tripStartModeV2Ios.equals(that.tripStartModeV2Ios)))
      && (this.dvpConfig == that.dvpConfig || (this.dvpConfig != null && this.dvpConfig.equals(that.dvpConfig)))
      && (this.tripStartModeAndroidV2 == that.tripStartModeAndroidV2 || (this.tripStartModeAndroidV2 != null && this.tripStartModeAndroidV2.equals(that.tripStartModeAndroidV2)))
      && (this.motorcycleFeatureEnabled == that.motorcycleFeatureEnabled || (this.motorcycleFeatureEnabled != null && this.motorcycleFeatureEnabled.equals(that.motorcycleFeatureEnabled)))
      && (this.bluetoothTripStartEnabled == that.bluetoothTripStartEnabled || (this.bluetoothTripStartEnabled != null && this.bluetoothTripStartEnabled.equals(that.bluetoothTripStartEnabled)))
      && (this.tripStartDetectorsAndroid == that.tripStartDetectorsAndroid || (this.tripStartDetectorsAndroid != null && this.tripStartDetectorsAndroid.equals(that.tripStartDetectorsAndroid)));
  }

  @Override
  public int hashCode() {
    // A null field contributes 0; each step XORs in one field's hash and then multiplies by
    // 0x811c9dc5 with int overflow wrapping, so the order of fields matters, and configs equal by
    // equals give equal hashes.
    int hash = 16777619;
    hash ^= (transitClassifierEnabled == null) ? 0 : transitClassifierEnabled.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (cyclingClassifierEnabled == null) ? 0 : cyclingClassifierEnabled.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (driverPassengerDetectionEnabled == null) ? 0 : driverPassengerDetectionEnabled.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (inDetectionTimeoutSecsIos == null) ? 0 : inDetectionTimeoutSecsIos.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (tripStartModeAndroid == null) ? 0 : tripStartModeAndroid.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (tripStartModeIos == null) ? 0 : tripStartModeIos.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (tripStartModeV2Ios == null) ? 0 : tripStartModeV2Ios.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (dvpConfig == null) ? 0 : dvpConfig.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (tripStartModeAndroidV2 == null) ? 0 : tripStartModeAndroidV2.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (motorcycleFeatureEnabled == null) ? 0 : motorcycleFeatureEnabled.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (bluetoothTripStartEnabled == null) ? 0 : bluetoothTripStartEnabled.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (tripStartDetectorsAndroid == null) ? 0 : tripStartDetectorsAndroid.hashCode();
    hash *= 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    // Uses the same snake_case names that write passes to writeFieldBegin.
    return "TripDetectionSdkConfig{" +
        "transit_classifier_enabled=" + transitClassifierEnabled + ", " +
        "cycling_classifier_enabled=" + cyclingClassifierEnabled + ", " +
        "driver_passenger_detection_enabled=" + driverPassengerDetectionEnabled + ", " +
        "in_detection_timeout_secs_ios=" + inDetectionTimeoutSecsIos + ", " +
        "trip_start_detection_mode_android=" + tripStartModeAndroid + ", " +
        "trip_start_detection_mode_ios=" + tripStartModeIos + ", " +
        "trip_start_detection_mode_v2_ios=" + tripStartModeV2Ios + ", " +
        "dvp_config=" + dvpConfig + ", " +
        "trip_start_detection_mode_android_v2=" + tripStartModeAndroidV2 + ", " +
        "motorcycle_feature_enabled=" + motorcycleFeatureEnabled + ", " +
        "bluetooth_trip_start_enabled=" + bluetoothTripStartEnabled + ", " +
        "trip_start_detectors_android=" + tripStartDetectorsAndroid + "}";
  }

  /**
   * Mutable collector whose defaults are false for the five booleans, Default for the three mode
   * fields, and null for the timeout, dvpConfig and both lists; reset restores the same values.
   */
  public static final class Builder implements StructBuilder<TripDetectionSdkConfig> {
    private Boolean transitClassifierEnabled = false;
    private Boolean cyclingClassifierEnabled = false;
    private Boolean driverPassengerDetectionEnabled = false;
    private Integer inDetectionTimeoutSecsIos;
    private FallbackMode tripStartModeAndroid = FallbackMode.Default;
    private TripStartModeIos tripStartModeIos = TripStartModeIos.Default;
    private TripStartModeIos tripStartModeV2Ios = TripStartModeIos.Default;
    private DvpConfig dvpConfig;
    private List<FallbackMode> tripStartModeAndroidV2;
    private Boolean motorcycleFeatureEnabled = false;
    private Boolean bluetoothTripStartEnabled = false;
    private List<TripStartDetectorConfig> tripStartDetectorsAndroid;

    public Builder() {
    }

    /**
     * None of the setters checks its argument; each stores it as given and returns this so calls
     * can be chained.
     */
    public Builder setTransitClassifierEnabled(Boolean transitClassifierEnabled) {
      this.transitClassifierEnabled = transitClassifierEnabled;
      return this;
    }

    public Builder setCyclingClassifierEnabled(Boolean cyclingClassifierEnabled) {
      this.cyclingClassifierEnabled = cyclingClassifierEnabled;
      return this;
    }

    public Builder setDriverPassengerDetectionEnabled(Boolean driverPassengerDetectionEnabled) {
      this.driverPassengerDetectionEnabled = driverPassengerDetectionEnabled;
      return this;
    }

    public Builder setInDetectionTimeoutSecsIos(Integer inDetectionTimeoutSecsIos) {
      this.inDetectionTimeoutSecsIos = inDetectionTimeoutSecsIos;
      return this;
    }

    public Builder setTripStartModeAndroid(FallbackMode tripStartModeAndroid) {
      this.tripStartModeAndroid = tripStartModeAndroid;
      return this;
    }

    public Builder setTripStartModeIos(TripStartModeIos tripStartModeIos) {
      this.tripStartModeIos = tripStartModeIos;
      return this;
    }

    public Builder setTripStartModeV2Ios(TripStartModeIos tripStartModeV2Ios) {
      this.tripStartModeV2Ios = tripStartModeV2Ios;
      return this;
    }

    public Builder setDvpConfig(DvpConfig dvpConfig) {
      this.dvpConfig = dvpConfig;
      return this;
    }

    public Builder setTripStartModeAndroidV2(List<FallbackMode> tripStartModeAndroidV2) {
      this.tripStartModeAndroidV2 = tripStartModeAndroidV2;
      return this;
    }

    public Builder setMotorcycleFeatureEnabled(Boolean motorcycleFeatureEnabled) {
      this.motorcycleFeatureEnabled = motorcycleFeatureEnabled;
      return this;
    }

    public Builder setBluetoothTripStartEnabled(Boolean bluetoothTripStartEnabled) {
      this.bluetoothTripStartEnabled = bluetoothTripStartEnabled;
      return this;
    }

    public Builder setTripStartDetectorsAndroid(List<TripStartDetectorConfig> tripStartDetectorsAndroid) {
      this.tripStartDetectorsAndroid = tripStartDetectorsAndroid;
      return this;
    }
    @Override
    public TripDetectionSdkConfig build() {
      // The constructor reads the builder's fields at once, so the builder can be reset or reused
      // afterward, although any list passed in stays shared with the built config.
      return new TripDetectionSdkConfig(this);
    }

    @Override
    public void reset() {
      // These values must match the field initializers above; a Builder that is reused then
      // applies the same defaults to fields missing from the input.
      this.transitClassifierEnabled = false;
      this.cyclingClassifierEnabled = false;
      this.driverPassengerDetectionEnabled = false;
      this.inDetectionTimeoutSecsIos = null;
      this.tripStartModeAndroid = FallbackMode.Default;
      this.tripStartModeIos = TripStartModeIos.Default;
      this.tripStartModeV2Ios = TripStartModeIos.Default;
      this.dvpConfig = null;
      this.tripStartModeAndroidV2 = null;
      this.motorcycleFeatureEnabled = false;
      this.bluetoothTripStartEnabled = false;
      this.tripStartDetectorsAndroid = null;
    }
  }

  /**
   * The case labels in read are the ids that write passes to writeFieldBegin with each name. Changing or
   * reusing an id breaks reading of data written with the old one.
   */
  static final class TripDetectionSdkConfigAdapter implements Adapter<TripDetectionSdkConfig, Builder> {
    /**
     * Private, so ADAPTER is the only instance.
     */
    private TripDetectionSdkConfigAdapter() {
    }

    @Override
    public TripDetectionSdkConfig read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
      // A fresh Builder means that any field absent from the input keeps its default value.
      Builder builder = new Builder();
      return read(protocol, builder);
    }

    /**
     * Loops until field.typeId is 0. A known id is accepted only when field.typeId equals the byte that
     * write pairs with that id: 2 for the boolean fields, 8 for the integer and enum fields, 12
     * for dvp_config and 15 for the two lists. Any other value, and any unknown id, is passed to
     * ProtocolUtil.skip and leaves the builder default in place.
     */
    public TripDetectionSdkConfig read(Protocol protocol,
        Builder builder) throws EOFException, UnsupportedEncodingException, IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // A typeId of 0 is the stop marker that writeFieldStop emits, so this ends the struct.
        if (field.typeId == 0) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 2) {
              builder.setTransitClassifierEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 2) {
              builder.setCyclingClassifierEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == 8) {
              builder.setInDetectionTimeoutSecsIos(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == 8) {
              // fromValue returns null for a number it does not recognize, and in that case the
              // Builder keeps its current value, Default unless a field with the same id was read
              // earlier.
              FallbackMode tripStartModeAndroid = FallbackMode.fromValue(protocol.readI32());
              if (tripStartModeAndroid != null) {
                builder.setTripStartModeAndroid(tripStartModeAndroid);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == 2) {
              builder.setDriverPassengerDetectionEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == 8) {
              TripStartModeIos tripStartModeIos = TripStartModeIos.fromValue(protocol.readI32());
              if (tripStartModeIos != null) {
                builder.setTripStartModeIos(tripStartModeIos);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == 12) {
              // The nested struct is read inline with the same loop as the outer one: ids 1 and 2
              // are booleans, any other id is skipped, and a DvpConfig is built even when no field
              // was set.
              DvpConfig.DvpConfigBuilder dvpConfigBuilder = new DvpConfig.DvpConfigBuilder();
              protocol.readStructBegin();
              while (true) {
                FieldMetadata dvpConfigField = protocol.readFieldBegin();
                if (dvpConfigField.typeId == 0) {
                  break;
                }
                switch (dvpConfigField.fieldId) {
                  case 1:
                    if (dvpConfigField.typeId == 2) {
                      dvpConfigBuilder.setEnableFeatureGeneration(protocol.readBool());
                    } else {
                      ProtocolUtil.skip(protocol, dvpConfigField.typeId);
                    }
                    break;
                  case 2:
                    if (dvpConfigField.typeId == 2) {
                      dvpConfigBuilder.setIsProd(protocol.readBool());
                    } else {
                      ProtocolUtil.skip(protocol, dvpConfigField.typeId);
                    }
                    break;
                  default:
                    ProtocolUtil.skip(protocol, dvpConfigField.typeId);
                    break;
                }
                // Calling readFieldEnd after every field, whether it was read or skipped, keeps
                // the protocol positioned at the next field header.
                protocol.readFieldEnd();
              }
              protocol.readStructEnd();
              builder.setDvpConfig(new DvpConfig(dvpConfigBuilder));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == 8) {
              TripStartModeIos tripStartModeV2Ios = TripStartModeIos.fromValue(protocol.readI32());
              if (tripStartModeV2Ios != null) {
                builder.setTripStartModeV2Ios(tripStartModeV2Ios);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == 15) {
              ListMetadata listMetadata = protocol.readListBegin();
              // Loops listMetadata.size times, reading one enum number per element.
              List<FallbackMode> tripStartModeAndroidV2 = new ArrayList<>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; i++) {
                // Unlike fields 4, 6 and 8, the result of fromValue is added with no null check,
                // so the list always ends up with listMetadata.size entries.
                FallbackMode listItem = FallbackMode.fromValue(protocol.readI32());
                tripStartModeAndroidV2.add(listItem);
              }
              protocol.readListEnd();
              builder.setTripStartModeAndroidV2(tripStartModeAndroidV2);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == 2) {
              builder.setMotorcycleFeatureEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == 2) {
              builder.setBluetoothTripStartEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 12:
            if (field.typeId == 15) {
              ListMetadata listMetadata = protocol.readListBegin();
              // The capacity comes from the element count that writeListBegin sent, so the list
              // does not grow while reading.
              List<TripStartDetectorConfig> tripStartDetectorsAndroid = new ArrayList<>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; i++) {
                // Each element is read as a nested struct. Only id 1 paired with 11 sets the
                // value; every other field is passed to ProtocolUtil.skip.
                TripStartDetectorConfig.Builder tripStartDetector2Builder = new TripStartDetectorConfig.Builder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata tripStartDetector2Field = protocol.readFieldBegin();
                  if (tripStartDetector2Field.typeId == 0) {
                    break;
                  }
                  switch (tripStartDetector2Field.fieldId) {
                    case 1:
                      if (tripStartDetector2Field.typeId == 11) {
                        tripStartDetector2Builder.setName(protocol.readString());
                      } else {
                        ProtocolUtil.skip(protocol, tripStartDetector2Field.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, tripStartDetector2Field.typeId);
                      break;
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // An element with no name field is built with whatever default
                // TripStartDetectorConfig.Builder holds.
                TripStartDetectorConfig listItem = new TripStartDetectorConfig(tripStartDetector2Builder);
                tripStartDetectorsAndroid.add(listItem);
              }
              protocol.readListEnd();
              builder.setTripStartDetectorsAndroid(tripStartDetectorsAndroid);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // readFieldEnd runs after every case, including the skipped ones, matching the
        // writeFieldEnd that write emits after each field.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Builds through the constructor directly, which gives the same result as builder.build().
      return new TripDetectionSdkConfig(builder);
    }

    public void write(Protocol protocol, TripDetectionSdkConfig structObj) throws IOException {
      TripDetectionSdkConfig struct = (TripDetectionSdkConfig) structObj;
      // Fields are emitted in declaration order, not id order. read accepts any order
      // because it switches on the id.
      protocol.writeStructBegin("TripDetectionSdkConfig");
      // Null fields are left out entirely, and read then keeps the Builder default. So a
      // null boolean written out reads back as false, and a null mode reads back as Default.
      if (struct.transitClassifierEnabled != null) {
        protocol.writeFieldBegin("transit_classifier_enabled", 1, (byte) 2);
        protocol.writeBool(struct.transitClassifierEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.cyclingClassifierEnabled != null) {
        protocol.writeFieldBegin("cycling_classifier_enabled", 2, (byte) 2);
        protocol.writeBool(struct.cyclingClassifierEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.driverPassengerDetectionEnabled != null) {
        protocol.writeFieldBegin("driver_passenger_detection_enabled", 5, (byte) 2);
        protocol.writeBool(struct.driverPassengerDetectionEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.inDetectionTimeoutSecsIos != null) {
        protocol.writeFieldBegin("in_detection_timeout_secs_ios", 3, (byte) 8);
        protocol.writeI32(struct.inDetectionTimeoutSecsIos);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartModeAndroid != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_android", 4, (byte) 8);
        // Enums are written as their value numbers, which read maps back through fromValue.
        protocol.writeI32(struct.tripStartModeAndroid.value);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartModeIos != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_ios", 6, (byte) 8);
        protocol.writeI32(struct.tripStartModeIos.value);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartModeV2Ios != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_v2_ios", 8, (byte) 8);
        protocol.writeI32(struct.tripStartModeV2Ios.value);
        protocol.writeFieldEnd();
      }
      if (struct.dvpConfig != null) {
        protocol.writeFieldBegin("dvp_config", 7, (byte) 12);
        // The nested struct is written by DvpConfig.ADAPTER but read inline in read, so both
        // places must agree on ids 1 and 2 and their type bytes.
        DvpConfig.ADAPTER.write(protocol, struct.dvpConfig);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartModeAndroidV2 != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_android_v2", 9, (byte) 15);
        // The element type byte 8 and the size go first; read uses the size to know how many
        // numbers follow.
        protocol.writeListBegin((byte) 8, struct.tripStartModeAndroidV2.size());
        for (FallbackMode tripStartModeAndroidV2Item : struct.tripStartModeAndroidV2) {
          protocol.writeI32(tripStartModeAndroidV2Item.value);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.motorcycleFeatureEnabled != null) {
        protocol.writeFieldBegin("motorcycle_feature_enabled", 10, (byte) 2);
        protocol.writeBool(struct.motorcycleFeatureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.bluetoothTripStartEnabled != null) {
        protocol.writeFieldBegin("bluetooth_trip_start_enabled", 11, (byte) 2);
        protocol.writeBool(struct.bluetoothTripStartEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectorsAndroid != null) {
        protocol.writeFieldBegin("trip_start_detectors_android", 12, (byte) 15);
        // The element type 12 marks each item as a nested struct, which
        // TripStartDetectorConfig.ADAPTER writes with its own field headers and stop marker.
        protocol.writeListBegin((byte) 12, struct.tripStartDetectorsAndroid.size());
        for (TripStartDetectorConfig tripStartDetectorsAndroidItem : struct.tripStartDetectorsAndroid) {
          TripStartDetectorConfig.ADAPTER.write(protocol, tripStartDetectorsAndroidItem);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The stop field ends the struct; read's loop exits when it sees its typeId of 0.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}
