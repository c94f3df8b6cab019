package com.gallevo.sdk.detection;

import d.i.a.c.b_2;
import d.i.a.c.d_2;
import d.i.a.c.f_2;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Miscellaneous sdk configs
 */

public final class MiscSdkConfig {
  
  /**
   * Shared reader and writer for this struct. Decode always starts from a fresh builder, so any
   * field missing from the input takes the builder default.
   */
  public static final d.i.a.a<MiscSdkConfig, MiscSdkConfigBuilder> ADAPTER = new MiscSdkConfigAdapter();

  public final Boolean stopSignificantLocationUpdatesOnTeardown;  
  public final LogLevel clientLogLevel;  
  public final List<DataTypeStruct> additionalDataTypesToGenerate;  
  public final Boolean collectMotionDataOnIpad;  
  public final Boolean enableWakeLockOnAndroid;  
  public final Boolean computePgrDistance;  
  public final Boolean enableHighFreqGpsAndroid;  
  public final Boolean computeMountFraction;  
  public final DeviceBasedSdkConfig deviceBasedSdkConfig;

  /**
   * The constructor adds no defaults or checks. A null passed to a setter stays null here.
   */
  private MiscSdkConfig(MiscSdkConfigBuilder builder) {
    this.stopSignificantLocationUpdatesOnTeardown = builder.stopSignificantLocationUpdatesOnTeardown;
    this.clientLogLevel = builder.clientLogLevel;
    // unmodifiableList is a view over the builder's list, not a copy. Later changes to the list
    // given to setAdditionalDataTypesToGenerate still show through.
    this.additionalDataTypesToGenerate = builder.additionalDataTypesToGenerate == null ? null : Collections.unmodifiableList(builder.additionalDataTypesToGenerate);
    this.collectMotionDataOnIpad = builder.collectMotionDataOnIpad;
    this.enableWakeLockOnAndroid = builder.enableWakeLockOnAndroid;
    this.computePgrDistance = builder.computePgrDistance;
    this.enableHighFreqGpsAndroid = builder.enableHighFreqGpsAndroid;
    this.computeMountFraction = builder.computeMountFraction;
    this.deviceBasedSdkConfig = builder.deviceBasedSdkConfig;
  }

