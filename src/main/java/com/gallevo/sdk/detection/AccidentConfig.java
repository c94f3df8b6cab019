package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.net.ProtocolException;

public final class AccidentConfig {

  public static final d.i.a.a<AccidentConfig, Builder> ADAPTER =
      new AccidentConfigAdapter();

  public final Boolean saveNearAccident;

  public final Boolean uploadRawDataOnHighImpulseNearAccident;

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
    // Each field is compared null-safely: two nulls are equal, but a null and a value are not.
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
    // Uses both fields with the same null handling as equals, so equal configs hash alike.
    int code = ((this.saveNearAccident == null ? 0 : this.saveNearAccident.hashCode()) ^ 0x1000193) * -2128831035;
    return (code ^
        (this.uploadRawDataOnHighImpulseNearAccident == null ? 0 : this.uploadRawDataOnHighImpulseNearAccident.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    return "AccidentConfig{save_near_accident=" + this.saveNearAccident + ", upload_raw_data_on_high_impulse_near_accident=" + this.uploadRawDataOnHighImpulseNearAccident + "}";
  }

  static final class AccidentConfigAdapter implements d.i.a.a {
    private AccidentConfigAdapter() {
    }

    @Override
    public Object a(d.i.a.c.f_2 protocol) throws EOFException, ProtocolException {
      return read(protocol, new Builder());
    }

    public AccidentConfig read(d.i.a.c.f_2 protocol, Builder builder)
        throws EOFException, ProtocolException {
      // Fields are read until one with type 0 ends the struct. Ids 1 and 2 are taken only with
      // type 2. Other types and unknown ids go to d.i.a.e.a.a instead.
      protocol.C0();
      while(true) {
        d.i.a.c.b_2 field = protocol.h();
        if(field.b == 0) {
          break;
        }

        switch(field.c) {
          case 1:
            if(field.b == 2) {
              builder.setSaveNearAccident(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 2:
            if(field.b == 2) {
              builder.setUploadRawData(protocol.f());
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          default:
            d.i.a.e.a.a(protocol, field.b);
        }
        protocol.j();
      }

      protocol.I0();
      return new AccidentConfig(builder);
    }

    /**
     * Null fields are not written, and ids 1 and 2 with type 2 match what read expects. A null
     * field therefore reads back as the Builder default of TRUE.
     */
    public void write(d.i.a.c.f_2 protocol, Object value) {
      AccidentConfig struct = (AccidentConfig) value;
      protocol.c1("AccidentConfig");
      if (struct.saveNearAccident != null) {
        protocol.S0("save_near_accident", 1, (byte) 2);
        protocol.Q0(struct.saveNearAccident);
        protocol.T0();
      }
      if (struct.uploadRawDataOnHighImpulseNearAccident != null) {
        protocol.S0("upload_raw_data_on_high_impulse_near_accident", 2, (byte) 2);
        protocol.Q0(struct.uploadRawDataOnHighImpulseNearAccident);
        protocol.T0();
      }
      protocol.U0();
      protocol.d1();
    }
  }

  public static final class Builder {
    /**
     * Both flags default to TRUE, so a field absent from the serialized data reads back as TRUE.
     */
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
  }
}
