/*
 * Holds three optional speeding settings, built through Builder and turned to and from the Thrift
 * wire form by the adapter in ADAPTER. Every field may be null, meaning absent on the wire: the
 * reader leaves fields it did not see null and the writer omits null ones, so a read followed by a
 * write keeps absent fields absent.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * The speeding part of the event detection config: whether a speed threshold applies, how long
 * the speed must last, and the tolerance over the limit.
 */
public final class SpeedingConfig {
    public static final Adapter<SpeedingConfig, Builder> ADAPTER = new SpeedingConfigAdapter();

    public final Boolean threshold;
    public final Double duration;
    public final Short tolerance;

    SpeedingConfig(Builder builder) {
        this.threshold = builder.threshold;
        this.duration = builder.duration;
        this.tolerance = builder.tolerance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SpeedingConfig)) return false;
        SpeedingConfig that = (SpeedingConfig) other;
        // A null field equals only a null field and other fields compare with equals, so two
        // configs with all fields null are equal.
        return (this.threshold == null ? that.threshold == null : this.threshold.equals(that.threshold))
                && (this.duration == null ? that.duration == null : this.duration.equals(that.duration))
                && (this.tolerance == null ? that.tolerance == null : this.tolerance.equals(that.tolerance));
    }

    @Override
    public int hashCode() {
        // Each field's hash, or 0 when null, is xored into the running value, which is then
        // multiplied, so field order matters and a null field mixes in the same way as a field
        // whose hash is 0.
        int hashCode = 16777619;
        hashCode ^= (this.threshold == null) ? 0 : this.threshold.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.duration == null) ? 0 : this.duration.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.tolerance == null) ? 0 : this.tolerance.hashCode();
        hashCode *= -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "SpeedingConfig{threshold=" + this.threshold + ", duration=" + this.duration
                + ", tolerance=" + this.tolerance + "}";
    }

    public static final class Builder implements StructBuilder<SpeedingConfig> {
        private Boolean threshold;
        private Double duration;
        private Short tolerance;

        public Builder setThreshold(Boolean threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setDuration(Double duration) {
            this.duration = duration;
            return this;
        }

        public Builder setTolerance(Short tolerance) {
            this.tolerance = tolerance;
            return this;
        }

        @Override
        public SpeedingConfig build() {
            return new SpeedingConfig(this);
        }

        /**
         * Clears every field so that one builder can be reused for another read.
         */
        @Override
        public void reset() {
            this.threshold = null;
            this.duration = null;
            this.tolerance = null;
        }
    }

    static final class SpeedingConfigAdapter implements Adapter<SpeedingConfig, Builder> {
        @Override
        public SpeedingConfig read(Protocol protocol) throws IOException {
            // Starts from an empty builder; the two-argument form fills a given builder and keeps
            // any values already set that the input does not carry.
            return read(protocol, new Builder());
        }

        @Override
        public SpeedingConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // Type id 0 is the Thrift stop marker that ends the struct.
                if (field.typeId == 0) {
                    break;
                }
                // A field is taken only when both its id and its Thrift type match (2 bool, 4
                // double, 6 i16). Anything else, including a known id with the wrong type, is
                // skipped, so newer or mismatched data does not fail the read.
                if (field.fieldId == 1 && field.typeId == 2) {
                    builder.setThreshold(protocol.readBool());
                } else if (field.fieldId == 2 && field.typeId == 4) {
                    builder.setDuration(protocol.readDouble());
                } else if (field.fieldId == 3 && field.typeId == 6) {
                    builder.setTolerance(protocol.readI16());
                } else {
                    ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // build keeps nulls, so a struct with no known fields gives a config with all fields
            // null.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, SpeedingConfig struct) throws IOException {
            protocol.writeStructBegin("SpeedingConfig");
            if (struct.threshold != null) {
                protocol.writeFieldBegin("threshold", 1, (byte) 2);
                protocol.writeBool(struct.threshold);
                protocol.writeFieldEnd();
            }
            if (struct.duration != null) {
                protocol.writeFieldBegin("duration", 2, (byte) 4);
                protocol.writeDouble(struct.duration);
                protocol.writeFieldEnd();
            }
            if (struct.tolerance != null) {
                protocol.writeFieldBegin("tolerance", 3, (byte) 6);
                protocol.writeI16(struct.tolerance);
                protocol.writeFieldEnd();
            }
            // The stop field is written even when every field is null, which gives an empty
            // struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
