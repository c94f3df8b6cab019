/*
 * Immutable log-settings struct serialized through a Thrifty protocol adapter: save and upload log
 * levels, Wi-Fi and charging check policies, and retention limits. Instances come only from the
 * builder, which gives every field a default except the two log levels. The adapter reads fields
 * by id into a builder, skipping unknown ids, wrong wire types and unknown enum codes. It writes
 * back only the fields that are non-null.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

public final class SdkLogConfig {

  /**
   * A single shared adapter; read uses a fresh builder per call unless one is passed in.
   */
  public static final Adapter<SdkLogConfig, SdkLogConfig.SdkLogConfigBuilder> ADAPTER = new SdkLogConfigAdapter();
  /**
   * Any field may be null: the levels start null, and every setter accepts null.
   */
  public final LogLevel saveLevel;
  public final LogLevel uploadLevel;
  public final SpecialCaseSetting wifiStateCheck;
  public final CollectionPolicy chargingStateCheck;
  /**
   * Boxed so an absent value can be null; when built from a fresh builder they hold its defaults
   * unless set to null.
   */
  public final Short maxRetentionDays;
  public final Short maxRetentionFiles;
  public final Integer maxDirectorySize;

  private SdkLogConfig(SdkLogConfig.SdkLogConfigBuilder builder) {
    this.saveLevel = builder.saveLevel;
    this.uploadLevel = builder.uploadLevel;
    this.wifiStateCheck = builder.wifiStateCheck;
    this.chargingStateCheck = builder.chargingStateCheck;
    this.maxRetentionDays = builder.maxRetentionDays;
    this.maxRetentionFiles = builder.maxRetentionFiles;
    this.maxDirectorySize = builder.maxDirectorySize;
  }

  /**
   * Compares each field null-safely: the identity test covers two nulls, then equals compares
   * values, so boxed Short and Integer match by value rather than by reference.
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o == null) {
      return false;
    } else if (!(o instanceof SdkLogConfig)) {
      return false;
    } else {
      SdkLogConfig other = (SdkLogConfig) o;
      if (this.saveLevel == other.saveLevel || this.saveLevel != null && this.saveLevel.equals(other.saveLevel)) {
        if (this.uploadLevel == other.uploadLevel || this.uploadLevel != null && this.uploadLevel.equals(other.uploadLevel)) {
          if (this.wifiStateCheck == other.wifiStateCheck || this.wifiStateCheck != null && this.wifiStateCheck
            .equals(other.wifiStateCheck)) {
            if (this.chargingStateCheck == other.chargingStateCheck || this.chargingStateCheck != null && this.chargingStateCheck
              .equals(other.chargingStateCheck)) {
              if (this.maxRetentionDays == other.maxRetentionDays || this.maxRetentionDays != null && this
                .maxRetentionDays.equals(other.maxRetentionDays)) {
                if (this.maxRetentionFiles == other.maxRetentionFiles || this.maxRetentionFiles != null && this
                  .maxRetentionFiles.equals(other.maxRetentionFiles)) {
                  return this.maxDirectorySize == other.maxDirectorySize || this.maxDirectorySize != null && this.maxDirectorySize
                    .equals(other.maxDirectorySize);
                } else {
                  return false;
                }
              } else {
                return false;
              }
            } else {
              return false;
            }
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  public int hashCode() {
    // Each field, in declaration order, is XORed into the running hash (0 when null) and then
    // multiplied by the constant, wrapping on int overflow. Order matters, so swapping two fields'
    // values changes the result. It agrees with equals because both use the same fields.
    int hash = 16777619;
    hash = (hash ^ (this.saveLevel == null ? 0 : this.saveLevel.hashCode())) * -2128831035;
    hash = (hash ^ (this.uploadLevel == null ? 0 : this.uploadLevel.hashCode())) * -2128831035;
    hash = (hash ^ (this.wifiStateCheck == null ? 0 : this.wifiStateCheck.hashCode())) * -2128831035;
    hash = (hash ^ (this.chargingStateCheck == null ? 0 : this.chargingStateCheck.hashCode())) * -2128831035;
    hash = (hash ^ (this.maxRetentionDays == null ? 0 : this.maxRetentionDays.hashCode())) * -2128831035;
    hash = (hash ^ (this.maxRetentionFiles == null ? 0 : this.maxRetentionFiles.hashCode())) * -2128831035;
    hash = (hash ^ (this.maxDirectorySize == null ? 0 : this.maxDirectorySize.hashCode())) * -2128831035;
    return hash;
  }

  public String toString() {
    return "SdkLogConfig{save_level=" + this.saveLevel + ", upload_level=" + this.uploadLevel + ", wifi_state_check=" + this.wifiStateCheck + ", charging_state_check=" + this.chargingStateCheck + ", max_retention_days=" + this.maxRetentionDays + ", max_retention_files=" + this.maxRetentionFiles + ", max_directory_size=" + this.maxDirectorySize + "}";
  }

  /**
   * Private constructor, so ADAPTER is the only instance.
   */
  static final class SdkLogConfigAdapter implements Adapter<SdkLogConfig, SdkLogConfigBuilder> {
    private SdkLogConfigAdapter() {
    }

    public SdkLogConfig read(Protocol reader) throws EOFException, IOException {
      return this.read(reader, new SdkLogConfigBuilder());
    }

    /**
     * Fields absent from the stream keep whatever the given builder already holds, so a reused
     * builder should be reset first.
     */
    public SdkLogConfig read(Protocol reader, SdkLogConfigBuilder builder) throws EOFException, IOException {
      reader.readStructBegin();

      while (true) {
        // field.typeId is the wire type code and field.fieldId is the field id.
        FieldMetadata field = reader.readFieldBegin();
        // A field type of 0 marks the end of the struct.
        if (field.typeId == 0) {
          // readStructEnd runs before build, so the reader sits past the struct when the config is
          // returned.
          reader.readStructEnd();
          return builder.build();
        }

        // Known ids are 1, 2 and 4 through 8; there is no field 3, so id 3 and any other unknown
        // id are skipped.
        switch (field.fieldId) {
          case 1:
            // 8 is Thrift's i32 type; a field with the right id but another type is skipped rather
            // than misread.
            if (field.typeId == 8) {
              // findByValue gives null for an unknown code, leaving the builder's value (null by
              // default) in place.
              LogLevel saveLevel = LogLevel.findByValue(reader.readI32());
              if (saveLevel != null) {
                builder.setSaveLevel(saveLevel);
              }
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 8) {
              LogLevel uploadLevel = LogLevel.findByValue(reader.readI32());
              if (uploadLevel != null) {
                builder.setUploadLevel(uploadLevel);
              }
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == 8) {
              SpecialCaseSetting wifiStateCheck = null;
              int value = reader.readI32();
              // Wire codes map 0 to Never, 1 to SpecialCase and 2 to Always; any other code, such
              // as 3, leaves the local null, so the builder keeps its current value.
              if (value != 0) {
                if (value == 1) {
                  wifiStateCheck = SpecialCaseSetting.SpecialCase;
                } else {
                  if (value == 2) {
                    wifiStateCheck = SpecialCaseSetting.Always;
                  }

                }
              } else {
                wifiStateCheck = SpecialCaseSetting.Never;
              }

              if (wifiStateCheck != null) {
                builder.setWifiStateCheck(wifiStateCheck);
              }
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == 8) {
              CollectionPolicy chargingStateCheck = null;
              int value = reader.readI32();
              // Same 0, 1, 2 mapping as field 4, here onto CollectionPolicy.
              if (value != 0) {
                if (value == 1) {
                  chargingStateCheck = CollectionPolicy.SpecialCase;
                } else {
                  if (value == 2) {
                    chargingStateCheck = CollectionPolicy.Always;
                  }

                }
              } else {
                chargingStateCheck = CollectionPolicy.Never;
              }

              if (chargingStateCheck != null) {
                builder.setChargingStateCheck(chargingStateCheck);
              }
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 6:
            // 6 is Thrift's i16 type, matching the Short field; any i16 value, including zero or a
            // negative, is stored as read.
            if (field.typeId == 6) {
              builder.setMaxRetentionDays(reader.readI16());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == 6) {
              builder.setMaxRetentionFiles(reader.readI16());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == 8) {
              // No range check: any i32, including zero or a negative, is accepted.
              builder.setMaxDirectorySize(reader.readI32());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(reader, field.typeId);
            break;
        }

        // Runs after every field, skipped ones included, to keep the protocol's field framing
        // balanced.
        reader.readFieldEnd();
      }
    }

    /**
     * Writes the fields in id order, each with its name, id and wire type, inside a struct begin
     * and end pair.
     */
    public void write(Protocol writer, SdkLogConfig o) throws IOException {
      SdkLogConfig struct = (SdkLogConfig) o;
      writer.writeStructBegin("SdkLogConfig");
      // Null fields are omitted entirely, so a reader treats them as absent and falls back to its
      // builder's values.
      if (struct.saveLevel != null) {
        writer.writeFieldBegin("save_level", 1, (byte) 8);
        writer.writeI32(struct.saveLevel.value);
        writer.writeFieldEnd();
      }

      if (struct.uploadLevel != null) {
        writer.writeFieldBegin("upload_level", 2, (byte) 8);
        writer.writeI32(struct.uploadLevel.value);
        writer.writeFieldEnd();
      }

      if (struct.wifiStateCheck != null) {
        writer.writeFieldBegin("wifi_state_check", 4, (byte) 8);
        writer.writeI32(struct.wifiStateCheck.value);
        writer.writeFieldEnd();
      }

      if (struct.chargingStateCheck != null) {
        writer.writeFieldBegin("charging_state_check", 5, (byte) 8);
        writer.writeI32(struct.chargingStateCheck.value);
        writer.writeFieldEnd();
      }

      if (struct.maxRetentionDays != null) {
        writer.writeFieldBegin("max_retention_days", 6, (byte) 6);
        // Auto-unboxing happens here; the null check above keeps it from throwing.
        writer.writeI16(struct.maxRetentionDays);
        writer.writeFieldEnd();
      }

      if (struct.maxRetentionFiles != null) {
        writer.writeFieldBegin("max_retention_files", 7, (byte) 6);
        writer.writeI16(struct.maxRetentionFiles);
        writer.writeFieldEnd();
      }

      if (struct.maxDirectorySize != null) {
        writer.writeFieldBegin("max_directory_size", 8, (byte) 8);
        writer.writeI32(struct.maxDirectorySize);
        writer.writeFieldEnd();
      }

      // The stop marker is what read's typeId == 0 test detects as the end of the struct.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }
  }

  public static final class SdkLogConfigBuilder implements StructBuilder<SdkLogConfig> {
    private LogLevel saveLevel;
    private LogLevel uploadLevel;
    private SpecialCaseSetting wifiStateCheck;
    private CollectionPolicy chargingStateCheck;
    private Short maxRetentionDays;
    private Short maxRetentionFiles;
    private Integer maxDirectorySize;

    /**
     * Defaults are Never for both checks, 30 retention days, 1000 files and 5242880 for directory
     * size, with both levels null; reset must set exactly the same values.
     */
    public SdkLogConfigBuilder() {
      this.wifiStateCheck = SpecialCaseSetting.Never;
      this.chargingStateCheck = CollectionPolicy.Never;
      this.maxRetentionDays = 30;
      this.maxRetentionFiles = 1000;
      this.maxDirectorySize = 5242880;
    }

    public SdkLogConfig.SdkLogConfigBuilder setChargingStateCheck(CollectionPolicy chargingStateCheck) {
      this.chargingStateCheck = chargingStateCheck;
      return this;
    }

    public SdkLogConfig.SdkLogConfigBuilder setWifiStateCheck(SpecialCaseSetting wifiStateCheck) {
      this.wifiStateCheck = wifiStateCheck;
      return this;
    }

    public SdkLogConfig.SdkLogConfigBuilder setSaveLevel(LogLevel saveLevel) {
      this.saveLevel = saveLevel;
      return this;
    }

    public SdkLogConfig.SdkLogConfigBuilder setMaxDirectorySize(Integer maxDirectorySize) {
      this.maxDirectorySize = maxDirectorySize;
      return this;
    }

    public SdkLogConfig.SdkLogConfigBuilder setMaxRetentionDays(Short maxRetentionDays) {
      this.maxRetentionDays = maxRetentionDays;
      return this;
    }

    /**
     * build copies the current values into final fields, so later setter calls do not change a
     * config that was already built.
     */
    public SdkLogConfig build() {
      return new SdkLogConfig(this);
    }

    public SdkLogConfig.SdkLogConfigBuilder setUploadLevel(LogLevel uploadLevel) {
      this.uploadLevel = uploadLevel;
      return this;
    }

    public SdkLogConfig.SdkLogConfigBuilder setMaxRetentionFiles(Short maxRetentionFiles) {
      this.maxRetentionFiles = maxRetentionFiles;
      return this;
    }
    /**
     * Restores the constructor's defaults so the builder can be reused for another read; keep the
     * two in step.
     */
    @Override
    public void reset() {
      this.saveLevel = null;
      this.uploadLevel = null;
      this.wifiStateCheck = SpecialCaseSetting.Never;
      this.chargingStateCheck = CollectionPolicy.Never;
      this.maxRetentionDays = 30;
      this.maxRetentionFiles = 1000;
      this.maxDirectorySize = 5242880;
    }
  }
}
