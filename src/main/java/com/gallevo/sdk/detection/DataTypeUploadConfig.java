/*
 * Holds one upload rule, a data type plus three optional boolean conditions, and converts it to
 * and from a Thrifty Protocol. Values are set on DataTypeUploadConfigBuilder and then fixed,
 * either by build or by the adapter's read, which fills a builder field by field before
 * constructing the struct. write emits only non-null fields, but a fresh builder starts each flag
 * at FALSE, so a flag written as null reads back as FALSE rather than null. The shared ADAPTER has
 * no fields, so one instance can serve every call.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.util.ProtocolUtil;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.EOFException;

/**
 * Instances cannot change after construction: all four fields are final and are set once from a
 * builder.
 */
public final class DataTypeUploadConfig {

    /**
     * Shared adapter used to decode and encode this config through a Protocol.
     */
    public static final Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> ADAPTER = new DataTypeUploadConfigAdapter();
    /**
     * Null when never set on the builder. If read meets an int that SdkDataType.fromValue maps to
     * null, the builder keeps its earlier value, which is null for a fresh builder. When this
     * field is null, write leaves out field 4.
     */
    public final SdkDataType dataType;

    /**
     * Flags stay boxed so that null can mean "not set". write omits null fields, and equals and
     * hashCode treat null as its own value.
     */
    public final Boolean only_on_wifi;
    public final Boolean only_when_charging;
    public final Boolean only_on_debug_upload;

    /**
     * Package-private, so outside code goes through the builder or the adapter. It copies the
     * builder's current values, so later setter calls or a reset on that builder leave this
     * instance unchanged.
     */
    DataTypeUploadConfig(DataTypeUploadConfigBuilder builder) {
        this.dataType = builder.dataType;
        this.only_on_wifi = builder.onlyOnWifi;
        this.only_when_charging = builder.onlyWhenCharging;
        this.only_on_debug_upload = builder.onlyOnDebugUpload;
    }