  /**
   * Two configs are equal when each of the nine fields is equal or both are null. A new field must
   * go into both equals and hashCode, or equal objects could hash differently.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (o == null)
      return false;
    // instanceof is enough here because the class is final, so no subclass can make equality
    // asymmetric.
    if (o instanceof MiscSdkConfig) {
      MiscSdkConfig that = (MiscSdkConfig) o;
      return (this.stopSignificantLocationUpdatesOnTeardown == that.stopSignificantLocationUpdatesOnTeardown || (this.stopSignificantLocationUpdatesOnTeardown != null && this.stopSignificantLocationUpdatesOnTeardown.equals(that.stopSignificantLocationUpdatesOnTeardown)))
        && (this.clientLogLevel == that.clientLogLevel || (this.clientLogLevel != null && this.clientLogLevel.equals(that.clientLogLevel)))
        && (this.additionalDataTypesToGenerate == that.additionalDataTypesToGenerate || (this.additionalDataTypesToGenerate != null && this.additionalDataTypesToGenerate.equals(that.additionalDataTypesToGenerate)))
        && (this.collectMotionDataOnIpad == that.collectMotionDataOnIpad || (this.collectMotionDataOnIpad != null && this.collectMotionDataOnIpad.equals(that.collectMotionDataOnIpad)))
        && (this.enableWakeLockOnAndroid == that.enableWakeLockOnAndroid || (this.enableWakeLockOnAndroid != null && this.enableWakeLockOnAndroid.equals(that.enableWakeLockOnAndroid)))
        && (this.computePgrDistance == that.computePgrDistance || (this.computePgrDistance != null && this.computePgrDistance.equals(that.computePgrDistance)))
        && (this.enableHighFreqGpsAndroid == that.enableHighFreqGpsAndroid || (this.enableHighFreqGpsAndroid != null && this.enableHighFreqGpsAndroid.equals(that.enableHighFreqGpsAndroid)))
        && (this.computeMountFraction == that.computeMountFraction || (this.computeMountFraction != null && this.computeMountFraction.equals(that.computeMountFraction)))
        && (this.deviceBasedSdkConfig == that.deviceBasedSdkConfig || (this.deviceBasedSdkConfig != null && this.deviceBasedSdkConfig.equals(that.deviceBasedSdkConfig)));
    }
    return false;
  }
  
  /**
   * Each field's hash, or 0 for null, is xor-ed in and then multiplied by 0x811C9DC5, in
   * declaration order. Int overflow wraps silently. With every field null the result is 16777619
   * multiplied nine times by that constant.
   */
  @Override
  public int hashCode() {
    int hash = 16777619;
    hash ^= (stopSignificantLocationUpdatesOnTeardown == null) ? 0 : stopSignificantLocationUpdatesOnTeardown.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (clientLogLevel == null) ? 0 : clientLogLevel.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (additionalDataTypesToGenerate == null) ? 0 : additionalDataTypesToGenerate.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (collectMotionDataOnIpad == null) ? 0 : collectMotionDataOnIpad.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (enableWakeLockOnAndroid == null) ? 0 : enableWakeLockOnAndroid.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (computePgrDistance == null) ? 0 : computePgrDistance.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (enableHighFreqGpsAndroid == null) ? 0 : enableHighFreqGpsAndroid.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (computeMountFraction == null) ? 0 : computeMountFraction.hashCode();
    hash *= 0x811C9DC5;
    hash ^= (deviceBasedSdkConfig == null) ? 0 : deviceBasedSdkConfig.hashCode();
    hash *= 0x811C9DC5;
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("MiscSdkConfig{");
    builder.append("stop_significant_location_updates_on_teardown=");
    builder.append(stopSignificantLocationUpdatesOnTeardown);
    builder.append(", client_log_level=");
    builder.append(clientLogLevel);
    builder.append(", additional_data_types_to_generate=");
    builder.append(additionalDataTypesToGenerate);
    builder.append(", collect_motion_data_on_ipad=");
    builder.append(collectMotionDataOnIpad);
    builder.append(", enable_wake_lock_on_android=");
    builder.append(enableWakeLockOnAndroid);
    builder.append(", compute_pgr_distance=");
    builder.append(computePgrDistance);
    builder.append(", enable_high_freq_gps_android=");
    builder.append(enableHighFreqGpsAndroid);
    builder.append(", compute_mount_fraction=");
    builder.append(computeMountFraction);
    builder.append(", device_based_sdk_config=");
    builder.append(deviceBasedSdkConfig);
    builder.append("}");
    return builder.toString();
  }

  /**
   * These defaults apply to hand-built and decoded configs alike. The two flags set to true start
   * true, clientLogLevel starts at Info, the other flags start false, and the list and
   * deviceBasedSdkConfig start null. Setters accept null, which replaces the default.
   */
  public static final class MiscSdkConfigBuilder {
    
    private Boolean stopSignificantLocationUpdatesOnTeardown = true;
    
    private LogLevel clientLogLevel = LogLevel.Info;
    
    private List<DataTypeStruct> additionalDataTypesToGenerate;
    
    private Boolean collectMotionDataOnIpad = true;
    
    private Boolean enableWakeLockOnAndroid = false;
    
    private Boolean computePgrDistance = false;
    
    private Boolean enableHighFreqGpsAndroid = false;
    
    private Boolean computeMountFraction = false;
    
    private DeviceBasedSdkConfig deviceBasedSdkConfig;

    public MiscSdkConfigBuilder() {
    }
    
    public MiscSdkConfigBuilder setStopSignificantLocationUpdatesOnTeardown(Boolean stopSignificantLocationUpdatesOnTeardown) {
      this.stopSignificantLocationUpdatesOnTeardown = stopSignificantLocationUpdatesOnTeardown;
      return this;
    }
    
    public MiscSdkConfigBuilder setClientLogLevel(LogLevel clientLogLevel) {
      this.clientLogLevel = clientLogLevel;
      return this;
    }
    
    public MiscSdkConfigBuilder setAdditionalDataTypesToGenerate(List<DataTypeStruct> additionalDataTypesToGenerate) {
      this.additionalDataTypesToGenerate = additionalDataTypesToGenerate;
      return this;
    }
    
