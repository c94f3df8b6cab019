/*
 * Wraps one optional string as an immutable value, with a Builder to assemble it and a Thrift
 * adapter to read and write it. Reading takes field 1 only when it arrives as a string, skips
 * every other field, and stops at the stop header. Writing emits field 1 only when it is non-null.
 * The Builder has no default, so a stream without field 1 reads back as null, and a null value
 * survives a write followed by a read.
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
 * Contains which debug data type should be uploaded
 */
public final class DebugDataTypeUploadConfig {
    public final String debugDataType;
    public static final Adapter<DebugDataTypeUploadConfig, Builder> ADAPTER = new DebugDataTypeUploadConfigAdapter();

    /**
     * Package-private, so code in this package can build an instance from a Builder without
     * calling build.
     */
    DebugDataTypeUploadConfig(Builder builder) {
        this.debugDataType = builder.debugDataType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof DebugDataTypeUploadConfig)) {
            return false;
        }
        DebugDataTypeUploadConfig debugDataTypeUploadConfig = (DebugDataTypeUploadConfig) o;
        // True when both references are the same, which includes both being null, or when the
        // strings are equal.
        return this.debugDataType == debugDataTypeUploadConfig.debugDataType || (this.debugDataType != null && this.debugDataType.equals(debugDataTypeUploadConfig.debugDataType));
    }

    @Override
    public int hashCode() {
        // A null string hashes as 0 before the XOR and multiply, so every instance with a null
        // value shares one fixed hash.
        return ((this.debugDataType == null ? 0 : this.debugDataType.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public String toString() {
        return "DebugDataTypeUploadConfig{debug_data_type=" + this.debugDataType + "}";
    }

    /**
     * Handles a single field, id 1 with type byte 11. read and write must keep that id and type
     * byte matched.
     */
    static final class DebugDataTypeUploadConfigAdapter implements Adapter<DebugDataTypeUploadConfig, Builder> {
        private DebugDataTypeUploadConfigAdapter() {
        }

        @Override
        public DebugDataTypeUploadConfig read(Protocol messageDecoder) throws EOFException, UnsupportedEncodingException, IOException {
            // A fresh Builder starts with debugDataType set to null.
            return read(messageDecoder, new Builder());
        }

        public DebugDataTypeUploadConfig read(Protocol messageDecoder, Builder builder) throws EOFException, UnsupportedEncodingException, IOException {
            messageDecoder.readStructBegin();
            while (true) {
                FieldMetadata fieldMetadata = messageDecoder.readFieldBegin();
                // Any header other than type 0 is a field to handle; type 0 ends the struct.
                if (fieldMetadata.typeId != (byte) 0) {
                    switch (fieldMetadata.fieldId) {
                        case (short) 1:
                            // Type 11 is a string; field 1 with any other type is skipped, so the
                            // value stays as it was.
                            if (fieldMetadata.typeId == (byte) 11) {
                                builder.setDebugDataType(messageDecoder.readString());
                                break;
                            }
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                        default:
                            // Unknown ids are consumed by skip so the decoder stays on the next
                            // field header.
                            ProtocolUtil.skip(messageDecoder, fieldMetadata.typeId);
                            break;
                    }
                    messageDecoder.readFieldEnd();
                } else {
                    messageDecoder.readStructEnd();
                    return new DebugDataTypeUploadConfig(builder);
                }
            }
        }

        public void write(Protocol messageEncoder, DebugDataTypeUploadConfig o) throws IOException {
            DebugDataTypeUploadConfig debugDataTypeUploadConfig = (DebugDataTypeUploadConfig) o;
            messageEncoder.writeStructBegin("DebugDataTypeUploadConfig");
            // Null is not written, and a read with no field 1 gives null again.
            if (debugDataTypeUploadConfig.debugDataType != null) {
                messageEncoder.writeFieldBegin("debug_data_type", (short) 1, (byte) 11);
                messageEncoder.writeString(debugDataTypeUploadConfig.debugDataType);
                messageEncoder.writeFieldEnd();
            }
            messageEncoder.writeFieldStop();
            messageEncoder.writeStructEnd();
        }
    }

    /**
     * Holds a single mutable string, which build copies into each new instance.
     */
    public static final class Builder implements StructBuilder<DebugDataTypeUploadConfig> {
        private String debugDataType;

        public Builder setDebugDataType(String debugDataType) {
            this.debugDataType = debugDataType;
            return this;
        }
        @Override
        public DebugDataTypeUploadConfig build() {
            return new DebugDataTypeUploadConfig(this);
        }

        @Override
        public void reset() {
            // Back to null, the same state as a newly created Builder.
            this.debugDataType = null;
        }
    }
}
