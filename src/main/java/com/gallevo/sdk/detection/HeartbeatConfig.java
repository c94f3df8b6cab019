/*
 * Holds three optional 16-bit settings, two job frequencies in minutes and a retention period in
 * days, as an immutable value. The value comes from a Builder or from a Thrift stream through
 * ADAPTER. Reading accepts ids 1 to 3 when they arrive as type 6 (i16), skips anything else, and
 * returns at the stop header. The Builder leaves both frequencies null but sets maxRetentionDays
 * to 15, so a stream without field 3 reads back as 15. Writing leaves out null fields, so a null
 * frequency survives a round trip, while a null retention value comes back as 15.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

/**
 * Configuration used for the client app heart-beat
 */
public final class HeartbeatConfig {
    /**
     * Null means not set; write leaves the field out, and a fresh Builder also leaves it null.
     */
    public final Short jobFrequencyMinutesAndroid;
    public final Short jobFrequencyMinutesIos;
    public final Short maxRetentionDays;
    /**
     * Shared adapter used for both directions; it keeps no per-call state.
     */
    public static final Adapter<HeartbeatConfig, Builder> ADAPTER = new HeartbeatConfigAdapter();

    HeartbeatConfig(Builder builder) {
        // Copies the builder's three references, so later setter calls on that builder do not
        // affect this instance.
        this.jobFrequencyMinutesAndroid = builder.jobFrequencyMinutesAndroid;
        this.jobFrequencyMinutesIos = builder.jobFrequencyMinutesIos;
        this.maxRetentionDays = builder.maxRetentionDays;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof HeartbeatConfig)) {
            return false;
        }
        HeartbeatConfig heartbeatConfig = (HeartbeatConfig) o;
        // Each field matches when both references are the same, which includes both null, or when
        // the non-null left value equals the right one.
        if (this.jobFrequencyMinutesAndroid == heartbeatConfig.jobFrequencyMinutesAndroid || (this.jobFrequencyMinutesAndroid != null && this.jobFrequencyMinutesAndroid.equals(heartbeatConfig.jobFrequencyMinutesAndroid))) {
            if (this.jobFrequencyMinutesIos == heartbeatConfig.jobFrequencyMinutesIos || (this.jobFrequencyMinutesIos != null && this.jobFrequencyMinutesIos.equals(heartbeatConfig.jobFrequencyMinutesIos))) {
                if (this.maxRetentionDays == heartbeatConfig.maxRetentionDays || (this.maxRetentionDays != null && this.maxRetentionDays.equals(heartbeatConfig.maxRetentionDays))) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the three field hashes in order, each XORed in and multiplied by -2128831035, with
        // the first also XORed with 16777619 and null counting as 0. Equal instances therefore
        // hash the same.
        return ((((((this.jobFrequencyMinutesAndroid == null ? 0 : this.jobFrequencyMinutesAndroid.hashCode()) ^ 16777619) * -2128831035) ^ (this.jobFrequencyMinutesIos == null ? 0 : this.jobFrequencyMinutesIos.hashCode())) * -2128831035) ^ (this.maxRetentionDays == null ? 0 : this.maxRetentionDays.hashCode())) * -2128831035;
    }

    @Override
    public String toString() {
        // Uses the wire field names that write emits.
        return "HeartbeatConfig{job_frequency_minutes_android=" + this.jobFrequencyMinutesAndroid + ", job_frequency_minutes_ios=" + this.jobFrequencyMinutesIos + ", max_retention_days=" + this.maxRetentionDays + "}";
    }

    /**
     * Field ids 1 to 3 and type byte 6 must stay the same in read and write, or values will be
     * skipped on read.
     */
    static final class HeartbeatConfigAdapter implements Adapter<HeartbeatConfig, Builder> {
        private HeartbeatConfigAdapter() {
        }

        @Override
        public HeartbeatConfig read(Protocol messageDecoder) throws EOFException, IOException {
            // A fresh Builder supplies null, null and 15 for any field absent from the stream.
            return read(messageDecoder, new Builder());
        }

        /**
         * Fields missing from the stream keep whatever the given builder held; the loop runs until
         * the type-0 header.
         */
        public HeartbeatConfig read(Protocol messageDecoder, Builder builder) throws EOFException, IOException {
            messageDecoder.readStructBegin();
            while (true) {
                FieldMetadata fieldMetadata = messageDecoder.readFieldBegin();
                if (fieldMetadata.typeId != (byte) 0) {
                    switch (fieldMetadata.fieldId) {
                        case (short) 1:
                            // Type 6 is a 16-bit integer. The same id with another type is
                            // skipped, so the builder value is kept.
                            if (fieldMetadata.typeId == (byte) 6) {
                                builder.setJobFrequencyMinutesAndroid(messageDecoder.readI16());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        case (short) 2:
                            if (fieldMetadata.typeId == (byte) 6) {
                                builder.setJobFrequencyMinutesIos(messageDecoder.readI16());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        case (short) 3:
                            if (fieldMetadata.typeId == (byte) 6) {
                                builder.setMaxRetentionDays(messageDecoder.readI16());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        default:
                            // Unknown ids are consumed by skip so the next header is read from the
                            // right position.
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                    }
                    messageDecoder.readFieldEnd();
                } else {
                    messageDecoder.readStructEnd();
                    // Builds from the builder's current values, the same as builder.build().
                    return new HeartbeatConfig(builder);
                }
            }
        }

        public void write(Protocol messageEncoder, HeartbeatConfig o) throws IOException {
            HeartbeatConfig heartbeatConfig = (HeartbeatConfig) o;
            messageEncoder.writeStructBegin("HeartbeatConfig");
            // A null field is not written at all.
            if (heartbeatConfig.jobFrequencyMinutesAndroid != null) {
                messageEncoder.writeFieldBegin("job_frequency_minutes_android", (short) 1, (byte) 6);
                messageEncoder.writeI16(heartbeatConfig.jobFrequencyMinutesAndroid.shortValue());
                messageEncoder.writeFieldEnd();
            }
            if (heartbeatConfig.jobFrequencyMinutesIos != null) {
                messageEncoder.writeFieldBegin("job_frequency_minutes_ios", (short) 2, (byte) 6);
                messageEncoder.writeI16(heartbeatConfig.jobFrequencyMinutesIos.shortValue());
                messageEncoder.writeFieldEnd();
            }
            // A null maxRetentionDays is not written, so reading it back gives the Builder default
            // of 15, not null.
            if (heartbeatConfig.maxRetentionDays != null) {
                messageEncoder.writeFieldBegin("max_retention_days", (short) 3, (byte) 6);
                messageEncoder.writeI16(heartbeatConfig.maxRetentionDays.shortValue());
                messageEncoder.writeFieldEnd();
            }
            // The stop header ends the read loop on the other side.
            messageEncoder.writeFieldStop();
            messageEncoder.writeStructEnd();
        }
    }

    /**
     * Mutable builder whose setters return itself for chaining and accept null.
     */
    public static final class Builder implements StructBuilder<HeartbeatConfig> {
        private Short jobFrequencyMinutesAndroid;
        private Short jobFrequencyMinutesIos;
        /**
         * Default used by read when field 3 is absent; it must match the value set in reset.
         */
        private Short maxRetentionDays = Short.valueOf((short) 15);

        public Builder setJobFrequencyMinutesAndroid(Short jobFrequencyMinutesAndroid) {
            this.jobFrequencyMinutesAndroid = jobFrequencyMinutesAndroid;
            return this;
        }

        public Builder setJobFrequencyMinutesIos(Short jobFrequencyMinutesIos) {
            this.jobFrequencyMinutesIos = jobFrequencyMinutesIos;
            return this;
        }

        public Builder setMaxRetentionDays(Short maxRetentionDays) {
            this.maxRetentionDays = maxRetentionDays;
            return this;
        }
        /**
         * Each call makes a new instance from the current values.
         */
        @Override
        public HeartbeatConfig build() {
            return new HeartbeatConfig(this);
        }

        /**
         * Returns to the same state as a new Builder: two nulls and 15.
         */
        @Override
        public void reset() {
            this.jobFrequencyMinutesAndroid = null;
            this.jobFrequencyMinutesIos = null;
            this.maxRetentionDays = Short.valueOf((short) 15);
        }
    }
}
