package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.net.ProtocolException;

/**
 * Immutable log-collection settings. Any field may be null. saveLevel and uploadLevel have no
 * builder default, so they stay null unless set or read.
 */
public final class SdkLogConfig {

  /**
   * Shared stateless adapter for reading and writing this struct. On the wire, type code 8 carries
   * ints (enums and maxDirectorySize) and type code 6 carries shorts.
   */
  public static final d.i.a.a<SdkLogConfig, SdkLogConfig.SdkLogConfigBuilder> ADAPTER = new SdkLogConfigAdapter();
  public final LogLevel saveLevel;
  public final LogLevel uploadLevel;
  public final SpecialCaseSetting wifiStateCheck;
  public final CollectionPolicy chargingStateCheck;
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

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o == null) {
      return false;
    } else if (!(o instanceof SdkLogConfig)) {
      return false;
    } else {
      SdkLogConfig other = (SdkLogConfig) o;
      // Each field comparison treats two nulls as equal, and a null against a non-null as
      // different.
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
    // Each field is folded in by xor and then multiply, with int overflow wrapping silently. A
    // null field contributes 0, which matches equals treating two nulls as equal.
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

  static final class SdkLogConfigAdapter implements d.i.a.a<SdkLogConfig, SdkLogConfigBuilder> {
    private SdkLogConfigAdapter() {
    }

    /**
     * Starts from a fresh builder, so any field absent from the input keeps its builder default.
     */
    public SdkLogConfig a(d.i.a.c.f_2 reader) throws EOFException, ProtocolException {
      return this.read(reader, new SdkLogConfigBuilder());
    }

    public SdkLogConfig read(d.i.a.c.f_2 reader, SdkLogConfigBuilder builder) throws EOFException, ProtocolException {
      reader.C0();

      while (true) {
        // field.b is the wire type code and field.c is the field id.
        d.i.a.c.b_2 field = reader.h();
        // A field type of 0 marks the end of the struct.
        if (field.b == 0) {
          reader.I0();
          return builder.build();
        }

        // Id 3 is not handled and falls to default, so it is skipped like any unknown id.
        switch (field.c) {
          case 1:
            // A field whose type code doesn't match is skipped instead of misread.
            if (field.b == 8) {
              LogLevel saveLevel = LogLevel.findByValue(reader.J());
              // An unrecognised level value is dropped, and the builder keeps its earlier value.
              if (saveLevel != null) {
                builder.setSaveLevel(saveLevel);
              }
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 2:
            if (field.b == 8) {
              LogLevel uploadLevel = LogLevel.findByValue(reader.J());
              if (uploadLevel != null) {
                builder.setUploadLevel(uploadLevel);
              }
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 4:
            if (field.b == 8) {
              SpecialCaseSetting wifiStateCheck = null;
              int value = reader.J();
              // Wire values map 0 to Never, 1 to SpecialCase and 2 to Always. Any other value is
              // ignored and the default Never stays.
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
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 5:
            if (field.b == 8) {
              CollectionPolicy chargingStateCheck = null;
              int value = reader.J();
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
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 6:
            if (field.b == 6) {
              builder.setMaxRetentionDays(reader.z());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 7:
            if (field.b == 6) {
              builder.setMaxRetentionFiles(reader.z());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 8:
            if (field.b == 8) {
              builder.setMaxDirectorySize(reader.J());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          default:
            d.i.a.e.a.a(reader, field.b);
            break;
        }

        // Runs after every field, including skipped ones, to close it before the next header.
        reader.j();
      }
    }

    /**
     * Null fields are not written at all. Reading such output back gives the builder defaults for
     * the last five fields, not null. For example, a null maxRetentionDays comes back as 30.
     */
    public void write(d.i.a.c.f_2 writer, Object o) {
      SdkLogConfig struct = (SdkLogConfig) o;
      writer.c1("SdkLogConfig");
      if (struct.saveLevel != null) {
        writer.S0("save_level", 1, (byte) 8);
        // The value written must match what read() maps back: findByValue for levels, and 0/1/2
        // for the two check settings.
        writer.W0(struct.saveLevel.value);
        writer.T0();
      }

      if (struct.uploadLevel != null) {
        writer.S0("upload_level", 2, (byte) 8);
        writer.W0(struct.uploadLevel.value);
        writer.T0();
      }

      if (struct.wifiStateCheck != null) {
        writer.S0("wifi_state_check", 4, (byte) 8);
        writer.W0(struct.wifiStateCheck.value);
        writer.T0();
      }

      if (struct.chargingStateCheck != null) {
        writer.S0("charging_state_check", 5, (byte) 8);
        writer.W0(struct.chargingStateCheck.value);
        writer.T0();
      }

      if (struct.maxRetentionDays != null) {
        writer.S0("max_retention_days", 6, (byte) 6);
        writer.V0(struct.maxRetentionDays);
        writer.T0();
      }

      if (struct.maxRetentionFiles != null) {
        writer.S0("max_retention_files", 7, (byte) 6);
        writer.V0(struct.maxRetentionFiles);
        writer.T0();
      }

      if (struct.maxDirectorySize != null) {
        writer.S0("max_directory_size", 8, (byte) 8);
        writer.W0(struct.maxDirectorySize);
        writer.T0();
      }

      // Must follow all fields, because the reader only stops at a field of type 0.
      writer.U0();
      writer.d1();
    }
  }

  /**
   * Defaults: both checks Never, 30 days, 1000 files, and 5242880 (5 × 1024 × 1024) for
   * maxDirectorySize. Setters accept null, which clears a default.
   */
  public static final class SdkLogConfigBuilder {
    private LogLevel saveLevel;
    private LogLevel uploadLevel;
    private SpecialCaseSetting wifiStateCheck;
    private CollectionPolicy chargingStateCheck;
    private Short maxRetentionDays;
    private Short maxRetentionFiles;
    private Integer maxDirectorySize;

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
     * Copies the current values, so later setter calls don't change configs that were already
     * built.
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
  }
}
