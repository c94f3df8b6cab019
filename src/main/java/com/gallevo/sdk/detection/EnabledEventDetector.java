/*
 * Holds one enabled event detector entry: an id, an EventType, a production flag and a config
 * string, any of which may be null. EnabledEventDetectorAdapter converts it to and from a Thrift
 * Protocol. On read it fills an EnabledEventDetectorBuilder and calls build at the struct end; on
 * write it emits only the non-null fields. The builder has no required fields, so build always
 * succeeds and any field missing from the stream stays null. equals and hashCode cover all four
 * fields, and two nulls count as equal.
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

public final class EnabledEventDetector {
    /**
     * A stateless adapter shared by all callers; its constructor is private, so this is the single
     * instance.
     */
    public static final Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> ADAPTER = new EnabledEventDetectorAdapter();
    public final String config;
    public final String eventDetectorId;
    public final EventType eventType;
    /**
     * Boxed so that a missing is_prod can be told apart from false.
     */
    public final Boolean isProd;

    /**
     * Field ids and type bytes must match between read and write. Ids 1 and 4 use type 11, id 2 uses
     * type 8, and id 3 uses type 2.
     */
    static final class EnabledEventDetectorAdapter implements Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> {
        private EnabledEventDetectorAdapter() {
        }

        @Override
        public EnabledEventDetector read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
            // Starts from a fresh builder, so no values carry over between reads.
            return read(protocol, new EnabledEventDetectorBuilder());
        }

        /**
         * The builder passed in is not reset, so any values it already holds stay unless the
         * stream sets them again. Type codes 11, 8 and 2 are Thrift's string, i32 and bool.
         */
        public EnabledEventDetector read(Protocol protocol, EnabledEventDetectorBuilder builder) throws EOFException, UnsupportedEncodingException, IOException {
            FieldMetadata field;
            protocol.readStructBegin();
            while (true) {
                field = protocol.readFieldBegin();
                // A zero type byte ends the loop. An unknown id, or a known id with an unexpected
                // type byte, goes to ProtocolUtil.skip instead of a setter, so that field stays null.
                if (field.typeId != (byte) 0) {
                    short s = field.fieldId;
                    if (s != (short) 1) {
                        if (s != (short) 2) {
                            if (s != (short) 3) {
                                if (s != (short) 4 || field.typeId != (byte) 11) {
                                    ProtocolUtil.skip(protocol, field.typeId);
                                } else {
                                    builder.setConfig(protocol.readString());
                                }
                            } else if (field.typeId == (byte) 2) {
                                builder.setIsProd(protocol.readBool());
                            } else {
                                ProtocolUtil.skip(protocol, field.typeId);
                            }
                        } else if (field.typeId == (byte) 8) {
                            // An i32 that EventType.fromValue does not recognise leaves eventType
                            // unset instead of failing the read.
                            EventType fromValue = EventType.fromValue(protocol.readI32());
                            if (fromValue != null) {
                                builder.setEventType(fromValue);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                    } else if (field.typeId == (byte) 11) {
                        builder.setEventDetectorId(protocol.readString());
                    } else {
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                    // This runs after every field, whether it was set or passed to ProtocolUtil.skip.
                    protocol.readFieldEnd();
                } else {
                    break;
                }
            }
            protocol.readStructEnd();
            // Also reached when the stream held no known fields, which gives an instance with all
            // four fields null.
            return builder.build();
        }

        /**
         * Null fields are left out rather than written as defaults, so reading the output back
         * gives null for the same fields.
         */
        public void write(Protocol protocol, EnabledEventDetector enabledEventDetector) throws IOException {
            protocol.writeStructBegin("EnabledEventDetector");
            if (enabledEventDetector.eventDetectorId != null) {
                protocol.writeFieldBegin("event_detector_id", 1, (byte) 11);
                protocol.writeString(enabledEventDetector.eventDetectorId);
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.eventType != null) {
                protocol.writeFieldBegin("event_type", 2, (byte) 8);
                protocol.writeI32(enabledEventDetector.eventType.value);
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.isProd != null) {
                protocol.writeFieldBegin("is_prod", 3, (byte) 2);
                protocol.writeBool(enabledEventDetector.isProd.booleanValue());
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.config != null) {
                protocol.writeFieldBegin("config", 4, (byte) 11);
                protocol.writeString(enabledEventDetector.config);
                protocol.writeFieldEnd();
            }
            // The stop marker writes the zero type byte that ends the loop in read.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Collects field values one setter at a time. build copies them into an EnabledEventDetector
     * with final fields, and reset clears them so the builder can be reused.
     */
    public static final class EnabledEventDetectorBuilder implements StructBuilder<EnabledEventDetector> {
        private String config;
        private String eventDetectorId;
        private EventType eventType;
        private Boolean isProd;

        public EnabledEventDetector build() {
            return new EnabledEventDetector(this);
        }

        public EnabledEventDetectorBuilder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EnabledEventDetectorBuilder setIsProd(Boolean isProd) {
            this.isProd = isProd;
            return this;
        }

        public EnabledEventDetectorBuilder setConfig(String config) {
            this.config = config;
            return this;
        }

        public EnabledEventDetectorBuilder setEventDetectorId(String eventDetectorId) {
            this.eventDetectorId = eventDetectorId;
            return this;
        }
        @Override
        public void reset() {
            this.config = null;
            this.eventDetectorId = null;
            this.eventType = null;
            this.isProd = null;
        }
    }

    private EnabledEventDetector(EnabledEventDetectorBuilder enabledEventDetectorBuilder) {
        this.eventDetectorId = enabledEventDetectorBuilder.eventDetectorId;
        this.eventType = enabledEventDetectorBuilder.eventType;
        this.isProd = enabledEventDetectorBuilder.isProd;
        this.config = enabledEventDetectorBuilder.config;
    }

    /**
     * A field matches when both sides hold the same reference, including both null, or when equals
     * holds. Because eventType is an enum, both tests compare it by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EnabledEventDetector)) {
            return false;
        }
        EnabledEventDetector other = (EnabledEventDetector) obj;
        return (this.eventDetectorId == other.eventDetectorId || (this.eventDetectorId != null && this.eventDetectorId.equals(other.eventDetectorId)))
                && (this.eventType == other.eventType || (this.eventType != null && this.eventType.equals(other.eventType)))
                && (this.isProd == other.isProd || (this.isProd != null && this.isProd.equals(other.isProd)))
                && (this.config == other.config || (this.config != null && this.config.equals(other.config)));
    }

    /**
     * Folds in each field's hash in a fixed order (id, event type, production flag, config): XOR
     * into the running value, then multiply, with int overflow wrapping. A null field contributes
     * 0 but still advances the multiplication. Equal objects therefore always hash equally.
     */
    @Override
    public int hashCode() {
        int code = 16777619;
        code ^= this.eventDetectorId == null ? 0 : this.eventDetectorId.hashCode();
        code *= -2128831035;
        code ^= this.eventType == null ? 0 : this.eventType.hashCode();
        code *= -2128831035;
        code ^= this.isProd == null ? 0 : this.isProd.hashCode();
        code *= -2128831035;
        code ^= this.config == null ? 0 : this.config.hashCode();
        code *= -2128831035;
        return code;
    }

    @Override
    public String toString() {
        // Labels use the Thrift field names rather than the Java field names.
        return "EnabledEventDetector{event_detector_id=" + this.eventDetectorId + ", event_type=" + this.eventType + ", is_prod=" + this.isProd + ", config=" + this.config + "}";
    }
}
