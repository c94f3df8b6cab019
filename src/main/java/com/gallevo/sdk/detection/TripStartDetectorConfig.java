/*
 * Carries one optional provider name, built with Builder and read from or written to the Thrift
 * wire form through ADAPTER. A null name is written as no field and read back as null, so the
 * struct round-trips with or without a name.
 */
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
public final class TripStartDetectorConfig {
    public static final Adapter<TripStartDetectorConfig, Builder> ADAPTER = new TripStartDetectorConfigAdapter();

    public final String providerName;

    TripStartDetectorConfig(Builder builder) {
        this.providerName = builder.providerName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TripStartDetectorConfig)) return false;
        TripStartDetectorConfig that = (TripStartDetectorConfig) other;
        // Two configs are equal when both names are null or the names are equal.
        return this.providerName == null ? that.providerName == null : this.providerName.equals(that.providerName);
    }

    @Override
    public int hashCode() {
        // The name's hash, or 0 for null, is xored with one constant and multiplied by another, so
        // equal names give equal hashes.
        return ((this.providerName == null ? 0 : this.providerName.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public String toString() {
        // The label says name, matching the wire field name rather than the Java field.
        return "TripStartDetectorConfig{name=" + this.providerName + "}";
    }

    public static final class Builder implements StructBuilder<TripStartDetectorConfig> {
        private String providerName;

        public Builder setName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        @Override
        public TripStartDetectorConfig build() {
            return new TripStartDetectorConfig(this);
        }

        @Override
        public void reset() {
            this.providerName = null;
        }
    }

    static final class TripStartDetectorConfigAdapter implements Adapter<TripStartDetectorConfig, Builder> {
        @Override
        public TripStartDetectorConfig read(Protocol protocol) throws IOException {
            // A fresh builder means no value carries over from an earlier read.
            return read(protocol, new Builder());
        }

        @Override
        public TripStartDetectorConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                // Only field 1 with Thrift type 11 (string) is taken. Every other field, and field
                // 1 with any other type, is skipped, and if field 1 repeats the last value wins.
                if (field.fieldId == 1 && field.typeId == 11) {
                    builder.setName(protocol.readString());
                } else {
                    ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Without field 1 the result has a null name.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, TripStartDetectorConfig struct) throws IOException {
            protocol.writeStructBegin("TripStartDetectorConfig");
            if (struct.providerName != null) {
                protocol.writeFieldBegin("name", 1, (byte) 11);
                protocol.writeString(struct.providerName);
                protocol.writeFieldEnd();
            }
            // The stop marker is written even when there is no name, which leaves an empty struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
