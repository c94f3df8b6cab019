/*
 * Holds one optional SdkDataType and converts it to and from the Thrift wire format through the
 * static ADAPTER, using the Thrifty Protocol API. Reading streams fields into a Builder until the
 * stop field. It keeps field 1 only when it is a 32-bit integer that SdkDataType.fromValue
 * recognizes, and skips every other field. Writing emits field 1 only when dataType is set, then
 * the stop marker. A built struct cannot be changed.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

public final class DataTypeStruct {
  public static final Adapter<DataTypeStruct, Builder> ADAPTER =
      new Adapter<DataTypeStruct, Builder>() {
        @Override
        public DataTypeStruct read(Protocol protocol) throws EOFException, IOException {
          return read(protocol, new Builder());
        }

        // This method does not reset the builder passed in. A value the builder already holds
        // therefore survives when field 1 is absent, has another wire type, or carries a code for
        // which fromValue returns null. Pass a fresh or reset builder to get a clean read.
        public DataTypeStruct read(Protocol protocol,
            Builder builder) throws EOFException, IOException {
          protocol.readStructBegin();
          while (true) {
            FieldMetadata schemeField = protocol.readFieldBegin();
            // Field type 0 marks the end of the struct
            if (schemeField.typeId == 0) {
              break;
            }
            switch (schemeField.fieldId) {
              case 1:
                // Field type 8 is a 32-bit integer
                if (schemeField.typeId == 8) {
                  SdkDataType dataTypeField = SdkDataType.fromValue(protocol.readI32());
                  if (dataTypeField != null) {
                    builder.setDataType(dataTypeField);
                  }
                } else {
                  // A field 1 with an unexpected wire type is still consumed, so the stream stays
                  // aligned for the next field header.
                  ProtocolUtil.skip(protocol, schemeField.typeId);
                }
                break;
              default:
                ProtocolUtil.skip(protocol, schemeField.typeId);
                break;
            }
            protocol.readFieldEnd();
          }
          protocol.readStructEnd();
          return new DataTypeStruct(builder);
        }

        public void write(Protocol protocol, DataTypeStruct value) throws IOException {
          DataTypeStruct struct = (DataTypeStruct) value;
          protocol.writeStructBegin("ZDRDataTypeStruct");
          if (struct.dataType != null) {
            protocol.writeFieldBegin("dataType", 1, (byte) 8);
            protocol.writeI32(struct.dataType.value);
            protocol.writeFieldEnd();
          }
          protocol.writeFieldStop();
          protocol.writeStructEnd();
        }
      };

  public final SdkDataType dataType;

  DataTypeStruct(Builder builder) {
    dataType = builder.dataType;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataTypeStruct)) return false;
    DataTypeStruct that = (DataTypeStruct) other;
    // Two structs are equal when both dataType values are null or both hold the same constant.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)));
  }

  @Override
  public int hashCode() {
    int hash = 16777619;
    // A null dataType contributes 0, so every struct without a data type hashes to the same value.
    hash ^= (dataType == null) ? 0 : dataType.hashCode();
    hash *= -2128831035;
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ZDRDataTypeStruct");
    sb.append("{");
    sb.append("dataType=");
    sb.append(dataType);
    sb.append("}");
    return sb.toString();
  }

  public static final class Builder implements StructBuilder<DataTypeStruct> {
    private SdkDataType dataType;

    public Builder setDataType(SdkDataType dataType) {
      this.dataType = dataType;
      return this;
    }

    @Override
    public DataTypeStruct build() {
      return new DataTypeStruct(this);
    }

    /**
     * Clearing the only field lets one Builder be reused across reads.
     */
    @Override
    public void reset() {
      this.dataType = null;
    }
  }

}
