/*
 * Holds two optional near-accident flags and converts them to and from a Thrift struct through a
 * Protocol. Reading fills a Builder whose fields start as TRUE, so a field missing from the input
 * comes back TRUE. Writing emits only non-null fields, then a stop marker. Instances are built
 * only from a Builder, and equals and hashCode treat null as a value of its own.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

public final class AccidentConfig {

  public static final Adapter<AccidentConfig, Builder> ADAPTER =
      new AccidentConfigAdapter();

  public final Boolean saveNearAccident;

  public final Boolean uploadRawDataOnHighImpulseNearAccident;

  /**
   * Copies the builder's values as they are, so a null set on the builder stays null here; the
   * builder's uploadRawData becomes uploadRawDataOnHighImpulseNearAccident.
   */
  AccidentConfig(Builder builder) {
    this.saveNearAccident = builder.saveNearAccident;
    this.uploadRawDataOnHighImpulseNearAccident = builder.uploadRawData;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof AccidentConfig)) {
      return false;
    }
    AccidentConfig o = (AccidentConfig) other;
    // A field matches when both references are the same, which covers both being null, or when
    // equals agrees; null never equals a non-null value.
    return (
      this.saveNearAccident == o.saveNearAccident ||
          (this.saveNearAccident != null && this.saveNearAccident
                      .equals(o.saveNearAccident) )
  ) &&   (
      this.uploadRawDataOnHighImpulseNearAccident ==
          o.uploadRawDataOnHighImpulseNearAccident ||
          (this.uploadRawDataOnHighImpulseNearAccident != null &&
              this.uploadRawDataOnHighImpulseNearAccident
                  .equals(o.uploadRawDataOnHighImpulseNearAccident))
  ) ;
  }

  @Override
  public int hashCode() {
    // A null field counts as 0. Each step XORs and then multiplies by a fixed constant, and int
    // overflow wraps, so with both fields null the result is 0x1000193 * -2128831035 * -2128831035
    // in wrapped int arithmetic.
    int code = ((this.saveNearAccident == null ? 0 : this.saveNearAccident.hashCode()) ^ 0x1000193) * -2128831035;
    return (code ^
        (this.uploadRawDataOnHighImpulseNearAccident == null ? 0 : this.uploadRawDataOnHighImpulseNearAccident.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    return "AccidentConfig{save_near_accident=" + this.saveNearAccident + ", upload_raw_data_on_high_impulse_near_accident=" + this.uploadRawDataOnHighImpulseNearAccident + "}";
  }

  static final class AccidentConfigAdapter implements Adapter<AccidentConfig, Builder> {
    private AccidentConfigAdapter() {
    }

    @Override
    public AccidentConfig read(Protocol protocol) throws EOFException, IOException {
      return read(protocol, new Builder());
    }

    /**
     * Values land in the given builder, so a reused builder keeps its earlier value for an absent
     * field, and an id seen twice keeps the later value.
     */
    public AccidentConfig read(Protocol protocol, Builder builder)
        throws EOFException, IOException {
      // Fields are read until one with type 0 ends the struct. Ids 1 and 2 are taken only with
      // type 2. Other types and unknown ids go to ProtocolUtil.skip instead.
      protocol.readStructBegin();
      while(true) {
        FieldMetadata field = protocol.readFieldBegin();
        if(field.typeId == 0) {
          break;
        }

        switch(field.fieldId) {
          case 1:
            if(field.typeId == 2) {
              builder.setSaveNearAccident(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if(field.typeId == 2) {
              builder.setUploadRawData(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }

      protocol.readStructEnd();
      return new AccidentConfig(builder);
    }

    public void write(Protocol protocol, AccidentConfig value) throws IOException {
      AccidentConfig struct = (AccidentConfig) value;
      protocol.writeStructBegin("AccidentConfig");
      // A null field is left out, so writing it and reading it back gives TRUE, not null.
      if (struct.saveNearAccident != null) {
        // Type 2 is the only type read accepts for ids 1 and 2; with any other type, read would
        // skip the value.
        protocol.writeFieldBegin("save_near_accident", 1, (byte) 2);
        protocol.writeBool(struct.saveNearAccident);
        protocol.writeFieldEnd();
      }
      if (struct.uploadRawDataOnHighImpulseNearAccident != null) {
        protocol.writeFieldBegin("upload_raw_data_on_high_impulse_near_accident", 2, (byte) 2);
        protocol.writeBool(struct.uploadRawDataOnHighImpulseNearAccident);
        protocol.writeFieldEnd();
      }
      // The stop marker reads back as a field of type 0, which ends the read loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class Builder implements StructBuilder<AccidentConfig> {
    private Boolean saveNearAccident=Boolean.TRUE;
    private Boolean uploadRawData=Boolean.TRUE;

    public Builder setSaveNearAccident(Boolean saveNearAccident) {
      this.saveNearAccident = saveNearAccident;
      return this;
    }

    public Builder setUploadRawData(Boolean uploadRawData) {
      this.uploadRawData = uploadRawData;
      return this;
    }
    @Override
    public AccidentConfig build() {
      return new AccidentConfig(this);
    }

    /**
     * Restores the TRUE defaults rather than clearing the fields to null.
     */
    @Override
    public void reset() {
      this.saveNearAccident = Boolean.TRUE;
      this.uploadRawData = Boolean.TRUE;
    }
  }
}
