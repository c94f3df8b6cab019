/*
 * Holds the SDK's settings as ten optional fields and converts them to and from a Thrift protocol
 * stream through the shared adapter. Reading starts from a Builder with every field null and walks
 * field headers until the stop marker. It hands nested structs to their own adapters, except the
 * heartbeat struct, which it decodes inline. Writing emits each non-null field in id order
 * followed by a stop marker, so an object read from a stream writes back only the fields that were
 * present with the expected type. All fields are final, and equals, hashCode and toString handle
 * null fields the same way for every field.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * This holds configs relevant for the SDK.
 */
public final class SdkConfig {
    /**
     * One shared adapter instance.
     */
    public static final Adapter<SdkConfig, Builder> ADAPTER = new SdkConfigAdapter();
    /**
     * Each field corresponds to one wire id in declaration order, sdkKey as 1 through
     * heartbeatConfig as 10. Any of them is null when the input lacked that id or sent it with an
     * unexpected type byte.
     */
    public final String sdkKey;
    public final TripDetectionSdkConfig tripDetection;
    public final EventDetectionSdkConfig eventDetection;
    public final UploadSdkConfig upload;
    public final MiscSdkConfig misc;
    public final String experimentId;
    /**
     * Carried on the wire as a 32-bit integer under type byte 8, and boxed so that an absent value
     * can be told apart from zero.
     */
    public final Integer schemaVersion;
    public final SdkLogConfig sdkLogConfig;
    public final DatastoreConfig datastoreConfig;
    public final HeartbeatConfig heartbeatConfig;

    /**
     * The constructor is private and Builder has no build(), so within this class read is the
     * only path that creates an SdkConfig.
     */
    private SdkConfig(Builder builder) {
        // Each builder value is assigned by reference, so later setter calls on the same builder
        // do not change this instance, though nested config objects are shared with the builder.
        this.sdkKey = builder.sdkKey;
        this.tripDetection = builder.tripDetection;
        this.eventDetection = builder.eventDetection;
        this.upload = builder.upload;
        this.misc = builder.misc;
        this.experimentId = builder.experimentId;
        this.schemaVersion = builder.schemaVersion;
        this.sdkLogConfig = builder.sdkLogConfig;
        this.datastoreConfig = builder.datastoreConfig;
        this.heartbeatConfig = builder.heartbeatConfig;
    }

