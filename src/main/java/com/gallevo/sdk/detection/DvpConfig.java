package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.net.ProtocolException;

public final class DvpConfig {
    public static final d.i.a.a<DvpConfig, DvpConfigBuilder> ADAPTER = new DvpConfigAdapter();
    public final Boolean enableFeatureGeneration;
    public final Boolean isProd;

    static final class DvpConfigAdapter implements d.i.a.a {
        private DvpConfigAdapter() {
        }

        @Override
        public Object a(d.i.a.c.f_2 reader) throws EOFException, ProtocolException {
            return this.readFrom(reader, new DvpConfigBuilder());
        }

        public DvpConfig readFrom(d.i.a.c.f_2 reader, DvpConfigBuilder builder) throws EOFException,
                ProtocolException {
            // Reads fields until one with type code 0, which ends the struct.
            reader.C0();
            while (true) {
                d.i.a.c.b_2 field = reader.h();

                if (field.b != 0) {
                    switch (field.c) {
                        case 1:
                            // Each field is taken only with type code 2, the same code the writer
                            // uses. Any other type, or an unknown field id, is skipped.
                            if (field.b == 2) {
                                builder.setEnableFeatureGeneration(Boolean.valueOf(reader.f()));
                                break;
                            } else {
                                d.i.a.e.a.a(reader, field.b);
                                break;
                            }
                        case 2:
                            if (field.b == 2) {
                                builder.setIsProd(Boolean.valueOf(reader.f()));
                                break;
                            } else {
                                d.i.a.e.a.a(reader, field.b);
                                break;
                            }
                        default:
                            d.i.a.e.a.a(reader, field.b);
                            break;
                    }
                    reader.j();
                } else {
                    reader.I0();
                    return new DvpConfig(builder);
                }
            }
        }

        public void c(d.i.a.c.f_2 writer, Object value) {
            DvpConfig model = (DvpConfig) value;
            writer.c1("DvpConfig");
            // Null fields are not written at all. On reading they fall back to the builder
            // default, false, so a null field reads back as false.
            if (model.enableFeatureGeneration != null) {
                writer.S0("enable_feature_generation", 1, (byte) 2);
                writer.Q0(model.enableFeatureGeneration);
                writer.T0();
            }
            if (model.isProd != null) {
                writer.S0("is_prod", 2, (byte) 2);
                writer.Q0(model.isProd);
                writer.T0();
            }
            writer.U0();
            writer.d1();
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
        // Fields are equal when both are null or equal as Boolean values.
        return (this.enableFeatureGeneration == that.enableFeatureGeneration
                || (this.enableFeatureGeneration != null && this.enableFeatureGeneration
                        .equals(that.enableFeatureGeneration)))
            && (this.isProd == that.isProd
                || (this.isProd != null && this.isProd.equals(that.isProd)));
    }

    public int hashCode() {
        // A null field contributes 0, consistent with equals treating two nulls as equal.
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
    public static final class DvpConfigBuilder {
        /**
         * Fields absent from the input keep these false defaults.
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
    }
}
