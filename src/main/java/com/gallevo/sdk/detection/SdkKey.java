/*
 * Immutable holder of six string settings, created through Builder and read from or written to a
 * Thrift Protocol by ADAPTER. Only applicationId is required: its setter rejects null, build
 * rejects a missing value, and read fails through build when field 1 never arrives. The adapter
 * reads and writes field ids 1 to 6 in declaration order, all as strings. equals and hashCode
 * cover all six fields, while toString masks the two key fields.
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
import java.net.ProtocolException;

public final class SdkKey  {
    public static final Adapter<SdkKey, Builder> ADAPTER = new SdkKeyAdapter();

    /**
     * Never null on a built instance, because the constructor is reached only through
     * Builder.build, which checks it.
     */
    public final String applicationId;

    public final String awsAccessKey;

    public final String awsSecretKey;

    public final String awsHandle;

    public final String awsRegion;

    public final String sqsUrl;

    /**
     * Copies the builder's references, so resetting or reusing the builder afterwards does not
     * affect this instance.
     */
    private SdkKey(Builder builder) {
        this.applicationId = builder.applicationId;
        this.awsAccessKey = builder.awsAccessKey;
        this.awsSecretKey = builder.awsSecretKey;
        this.awsHandle = builder.awsHandle;
        this.awsRegion = builder.awsRegion;
        this.sqsUrl = builder.sqsUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SdkKey)) return false;
        SdkKey o = (SdkKey) other;
        // applicationId needs no null guard because it is always set. For the other fields, ==
        // first makes two nulls equal, and a null here against a non-null there gives false.
        return (this.applicationId == o.applicationId || this.applicationId.equals(o.applicationId))
                && (this.awsAccessKey == o.awsAccessKey || (this.awsAccessKey != null && this.awsAccessKey.equals(o.awsAccessKey)))
                && (this.awsSecretKey == o.awsSecretKey || (this.awsSecretKey != null && this.awsSecretKey.equals(o.awsSecretKey)))
                && (this.awsHandle == o.awsHandle || (this.awsHandle != null && this.awsHandle.equals(o.awsHandle)))
                && (this.awsRegion == o.awsRegion || (this.awsRegion != null && this.awsRegion.equals(o.awsRegion)))
                && (this.sqsUrl == o.sqsUrl || (this.sqsUrl != null && this.sqsUrl.equals(o.sqsUrl)));
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and then multiplied, wrapping in 32-bit int arithmetic,
        // and null fields contribute 0. The cast keeps the low 32 bits of 2166136261, which is
        // -2128831035. Equal fields give equal hashes, matching equals.
        int hash = (int) 16777619;
        hash ^= applicationId.hashCode();
        hash *= (int) 2166136261L;
        hash ^= (awsAccessKey == null) ? 0 : awsAccessKey.hashCode();
        hash *= (int) 2166136261L;
        hash ^= (awsSecretKey == null) ? 0 : awsSecretKey.hashCode();
        hash *= (int) 2166136261L;
        hash ^= (awsHandle == null) ? 0 : awsHandle.hashCode();
        hash *= (int) 2166136261L;
        hash ^= (awsRegion == null) ? 0 : awsRegion.hashCode();
        hash *= (int) 2166136261L;
        hash ^= (sqsUrl == null) ? 0 : sqsUrl.hashCode();
        hash *= (int) 2166136261L;

        return hash;

    }

    @Override
    public String toString() {
        // The label matches the struct name that write uses. awsAccessKey and awsSecretKey print
        // as "null" or "<redacted>", showing only whether they are present.
        final StringBuilder sb = new StringBuilder("SDKKey{");
        sb.append("applicationId=").append(this.applicationId);
        sb.append(", awsAccessKey=").append(this.awsAccessKey == null ? "null" : "<redacted>");
        sb.append(", awsSecretKey=").append(this.awsSecretKey == null ? "null" : "<redacted>");
        sb.append(", awsHandle=").append(this.awsHandle);
        sb.append(", awsRegion=").append(this.awsRegion);
        sb.append(", sqsUrl=").append(this.sqsUrl);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Mutable staging area; each setter returns this for chaining, and only applicationId is
     * validated.
     */
    public final static class Builder implements StructBuilder<SdkKey> {
        private String applicationId;
        private String awsAccessKey;
        private String awsSecretKey;
        private String awsHandle;
        private String awsRegion;
        private String sqsUrl;

        public Builder() {
        }

        public Builder setApplicationId(String applicationId) {
            // Setting null fails here with NullPointerException, while never setting the field
            // fails later in build with IllegalStateException.
            if (applicationId == null) throw new NullPointerException("Required field 'applicationId' cannot be null");
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAwsAccessKey(String awsAccessKey) {
            this.awsAccessKey = awsAccessKey;
            return this;
        }

        public Builder setAwsSecretKey(String awsSecretKey) {
            this.awsSecretKey = awsSecretKey;
            return this;
        }

        public Builder setAwsHandle(String awsHandle) {
            this.awsHandle = awsHandle;
            return this;
        }

        public Builder setAwsRegion(String awsRegion) {
            this.awsRegion = awsRegion;
            return this;
        }

        public Builder setSqsUrl(String sqsUrl) {
            this.sqsUrl = sqsUrl;
            return this;
        }

        public SdkKey build() {
            if (this.applicationId == null) {
                throw new IllegalStateException("Required field 'applicationId' is missing");
            }

            return new SdkKey(this);
        }
        /**
         * Clears all six fields so the builder can be reused; build then throws until
         * applicationId is set again.
         */
        @Override
        public void reset() {
            this.applicationId = null;
            this.awsAccessKey = null;
            this.awsSecretKey = null;
            this.awsHandle = null;
            this.awsRegion = null;
            this.sqsUrl = null;
        }
    }

    private static final class SdkKeyAdapter implements Adapter<SdkKey, Builder> {
        @Override
        public SdkKey read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
            return read(protocol, new SdkKey.Builder());
        }

        /**
         * Fields are handled as they arrive. A known id with string type is stored, while a known
         * id with another type or an unknown id is skipped, so unrecognised fields do not stop
         * parsing. A repeated id overwrites the earlier value. The passed builder is not reset, so
         * values already in it survive unless the stream replaces them.
         */
        public SdkKey read(Protocol protocol, Builder builder) throws EOFException, UnsupportedEncodingException, IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                // field type 0 marks the end of the struct
                if (schemeField.typeId == 0) {
                    break;
                }
                // field type 11 is a string
                switch (schemeField.fieldId) {
                    case 1:
                        if (schemeField.typeId == 11) {
                            builder.setApplicationId(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 2:
                        if (schemeField.typeId == 11) {
                            builder.setAwsAccessKey(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 3:
                        if (schemeField.typeId == 11) {
                            builder.setAwsSecretKey(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 4:
                        if (schemeField.typeId == 11) {
                            builder.setAwsHandle(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 5:
                        if (schemeField.typeId == 11) {
                            builder.setAwsRegion(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 6:
                        if (schemeField.typeId == 11) {
                            builder.setSqsUrl(protocol.readString());
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Throws IllegalStateException when the stream carried no string field 1.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, SdkKey struct) throws IOException {
            protocol.writeStructBegin("SDKKey");
            // The names and values arrays run in parallel, and index i is written as field id i +
            // 1, matching the ids read accepts. Null values are left out: with only applicationId
            // and awsRegion set, fields 1 and 5 are written, followed by the stop marker.
            String[] names = {"application_id", "aws_access_key", "aws_secret_key", "aws_handle", "aws_region", "sqs_url"};
            String[] values = {struct.applicationId, struct.awsAccessKey, struct.awsSecretKey, struct.awsHandle, struct.awsRegion, struct.sqsUrl};
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    protocol.writeFieldBegin(names[i], i + 1, (byte) 11);
                    protocol.writeString(values[i]);
                    protocol.writeFieldEnd();
                }
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