    /**
     * Delegates to the adapter's write, which writes nothing for null fields.
     */
    public void serialize(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SdkConfig)) return false;
        SdkConfig that = (SdkConfig) other;
        // Each field matches when both sides hold the same reference (both null included) or when
        // this side is non-null and its equals accepts the other, so nested configs compare
        // through their own equals.
        return (this.sdkKey == that.sdkKey || (this.sdkKey != null && this.sdkKey.equals(that.sdkKey)))
                && (this.tripDetection == that.tripDetection || (this.tripDetection != null && this.tripDetection.equals(that.tripDetection)))
                && (this.eventDetection == that.eventDetection || (this.eventDetection != null && this.eventDetection.equals(that.eventDetection)))
                && (this.upload == that.upload || (this.upload != null && this.upload.equals(that.upload)))
                && (this.misc == that.misc || (this.misc != null && this.misc.equals(that.misc)))
                && (this.experimentId == that.experimentId || (this.experimentId != null && this.experimentId.equals(that.experimentId)))
                && (this.schemaVersion == that.schemaVersion || (this.schemaVersion != null && this.schemaVersion.equals(that.schemaVersion)))
                && (this.sdkLogConfig == that.sdkLogConfig || (this.sdkLogConfig != null && this.sdkLogConfig.equals(that.sdkLogConfig)))
                && (this.datastoreConfig == that.datastoreConfig || (this.datastoreConfig != null && this.datastoreConfig.equals(that.datastoreConfig)))
                && (this.heartbeatConfig == that.heartbeatConfig || (this.heartbeatConfig != null && this.heartbeatConfig.equals(that.heartbeatConfig)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, then for each field XORs in its hash (0 for null) and
        // multiplies by a fixed constant, with int overflow wrapping silently. Because every XOR
        // is followed by a multiply, field position matters: the same string held as sdkKey or as
        // experimentId gives different hashes.
        int hashCode = 16777619;
        hashCode ^= (this.sdkKey == null) ? 0 : this.sdkKey.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.tripDetection == null) ? 0 : this.tripDetection.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.eventDetection == null) ? 0 : this.eventDetection.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.upload == null) ? 0 : this.upload.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.misc == null) ? 0 : this.misc.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.experimentId == null) ? 0 : this.experimentId.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.schemaVersion == null) ? 0 : this.schemaVersion.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.sdkLogConfig == null) ? 0 : this.sdkLogConfig.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.datastoreConfig == null) ? 0 : this.datastoreConfig.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.heartbeatConfig == null) ? 0 : this.heartbeatConfig.hashCode();
        hashCode *= -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Labels use the wire field names that write puts out, not the Java field names.
        builder.append("SdkConfig{");
        // StringBuilder.append prints a null field as null and prints nested configs through their
        // own toString.
        builder.append("sdk_key=").append(this.sdkKey);
        builder.append(", trip_detection=").append(this.tripDetection);
        builder.append(", event_detection=").append(this.eventDetection);
        builder.append(", upload=").append(this.upload);
        builder.append(", misc=").append(this.misc);
        builder.append(", experiment_id=").append(this.experimentId);
        builder.append(", schema_version=").append(this.schemaVersion);
        builder.append(", sdk_log_config=").append(this.sdkLogConfig);
        builder.append(", datastore_config=").append(this.datastoreConfig);
        builder.append(", heartbeat_config=").append(this.heartbeatConfig);
        return builder.append("}").toString();
    }

    /**
     * Every field starts null, so a field missing from the input stays null after read, and
     * write then leaves it out.
     */
    public static final class Builder implements StructBuilder<SdkConfig> {
        private String sdkKey;
        private TripDetectionSdkConfig tripDetection;
        private EventDetectionSdkConfig eventDetection;
        private UploadSdkConfig upload;
        private MiscSdkConfig misc;
        private String experimentId;
        private Integer schemaVersion;
        private SdkLogConfig sdkLogConfig;
        private DatastoreConfig datastoreConfig;
        private HeartbeatConfig heartbeatConfig;

        /**
         * Setters store the value as given, null included, with no validation, and return this
         * builder so calls can be chained.
         */
        public Builder setSdkKey(final String value) {
            this.sdkKey = value;
            return this;
        }

        public Builder setTripDetection(final TripDetectionSdkConfig value) {
            this.tripDetection = value;
            return this;
        }

        public Builder setEventDetection(final EventDetectionSdkConfig value) {
            this.eventDetection = value;
            return this;
        }

        public Builder setUpload(final UploadSdkConfig value) {
            this.upload = value;
            return this;
        }

        public Builder setMisc(final MiscSdkConfig value) {
            this.misc = value;
            return this;
        }

        public Builder setExperimentId(final String value) {
            this.experimentId = value;
            return this;
        }

        public Builder setSchemaVersion(final Integer value) {
            this.schemaVersion = value;
            return this;
        }

        public Builder setSdkLogConfig(final SdkLogConfig value) {
            this.sdkLogConfig = value;
            return this;
        }

        public Builder setDatastoreConfig(final DatastoreConfig value) {
            this.datastoreConfig = value;
            return this;
        }

        public Builder setHeartbeatConfig(final HeartbeatConfig value) {
            this.heartbeatConfig = value;
            return this;
        }
        @Override
        public SdkConfig build() {
            return new SdkConfig(this);
        }

        @Override
        public void reset() {
            // Returns every field to null, the same state as a new Builder; there are no non-null
            // defaults here, unlike DatastoreConfig.Builder, which goes back to 3 and 30.
            this.sdkKey = null;
            this.tripDetection = null;
            this.eventDetection = null;
            this.upload = null;
            this.misc = null;
            this.experimentId = null;
            this.schemaVersion = null;
            this.sdkLogConfig = null;
            this.datastoreConfig = null;
            this.heartbeatConfig = null;
        }
    }

    /**
     * Private with only the implicit constructor, so ADAPTER is the only instance this code
     * creates.
     */
    private static final class SdkConfigAdapter implements Adapter<SdkConfig, Builder> {
        @Override
        public SdkConfig read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
            // A fresh builder guarantees that any field absent from the stream comes out null.
            return read(protocol, new SdkConfig.Builder());
        }

        /**
         * Reads fields until one reports type 0. A known id is accepted only with the type byte
         * that write puts out for it. A mismatched type or an unknown id goes to the default
         * handler and sets nothing. A repeated id overwrites the earlier value.
         */
        public SdkConfig read(Protocol protocol, SdkConfig.Builder builder) throws EOFException, UnsupportedEncodingException, IOException {
            protocol.readStructBegin();
            while (true) {
                final FieldMetadata schemeField = protocol.readFieldBegin();
                // Type 0 is the stop marker that write emits through writeFieldStop, so the loop
                // ends at the struct's end rather than after a counted number of fields.
                if (schemeField.typeId == 0) {
                    break;
                }
                switch (schemeField.fieldId) {
                    case 1: {
                        if (schemeField.typeId == 11) {
                            builder.setSdkKey(protocol.readString());
                            break;
                        }
                        // Skipping consumes the value's bytes according to its declared type,
                        // which leaves the stream at the next field header; without it the next
                        // readFieldBegin would parse value bytes as a header.
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 2: {
                        if (schemeField.typeId == 12) {
                            // Each nested config is read by its own adapter, through differing
                            // entry points. The type byte checked here matches the one write
                            // writes for this id.
                            builder.setTripDetection(
                                    TripDetectionSdkConfig.ADAPTER.read(protocol,
                                            new TripDetectionSdkConfig.Builder()));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 3: {
                        if (schemeField.typeId == 12) {
                            // A new builder is passed on each occurrence, so nothing carries over
                            // if id 3 appears twice.
                            builder.setEventDetection(
                                    EventDetectionSdkConfig.ADAPTER.read(protocol,
                                            new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder()));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 4: {
                        if (schemeField.typeId == 12) {
                            builder.setUpload(UploadSdkConfig.ADAPTER.read(protocol));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 5: {
                        if (schemeField.typeId == 12) {
                            builder.setMisc(
                                    MiscSdkConfig.ADAPTER.read(protocol,
                                            new MiscSdkConfig.MiscSdkConfigBuilder()));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 6: {
                        if (schemeField.typeId == 11) {
                            builder.setExperimentId(protocol.readString());
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 7: {
                        if (schemeField.typeId == 8) {
                            // Id 7 and its type byte must match the schema_version branch in
                            // write.
                            builder.setSchemaVersion(protocol.readI32());
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 8: {
                        if (schemeField.typeId == 12) {
                            builder.setSdkLogConfig(SdkLogConfig.ADAPTER.read(protocol));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 9: {
                        if (schemeField.typeId == 12) {
                            // DatastoreConfig's read starts from its own fresh Builder, so an
                            // empty nested struct here still yields 3 retention days and 30
                            // retention hours with both rule lists null, while a missing id 9
                            // leaves datastoreConfig null.
                            builder.setDatastoreConfig(DatastoreConfig.ADAPTER.read(protocol));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 10: {
                        if (schemeField.typeId == 12) {
                            // The heartbeat struct is read inline here, but write puts it out
                            // through HeartbeatConfig's adapter. Ids 1 to 3 and their type bytes
                            // here must stay in step with that adapter. Unknown heartbeat ids go
                            // to the same handler as other unknown fields.
                            HeartbeatConfig.Builder _heartbeatBuilder = new HeartbeatConfig.Builder();
                            // The nested struct's begin marker is consumed here because no adapter
                            // is called; the readStructEnd after the inner loop must stay paired
                            // with it.
                            protocol.readStructBegin();
                            while (true) {
                                final FieldMetadata _heartbeatField = protocol.readFieldBegin();
                                // This stop marker ends only the heartbeat's inner loop; the outer
                                // loop then continues with the next SdkConfig field.
                                if (_heartbeatField.typeId == 0) {
                                    break;
                                }
                                switch (_heartbeatField.fieldId) {
                                    case 1: {
                                        if (_heartbeatField.typeId == 6) {
                                            // The raw 16-bit value is passed on with no range
                                            // check in this method, so a negative value is stored
                                            // as read.
                                            _heartbeatBuilder.setJobFrequencyMinutesAndroid(protocol.readI16());
                                            break;
                                        }
                                        ProtocolUtil.skip(protocol, _heartbeatField.typeId);
                                        break;
                                    }
                                    case 2: {
                                        if (_heartbeatField.typeId == 6) {
                                            _heartbeatBuilder.setJobFrequencyMinutesIos(protocol.readI16());
                                            break;
                                        }
                                        ProtocolUtil.skip(protocol, _heartbeatField.typeId);
                                        break;
                                    }
                                    case 3: {
                                        if (_heartbeatField.typeId == 6) {
                                            _heartbeatBuilder.setMaxRetentionDays(protocol.readI16());
                                            break;
                                        }
                                        ProtocolUtil.skip(protocol, _heartbeatField.typeId);
                                        break;
                                    }
                                    default: {
                                        ProtocolUtil.skip(protocol, _heartbeatField.typeId);
                                        break;
                                    }
                                }
                                // Runs for every inner field, skipped ones included, keeping the
                                // field begin and end calls balanced.
                                protocol.readFieldEnd();
                            }
                            protocol.readStructEnd();
                            // A heartbeat struct with no recognized fields still yields a non-null
                            // HeartbeatConfig built from an untouched builder.
                            builder.setHeartbeatConfig(new HeartbeatConfig(_heartbeatBuilder));
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    default: {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                }
                // Runs after every outer field whichever case handled it, including after the
                // inline heartbeat read.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Uses the constructor directly and leaves the builder's values in place. A caller
            // that passes its own builder to this overload should reset it first, or fields absent
            // from this input keep values from an earlier read.
            return new SdkConfig(builder);
        }

        /**
         * Fields are written in ascending id order with the ids that read's cases match. Nothing
         * is written for a null field, so decoding and then re-encoding a config leaves out
         * whatever the input lacked.
         */
        public void write(Protocol protocol, SdkConfig object) throws IOException {
            SdkConfig struct = (SdkConfig) object;
            protocol.writeStructBegin("SdkConfig");
            // Example: a config holding only sdkKey and schemaVersion produces a field 1 string, a
            // field 7 i32 and then the stop marker, nothing else.
            if (struct.sdkKey != null) {
                protocol.writeFieldBegin("sdk_key", 1, (byte) 11);
                protocol.writeString(struct.sdkKey);
                protocol.writeFieldEnd();
            }
            if (struct.tripDetection != null) {
                protocol.writeFieldBegin("trip_detection", 2, (byte) 12);
                // Nested configs are written through their own adapters, which emit the nested
                // struct's fields and stop marker inside this field.
                TripDetectionSdkConfig.ADAPTER.write(protocol, struct.tripDetection);
                protocol.writeFieldEnd();
            }
            if (struct.eventDetection != null) {
                protocol.writeFieldBegin("event_detection", 3, (byte) 12);
                EventDetectionSdkConfig.ADAPTER.write(protocol, struct.eventDetection);
                protocol.writeFieldEnd();
            }
            if (struct.upload != null) {
                protocol.writeFieldBegin("upload", 4, (byte) 12);
                UploadSdkConfig.ADAPTER.write(protocol, struct.upload);
                protocol.writeFieldEnd();
            }
            if (struct.misc != null) {
                protocol.writeFieldBegin("misc", 5, (byte) 12);
                MiscSdkConfig.ADAPTER.write(protocol, struct.misc);
                protocol.writeFieldEnd();
            }
            if (struct.experimentId != null) {
                protocol.writeFieldBegin("experiment_id", 6, (byte) 11);
                protocol.writeString(struct.experimentId);
                protocol.writeFieldEnd();
            }
            if (struct.schemaVersion != null) {
                protocol.writeFieldBegin("schema_version", 7, (byte) 8);
                protocol.writeI32(struct.schemaVersion);
                protocol.writeFieldEnd();
            }
            if (struct.sdkLogConfig != null) {
                protocol.writeFieldBegin("sdk_log_config", 8, (byte) 12);
                SdkLogConfig.ADAPTER.write(protocol, struct.sdkLogConfig);
                protocol.writeFieldEnd();
            }
            if (struct.datastoreConfig != null) {
                protocol.writeFieldBegin("datastore_config", 9, (byte) 12);
                DatastoreConfig.ADAPTER.write(protocol, struct.datastoreConfig);
                protocol.writeFieldEnd();
            }
            if (struct.heartbeatConfig != null) {
                protocol.writeFieldBegin("heartbeat_config", 10, (byte) 12);
                HeartbeatConfig.ADAPTER.write(protocol, struct.heartbeatConfig);
                protocol.writeFieldEnd();
            }
            // This is the type-0 marker that read's loop waits for; without it a reader would go
            // on parsing whatever bytes follow as further fields.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
