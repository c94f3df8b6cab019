/*
 * An immutable configuration struct with nine optional fields, built through MiscSdkConfigBuilder
 * and converted to and from a Thrift protocol by MiscSdkConfigAdapter. The adapter's read fills a
 * builder whose initial values act as defaults, so a field missing from the input keeps its
 * default. Both build and read go through the private constructor, which wraps the list as
 * unmodifiable. equals, hashCode and toString treat every field as possibly null. write emits only
 * non-null fields, so a null field comes back as the builder default after a round trip.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.util.ProtocolUtil;

import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Miscellaneous sdk configs
 */

public final class MiscSdkConfig {
  
  /**
   * The only adapter instance created here, since the adapter's constructor is private; it is
   * shared by every caller.
   */
  public static final Adapter<MiscSdkConfig, MiscSdkConfigBuilder> ADAPTER = new MiscSdkConfigAdapter();

  /**
   * Every field may be null, because the builder setters accept null and build passes the values
   * through unchanged.
   */
  public final Boolean stopSignificantLocationUpdatesOnTeardown;  
  public final LogLevel clientLogLevel;  
  /**
   * An unmodifiable view of the list the builder held, not a copy: changes made later through the
   * original list reference would show here.
   */
  public final List<DataTypeStruct> additionalDataTypesToGenerate;  
  public final Boolean collectMotionDataOnIpad;  
  public final Boolean enableWakeLockOnAndroid;  
  public final Boolean computePgrDistance;  
  public final Boolean enableHighFreqGpsAndroid;  
  public final Boolean computeMountFraction;  
  public final DeviceBasedSdkConfig deviceBasedSdkConfig;

  /**
   * Private, so a config can only be made through build or the adapter's read.
   */
  private MiscSdkConfig(MiscSdkConfigBuilder builder) {
    this.stopSignificantLocationUpdatesOnTeardown = builder.stopSignificantLocationUpdatesOnTeardown;
    this.clientLogLevel = builder.clientLogLevel;
    this.additionalDataTypesToGenerate = builder.additionalDataTypesToGenerate == null ? null : Collections.unmodifiableList(builder.additionalDataTypesToGenerate);
    this.collectMotionDataOnIpad = builder.collectMotionDataOnIpad;
    this.enableWakeLockOnAndroid = builder.enableWakeLockOnAndroid;
    this.computePgrDistance = builder.computePgrDistance;
    this.enableHighFreqGpsAndroid = builder.enableHighFreqGpsAndroid;
    this.computeMountFraction = builder.computeMountFraction;
    this.deviceBasedSdkConfig = builder.deviceBasedSdkConfig;
  }

  @Override
  public boolean equals(Object o) {
    // The same instance is equal to itself without any field comparison.
    if (o == this)
      return true;
    if (o == null)
      return false;
    if (o instanceof MiscSdkConfig) {
      MiscSdkConfig that = (MiscSdkConfig) o;
      // For each field, two values match when they are the same reference (including both null) or
      // when equals says so. Two distinct Boolean objects holding the same value therefore still
      // match.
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
    // Any object that is not a MiscSdkConfig is unequal.
    return false;
  }
  
  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field in declaration order XORs in that field's hash
    // (0 for null) and multiplies by a fixed constant, letting int overflow wrap. Because the
    // steps depend on order, moving a field changes hash values, but equal configs still hash
    // alike.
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
    // The last multiply also applies after the final field, so every field goes through the same
    // two steps.
    return hash;
  }

