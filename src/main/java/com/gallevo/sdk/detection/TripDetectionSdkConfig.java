package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable configuration, built through Builder and read or written field by field through
 * TripDetectionSdkConfigAdapter. Any field may be null.
 */
public final class TripDetectionSdkConfig {
  public final Boolean transitClassifierEnabled;
  public final Boolean cyclingClassifierEnabled;
  public final Boolean driverPassengerDetectionEnabled;
  public final Integer inDetectionTimeoutSecsIos;
  public final FallbackMode tripStartModeAndroid;
  public final TripStartModeIos tripStartModeIos;
  public final TripStartModeIos tripStartModeV2Ios;
  public final DvpConfig dvpConfig;
  public final List<FallbackMode> tripStartModeAndroidV2;
  public final Boolean motorcycleFeatureEnabled;
  public final Boolean bluetoothTripStartEnabled;
  public final List<TripStartDetector2> tripStartDetectorsAndroid;

  private TripDetectionSdkConfig(Builder builder) {
    this.transitClassifierEnabled = builder.transitClassifierEnabled;
    this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
    this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
    this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
    this.tripStartModeAndroid = builder.tripStartModeAndroid;
    this.tripStartModeIos = builder.tripStartModeIos;
    this.tripStartModeV2Ios = builder.tripStartModeV2Ios;
    this.dvpConfig = builder.dvpConfig;
    // Wraps the list rather than copying it, so later changes to the list handed to the builder
    // show through. The wrapper itself rejects changes.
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
   * Read and write instances through this, since the constructor is private.
   */
  public static final d.i.a.a<TripDetectionSdkConfig, Builder> ADAPTER = new TripDetectionSdkConfigAdapter();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof TripDetectionSdkConfig)) return false;
    TripDetectionSdkConfig that = (TripDetectionSdkConfig) other;
    // A field matches when both values are null or equal; lists are compared element by element.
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
    // Mixes every field in a fixed order, with a null field contributing 0, so instances equal
    // under equals hash equally. A field added to one method must be added to the other.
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
    // Uses the same snake_case names that write passes to S0.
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
   * Booleans default to false and modes to Default, so a struct read without those fields still
   * has them set, and write will then emit them. inDetectionTimeoutSecsIos, dvpConfig and both
   * lists default to null, and write skips them.
   */
  public static final class Builder {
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
    private List<TripStartDetector2> tripStartDetectorsAndroid;

    public Builder() {
    }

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

    public Builder setTripStartDetectorsAndroid(List<TripStartDetector2> tripStartDetectorsAndroid) {
      this.tripStartDetectorsAndroid = tripStartDetectorsAndroid;
      return this;
    }
  }

  /**
   * The case labels in readFields are the ids that write passes to S0 with each name. Changing or
   * reusing an id breaks reading of data written with the old one.
   */
  static final class TripDetectionSdkConfigAdapter implements d.i.a.a<TripDetectionSdkConfig, Builder> {
    private TripDetectionSdkConfigAdapter() {
    }

    @Override
    public TripDetectionSdkConfig a(d.i.a.c.f_2 protocol) throws EOFException, UnsupportedEncodingException, ProtocolException {
      Builder builder = new Builder();
      return readFields(protocol, builder);
    }

    /**
     * Loops until field.b is 0. A known id is accepted only when field.b equals the byte that
     * write pairs with that id: 2 for the boolean fields, 8 for the integer and enum fields, 12
     * for dvp_config and 15 for the two lists. Any other value, and any unknown id, is passed to
     * d.i.a.e.a.a and leaves the builder default in place.
     */
    public TripDetectionSdkConfig readFields(d.i.a.c.f_2 protocol,
        Builder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
      protocol.C0();
      while (true) {
        d.i.a.c.b_2 field = protocol.h();
        if (field.b == 0) {
          break;
        }
        // Ids are not in declaration order: driver_passenger_detection_enabled is 5 while
        // in_detection_timeout_secs_ios is 3.
        switch (field.c) {
          case 1:
            if (field.b == 2) {
              builder.setTransitClassifierEnabled(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 2:
            if (field.b == 2) {
              builder.setCyclingClassifierEnabled(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 3:
            if (field.b == 8) {
              builder.setInDetectionTimeoutSecsIos(protocol.J());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 4:
            if (field.b == 8) {
              // An unrecognised enum number gives null from fromValue and is dropped, which keeps
              // the builder's Default.
              FallbackMode tripStartModeAndroid = FallbackMode.fromValue(protocol.J());
              if (tripStartModeAndroid != null) {
                builder.setTripStartModeAndroid(tripStartModeAndroid);
              }
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 5:
            if (field.b == 2) {
              builder.setDriverPassengerDetectionEnabled(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 6:
            if (field.b == 8) {
              TripStartModeIos tripStartModeIos = TripStartModeIos.fromValue(protocol.J());
              if (tripStartModeIos != null) {
                builder.setTripStartModeIos(tripStartModeIos);
              }
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 7:
            if (field.b == 12) {
              // DvpConfig is read inline here, although write goes through DvpConfig.ADAPTER. A
              // field added to DvpConfig must also be handled here to be read back. Only ids 1 and
              // 2 are read, each paired with 2.
              DvpConfig.DvpConfigBuilder dvpConfigBuilder = new DvpConfig.DvpConfigBuilder();
              protocol.C0();
              while (true) {
                d.i.a.c.b_2 dvpConfigField = protocol.h();
                if (dvpConfigField.b == 0) {
                  break;
                }
                switch (dvpConfigField.c) {
                  case 1:
                    if (dvpConfigField.b == 2) {
                      dvpConfigBuilder.setEnableFeatureGeneration(protocol.f());
                    } else {
                      d.i.a.e.a.a(protocol, dvpConfigField.b);
                    }
                    break;
                  case 2:
                    if (dvpConfigField.b == 2) {
                      dvpConfigBuilder.setIsProd(protocol.f());
                    } else {
                      d.i.a.e.a.a(protocol, dvpConfigField.b);
                    }
                    break;
                  default:
                    d.i.a.e.a.a(protocol, dvpConfigField.b);
                    break;
                }
                protocol.j();
              }
              protocol.I0();
              builder.setDvpConfig(new DvpConfig(dvpConfigBuilder));
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 8:
            if (field.b == 8) {
              TripStartModeIos tripStartModeV2Ios = TripStartModeIos.fromValue(protocol.J());
              if (tripStartModeV2Ios != null) {
                builder.setTripStartModeV2Ios(tripStartModeV2Ios);
              }
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 9:
            if (field.b == 15) {
              d.i.a.c.d_2 listMetadata = protocol.T();
              // Loops listMetadata.b times, reading one enum number per element.
              List<FallbackMode> tripStartModeAndroidV2 = new ArrayList<>(listMetadata.b);
              for (int i = 0; i < listMetadata.b; i++) {
                FallbackMode listItem = FallbackMode.fromValue(protocol.J());
                tripStartModeAndroidV2.add(listItem);
              }
              protocol.X();
              builder.setTripStartModeAndroidV2(tripStartModeAndroidV2);
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 10:
            if (field.b == 2) {
              builder.setMotorcycleFeatureEnabled(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 11:
            if (field.b == 2) {
              builder.setBluetoothTripStartEnabled(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 12:
            if (field.b == 15) {
              d.i.a.c.d_2 listMetadata = protocol.T();
              List<TripStartDetector2> tripStartDetectorsAndroid = new ArrayList<>(listMetadata.b);
              for (int i = 0; i < listMetadata.b; i++) {
                // Each element is read as a nested struct. Only id 1 paired with 11 sets the
                // value; every other field is passed to d.i.a.e.a.a.
                TripStartDetector2.Builder tripStartDetector2Builder = new TripStartDetector2.Builder();
                protocol.C0();
                while (true) {
                  d.i.a.c.b_2 tripStartDetector2Field = protocol.h();
                  if (tripStartDetector2Field.b == 0) {
                    break;
                  }
                  switch (tripStartDetector2Field.c) {
                    case 1:
                      if (tripStartDetector2Field.b == 11) {
                        tripStartDetector2Builder.setValue(protocol.A0());
                      } else {
                        d.i.a.e.a.a(protocol, tripStartDetector2Field.b);
                      }
                      break;
                    default:
                      d.i.a.e.a.a(protocol, tripStartDetector2Field.b);
                      break;
                  }
                  protocol.j();
                }
                protocol.I0();
                TripStartDetector2 listItem = new TripStartDetector2(tripStartDetector2Builder);
                tripStartDetectorsAndroid.add(listItem);
              }
              protocol.X();
              builder.setTripStartDetectorsAndroid(tripStartDetectorsAndroid);
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          default:
            d.i.a.e.a.a(protocol, field.b);
            break;
        }
        protocol.j();
      }
      protocol.I0();
      return new TripDetectionSdkConfig(builder);
    }

    public void write(d.i.a.c.f_2 protocol, Object structObj) {
      TripDetectionSdkConfig struct = (TripDetectionSdkConfig) structObj;
      // Fields are emitted in declaration order, not id order. readFields accepts any order
      // because it switches on the id.
      protocol.c1("TripDetectionSdkConfig");
      // Null fields are left out entirely, and readFields then keeps the Builder default. So a
      // null boolean written out reads back as false, and a null mode reads back as Default.
      if (struct.transitClassifierEnabled != null) {
        protocol.S0("transit_classifier_enabled", 1, (byte) 2);
        protocol.Q0(struct.transitClassifierEnabled);
        protocol.T0();
      }
      if (struct.cyclingClassifierEnabled != null) {
        protocol.S0("cycling_classifier_enabled", 2, (byte) 2);
        protocol.Q0(struct.cyclingClassifierEnabled);
        protocol.T0();
      }
      if (struct.driverPassengerDetectionEnabled != null) {
        protocol.S0("driver_passenger_detection_enabled", 5, (byte) 2);
        protocol.Q0(struct.driverPassengerDetectionEnabled);
        protocol.T0();
      }
      if (struct.inDetectionTimeoutSecsIos != null) {
        protocol.S0("in_detection_timeout_secs_ios", 3, (byte) 8);
        protocol.W0(struct.inDetectionTimeoutSecsIos);
        protocol.T0();
      }
      if (struct.tripStartModeAndroid != null) {
        protocol.S0("trip_start_detection_mode_android", 4, (byte) 8);
        protocol.W0(struct.tripStartModeAndroid.value);
        protocol.T0();
      }
      if (struct.tripStartModeIos != null) {
        protocol.S0("trip_start_detection_mode_ios", 6, (byte) 8);
        protocol.W0(struct.tripStartModeIos.value);
        protocol.T0();
      }
      if (struct.tripStartModeV2Ios != null) {
        protocol.S0("trip_start_detection_mode_v2_ios", 8, (byte) 8);
        protocol.W0(struct.tripStartModeV2Ios.value);
        protocol.T0();
      }
      if (struct.dvpConfig != null) {
        protocol.S0("dvp_config", 7, (byte) 12);
        ((DvpConfig.DvpConfigAdapter) DvpConfig.ADAPTER).write(protocol, struct.dvpConfig);
        protocol.T0();
      }
      if (struct.tripStartModeAndroidV2 != null) {
        protocol.S0("trip_start_detection_mode_android_v2", 9, (byte) 15);
        // Element byte 8 matches the single enum fields, and the count written must equal the
        // number of items that follow.
        protocol.X0((byte) 8, struct.tripStartModeAndroidV2.size());
        for (FallbackMode tripStartModeAndroidV2Item : struct.tripStartModeAndroidV2) {
          protocol.W0(tripStartModeAndroidV2Item.value);
        }
        protocol.Y0();
        protocol.T0();
      }
      if (struct.motorcycleFeatureEnabled != null) {
        protocol.S0("motorcycle_feature_enabled", 10, (byte) 2);
        protocol.Q0(struct.motorcycleFeatureEnabled);
        protocol.T0();
      }
      if (struct.bluetoothTripStartEnabled != null) {
        protocol.S0("bluetooth_trip_start_enabled", 11, (byte) 2);
        protocol.Q0(struct.bluetoothTripStartEnabled);
        protocol.T0();
      }
      if (struct.tripStartDetectorsAndroid != null) {
        protocol.S0("trip_start_detectors_android", 12, (byte) 15);
        // Element byte 12 matches the byte used for the nested dvp_config struct.
        protocol.X0((byte) 12, struct.tripStartDetectorsAndroid.size());
        for (TripStartDetector2 tripStartDetectorsAndroidItem : struct.tripStartDetectorsAndroid) {
          ((TripStartDetector2.TripStartDetector2Adapter) TripStartDetector2.ADAPTER).write(protocol, tripStartDetectorsAndroidItem);
        }
        protocol.Y0();
        protocol.T0();
      }
      protocol.U0();
      protocol.d1();
    }
  }
}