    @Override
    public boolean equals(Object other){
        if(this == other) {
            return true;
        }
        if(other == null) {
            return false;
        }
        if(!(other instanceof DataTypeUploadConfig)) {
            return false;
        }
        DataTypeUploadConfig that = (DataTypeUploadConfig) other;
        // A field matches when both sides are the same reference, which covers both being null, or
        // when this side is non-null and equals the other. All four fields must match.
        return ((this.dataType == that.dataType) || (this.dataType != null && this.dataType.equals(that.dataType))) &&
        ((this.only_on_wifi == that.only_on_wifi) || (this.only_on_wifi != null && this.only_on_wifi.equals(that.only_on_wifi))) &&
        ((this.only_when_charging == that.only_when_charging) || (this.only_when_charging != null && this.only_when_charging.equals(that.only_when_charging))) &&
        ((this.only_on_debug_upload == that.only_on_debug_upload) || (this.only_on_debug_upload != null && this.only_on_debug_upload.equals(that.only_on_debug_upload)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, XORs in each field's hash (0 for null) and multiplies by a
        // fixed factor after each field. The compound *= turns the long product back into an int,
        // keeping only the low 32 bits, so overflow wraps instead of failing. Equal objects hash
        // the same because the same four fields feed both methods.
        int output = 16777619;
        output ^= (this.dataType == null) ? 0 : this.dataType.hashCode();
        output *= 2166136261L;
        output ^= (this.only_on_wifi == null) ? 0 : this.only_on_wifi.hashCode();
        output *= 2166136261L;
        output ^= (this.only_when_charging == null) ? 0 : this.only_when_charging.hashCode();
        output *= 2166136261L;
        output ^= (this.only_on_debug_upload == null) ? 0 : this.only_on_debug_upload.hashCode();
        output *= 2166136261L;
        return output;
    }

    @Override
    public String toString() {
        // Uses the wire-style field names and prints null for unset values, for example
        // only_on_wifi=false for a builder default.
        return "DataTypeUploadConfig{"
            + "dataType" + '=' + (dataType) + ", "
            + "only_on_wifi" + '=' + (only_on_wifi) + ", "
            + "only_when_charging" + '=' + (only_when_charging) + ", "
            + "only_on_debug_upload" + '=' + (only_on_debug_upload)
            + '}';
    }

    /**
     * The private constructor means instances are created only within DataTypeUploadConfig, as
     * ADAPTER is.
     */
    static final class DataTypeUploadConfigAdapter implements Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> {
        private DataTypeUploadConfigAdapter() {
        }

        @Override
        public DataTypeUploadConfig read(Protocol protocol) throws EOFException, IOException {
            // Starts from a fresh builder, so any field missing from the input ends up at the
            // builder default: null for dataType and FALSE for each flag.
            return read(protocol, new DataTypeUploadConfigBuilder());
        }

        /**
         * Reads field headers until one has type code 0, which ends the struct. Each field is
         * applied only when its type code matches the one write uses: 2 for the boolean flags, 8
         * for dataType. Any other type code, or an unknown field id, is handed to ProtocolUtil.skip.
         */
        public DataTypeUploadConfig read(Protocol protocol, DataTypeUploadConfigBuilder builder) throws EOFException, IOException {
            protocol.readStructBegin();
            while(true) {
                FieldMetadata fieldMeta = protocol.readFieldBegin();
                // Type code 0 is the stop marker that write emits through writeFieldStop. Apart
                // from an exception, this is the loop's only exit, so the struct is built only
                // after the whole field list has been consumed.
                if (fieldMeta.typeId == 0) {
                    protocol.readStructEnd();
                    return new DataTypeUploadConfig(builder);
                }
                // Fields are matched by id, not by position, so they may arrive in any order, and
                // a repeated id overwrites the earlier value.
                switch (fieldMeta.fieldId) {
                    case 1:
                        if (fieldMeta.typeId == 2) {
                            builder.setOnlyOnWifi(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    case 2:
                        if (fieldMeta.typeId == 2) {
                            builder.setOnlyWhenCharging(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    case 3:
                        if (fieldMeta.typeId == 2) {
                            builder.setOnlyOnDebugUpload(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    case 4:
                        if (fieldMeta.typeId == 8) {
                            // An int with no matching SdkDataType yields null and is dropped, so
                            // the builder keeps its earlier dataType. For example, reading into a
                            // fresh builder leaves dataType null.
                            SdkDataType value = SdkDataType.fromValue(protocol.readI32());
                            if (value != null) {
                                builder.setDataType(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, fieldMeta.typeId);
                        break;
                }
                // Closes each field before the next header is read, including fields that were
                // passed to ProtocolUtil.skip.
                protocol.readFieldEnd();
            }
        }

        /**
         * Field ids here must match the case labels in read: dataType 4, only_on_wifi 1,
         * only_when_charging 2, only_on_debug_upload 3. Null fields are not written, so a reader
         * falls back to the builder defaults.
         */
        public void write(Protocol protocol, DataTypeUploadConfig message) throws IOException {
            DataTypeUploadConfig struct = (DataTypeUploadConfig) message;
            protocol.writeStructBegin("DataTypeUploadConfig");
            // Each field sits behind a null check because the value is dereferenced or unboxed
            // into a primitive for writeI32 or writeBool, which would throw on null.
            if (struct.dataType != null) {
                protocol.writeFieldBegin("dataType", 4, (byte) 8);
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            if (struct.only_on_wifi != null) {
                protocol.writeFieldBegin("only_on_wifi", 1, (byte) 2);
                protocol.writeBool(struct.only_on_wifi);
                protocol.writeFieldEnd();
            }
            if (struct.only_when_charging != null) {
                protocol.writeFieldBegin("only_when_charging", 2, (byte) 2);
                protocol.writeBool(struct.only_when_charging);
                protocol.writeFieldEnd();
            }
            if (struct.only_on_debug_upload != null) {
                protocol.writeFieldBegin("only_on_debug_upload", 3, (byte) 2);
                protocol.writeBool(struct.only_on_debug_upload);
                protocol.writeFieldEnd();
            }
            // Emits the type-0 marker that read's loop waits for before it builds the struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Mutable. build may be called more than once, and each call copies the current values into a
     * new struct.
     */
    public static final class DataTypeUploadConfigBuilder implements StructBuilder<DataTypeUploadConfig> {
        private SdkDataType dataType;

        /**
         * Flags default to FALSE, not null, so a built config reports false for any flag never
         * set. Passing null to a setter is the only way to get a null flag.
         */
        private Boolean onlyOnWifi = Boolean.FALSE;
        private Boolean onlyWhenCharging = Boolean.FALSE;
        private Boolean onlyOnDebugUpload = Boolean.FALSE;

        public DataTypeUploadConfigBuilder() {
        }

        public DataTypeUploadConfigBuilder setDataType(SdkDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public DataTypeUploadConfigBuilder setOnlyOnDebugUpload(Boolean onlyOnDebugUpload) {
            this.onlyOnDebugUpload = onlyOnDebugUpload;
            return this;
        }

        public DataTypeUploadConfigBuilder setOnlyOnWifi(Boolean onlyOnWifi) {
            this.onlyOnWifi = onlyOnWifi;
            return this;
        }

        public DataTypeUploadConfigBuilder setOnlyWhenCharging(Boolean onlyWhenCharging) {
            this.onlyWhenCharging = onlyWhenCharging;
            return this;
        }
        @Override
        public DataTypeUploadConfig build() {
            return new DataTypeUploadConfig(this);
        }

        @Override
        public void reset() {
            this.dataType = null;
            this.onlyOnWifi = Boolean.FALSE;
            this.onlyWhenCharging = Boolean.FALSE;
            this.onlyOnDebugUpload = Boolean.FALSE;
        }
    }
}