  @Override
  public String toString() {
    // Labels use the wire field names rather than the Java names; a null field prints as "null".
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
   * Defaults: stopSignificantLocationUpdatesOnTeardown and collectMotionDataOnIpad are true, the
   * log level is Info, the other four flags are false, and the list and device config are null.
   */
  public static final class MiscSdkConfigBuilder implements StructBuilder<MiscSdkConfig> {
    
    /**
     * read keeps this value when field 1 is absent or carries the wrong type.
     */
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
    
    /**
     * Setters accept null; a null value survives build, but write then omits the field.
     */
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

    @Override
    public MiscSdkConfig build() {
      // build does not reset the builder, so it can be reused and keeps its values; configs built
      // from the same list share it, since the constructor only wraps the list.
      return new MiscSdkConfig(this);
    }

    @Override
    public void reset() {
      // Must restore the same defaults as the field initializers above, or a reset builder would
      // read differently from a new one.
      this.stopSignificantLocationUpdatesOnTeardown = true;
      this.clientLogLevel = LogLevel.Info;
      this.additionalDataTypesToGenerate = null;
      this.collectMotionDataOnIpad = true;
      this.enableWakeLockOnAndroid = false;
      this.computePgrDistance = false;
      this.enableHighFreqGpsAndroid = false;
      this.computeMountFraction = false;
      this.deviceBasedSdkConfig = null;
    }
  }
  
  static final class MiscSdkConfigAdapter implements Adapter<MiscSdkConfig, MiscSdkConfigBuilder> {
    
    private MiscSdkConfigAdapter() {
    }

    @Override
    public MiscSdkConfig read(final Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
      // A fresh builder means that any field missing from the input takes the builder default.
      return read(protocol, new MiscSdkConfigBuilder());
    }

    /**
     * Fields may arrive in any order until one has typeId equal to 0. A field is applied only when its
     * typeId equals the byte write passes to writeFieldBegin for that number. Otherwise it goes to
     * ProtocolUtil.skip and the builder keeps its current value. Unknown numbers take the same path.
     * A repeated number overwrites the earlier value.
     */
    public MiscSdkConfig read(final Protocol protocol, MiscSdkConfigBuilder builder) throws EOFException, UnsupportedEncodingException, IOException {
      // readStructBegin here is matched by readStructEnd after the loop, and every field is followed
      // by readFieldEnd. The element loop in case 3 repeats this pattern.
      protocol.readStructBegin();
      // The loop ends only at a field with typeId 0. Exceptions from readFieldBegin or the typed
      // reads propagate and abandon the struct.
      while (true) {
        final FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == 0) {
          break;
        }
        switch (field.fieldId) {
          case 1: {
            if (field.typeId == 2) {
              builder.setStopSignificantLocationUpdatesOnTeardown(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == 8) {
              // When fromValue returns null for the code read, the builder keeps its current log
              // level, which is Info on a fresh builder. The i32 has already been consumed, so the
              // stream stays aligned.
              LogLevel value = LogLevel.fromValue(protocol.readI32());
              if (value != null) {
                builder.setClientLogLevel(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 3: {
            // The list is applied only when the field type is 15; any other type skips the whole
            // field.
            if (field.typeId == 15) {
              final ListMetadata listMetadata = protocol.readListBegin();
              // The loop runs listMetadata.size times and adds one DataTypeStruct per pass. This
              // happens even when the element's data type is unknown and left unset, so the list
              // size always equals listMetadata.size.
              final List<DataTypeStruct> value = new ArrayList<DataTypeStruct>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; i++) {
                // Elements are read inline here, but write puts them out through DataTypeStruct's
                // adapter. Only field 1 with byte 8 is applied, so this loop must change whenever
                // that adapter does.
                final DataTypeStruct.Builder listItemBuilder = new DataTypeStruct.Builder();
                protocol.readStructBegin();
                while (true) {
                  final FieldMetadata listItemField = protocol.readFieldBegin();
                  if (listItemField.typeId == 0) {
                    break;
                  }
                  switch (listItemField.fieldId) {
                    case 1: {
                      if (listItemField.typeId == 8) {
                      // When fromValue returns null, the element's data type stays as
                      // DataTypeStruct.Builder left it, but the element is still added.
                      SdkDataType fromValueResult = SdkDataType.fromValue(protocol.readI32());
                      if (fromValueResult != null) {
                        listItemBuilder.setDataType(fromValueResult);
                      }
                    } else {
                      ProtocolUtil.skip(protocol, listItemField.typeId);
                    }
                    break;
                  }
                  default: {
                    ProtocolUtil.skip(protocol, listItemField.typeId);
                    break;
                  }
                  }
                  // readFieldEnd runs for applied and skipped element fields alike, matching each
                  // readFieldBegin.
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // Constructs the element straight from its builder, just as the outer read ends
                // with new MiscSdkConfig(builder).
                value.add(new DataTypeStruct(listItemBuilder));
              }
              // Closes the list only after all listMetadata.size elements have been read.
              protocol.readListEnd();
              // The list replaces any earlier one. When listMetadata.size is 0 the result is an empty
              // list, not null.
              builder.setAdditionalDataTypesToGenerate(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 4: {
            if (field.typeId == 2) {
              builder.setCollectMotionDataOnIpad(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 5: {
            if (field.typeId == 2) {
              builder.setEnableWakeLockOnAndroid(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 6: {
            if (field.typeId == 2) {
              builder.setComputePgrDistance(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 7: {
            if (field.typeId == 2) {
              builder.setEnableHighFreqGpsAndroid(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 8: {
            if (field.typeId == 2) {
              builder.setComputeMountFraction(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 9: {
            if (field.typeId == 12) {
              // The nested config is read by its own adapter with a fresh builder, so a repeated
              // field 9 replaces the earlier value and is not merged with it.
              builder.setDeviceBasedSdkConfig(DeviceBasedSdkConfig.ADAPTER.read(protocol, new DeviceBasedSdkConfig.Builder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          // Field numbers above 9 or below 1 are skipped by type, so input that carries extra
          // fields still parses.
          default: {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        // Called after every field, applied or skipped, to pair with readFieldBegin.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The builder passed in keeps its values afterwards, so a builder handed to a second read
      // starts from the first read's results.
      return new MiscSdkConfig(builder);
    }
    
    /**
     * Only non-null fields are written, in number order. A null flag or log level is therefore
     * absent from the output, and read returns the builder default: a config with clientLogLevel
     * null round-trips as Info. A null list stays null, while an empty list is written with size 0
     * and comes back empty.
     */
    public void write(final Protocol protocol, MiscSdkConfig o) throws IOException {
      // The cast changes nothing, since o is already a MiscSdkConfig.
      MiscSdkConfig struct = (MiscSdkConfig) o;
      // Opens the struct that writeStructEnd closes below, after the stop marker.
      protocol.writeStructBegin("MiscSdkConfig");
      if (struct.stopSignificantLocationUpdatesOnTeardown != null) {
        // The header carries the field number and the type byte; read applies field 1 only when
        // that byte is 2.
        protocol.writeFieldBegin("stop_significant_location_updates_on_teardown", 1, (byte)2);
        protocol.writeBool(struct.stopSignificantLocationUpdatesOnTeardown);
        protocol.writeFieldEnd();
      }
      if (struct.clientLogLevel != null) {
        protocol.writeFieldBegin("client_log_level", 2, (byte)8);
        // Writes the enum's value field, which read turns back into a level through
        // LogLevel.fromValue.
        protocol.writeI32(struct.clientLogLevel.value);
        protocol.writeFieldEnd();
      }
      if (struct.additionalDataTypesToGenerate != null) {
        protocol.writeFieldBegin("additional_data_types_to_generate", 3, (byte)15);
        // The list header records element type 12 and the element count, and read loops that many
        // times over inline struct reads.
        protocol.writeListBegin((byte)12, struct.additionalDataTypesToGenerate.size());
        for (DataTypeStruct listItem : struct.additionalDataTypesToGenerate) {
          DataTypeStruct.ADAPTER.write(protocol, listItem);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.collectMotionDataOnIpad != null) {
        protocol.writeFieldBegin("collect_motion_data_on_ipad", 4, (byte)2);
        protocol.writeBool(struct.collectMotionDataOnIpad);
        protocol.writeFieldEnd();
      }
      if (struct.enableWakeLockOnAndroid != null) {
        protocol.writeFieldBegin("enable_wake_lock_on_android", 5, (byte)2);
        protocol.writeBool(struct.enableWakeLockOnAndroid);
        protocol.writeFieldEnd();
      }
      if (struct.computePgrDistance != null) {
        protocol.writeFieldBegin("compute_pgr_distance", 6, (byte)2);
        protocol.writeBool(struct.computePgrDistance);
        protocol.writeFieldEnd();
      }
      if (struct.enableHighFreqGpsAndroid != null) {
        protocol.writeFieldBegin("enable_high_freq_gps_android", 7, (byte)2);
        protocol.writeBool(struct.enableHighFreqGpsAndroid);
        protocol.writeFieldEnd();
      }
      if (struct.computeMountFraction != null) {
        protocol.writeFieldBegin("compute_mount_fraction", 8, (byte)2);
        protocol.writeBool(struct.computeMountFraction);
        protocol.writeFieldEnd();
      }
      if (struct.deviceBasedSdkConfig != null) {
        // The nested struct is written by its own adapter, matching read's use of
        // DeviceBasedSdkConfig.ADAPTER for field 9.
        protocol.writeFieldBegin("device_based_sdk_config", 9, (byte)12);
        DeviceBasedSdkConfig.ADAPTER.write(protocol, struct.deviceBasedSdkConfig);
        protocol.writeFieldEnd();
      }
      // The stop marker is the typeId 0 field that ends read's loop; without it read would run on
      // into whatever data follows.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

}
