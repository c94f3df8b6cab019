/*
 * Holds a two-flag configuration that is encoded as a Thrift struct, read and written through the
 * Thrifty Protocol API. The adapter reads fields into a DvpConfigBuilder until the stop field,
 * then builds an immutable DvpConfig from it, and it writes only the flags that are non-null. A
 * missing or wrongly typed field therefore comes back as the builder's default of false; for
 * example, writing isProd as null omits field 2, and reading that payload yields isProd == false
 * rather than null.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

public final class DvpConfig {
    /**
     * Shared stateless adapter; it is the only way to obtain a reader or writer for this struct,
     * since the adapter constructor is private.
     */
    public static final Adapter<DvpConfig, DvpConfigBuilder> ADAPTER = new DvpConfigAdapter();
    public final Boolean enableFeatureGeneration;
    public final Boolean isProd;

    static final class DvpConfigAdapter implements Adapter<DvpConfig, DvpConfigBuilder> {
        private DvpConfigAdapter() {
        }

        @Override
        public DvpConfig read(Protocol reader) throws EOFException, IOException {
            return this.read(reader, new DvpConfigBuilder());
        }

        /**
         * Fills the supplied builder without resetting it, so fields absent from the stream keep
         * whatever that builder already held; the one-argument overload avoids this by passing a
         * fresh builder.
         */
        public DvpConfig read(Protocol reader, DvpConfigBuilder builder) throws EOFException,
                IOException {
            reader.readStructBegin();
            while (true) {
                FieldMetadata field = reader.readFieldBegin();

                // Thrift type id 0 is the stop marker that ends the struct's field list.
                if (field.typeId != 0) {
                    switch (field.fieldId) {
                        case 1:
                            // Type id 2 is the Thrift boolean type; a field 1 carrying any other
                            // type is skipped and the builder value stays as it was.
                            if (field.typeId == 2) {
                                builder.setEnableFeatureGeneration(Boolean.valueOf(reader.readBool()));
                                break;
                            } else {
                                ProtocolUtil.skip(reader, field.typeId);
                                break;
                            }
                        case 2:
                            if (field.typeId == 2) {
                                builder.setIsProd(Boolean.valueOf(reader.readBool()));
                                break;
                            } else {
                                ProtocolUtil.skip(reader, field.typeId);
                                break;
                            }
                        // Unknown field ids are skipped by type, so a payload carrying extra
                        // fields still reads.
                        default:
                            ProtocolUtil.skip(reader, field.typeId);
                            break;
                    }
                    reader.readFieldEnd();
                } else {
                    reader.readStructEnd();
                    return new DvpConfig(builder);
                }
            }
        }

        public void write(Protocol writer, DvpConfig value) throws IOException {
            DvpConfig model = (DvpConfig) value;
            writer.writeStructBegin("DvpConfig");
            // Null flags are omitted instead of written, which is why they read back as the
            // builder default.
            if (model.enableFeatureGeneration != null) {
                writer.writeFieldBegin("enable_feature_generation", 1, (byte) 2);
                writer.writeBool(model.enableFeatureGeneration);
                writer.writeFieldEnd();
            }
            if (model.isProd != null) {
                writer.writeFieldBegin("is_prod", 2, (byte) 2);
                writer.writeBool(model.isProd);
                writer.writeFieldEnd();
            }
            // The stop field is required so the reader's loop ends at the typeId 0 branch.
            writer.writeFieldStop();
            writer.writeStructEnd();
        }
    }

    DvpConfig(DvpConfigBuilder builder) {
        this.enableFeatureGeneration = builder.enableFeatureGeneration;
        this.isProd = builder.isProd;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DvpConfig)) {
            return false;
        }
        DvpConfig that = (DvpConfig) obj;
        // Each flag compares null-safely: two nulls are equal, and null never equals false.
        return (this.enableFeatureGeneration == that.enableFeatureGeneration
                || (this.enableFeatureGeneration != null && this.enableFeatureGeneration
                        .equals(that.enableFeatureGeneration)))
            && (this.isProd == that.isProd
                || (this.isProd != null && this.isProd.equals(that.isProd)));
    }

    public int hashCode() {
        // Each field is xored in and then multiplied; a null field contributes 0, so two instances
        // with both flags null always share one hash.
        int hashCode = ((this.enableFeatureGeneration == null ? 0 : this.enableFeatureGeneration
                    .hashCode()) ^ 16777619)
            * -2128831035;
        return (hashCode ^ (this.isProd == null ? 0 : this.isProd.hashCode())) * -2128831035;
    }

    public String toString() {
        return "DvpConfig{enable_feature_generation=" + this.enableFeatureGeneration + ", is_prod="
            + this.isProd + "}";
    }

    /** Builder for {@link DvpConfig}. */
    public static final class DvpConfigBuilder implements StructBuilder<DvpConfig> {
        /**
         * Defaults used whenever a stream lacks the field; reset restores exactly these values.
         */
        private Boolean enableFeatureGeneration = Boolean.valueOf(false);
        private Boolean isProd = Boolean.valueOf(false);

        public DvpConfigBuilder setEnableFeatureGeneration(Boolean enableFeatureGeneration) {
            this.enableFeatureGeneration = enableFeatureGeneration;
            return this;
        }

        public DvpConfigBuilder setIsProd(Boolean isProd) {
            this.isProd = isProd;
            return this;
        }
        @Override
        public DvpConfig build() {
            return new DvpConfig(this);
        }

        @Override
        public void reset() {
            this.enableFeatureGeneration = Boolean.valueOf(false);
            this.isProd = Boolean.valueOf(false);
        }
    }
}
