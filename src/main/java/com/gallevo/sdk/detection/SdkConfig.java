package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

/**
 * This holds configs relevant for the SDK.
 */
public final class SdkConfig {
    /**
     * One shared adapter instance. Encode lives on the adapter class, so serialize() and other
     * callers cast ADAPTER to SdkConfigAdapter.
     */
    public static final d.i.a.a<SdkConfig, Builder> ADAPTER = new SdkConfigAdapter();
    public final String sdkKey;
    public final TripDetectionSdkConfig tripDetection;
    public final EventDetectionSdkConfig eventDetection;
    public final UploadSdkConfig upload;
    public final MiscSdkConfig misc;
    public final String experimentId;
    public final Integer schemaVersion;
    public final SdkLogConfig sdkLogConfig;
    public final DatastoreConfig datastoreConfig;
    public final HeartbeatConfig heartbeatConfig;

    /**
     * The constructor is private and Builder has no build(), so within this class decode is the
     * only path that creates an SdkConfig.
     */
    private SdkConfig(Builder builder) {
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
     * Delegates to the adapter's encode, which writes nothing for null fields.
     */
    public void serialize(d.i.a.c.f_2 protocol) {
        ((SdkConfigAdapter) ADAPTER).encode(protocol, this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SdkConfig)) return false;
        SdkConfig that = (SdkConfig) other;
        // Nested configs are compared with their own equals(). Strings and the boxed Integer fall
        // back to equals() when they are not the same instance.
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
        // Fields mix in declaration order, by XOR and then a multiply that wraps on int overflow.
        // A new field needs its own pair of lines here plus a clause in equals() to keep the two
        // consistent. A null field adds 0, since equals treats two nulls as equal.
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
        // Labels use the wire field names that encode writes, not the Java field names.
        builder.append("SdkConfig{");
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
     * Every field starts null, so a field missing from the input stays null after decode, and
     * encode then leaves it out.
     */
    public static final class Builder {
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
    }

    private static final class SdkConfigAdapter implements d.i.a.a<SdkConfig, Builder> {
        @Override
        public SdkConfig a(d.i.a.c.f_2 protocol) throws EOFException, UnsupportedEncodingException, ProtocolException {
            return decode(protocol, new SdkConfig.Builder());
        }

        /**
         * Reads fields until one reports type 0. A known id is accepted only with the type byte
         * that encode writes for it. A mismatched type or an unknown id goes to the default
         * handler and sets nothing. A repeated id overwrites the earlier value.
         */
        public SdkConfig decode(d.i.a.c.f_2 protocol, SdkConfig.Builder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
            protocol.C0();
            while (true) {
                final d.i.a.c.b_2 schemeField = protocol.h();
                if (schemeField.b == 0) {
                    break;
                }
                switch (schemeField.c) {
                    case 1: {
                        if (schemeField.b == 11) {
                            builder.setSdkKey(protocol.A0());
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 2: {
                        if (schemeField.b == 12) {
                            // Each nested config is read by its own adapter, through differing
                            // entry points. The type byte checked here matches the one encode
                            // writes for this id.
                            builder.setTripDetection(
                                    ((TripDetectionSdkConfig.TripDetectionSdkConfigAdapter) TripDetectionSdkConfig.ADAPTER).readFields(protocol,
                                            new TripDetectionSdkConfig.Builder()));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 3: {
                        if (schemeField.b == 12) {
                            builder.setEventDetection(
                                    ((EventDetectionSdkConfig.EventDetectionSdkConfigAdapter) EventDetectionSdkConfig.ADAPTER).decode(protocol,
                                            new EventDetectionSdkConfig.Builder()));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 4: {
                        if (schemeField.b == 12) {
                            builder.setUpload(UploadSdkConfig.ADAPTER.a(protocol));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 5: {
                        if (schemeField.b == 12) {
                            builder.setMisc(
                                    ((MiscSdkConfig.MiscSdkConfigAdapter) MiscSdkConfig.ADAPTER).decode(protocol,
                                            new MiscSdkConfig.Builder()));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 6: {
                        if (schemeField.b == 11) {
                            builder.setExperimentId(protocol.A0());
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 7: {
                        if (schemeField.b == 8) {
                            // Id 7 and its type byte must match the schema_version branch in
                            // encode.
                            builder.setSchemaVersion(protocol.J());
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 8: {
                        if (schemeField.b == 12) {
                            builder.setSdkLogConfig(SdkLogConfig.ADAPTER.a(protocol));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 9: {
                        if (schemeField.b == 12) {
                            // DatastoreConfig decoding starts from a fresh Builder, so its
                            // defaults of 3 and 30 apply when the nested struct omits them. If
                            // datastore_config itself is missing, the whole field stays null.
                            builder.setDatastoreConfig(DatastoreConfig.ADAPTER.a(protocol));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    case 10: {
                        if (schemeField.b == 12) {
                            // The heartbeat struct is read inline here, but encode writes it
                            // through HeartbeatConfig's adapter. Ids 1 to 3 and their type bytes
                            // here must stay in step with that adapter. Unknown heartbeat ids go
                            // to the same handler as other unknown fields.
                            HeartbeatConfig.Builder _heartbeatBuilder = new HeartbeatConfig.Builder();
                            protocol.C0();
                            while (true) {
                                final d.i.a.c.b_2 _heartbeatField = protocol.h();
                                if (_heartbeatField.b == 0) {
                                    break;
                                }
                                switch (_heartbeatField.c) {
                                    case 1: {
                                        if (_heartbeatField.b == 6) {
                                            _heartbeatBuilder.setJobFrequencyMinutesAndroid(protocol.z());
                                            break;
                                        }
                                        d.i.a.e.a.a(protocol, _heartbeatField.b);
                                        break;
                                    }
                                    case 2: {
                                        if (_heartbeatField.b == 6) {
                                            _heartbeatBuilder.setJobFrequencyMinutesIos(protocol.z());
                                            break;
                                        }
                                        d.i.a.e.a.a(protocol, _heartbeatField.b);
                                        break;
                                    }
                                    case 3: {
                                        if (_heartbeatField.b == 6) {
                                            _heartbeatBuilder.setMaxRetentionDays(protocol.z());
                                            break;
                                        }
                                        d.i.a.e.a.a(protocol, _heartbeatField.b);
                                        break;
                                    }
                                    default: {
                                        d.i.a.e.a.a(protocol, _heartbeatField.b);
                                        break;
                                    }
                                }
                                protocol.j();
                            }
                            protocol.I0();
                            // Each occurrence starts from a fresh heartbeat builder, so a repeated
                            // field 10 replaces the earlier heartbeat config rather than merging
                            // with it.
                            builder.setHeartbeatConfig(new HeartbeatConfig(_heartbeatBuilder));
                            break;
                        }
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                    default: {
                        d.i.a.e.a.a(protocol, schemeField.b);
                        break;
                    }
                }
                protocol.j();
            }
            protocol.I0();
            return new SdkConfig(builder);
        }

        /**
         * Fields are written in ascending id order with the ids that decode's cases match. Nothing
         * is written for a null field, so decoding and then re-encoding a config leaves out
         * whatever the input lacked.
         */
        public void encode(d.i.a.c.f_2 protocol, Object object) {
            SdkConfig struct = (SdkConfig) object;
            protocol.c1("SdkConfig");
            if (struct.sdkKey != null) {
                protocol.S0("sdk_key", 1, (byte) 11);
                protocol.b1(struct.sdkKey);
                protocol.T0();
            }
            if (struct.tripDetection != null) {
                protocol.S0("trip_detection", 2, (byte) 12);
                ((TripDetectionSdkConfig.TripDetectionSdkConfigAdapter) TripDetectionSdkConfig.ADAPTER).encode(protocol, struct.tripDetection);
                protocol.T0();
            }
            if (struct.eventDetection != null) {
                protocol.S0("event_detection", 3, (byte) 12);
                ((EventDetectionSdkConfig.EventDetectionSdkConfigAdapter) EventDetectionSdkConfig.ADAPTER).encode(protocol, struct.eventDetection);
                protocol.T0();
            }
            if (struct.upload != null) {
                protocol.S0("upload", 4, (byte) 12);
                ((UploadSdkConfig.UploadSdkConfigAdapter) UploadSdkConfig.ADAPTER).encode(protocol, struct.upload);
                protocol.T0();
            }
            if (struct.misc != null) {
                protocol.S0("misc", 5, (byte) 12);
                ((MiscSdkConfig.MiscSdkConfigAdapter) MiscSdkConfig.ADAPTER).encode(protocol, struct.misc);
                protocol.T0();
            }
            if (struct.experimentId != null) {
                protocol.S0("experiment_id", 6, (byte) 11);
                protocol.b1(struct.experimentId);
                protocol.T0();
            }
            if (struct.schemaVersion != null) {
                protocol.S0("schema_version", 7, (byte) 8);
                protocol.W0(struct.schemaVersion);
                protocol.T0();
            }
            if (struct.sdkLogConfig != null) {
                protocol.S0("sdk_log_config", 8, (byte) 12);
                ((SdkLogConfig.SdkLogConfigAdapter) SdkLogConfig.ADAPTER).encode(protocol, struct.sdkLogConfig);
                protocol.T0();
            }
            if (struct.datastoreConfig != null) {
                protocol.S0("datastore_config", 9, (byte) 12);
                ((DatastoreConfig.DatastoreConfigAdapter) DatastoreConfig.ADAPTER).encode(protocol, struct.datastoreConfig);
                protocol.T0();
            }
            if (struct.heartbeatConfig != null) {
                protocol.S0("heartbeat_config", 10, (byte) 12);
                ((HeartbeatConfig.HeartbeatConfigAdapter) HeartbeatConfig.ADAPTER).encode(protocol, struct.heartbeatConfig);
                protocol.T0();
            }
            protocol.U0();
            protocol.d1();
        }
    }
}
