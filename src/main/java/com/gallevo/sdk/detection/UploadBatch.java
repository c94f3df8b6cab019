/*
 * Gathers one upload message's nine optional fields through Builder and serialises them with the
 * Thrift adapter in ADAPTER. On the wire the fields are numbered 1 to 9; each is written only when
 * it is non-null and read only when both its id and its type match, so absent values stay null in
 * both directions. The encoded points travel as opaque bytes in field 5, and the batch does not
 * look inside them.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

import okio.ByteString;

/**
 * One SQS message of uploaded data points: the encoded points of one data type with the format
 * version, the session (driver), the platform, device and user agent, and the sample rate.
 */
public final class UploadBatch implements Struct {
    /**
     * A shared adapter; write(Protocol) delegates to it, so reading and writing stay in one place.
     */
    public static final Adapter<UploadBatch, Builder> ADAPTER = new UploadBatchAdapter();

    /**
     * The format version is carried as two i16 fields, read and written independently.
     */
    public final Short majorVersion;
    public final Short minorVersion;
    public final SdkDataType dataType;
    public final String sessionId;
    public final ByteString data;
    public final Platform platform;
    public final String deviceId;
    public final String userAgent;
    /**
     * The sample rate, as a double; no range is checked here.
     */
    public final Double rate;

    /**
     * Private: instances come only from Builder.build or from the adapter, which also goes through
     * a builder.
     */
    private UploadBatch(Builder builder) {
        this.majorVersion = builder.majorVersion;
        this.minorVersion = builder.minorVersion;
        this.dataType = builder.dataType;
        this.sessionId = builder.sessionId;
        this.data = builder.data;
        this.platform = builder.platform;
        this.deviceId = builder.deviceId;
        this.userAgent = builder.userAgent;
        this.rate = builder.rate;
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    public static final class Builder implements StructBuilder<UploadBatch> {
        private Short majorVersion;
        private Short minorVersion;
        private SdkDataType dataType;
        private String sessionId;
        private ByteString data;
        private Platform platform;
        private String deviceId;
        private String userAgent;
        private Double rate;

        public Builder majorVersion(Short majorVersion) {
            this.majorVersion = majorVersion;
            return this;
        }

        public Builder minorVersion(Short minorVersion) {
            this.minorVersion = minorVersion;
            return this;
        }

        public Builder dataType(SdkDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder data(ByteString data) {
            this.data = data;
            return this;
        }

        public Builder platform(Platform platform) {
            this.platform = platform;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder rate(Double rate) {
            this.rate = rate;
            return this;
        }

        /**
         * No field is required; build accepts a builder with any or all fields null.
         */
        @Override
        public UploadBatch build() {
            return new UploadBatch(this);
        }

        /**
         * Clears all nine fields so the builder can be refilled for another batch.
         */
        @Override
        public void reset() {
            this.majorVersion = null;
            this.minorVersion = null;
            this.dataType = null;
            this.sessionId = null;
            this.data = null;
            this.platform = null;
            this.deviceId = null;
            this.userAgent = null;
            this.rate = null;
        }
    }

    private static final class UploadBatchAdapter implements Adapter<UploadBatch, Builder> {
        @Override
        public UploadBatch read(Protocol protocol) throws IOException {
            // A fresh builder for each read, so no field leaks from an earlier batch.
            return read(protocol, new Builder());
        }

        @Override
        public UploadBatch read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // Thrift type 0 marks the end of the struct's fields.
                if (field.typeId == 0) {
                    break;
                }
                // Ids and Thrift types must both match: 6 is i16, 8 is i32, 11 is string or
                // binary, and 4 is double. A field with an unknown id or an unexpected type is
                // skipped, so data from a sender with more fields still reads.
                if (field.fieldId == 1 && field.typeId == 6) {
                    builder.majorVersion(protocol.readI16());
                } else if (field.fieldId == 2 && field.typeId == 6) {
                    builder.minorVersion(protocol.readI16());
                } else if (field.fieldId == 3 && field.typeId == 8) {
                    // The i32 code becomes an SdkDataType through its fromValue lookup.
                    builder.dataType(SdkDataType.fromValue(protocol.readI32()));
                } else if (field.fieldId == 4 && field.typeId == 11) {
                    builder.sessionId(protocol.readString());
                } else if (field.fieldId == 5 && field.typeId == 11) {
                    // Field 5 has the same wire type as the strings but is read as raw bytes
                    // rather than as text.
                    builder.data(protocol.readBinary());
                } else if (field.fieldId == 6 && field.typeId == 8) {
                    // Only the android code is known: 1 gives Platform.android, and any other code
                    // gives null, which a later write then omits.
                    builder.platform(protocol.readI32() == Platform.android.value ? Platform.android : null);
                } else if (field.fieldId == 7 && field.typeId == 11) {
                    builder.deviceId(protocol.readString());
                } else if (field.fieldId == 8 && field.typeId == 11) {
                    builder.userAgent(protocol.readString());
                } else if (field.fieldId == 9 && field.typeId == 4) {
                    builder.rate(protocol.readDouble());
                } else {
                    ProtocolUtil.skip(protocol, field.typeId);
                }
                // Each field, whether taken or skipped, is closed before the next one is read.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, UploadBatch struct) throws IOException {
            // Fields go out in id order, 1 to 9, and each null field is left out entirely rather
            // than written as a default.
            protocol.writeStructBegin("UploadBatch");
            if (struct.majorVersion != null) {
                protocol.writeFieldBegin("major_version", 1, (byte) 6);
                protocol.writeI16(struct.majorVersion);
                protocol.writeFieldEnd();
            }
            if (struct.minorVersion != null) {
                protocol.writeFieldBegin("minor_version", 2, (byte) 6);
                protocol.writeI16(struct.minorVersion);
                protocol.writeFieldEnd();
            }
            if (struct.dataType != null) {
                protocol.writeFieldBegin("data_type", 3, (byte) 8);
                // Enums go out as their int value, the same code the reader maps back.
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            if (struct.sessionId != null) {
                protocol.writeFieldBegin("session_id", 4, (byte) 11);
                protocol.writeString(struct.sessionId);
                protocol.writeFieldEnd();
            }
            if (struct.data != null) {
                protocol.writeFieldBegin("data", 5, (byte) 11);
                // writeBinary pairs with readBinary above, so the bytes are not treated as text.
                protocol.writeBinary(struct.data);
                protocol.writeFieldEnd();
            }
            if (struct.platform != null) {
                protocol.writeFieldBegin("platform", 6, (byte) 8);
                protocol.writeI32(struct.platform.value);
                protocol.writeFieldEnd();
            }
            if (struct.deviceId != null) {
                protocol.writeFieldBegin("device_id", 7, (byte) 11);
                protocol.writeString(struct.deviceId);
                protocol.writeFieldEnd();
            }
            if (struct.userAgent != null) {
                protocol.writeFieldBegin("user_agent", 8, (byte) 11);
                protocol.writeString(struct.userAgent);
                protocol.writeFieldEnd();
            }
            if (struct.rate != null) {
                protocol.writeFieldBegin("rate", 9, (byte) 4);
                protocol.writeDouble(struct.rate);
                protocol.writeFieldEnd();
            }
            // The stop field closes the struct even when every field was null.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
