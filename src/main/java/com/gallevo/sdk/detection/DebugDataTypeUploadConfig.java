package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

/**
 * Contains which debug data type should be uploaded
 */
public final class DebugDataTypeUploadConfig {
    /**
     * May be null. A null value is not encoded, and because the Builder has no default it decodes
     * back as null.
     */
    public final String debugDataType;
    public static final d.i.a.a<DebugDataTypeUploadConfig, Builder> ADAPTER = new DebugDataTypeUploadConfigAdapter();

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
        // Null-safe comparison: two null values count as equal.
        return this.debugDataType == debugDataTypeUploadConfig.debugDataType || (this.debugDataType != null && this.debugDataType.equals(debugDataTypeUploadConfig.debugDataType));
    }

    @Override
    public int hashCode() {
        // A null value hashes as if its hashCode were 0, so equal objects always hash equally.
        return ((this.debugDataType == null ? 0 : this.debugDataType.hashCode()) ^ 16777619) * -2128831035;
    }

    @Override
    public String toString() {
        return "DebugDataTypeUploadConfig{debug_data_type=" + this.debugDataType + "}";
    }

    /**
     * Handles a single field, id 1 with type byte 11. readMessage and c must keep that id and type
     * byte matched.
     */
    static final class DebugDataTypeUploadConfigAdapter implements d.i.a.a {
        private DebugDataTypeUploadConfigAdapter() {
        }

        @Override
        public Object a(d.i.a.c.f_2 messageDecoder) throws EOFException, UnsupportedEncodingException, ProtocolException {
            return readMessage(messageDecoder, new Builder());
        }

        public DebugDataTypeUploadConfig readMessage(d.i.a.c.f_2 messageDecoder, Builder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
            messageDecoder.C0();
            while (true) {
                d.i.a.c.b_2 fieldMetadata = messageDecoder.h();
                if (fieldMetadata.b != (byte) 0) {
                    switch (fieldMetadata.c) {
                        case (short) 1:
                            if (fieldMetadata.b == (byte) 11) {
                                // Only type byte 11 on id 1 sets the value. A repeated id 1
                                // overwrites the earlier value.
                                builder.setDebugDataType(messageDecoder.A0());
                                break;
                            }
                            // Any other type byte on id 1 takes the same call as an unknown id and
                            // leaves the value unset.
                            d.i.a.e.a.a(messageDecoder, fieldMetadata.b);
                            break;
                        default:
                            d.i.a.e.a.a(messageDecoder, fieldMetadata.b);
                            break;
                    }
                    messageDecoder.j();
                } else {
                    messageDecoder.I0();
                    return new DebugDataTypeUploadConfig(builder);
                }
            }
        }

        public void c(d.i.a.c.f_2 messageEncoder, Object o) {
            DebugDataTypeUploadConfig debugDataTypeUploadConfig = (DebugDataTypeUploadConfig) o;
            messageEncoder.c1("DebugDataTypeUploadConfig");
            if (debugDataTypeUploadConfig.debugDataType != null) {
                messageEncoder.S0("debug_data_type", (short) 1, (byte) 11);
                messageEncoder.b1(debugDataTypeUploadConfig.debugDataType);
                messageEncoder.T0();
            }
            messageEncoder.U0();
            messageEncoder.d1();
        }
    }

    public static final class Builder {
        private String debugDataType;

        public Builder setDebugDataType(String debugDataType) {
            this.debugDataType = debugDataType;
            return this;
        }
    }
}
