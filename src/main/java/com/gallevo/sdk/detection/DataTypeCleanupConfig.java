/*
 * An immutable Thrift struct giving retention limits for one SDK data type: days for non-trip data
 * and hours for trip data. ADAPTER turns it into Thrift fields and back, and Builder gathers the
 * values the package-private constructor copies in. Every field may be null. The reader leaves out
 * any field that is absent, unknown or of the wrong type, and the writer emits only non-null
 * fields, so a round trip keeps nulls as nulls.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.util.ProtocolUtil;

import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.EOFException;

public final class DataTypeCleanupConfig {
  /**
   * One shared, stateless adapter. Each read gets a fresh Builder, so concurrent reads do not
   * share state.
   */
  public static final Adapter<DataTypeCleanupConfig, Builder> ADAPTER = new DataTypeCleanupConfigAdapter();

  
  public final SdkDataType dataType;

  
  public final Short maxNonTripRetentionDays;

  
  public final Short maxTripDataRetentionHours;

  DataTypeCleanupConfig(Builder builder) {
    this.dataType = builder.dataType;
    this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
    this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof DataTypeCleanupConfig)) return false;
    DataTypeCleanupConfig that = (DataTypeCleanupConfig) o;
    // Each field is compared null-safely, so two nulls count as equal and a null never equals a
    // value. This matches hashCode, where a null field adds 0.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
      && (this.maxNonTripRetentionDays == that.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(that.maxNonTripRetentionDays)))
      && (this.maxTripDataRetentionHours == that.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(that.maxTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Each field's hash is XORed into the running value, which is then multiplied by the constant.
    // The result depends on field order, and equal objects give equal hashes.
    int hash = 16777619;
    hash ^= (this.dataType == null) ? 0 : this.dataType.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (this.maxNonTripRetentionDays == null) ? 0 : this.maxNonTripRetentionDays.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (this.maxTripDataRetentionHours == null) ? 0 : this.maxTripDataRetentionHours.hashCode();
    hash *= 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("DataTypeCleanupConfig{");
    builder.append("data_type=").append(dataType);
    builder.append(", max_non_trip_retention_days=").append(maxNonTripRetentionDays);
    builder.append(", max_trip_data_retention_hours=").append(maxTripDataRetentionHours);
    return builder.append('}').toString();
  }

  static final class DataTypeCleanupConfigAdapter implements Adapter<DataTypeCleanupConfig, Builder> {
    private DataTypeCleanupConfigAdapter() {
    }

    @Override
    public DataTypeCleanupConfig read(Protocol protocol) throws EOFException, IOException {
      return read(protocol, new Builder());
    }

    /**
     * Reads fields until the STOP marker, whose type id is 0. A field is kept only when both its
     * id and its Thrift type match (8 is I32, 6 is I16). Otherwise ProtocolUtil.skip consumes its
     * bytes so the stream stays aligned for the next field.
     */
    public DataTypeCleanupConfig read(Protocol protocol, Builder builder) throws EOFException, IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == 0x00) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 8) {
              // If fromValue gives null for an unrecognised number, dataType stays unset and is
              // not an error.
              SdkDataType value = SdkDataType.fromValue(protocol.readI32());
              if (value != null) {
                builder.setDataType(value);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 6) {
              builder.setMaxNonTripRetentionDays(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == 6) {
              builder.setMaxTripDataRetentionHours(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // No field is required. A struct with only a STOP marker gives an object whose three fields
      // are all null.
      return new DataTypeCleanupConfig(builder);
    }

    /**
     * A null field is left out entirely and not written as a default. The STOP marker must follow
     * the last field so that read knows where the struct ends.
     */
    public void write(Protocol protocol, DataTypeCleanupConfig object) throws IOException {
      DataTypeCleanupConfig struct = (DataTypeCleanupConfig) object;
      protocol.writeStructBegin("DataTypeCleanupConfig");
      if (struct.dataType != null) {
        protocol.writeFieldBegin("data_type", 1, (byte) 8);
        protocol.writeI32(struct.dataType.value);
        protocol.writeFieldEnd();
      }
      if (struct.maxNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_non_trip_retention_days", 2, (byte) 6);
        protocol.writeI16(struct.maxNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_trip_data_retention_hours", 3, (byte) 6);
        protocol.writeI16(struct.maxTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * A mutable collector for one struct. Each setter returns the builder so calls can be chained,
   * and any field never set stays null in the built object.
   */
  public static final class Builder implements StructBuilder<DataTypeCleanupConfig> {
    private SdkDataType dataType;

    private Short maxNonTripRetentionDays;

    private Short maxTripDataRetentionHours;

    public Builder setDataType(SdkDataType dataType) {
      this.dataType = dataType;
      return this;
    }

    public Builder setMaxNonTripRetentionDays(Short maxNonTripRetentionDays) {
      this.maxNonTripRetentionDays = maxNonTripRetentionDays;
      return this;
    }

    public Builder setMaxTripDataRetentionHours(Short maxTripDataRetentionHours) {
      this.maxTripDataRetentionHours = maxTripDataRetentionHours;
      return this;
    }
    @Override
    public DataTypeCleanupConfig build() {
      return new DataTypeCleanupConfig(this);
    }

    @Override
    public void reset() {
      this.dataType = null;
      this.maxNonTripRetentionDays = null;
      this.maxTripDataRetentionHours = null;
    }
  }
}
