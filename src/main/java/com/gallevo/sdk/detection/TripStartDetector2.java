package com.gallevo.sdk.detection;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * One trip start detector of the server config: the name of the activity provider that may start
 * a trip (for example "google_activity_v1").
 */
public final class TripStartDetector2 {
    public static final Adapter<TripStartDetector2, Builder> ADAPTER = new TripStartDetector2Adapter();

    public final String providerName;

    TripStartDetector2(Builder builder) {
        this.providerName = builder.providerName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TripStartDetector2)) return false;
        TripStartDetector2 that = (TripStartDetector2) other;
        return this.providerName == null ? that.providerName == null : this.providerName.equals(that.providerName);
    }

    @Override
    public int hashCode() {
        return ((this.providerName == null ? 0 : this.providerName.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public String toString() {
        return "TripStartDetector2{name=" + this.providerName + "}";
    }

    public static final class Builder implements StructBuilder<TripStartDetector2> {
        private String providerName;

        public Builder setName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        @Override
        public TripStartDetector2 build() {
            return new TripStartDetector2(this);
        }

        @Override
        public void reset() {
            this.providerName = null;
        }
    }

    static final class TripStartDetector2Adapter implements Adapter<TripStartDetector2, Builder> {
        @Override
        public TripStartDetector2 read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        @Override
        public TripStartDetector2 read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                if (field.fieldId == 1 && field.typeId == 11) {
                    builder.setName(protocol.readString());
                } else {
                    ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, TripStartDetector2 struct) throws IOException {
            protocol.writeStructBegin("TripStartDetector2");
            if (struct.providerName != null) {
                protocol.writeFieldBegin("name", 1, (byte) 11);
                protocol.writeString(struct.providerName);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