    public MiscSdkConfigBuilder setCollectMotionDataOnIpad(Boolean collectMotionDataOnIpad) {
      this.collectMotionDataOnIpad = collectMotionDataOnIpad;
      return this;
    }
    
    public MiscSdkConfigBuilder setEnableWakeLockOnAndroid(Boolean enableWakeLockOnAndroid) {
      this.enableWakeLockOnAndroid = enableWakeLockOnAndroid;
      return this;
    }
    
    public MiscSdkConfigBuilder setComputePgrDistance(Boolean computePgrDistance) {
      this.computePgrDistance = computePgrDistance;
      return this;
    }
    
    public MiscSdkConfigBuilder setEnableHighFreqGpsAndroid(Boolean enableHighFreqGpsAndroid) {
      this.enableHighFreqGpsAndroid = enableHighFreqGpsAndroid;
      return this;
    }
    
    public MiscSdkConfigBuilder setComputeMountFraction(Boolean computeMountFraction) {
      this.computeMountFraction = computeMountFraction;
      return this;
    }
    
    public MiscSdkConfigBuilder setDeviceBasedSdkConfig(DeviceBasedSdkConfig deviceBasedSdkConfig) {
      this.deviceBasedSdkConfig = deviceBasedSdkConfig;
      return this;
    }

  }
  
  /**
   * Decode and encode must agree on the number and byte used for every field.
   */
  static final class MiscSdkConfigAdapter implements d.i.a.a {
    
    private MiscSdkConfigAdapter() {
    }

    @Override
    public Object a(final f_2 protocol) throws EOFException, UnsupportedEncodingException, ProtocolException {
      return decode(protocol, new MiscSdkConfigBuilder());
    }

