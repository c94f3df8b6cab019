package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.net.ProtocolException;

public final class DataTypeStruct {
  public static final d.i.a.a<DataTypeStruct, Builder> ADAPTER =
      new d.i.a.a() {
        @Override
        public Object a(d.i.a.c.f_2 protocol) throws EOFException, ProtocolException {
          return read(protocol, new Builder());
        }

        public DataTypeStruct read(d.i.a.c.f_2 protocol,
            Builder builder) throws EOFException, ProtocolException {
          // Reads fields until one with type 0. Unknown field ids and wrong types are skipped, so
          // input with extra fields still parses.
          protocol.C0();
          while (true) {
            d.i.a.c.b_2 schemeField = protocol.h();
            // Field type 0 marks the end of the struct
            if (schemeField.b == 0) {
              break;
            }
            switch (schemeField.c) {
              case 1:
                // Field type 8 is a 32-bit integer
                if (schemeField.b == 8) {
                  // An integer with no matching SdkDataType leaves dataType null instead of
                  // failing the read.
                  SdkDataType dataTypeField = SdkDataType.fromValue(protocol.J());
                  if (dataTypeField != null) {
                    builder.setDataType(dataTypeField);
                  }
                } else {
                  d.i.a.e.a.a(protocol, schemeField.b);
                }
                break;
              default:
                d.i.a.e.a.a(protocol, schemeField.b);
                break;
            }
            protocol.j();
          }
          protocol.I0();
          return new DataTypeStruct(builder);
        }

        public void c(d.i.a.c.f_2 protocol, Object value) {
          DataTypeStruct struct = (DataTypeStruct) value;
          protocol.c1("ZDRDataTypeStruct");
          // A null dataType writes no field, so it also reads back as null.
          if (struct.dataType != null) {
            // Field id 1 and type 8 must match the case 1 and type check in read.
            protocol.S0("dataType", 1, (byte) 8);
            protocol.W0(struct.dataType.value);
            protocol.T0();
          }
          protocol.U0();
          protocol.d1();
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
    // Two structs whose dataType is null are equal.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)));
  }

  @Override
  public int hashCode() {
    int hash = 16777619;
    // A null dataType adds 0 before the multiply, giving the same hash as equals requires for two
    // nulls; int overflow wraps silently.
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

  /**
   * dataType starts null and stays null unless set.
   */
  public static final class Builder {
    private SdkDataType dataType;

    public Builder setDataType(SdkDataType dataType) {
      this.dataType = dataType;
      return this;
    }

  }

}
