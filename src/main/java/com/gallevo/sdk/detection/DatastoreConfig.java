package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates custom cleanup rules for custom data types
 * and defined max retention period (defaults to 3 days for non-trip datatypes).
 */
public final class DatastoreConfig {
    /**
     * The adapter has no fields, so this one shared instance serves all decoding and encoding.
     */
    public static final Adapter<DatastoreConfig, Builder> ADAPTER = new DatastoreConfigAdapter();

    // Custom data types cleanup configuration for Android
    public final List<DataTypeCleanupConfig> androidCleanupRules;

    // Custom data types cleanup configuration for iOS
    public final List<DataTypeCleanupConfig> iosCleanupRules;

    // Defined max retention period (defaults to 3 days for non-trip datatypes)
    public final Short maxDefaultNonTripRetentionDays;

    // Defined max retention period (defaults to 30 hours for trip data)
    public final Short maxDefaultTripDataRetentionHours;

    /**
     * Lists are wrapped, not copied. The unmodifiable wrapper is a view over the builder's list,
     * so a list passed to a setter must not be changed after build(). A null list stays null
     * rather than becoming empty, and write then leaves that field out.
     */
    private DatastoreConfig(Builder builder) {
        this.androidCleanupRules = builder.androidCleanupRules == null ? null : Collections.unmodifiableList(builder.androidCleanupRules);
        this.iosCleanupRules = builder.iosCleanupRules == null ? null : Collections.unmodifiableList(builder.iosCleanupRules);
        this.maxDefaultNonTripRetentionDays = builder.maxDefaultNonTripRetentionDays;
        this.maxDefaultTripDataRetentionHours = builder.maxDefaultTripDataRetentionHours;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DatastoreConfig)) return false;
        DatastoreConfig that = (DatastoreConfig) other;
        // Lists compare element by element, in order. The == test on the boxed Shorts only catches
        // the same instance or both null; equals() then compares the values.
        return (this.androidCleanupRules == that.androidCleanupRules || (this.androidCleanupRules != null && this.androidCleanupRules.equals(that.androidCleanupRules)))
                && (this.iosCleanupRules == that.iosCleanupRules || (this.iosCleanupRules != null && this.iosCleanupRules.equals(that.iosCleanupRules)))
                && (this.maxDefaultNonTripRetentionDays == that.maxDefaultNonTripRetentionDays || (this.maxDefaultNonTripRetentionDays != null && this.maxDefaultNonTripRetentionDays.equals(that.maxDefaultNonTripRetentionDays)))
                && (this.maxDefaultTripDataRetentionHours == that.maxDefaultTripDataRetentionHours || (this.maxDefaultTripDataRetentionHours != null && this.maxDefaultTripDataRetentionHours.equals(that.maxDefaultTripDataRetentionHours)));
    }

    @Override
    public int hashCode() {
        // Fields are mixed in declaration order, each by XOR and then a multiply that wraps on int
        // overflow, so swapping two lines changes every hash. A null field adds 0, which agrees
        // with equals treating two nulls as equal.
        int hashCode = 16777619;
        hashCode ^= (this.androidCleanupRules == null) ? 0 : this.androidCleanupRules.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.iosCleanupRules == null) ? 0 : this.iosCleanupRules.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.maxDefaultNonTripRetentionDays == null) ? 0 : this.maxDefaultNonTripRetentionDays.hashCode();
        hashCode *= -2128831035;
        hashCode ^= (this.maxDefaultTripDataRetentionHours == null) ? 0 : this.maxDefaultTripDataRetentionHours.hashCode();
        hashCode *= -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DatastoreConfig{");
        builder.append("custom_data_types_cleanup_config_android=").append(this.androidCleanupRules);
        builder.append(", custom_data_types_cleanup_config_ios=").append(this.iosCleanupRules);
        builder.append(", max_default_non_trip_retention_days=").append(this.maxDefaultNonTripRetentionDays);
        builder.append(", max_default_trip_data_retention_hours=").append(this.maxDefaultTripDataRetentionHours);
        return builder.append("}").toString();
    }

    public static final class Builder implements StructBuilder<DatastoreConfig> {
        private List<DataTypeCleanupConfig> androidCleanupRules;
        private List<DataTypeCleanupConfig> iosCleanupRules;
        /**
         * These defaults of 3 days and 30 hours apply unless a setter overrides them. Because
         * read starts from a fresh Builder, input that lacks field 3 or 4 still yields 3 or 30,
         * not null. Passing null to a setter clears the default.
         */
        private Short maxDefaultNonTripRetentionDays = (short) 3;
        private Short maxDefaultTripDataRetentionHours = (short) 30;

        public Builder setMaxDefaultNonTripRetentionDays(final Short value) {
            this.maxDefaultNonTripRetentionDays = value;
            return this;
        }

        public Builder setMaxDefaultTripDataRetentionHours(final Short value) {
            this.maxDefaultTripDataRetentionHours = value;
            return this;
        }

        public Builder setAndroidCleanupRules(final List<DataTypeCleanupConfig> value) {
            this.androidCleanupRules = value;
            return this;
        }

        public Builder setIosCleanupRules(final List<DataTypeCleanupConfig> value) {
            this.iosCleanupRules = value;
            return this;
        }

        public DatastoreConfig build() {
            return new DatastoreConfig(this);
        }
        @Override
        public void reset() {
            this.androidCleanupRules = null;
            this.iosCleanupRules = null;
            this.maxDefaultNonTripRetentionDays = (short) 3;
            this.maxDefaultTripDataRetentionHours = (short) 30;
        }
    }

    static final class DatastoreConfigAdapter implements Adapter<DatastoreConfig, Builder> {
        private DatastoreConfigAdapter() {
        }

        @Override
        public DatastoreConfig read(Protocol protocol) throws EOFException, IOException {
            return read(protocol, new DatastoreConfig.Builder());
        }

        /**
         * Reads fields until one reports type 0. Each known id is accepted only with the same type
         * byte that write puts out for it. Any other type, and any unknown id, goes to the same
         * handler as the default case and leaves the builder untouched.
         */
        public DatastoreConfig read(Protocol protocol, DatastoreConfig.Builder builder) throws EOFException, IOException {
            protocol.readStructBegin();
            while (true) {
                final FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == 0) {
                    break;
                }
                short fieldId = schemeField.fieldId;
                switch (fieldId) {
                    case 1: {
                        if (schemeField.typeId == 15) {
                            final ListMetadata metadata = protocol.readListBegin();
                            // The loop reads exactly the count used as capacity. A negative count
                            // makes the ArrayList constructor throw IllegalArgumentException
                            // before any element is read. If the same id appears twice, the later
                            // list replaces the earlier one.
                            final List<DataTypeCleanupConfig> _list = new ArrayList<DataTypeCleanupConfig>(metadata.size);
                            for (int _i = 0; _i < metadata.size; ++_i) {
                                final DataTypeCleanupConfig _listItem = DataTypeCleanupConfig.ADAPTER.read(protocol);
                                _list.add(_listItem);
                            }
                            protocol.readListEnd();
                            builder.setAndroidCleanupRules(_list);
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 2: {
                        if (schemeField.typeId == 15) {
                            final ListMetadata metadata = protocol.readListBegin();
                            final List<DataTypeCleanupConfig> _list = new ArrayList<DataTypeCleanupConfig>(metadata.size);
                            for (int _i = 0; _i < metadata.size; ++_i) {
                                final DataTypeCleanupConfig _listItem = DataTypeCleanupConfig.ADAPTER.read(protocol);
                                _list.add(_listItem);
                            }
                            protocol.readListEnd();
                            builder.setIosCleanupRules(_list);
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 3: {
                        if (schemeField.typeId == 6) {
                            builder.setMaxDefaultNonTripRetentionDays(protocol.readI16());
                            break;
                        }
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                    }
                    case 4: {
                        if (schemeField.typeId == 6) {
                            builder.setMaxDefaultTripDataRetentionHours(protocol.readI16());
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
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        public void write(Protocol protocol, DatastoreConfig object) throws IOException {
            DatastoreConfig struct = (DatastoreConfig) object;
            protocol.writeStructBegin("DatastoreConfig");
            // Fields go out in ascending id order, with the ids and type bytes that read's cases
            // expect. A null field is skipped entirely, while an empty list is still written with
            // a size of 0.
            if (struct.androidCleanupRules != null) {
                protocol.writeFieldBegin("custom_data_types_cleanup_config_android", 1, (byte) 15);
                protocol.writeListBegin((byte) 12, struct.androidCleanupRules.size());
                for (final DataTypeCleanupConfig _iter5 : struct.androidCleanupRules) {
                    DataTypeCleanupConfig.ADAPTER.write(protocol, _iter5);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.iosCleanupRules != null) {
                protocol.writeFieldBegin("custom_data_types_cleanup_config_ios", 2, (byte) 15);
                protocol.writeListBegin((byte) 12, struct.iosCleanupRules.size());
                for (final DataTypeCleanupConfig _iter6 : struct.iosCleanupRules) {
                    DataTypeCleanupConfig.ADAPTER.write(protocol, _iter6);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.maxDefaultNonTripRetentionDays != null) {
                protocol.writeFieldBegin("max_default_non_trip_retention_days", 3, (byte) 6);
                protocol.writeI16(struct.maxDefaultNonTripRetentionDays);
                protocol.writeFieldEnd();
            }
            if (struct.maxDefaultTripDataRetentionHours != null) {
                protocol.writeFieldBegin("max_default_trip_data_retention_hours", 4, (byte) 6);
                protocol.writeI16(struct.maxDefaultTripDataRetentionHours);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