    /**
     * Fields may arrive in any order until one has b equal to 0. A field is applied only when its
     * b equals the byte encode passes to S0 for that number. Otherwise it goes to d.i.a.e.a.a and
     * the builder keeps its current value. Unknown numbers take the same path. A repeated number
     * overwrites the earlier value.
     */
    public MiscSdkConfig decode(final f_2 protocol, MiscSdkConfigBuilder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
      // C0 here is matched by I0 after the loop, and every field is followed by j. The element
      // loop in case 3 repeats this pattern.
      protocol.C0();
      while (true) {
        final b_2 field = protocol.h();
        if (field.b == 0) {
          break;
        }
        switch (field.c) {
          case 1: {
            if (field.b == 2) {
              builder.setStopSignificantLocationUpdatesOnTeardown(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 2: {
            if (field.b == 8) {
              // If fromValue gives null, the previous value stays, which is Info by default.
              LogLevel value = LogLevel.fromValue(protocol.J());
              if (value != null) {
                builder.setClientLogLevel(value);
              }
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 3: {
            if (field.b == 15) {
              final d_2 listMetadata = protocol.T();
              // The loop runs listMetadata.b times and adds one DataTypeStruct per pass. This
              // happens even when the element's data type is unknown and left unset, so the list
              // size always equals listMetadata.b.
              final List<DataTypeStruct> value = new ArrayList<DataTypeStruct>(listMetadata.b);
              for (int i = 0; i < listMetadata.b; i++) {
                // Elements are read inline here, but encode writes them through DataTypeStruct's
                // adapter. Only field 1 with byte 8 is applied, so this loop must change whenever
                // that adapter does.
                final DataTypeStruct.Builder listItemBuilder = new DataTypeStruct.Builder();
                protocol.C0();
                while (true) {
                  final b_2 listItemField = protocol.h();
                  if (listItemField.b == 0) {
                    break;
                  }
                  switch (listItemField.c) {
                    case 1: {
                      if (listItemField.b == 8) {
                      SdkDataType fromValueResult = SdkDataType.fromValue(protocol.J());
                      if (fromValueResult != null) {
                        listItemBuilder.setDataType(fromValueResult);
                      }
                    } else {
                      d.i.a.e.a.a(protocol, listItemField.b);
                    }
                    break;
                  }
                  default: {
                    d.i.a.e.a.a(protocol, listItemField.b);
                    break;
                  }
                  }
                  protocol.j();
                }
                protocol.I0();
                value.add(new DataTypeStruct(listItemBuilder));
              }
              protocol.X();
              // The list replaces any earlier one. When listMetadata.b is 0 the result is an empty
              // list, not null.
              builder.setAdditionalDataTypesToGenerate(value);
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 4: {
            if (field.b == 2) {
              builder.setCollectMotionDataOnIpad(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 5: {
            if (field.b == 2) {
              builder.setEnableWakeLockOnAndroid(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 6: {
            if (field.b == 2) {
              builder.setComputePgrDistance(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 7: {
            if (field.b == 2) {
              builder.setEnableHighFreqGpsAndroid(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 8: {
            if (field.b == 2) {
              builder.setComputeMountFraction(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          case 9: {
            if (field.b == 12) {
              // The nested struct is decoded into a new builder, so it gets that builder's
              // defaults.
              builder.setDeviceBasedSdkConfig(((DeviceBasedSdkConfig.DeviceBasedSdkConfigAdapter) DeviceBasedSdkConfig.ADAPTER).decode(protocol, new DeviceBasedSdkConfig.Builder()));
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          }
          default: {
            d.i.a.e.a.a(protocol, field.b);
            break;
          }
        }
        protocol.j();
      }
      protocol.I0();
      return new MiscSdkConfig(builder);
    }
    
    /**
     * Only non-null fields are written, in number order. A null flag or log level is therefore
     * absent from the output, and decode returns the builder default: a config with clientLogLevel
     * null round-trips as Info. A null list stays null, while an empty list is written with size 0
     * and comes back empty.
     */
    public void encode(final f_2 protocol, Object o) {
      MiscSdkConfig struct = (MiscSdkConfig) o;
      protocol.c1("MiscSdkConfig");
      if (struct.stopSignificantLocationUpdatesOnTeardown != null) {
        protocol.S0("stop_significant_location_updates_on_teardown", 1, (byte)2);
        protocol.Q0(struct.stopSignificantLocationUpdatesOnTeardown);
        protocol.T0();
      }
      if (struct.clientLogLevel != null) {
        protocol.S0("client_log_level", 2, (byte)8);
        protocol.W0(struct.clientLogLevel.value);
        protocol.T0();
      }
      if (struct.additionalDataTypesToGenerate != null) {
        protocol.S0("additional_data_types_to_generate", 3, (byte)15);
        protocol.X0((byte)12, struct.additionalDataTypesToGenerate.size());
        for (DataTypeStruct listItem : struct.additionalDataTypesToGenerate) {
          ((DataTypeStruct.DataTypeStructAdapter) DataTypeStruct.ADAPTER).encode(protocol, listItem);
        }
        protocol.Y0();
        protocol.T0();
      }
      if (struct.collectMotionDataOnIpad != null) {
        protocol.S0("collect_motion_data_on_ipad", 4, (byte)2);
        protocol.Q0(struct.collectMotionDataOnIpad);
        protocol.T0();
      }
      if (struct.enableWakeLockOnAndroid != null) {
        protocol.S0("enable_wake_lock_on_android", 5, (byte)2);
        protocol.Q0(struct.enableWakeLockOnAndroid);
        protocol.T0();
      }
      if (struct.computePgrDistance != null) {
        protocol.S0("compute_pgr_distance", 6, (byte)2);
        protocol.Q0(struct.computePgrDistance);
        protocol.T0();
      }
      if (struct.enableHighFreqGpsAndroid != null) {
        protocol.S0("enable_high_freq_gps_android", 7, (byte)2);
        protocol.Q0(struct.enableHighFreqGpsAndroid);
        protocol.T0();
      }
      if (struct.computeMountFraction != null) {
        protocol.S0("compute_mount_fraction", 8, (byte)2);
        protocol.Q0(struct.computeMountFraction);
        protocol.T0();
      }
      if (struct.deviceBasedSdkConfig != null) {
        protocol.S0("device_based_sdk_config", 9, (byte)12);
        ((DeviceBasedSdkConfig.DeviceBasedSdkConfigAdapter) DeviceBasedSdkConfig.ADAPTER).encode(protocol, struct.deviceBasedSdkConfig);
        protocol.T0();
      }
      protocol.U0();
      protocol.d1();
    }
  }

}
