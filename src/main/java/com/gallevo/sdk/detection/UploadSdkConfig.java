/*
 * Holds upload settings as an immutable Thrift-style struct and converts it to and from a Thrifty
 * Protocol. UploadSdkConfigBuilder collects values, with defaults for the flags and the frequency.
 * Both its build and the adapter's read pass the builder to the private constructor, which wraps
 * the collections read-only. The adapter reads fields in any order by id and skips unknown ids or
 * mismatched type codes. It writes only non-null fields, in ascending id order, so a field that
 * was null before writing comes back as the builder default rather than null.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UploadSdkConfig {

    /**
     * Shared adapter whose constructor is private, so this field is how callers reach read and
     * write.
     */
    public static final Adapter<UploadSdkConfig, UploadSdkConfigBuilder> ADAPTER = new UploadSdkConfigAdapter();

    /**
     * Each field is public, final and may be null; write omits null fields entirely.
     */
    public final List<SdkDataType> enabledTypes;
    public final Boolean uploadAtEndOfTrip;
    /**
     * Minutes; the builder defaults it to 60, and no range check is applied on set or read.
     */
    public final Integer uploadFrequencyMinutes;
    public final Boolean summaryOnly;
    public final Boolean fullUploadOnAccident;
    public final Boolean uploadOnlyOnWifi;
    /**
     * Keyed by SdkDataType; read fills a HashMap, so a repeated key in the stream keeps only its
     * last value.
     */
    public final Map<SdkDataType, DataTypeUploadConfig> enabledTypesConfig;
    /**
     * Same value type as the map values in enabledTypesConfig, but kept as an ordered list.
     */
    public final List<DataTypeUploadConfig> enabledTypesUploadConfig;
    public final Boolean uploadRawDataOnFeedback;
    public final List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;
    /**
     * Decoded by EventDataUploadConfig's own adapter rather than inline, unlike the other
     * struct-valued fields.
     */
    public final EventDataUploadConfig eventDataUploadConfig;

    /**
     * Reached only through the builder. Boxed values are taken as references, so a null set on the
     * builder stays null here.
     */
    private UploadSdkConfig(UploadSdkConfigBuilder builder) {
        // Collections.unmodifiable* returns views, not copies, so changes to the builder's
        // original list or map after construction still show through these fields.
        this.enabledTypes = builder.enabledTypes == null ? null : Collections.unmodifiableList(builder.enabledTypes);
        this.uploadAtEndOfTrip = builder.uploadAtEndOfTrip;
        this.uploadFrequencyMinutes = builder.uploadFrequencyMinutes;
        this.summaryOnly = builder.summaryOnly;
        this.fullUploadOnAccident = builder.fullUploadOnAccident;
        this.uploadOnlyOnWifi = builder.uploadOnlyOnWifi;
        this.enabledTypesConfig = builder.enabledTypesConfig == null ? null : Collections.unmodifiableMap(builder.enabledTypesConfig);
        this.enabledTypesUploadConfig = builder.enabledTypesUploadConfig == null ? null : Collections.unmodifiableList(builder.enabledTypesUploadConfig);
        this.uploadRawDataOnFeedback = builder.uploadRawDataOnFeedback;
        this.enabledDebugDataTypesUploadConfig = builder.enabledDebugDataTypesUploadConfig == null ? null : Collections.unmodifiableList(builder.enabledDebugDataTypesUploadConfig);
        this.eventDataUploadConfig = builder.eventDataUploadConfig;
    }

    /**
     * Compares all eleven fields with a null-safe test: identical references, including both null,
     * match first, otherwise equals decides. Collections compare by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof UploadSdkConfig)) {
            return false;
        }
        UploadSdkConfig that = (UploadSdkConfig) o;
        // List equality is order-sensitive, so the same types in a different order make two
        // configs unequal.
        return (this.enabledTypes == that.enabledTypes || (this.enabledTypes != null && this.enabledTypes.equals(that.enabledTypes))) &&
                (this.uploadAtEndOfTrip == that.uploadAtEndOfTrip || (this.uploadAtEndOfTrip != null && this.uploadAtEndOfTrip.equals(that.uploadAtEndOfTrip))) &&
                (this.uploadFrequencyMinutes == that.uploadFrequencyMinutes || (this.uploadFrequencyMinutes != null && this.uploadFrequencyMinutes.equals(that.uploadFrequencyMinutes))) &&
                (this.summaryOnly == that.summaryOnly || (this.summaryOnly != null && this.summaryOnly.equals(that.summaryOnly))) &&
                (this.fullUploadOnAccident == that.fullUploadOnAccident || (this.fullUploadOnAccident != null && this.fullUploadOnAccident.equals(that.fullUploadOnAccident))) &&
                (this.uploadOnlyOnWifi == that.uploadOnlyOnWifi || (this.uploadOnlyOnWifi != null && this.uploadOnlyOnWifi.equals(that.uploadOnlyOnWifi))) &&
                (this.enabledTypesConfig == that.enabledTypesConfig || (this.enabledTypesConfig != null && this.enabledTypesConfig.equals(that.enabledTypesConfig))) &&
                (this.enabledTypesUploadConfig == that.enabledTypesUploadConfig || (this.enabledTypesUploadConfig != null && this.enabledTypesUploadConfig.equals(that.enabledTypesUploadConfig))) &&
                (this.uploadRawDataOnFeedback == that.uploadRawDataOnFeedback || (this.uploadRawDataOnFeedback != null && this.uploadRawDataOnFeedback.equals(that.uploadRawDataOnFeedback))) &&
                (this.enabledDebugDataTypesUploadConfig == that.enabledDebugDataTypesUploadConfig || (this.enabledDebugDataTypesUploadConfig != null && this.enabledDebugDataTypesUploadConfig.equals(that.enabledDebugDataTypesUploadConfig))) &&
                (this.eventDataUploadConfig == that.eventDataUploadConfig || (this.eventDataUploadConfig != null && this.eventDataUploadConfig.equals(that.eventDataUploadConfig)));
    }

    /**
     * Folds each field in the same order as equals: XOR in its hash, with null as 0, then multiply
     * by a fixed odd constant, letting int overflow wrap. Values equal under equals therefore hash
     * the same, which hash-based collections rely on.
     */
    @Override
    public int hashCode() {
        int hash = 16777619;
        // Each step multiplies the running value, so swapping two fields changes the result; keep
        // the order fixed.
        hash ^= (this.enabledTypes == null ? 0 : this.enabledTypes.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.uploadAtEndOfTrip == null ? 0 : this.uploadAtEndOfTrip.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.uploadFrequencyMinutes == null ? 0 : this.uploadFrequencyMinutes.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.summaryOnly == null ? 0 : this.summaryOnly.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.fullUploadOnAccident == null ? 0 : this.fullUploadOnAccident.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.uploadOnlyOnWifi == null ? 0 : this.uploadOnlyOnWifi.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.enabledTypesConfig == null ? 0 : this.enabledTypesConfig.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.enabledTypesUploadConfig == null ? 0 : this.enabledTypesUploadConfig.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.uploadRawDataOnFeedback == null ? 0 : this.uploadRawDataOnFeedback.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.enabledDebugDataTypesUploadConfig == null ? 0 : this.enabledDebugDataTypesUploadConfig.hashCode());
        hash *= 0x811c9dc5;
        hash ^= (this.eventDataUploadConfig == null ? 0 : this.eventDataUploadConfig.hashCode());
        hash *= 0x811c9dc5;
        // The multiply also runs after the last field, so every field goes through the same
        // XOR-then-multiply step.
        return hash;
    }

    /**
     * The labels match the names the adapter's writer passes to writeFieldBegin, so log output lines up with
     * the serialized field names.
     */
    @Override
    public String toString() {
        // Null fields print as the text null, since StringBuilder.append(Object) handles null that
        // way.
        StringBuilder builder = new StringBuilder();
        builder.append("UploadSdkConfig{");
        builder.append("enabled_types=");
        builder.append(this.enabledTypes);
        builder.append(", upload_at_end_of_trip=");
        builder.append(this.uploadAtEndOfTrip);
        builder.append(", upload_frequency_minutes=");
        builder.append(this.uploadFrequencyMinutes);
        builder.append(", summary_only=");
        builder.append(this.summaryOnly);
        builder.append(", full_upload_on_accident=");
        builder.append(this.fullUploadOnAccident);
        builder.append(", upload_only_on_wifi=");
        builder.append(this.uploadOnlyOnWifi);
        builder.append(", enabled_types_config=");
        builder.append(this.enabledTypesConfig);
        builder.append(", enabled_types_upload_config=");
        builder.append(this.enabledTypesUploadConfig);
        builder.append(", upload_raw_data_on_feedback=");
        builder.append(this.uploadRawDataOnFeedback);
        builder.append(", enabled_debug_data_types_upload_config=");
        builder.append(this.enabledDebugDataTypesUploadConfig);
        builder.append(", event_data_upload_config=");
        builder.append(this.eventDataUploadConfig);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Reads and writes this struct field by field. The case numbers and type codes checked in read
     * must stay the same as the second and third arguments write passes to writeFieldBegin for the
     * same field. Otherwise values written here are not applied when read back.
     */
    static final class UploadSdkConfigAdapter implements Adapter<UploadSdkConfig, UploadSdkConfigBuilder> {

        /**
         * Private, so ADAPTER stays the single instance this class creates.
         */
        private UploadSdkConfigAdapter() {
        }

        /**
         * Starts from a fresh builder, so any field absent from the input keeps the builder
         * default: true for upload_at_end_of_trip, 60 for the frequency, false for the other four
         * flags and null for the collections and the event config.
         */
        @Override
        public UploadSdkConfig read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
            return read(protocol, new UploadSdkConfigBuilder());
        }

        /**
         * Accepts a caller's builder so it can be reused; fields missing from the stream keep
         * whatever that builder already held, so call reset first for a clean read. Fields may
         * arrive in any order, and a field id seen twice leaves the later value.
         */
        public UploadSdkConfig read(Protocol protocol, UploadSdkConfigBuilder builder) throws EOFException, UnsupportedEncodingException, IOException {
            // Each readStructBegin is paired with the readStructEnd after its field loop. The nested
            // structs below follow the same pairing, which must stay balanced.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // A typeId of 0 ends the field loop; no other value does.
                if (field.typeId == 0) {
                    break;
                }
                // Each header carries a field id and a type code. The id picks the case, and each
                // case also checks the type code and skips the value when it differs, leaving the
                // builder's value unchanged. Ids 1 to 11 are known; any other id falls to default.
                switch (field.fieldId) {
                    case 1:
                        // Type code 15 marks a list; its elements are read as i32 values and
                        // mapped through SdkDataType.fromValue, with each result added as
                        // returned.
                        if (field.typeId == 15) {
                            // Only the count from the list header is used, so elements are read as
                            // i32 whatever element type the header states.
                            ListMetadata listHeader = protocol.readListBegin();
                            // The declared count sets both the capacity and the exact number of
                            // elements read.
                            List<SdkDataType> read_enabled_types_item_list = new ArrayList<>(listHeader.size);
                            for (int read_enabled_types_item_index = 0; read_enabled_types_item_index < listHeader.size; read_enabled_types_item_index++) {
                                SdkDataType read_enabled_types_item_item = SdkDataType.fromValue(protocol.readI32());
                                read_enabled_types_item_list.add(read_enabled_types_item_item);
                            }
                            protocol.readListEnd();
                            // The new list replaces any earlier value rather than merging with it.
                            builder.setEnabledTypes(read_enabled_types_item_list);
                        } else {
                            // ProtocolUtil.skip consumes a value of the given type, so the stream
                            // stays aligned on the next field header.
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        // Type code 2 is a bool read with readBool; a mismatched code leaves the
                        // default true in place for a fresh builder.
                        if (field.typeId == 2) {
                            builder.setUploadAtEndOfTrip(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        // Type code 8 is an i32; the minutes value is stored as read, so zero or
                        // negative numbers pass through.
                        if (field.typeId == 8) {
                            builder.setUploadFrequencyMinutes(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Fields 4, 5 and 6 follow the same bool pattern as field 2, each defaulting
                    // to false when absent.
                    case 4:
                        if (field.typeId == 2) {
                            builder.setSummaryOnly(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == 2) {
                            builder.setFullUploadOnAccident(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == 2) {
                            builder.setUploadOnlyOnWifi(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        // Map values are decoded inline with the same field rules as the list
                        // items under case 8. Both copies must stay in step with how
                        // DataTypeUploadConfigAdapter.write writes a DataTypeUploadConfig.
                        if (field.typeId == 13) {
                            // Type code 13 is a map. Each key is read first as an i32 and mapped
                            // through SdkDataType.fromValue, then its value struct is decoded
                            // field by field before the next key.
                            MapMetadata mapHeader = protocol.readMapBegin();
                            // HashMap drops the wire order, and put keeps only the last value for
                            // a repeated key.
                            Map<SdkDataType, DataTypeUploadConfig> read_enabled_types_config_key_map = new HashMap<SdkDataType, DataTypeUploadConfig>(mapHeader.size);
                            for (int read_enabled_types_config_index = 0; read_enabled_types_config_index < mapHeader.size; ++read_enabled_types_config_index) {
                                // The key comes before its value struct, matching the order write
                                // emits them.
                                SdkDataType read_enabled_types_config_key_item = SdkDataType.fromValue(protocol.readI32());
                                // A new builder per entry keeps fields of one value from leaking
                                // into the next.
                                DataTypeUploadConfig.DataTypeUploadConfigBuilder value_builder = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                                protocol.readStructBegin();
                                while (true) {
                                    FieldMetadata value_field = protocol.readFieldBegin();
                                    if (value_field.typeId == 0) {
                                        break;
                                    }
                                    // Value fields 1 to 3 are bools for the wifi, charging and
                                    // debug-upload flags, field 4 is an i32 data type, and other
                                    // ids are skipped.
                                    switch (value_field.fieldId) {
                                        case 1:
                                            if (value_field.typeId == 2) {
                                                value_builder.setOnlyOnWifi(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, value_field.typeId);
                                            }
                                            break;
                                        case 2:
                                            if (value_field.typeId == 2) {
                                                value_builder.setOnlyWhenCharging(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, value_field.typeId);
                                            }
                                            break;
                                        case 3:
                                            if (value_field.typeId == 2) {
                                                value_builder.setOnlyOnDebugUpload(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, value_field.typeId);
                                            }
                                            break;
                                        case 4:
                                            if (value_field.typeId == 8) {
                                                // The data type arrives as an i32 code and is mapped
                                                // through SdkDataType.fromValue.
                                                SdkDataType value_item; value_item =  SdkDataType.fromValue(protocol.readI32());
                                                // Only a non-null result is stored, so a null from
                                                // fromValue leaves the data type unset on the
                                                // builder.
                                                if (value_item != null) {
                                                    value_builder.setDataType(value_item);
                                                }
                                            } else {
                                                ProtocolUtil.skip(protocol, value_field.typeId);
                                            }
                                            break;
                                        default:
                                            ProtocolUtil.skip(protocol, value_field.typeId);
                                    }
                                    protocol.readFieldEnd();
                                }
                                protocol.readStructEnd();
                                // The value struct is complete once readStructEnd returns, so it
                                // is built only after its field loop.
                                DataTypeUploadConfig value_item = new DataTypeUploadConfig(value_builder);
                                read_enabled_types_config_key_map.put(read_enabled_types_config_key_item, value_item);
                            }
                            // readMapEnd closes the header even for an empty map, where the loop
                            // runs zero times.
                            protocol.readMapEnd();
                            builder.setEnabledTypesConfig(read_enabled_types_config_key_map);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 8:
                        // Type code 15 list whose elements are structs decoded with the same four
                        // field rules as the map values in case 7, one fresh builder per element.
                        if (field.typeId == 15) {
                            // An empty list still has a header and end, yielding an empty list,
                            // not null.
                            ListMetadata listHeader = protocol.readListBegin();
                            // Element order from the stream is kept, unlike the map in case 7.
                            List<DataTypeUploadConfig> read_enabled_types_upload_config_item_list = new ArrayList<>(listHeader.size);
                            for (int read_enabled_types_upload_config_item_index = 0; read_enabled_types_upload_config_item_index < listHeader.size; read_enabled_types_upload_config_item_index++) {
                                DataTypeUploadConfig read_enabled_types_upload_config_item_item;
                                DataTypeUploadConfig.DataTypeUploadConfigBuilder read_enabled_types_upload_config_item_item_builder = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                                protocol.readStructBegin();
                                while (true) {
                                    FieldMetadata read_enabled_types_upload_config_item_item_field = protocol.readFieldBegin();
                                    if (read_enabled_types_upload_config_item_item_field.typeId == 0) {
                                        break;
                                    }
                                    switch (read_enabled_types_upload_config_item_item_field.fieldId) {
                                        case 1:
                                            if (read_enabled_types_upload_config_item_item_field.typeId == 2) {
                                                read_enabled_types_upload_config_item_item_builder.setOnlyOnWifi(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, read_enabled_types_upload_config_item_item_field.typeId);
                                            }
                                            break;
                                        case 2:
                                            if (read_enabled_types_upload_config_item_item_field.typeId == 2) {
                                                read_enabled_types_upload_config_item_item_builder.setOnlyWhenCharging(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, read_enabled_types_upload_config_item_item_field.typeId);
                                            }
                                            break;
                                        case 3:
                                            if (read_enabled_types_upload_config_item_item_field.typeId == 2) {
                                                read_enabled_types_upload_config_item_item_builder.setOnlyOnDebugUpload(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, read_enabled_types_upload_config_item_item_field.typeId);
                                            }
                                            break;
                                        case 4:
                                            if (read_enabled_types_upload_config_item_item_field.typeId == 8) {
                                                SdkDataType item; item =  SdkDataType.fromValue(protocol.readI32());
                                                // As in case 7, a null data type is not passed to
                                                // the builder.
                                                if (item != null) {
                                                    read_enabled_types_upload_config_item_item_builder.setDataType(item);
                                                }
                                            } else {
                                                ProtocolUtil.skip(protocol, read_enabled_types_upload_config_item_item_field.typeId);
                                            }
                                            break;
                                        default:
                                            ProtocolUtil.skip(protocol, read_enabled_types_upload_config_item_item_field.typeId);
                                    }
                                    protocol.readFieldEnd();
                                }
                                // Closes this element's struct before it is built and added,
                                // keeping list elements in wire order.
                                protocol.readStructEnd();
                                read_enabled_types_upload_config_item_item = new DataTypeUploadConfig(read_enabled_types_upload_config_item_item_builder);
                                read_enabled_types_upload_config_item_list.add(read_enabled_types_upload_config_item_item);
                            }
                            protocol.readListEnd();
                            builder.setEnabledTypesUploadConfig(read_enabled_types_upload_config_item_list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 9:
                        // Field 9 is another bool that defaults to false when absent.
                        if (field.typeId == 2) {
                            builder.setUploadRawDataOnFeedback(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 10:
                        // Debug entries are decoded inline here but written through
                        // DebugDataTypeUploadConfig.ADAPTER, so both sides must agree that field 1
                        // carries a string.
                        if (field.typeId == 15) {
                            // As in case 8, the header's count alone drives the loop; a count of
                            // zero yields an empty list.
                            ListMetadata listHeader = protocol.readListBegin();
                            List<DebugDataTypeUploadConfig> read_enabled_debug_data_types_upload_config_item_list = new ArrayList<>(listHeader.size);
                            for (int read_enabled_debug_data_types_upload_config_item_index = 0; read_enabled_debug_data_types_upload_config_item_index < listHeader.size; read_enabled_debug_data_types_upload_config_item_index++) {
                                DebugDataTypeUploadConfig read_enabled_debug_data_types_upload_config_item_item;
                                // Each element gets its own Builder, so an entry lacking field 1
                                // gets no setDebugDataType call.
                                DebugDataTypeUploadConfig.Builder read_enabled_debug_data_types_upload_config_item_item_builder = new DebugDataTypeUploadConfig.Builder();
                                protocol.readStructBegin();
                                while (true) {
                                    FieldMetadata read_enabled_debug_data_types_upload_config_item_item_field = protocol.readFieldBegin();
                                    if (read_enabled_debug_data_types_upload_config_item_item_field.typeId == 0) {
                                        break;
                                    }
                                    // Only field 1 with type code 11 sets the data type. Every
                                    // other field of a debug entry is handed to ProtocolUtil.skip.
                                    if (read_enabled_debug_data_types_upload_config_item_item_field.fieldId == 1 && read_enabled_debug_data_types_upload_config_item_item_field.typeId == 11) {
                                        read_enabled_debug_data_types_upload_config_item_item_builder.setDebugDataType(protocol.readString());
                                    } else {
                                        ProtocolUtil.skip(protocol, read_enabled_debug_data_types_upload_config_item_item_field.typeId);
                                    }
                                    protocol.readFieldEnd();
                                }
                                protocol.readStructEnd();
                                read_enabled_debug_data_types_upload_config_item_item = new DebugDataTypeUploadConfig(read_enabled_debug_data_types_upload_config_item_item_builder);
                                read_enabled_debug_data_types_upload_config_item_list.add(read_enabled_debug_data_types_upload_config_item_item);
                            }
                            protocol.readListEnd();
                            builder.setEnabledDebugDataTypesUploadConfig(read_enabled_debug_data_types_upload_config_item_list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 11:
                        // Type code 12 is a nested struct. Unlike the list and map cases, it is
                        // decoded by EventDataUploadConfig.ADAPTER with a fresh builder.
                        if (field.typeId == 12) {
                            builder.setEventDataUploadConfig(EventDataUploadConfig.ADAPTER.read(protocol, new EventDataUploadConfig.Builder()));
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Unknown ids are skipped, so streams carrying extra fields still read.
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                }
                // readFieldEnd follows every field, handled or skipped, keeping each begin and end
                // paired.
                protocol.readFieldEnd();
            }
            // Closes the outer struct after the stop marker, mirroring writeStructEnd at the end
            // of write.
            protocol.readStructEnd();
            // Goes through the constructor, so the collections are wrapped read-only just as with
            // build.
            return new UploadSdkConfig(builder);
        }

        /**
         * Writes fields in ascending id order and omits each null one, so the reader sees only
         * present fields and fills the rest from its defaults. A config whose uploadAtEndOfTrip is
         * null therefore reads back as true, and a null frequency reads back as 60. The field ids
         * and type codes passed here are the ones read checks.
         */
        public void write(Protocol protocol, UploadSdkConfig o) throws IOException {
            UploadSdkConfig struct = (UploadSdkConfig) o;
            // The struct name is passed for protocols that record it; read ignores what
            // readStructBegin returns.
            protocol.writeStructBegin("UploadSdkConfig");
            if (struct.enabledTypes != null) {
                // The list header gives element type 8 (i32) and the size, so the loop must write
                // exactly that many elements.
                protocol.writeFieldBegin("enabled_types", 1, (byte) 15);
                protocol.writeListBegin((byte) 8, struct.enabledTypes.size());
                for (SdkDataType element : struct.enabledTypes) {
                    // Each type is written as its numeric value, which read turns back with
                    // SdkDataType.fromValue.
                    protocol.writeI32(element.value);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            // Bool field 2; when it is null, nothing is written and the reader later fills in
            // true.
            if (struct.uploadAtEndOfTrip != null) {
                protocol.writeFieldBegin("upload_at_end_of_trip", 2, (byte) 2);
                protocol.writeBool(struct.uploadAtEndOfTrip);
                protocol.writeFieldEnd();
            }
            // Boxed values are unboxed when passed to writeI32 and writeBool, and the null checks
            // keep that from throwing.
            if (struct.uploadFrequencyMinutes != null) {
                protocol.writeFieldBegin("upload_frequency_minutes", 3, (byte) 8);
                protocol.writeI32(struct.uploadFrequencyMinutes);
                protocol.writeFieldEnd();
            }
            if (struct.summaryOnly != null) {
                protocol.writeFieldBegin("summary_only", 4, (byte) 2);
                protocol.writeBool(struct.summaryOnly);
                protocol.writeFieldEnd();
            }
            if (struct.fullUploadOnAccident != null) {
                protocol.writeFieldBegin("full_upload_on_accident", 5, (byte) 2);
                protocol.writeBool(struct.fullUploadOnAccident);
                protocol.writeFieldEnd();
            }
            if (struct.uploadOnlyOnWifi != null) {
                protocol.writeFieldBegin("upload_only_on_wifi", 6, (byte) 2);
                protocol.writeBool(struct.uploadOnlyOnWifi);
                protocol.writeFieldEnd();
            }
            if (struct.enabledTypesConfig != null) {
                protocol.writeFieldBegin("enabled_types_config", 7, (byte) 13);
                // The map header declares i32 keys and struct values; each entry writes its key
                // and then its value, the order read expects.
                protocol.writeMapBegin((byte) 8, (byte) 12, struct.enabledTypesConfig.size());
                for (Map.Entry<SdkDataType, DataTypeUploadConfig> entry : struct.enabledTypesConfig.entrySet()) {
                    protocol.writeI32(entry.getKey().value);
                    DataTypeUploadConfig.ADAPTER.write(protocol, entry.getValue());
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            if (struct.enabledTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_types_upload_config", 8, (byte) 15);
                // Element type 12 marks struct elements, each written by
                // DataTypeUploadConfig.ADAPTER and read back inline in case 8.
                protocol.writeListBegin((byte) 12, struct.enabledTypesUploadConfig.size());
                for (DataTypeUploadConfig element : struct.enabledTypesUploadConfig) {
                    DataTypeUploadConfig.ADAPTER.write(protocol, element);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.uploadRawDataOnFeedback != null) {
                protocol.writeFieldBegin("upload_raw_data_on_feedback", 9, (byte) 2);
                protocol.writeBool(struct.uploadRawDataOnFeedback);
                protocol.writeFieldEnd();
            }
            if (struct.enabledDebugDataTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_debug_data_types_upload_config", 10, (byte) 15);
                // Same struct-list layout as field 8, with entries written by
                // DebugDataTypeUploadConfig.ADAPTER.
                protocol.writeListBegin((byte) 12, struct.enabledDebugDataTypesUploadConfig.size());
                for (DebugDataTypeUploadConfig element : struct.enabledDebugDataTypesUploadConfig) {
                    DebugDataTypeUploadConfig.ADAPTER.write(protocol, element);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            // Absent when null, in which case read leaves the builder's null in place.
            if (struct.eventDataUploadConfig != null) {
                // Nested struct with type code 12; its adapter writes the struct body between this
                // field's begin and end.
                protocol.writeFieldBegin("event_data_upload_config", 11, (byte) 12);
                EventDataUploadConfig.ADAPTER.write(protocol, struct.eventDataUploadConfig);
                protocol.writeFieldEnd();
            }
            // writeFieldStop and writeStructEnd close what writeStructBegin opened and must stay last.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Mutable collector for the struct's fields. Setters return this for chaining and accept null,
     * which makes the field absent on write.
     */
    public static final class UploadSdkConfigBuilder implements StructBuilder<UploadSdkConfig> {
        private List<SdkDataType> enabledTypes;
        /**
         * These defaults must match those restored in reset, since read relies on a fresh or reset
         * builder to supply them for absent fields.
         */
        private Boolean uploadAtEndOfTrip = true;
        /**
         * 60 minutes applies whenever field 3 is absent from a read.
         */
        private Integer uploadFrequencyMinutes = 60;
        private Boolean summaryOnly = false;
        private Boolean fullUploadOnAccident = false;
        private Boolean uploadOnlyOnWifi = false;
        private Map<SdkDataType, DataTypeUploadConfig> enabledTypesConfig;
        private List<DataTypeUploadConfig> enabledTypesUploadConfig;
        private Boolean uploadRawDataOnFeedback = false;
        private List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;
        private EventDataUploadConfig eventDataUploadConfig;

        public UploadSdkConfigBuilder() {
        }

        /**
         * Stores the list reference itself; build wraps it without copying, so later changes to
         * this list show through in the built struct.
         */
        public UploadSdkConfigBuilder setEnabledTypes(List<SdkDataType> enabledTypes) {
            this.enabledTypes = enabledTypes;
            return this;
        }

        public UploadSdkConfigBuilder setUploadAtEndOfTrip(Boolean uploadAtEndOfTrip) {
            this.uploadAtEndOfTrip = uploadAtEndOfTrip;
            return this;
        }

        public UploadSdkConfigBuilder setUploadFrequencyMinutes(Integer uploadFrequencyMinutes) {
            this.uploadFrequencyMinutes = uploadFrequencyMinutes;
            return this;
        }

        public UploadSdkConfigBuilder setSummaryOnly(Boolean summaryOnly) {
            this.summaryOnly = summaryOnly;
            return this;
        }

        public UploadSdkConfigBuilder setFullUploadOnAccident(Boolean fullUploadOnAccident) {
            this.fullUploadOnAccident = fullUploadOnAccident;
            return this;
        }

        public UploadSdkConfigBuilder setUploadOnlyOnWifi(Boolean uploadOnlyOnWifi) {
            this.uploadOnlyOnWifi = uploadOnlyOnWifi;
            return this;
        }

        public UploadSdkConfigBuilder setEnabledTypesConfig(Map<SdkDataType, DataTypeUploadConfig> enabledTypesConfig) {
            this.enabledTypesConfig = enabledTypesConfig;
            return this;
        }

        public UploadSdkConfigBuilder setEnabledTypesUploadConfig(List<DataTypeUploadConfig> enabledTypesUploadConfig) {
            this.enabledTypesUploadConfig = enabledTypesUploadConfig;
            return this;
        }

        public UploadSdkConfigBuilder setUploadRawDataOnFeedback(Boolean uploadRawDataOnFeedback) {
            this.uploadRawDataOnFeedback = uploadRawDataOnFeedback;
            return this;
        }

        public UploadSdkConfigBuilder setEnabledDebugDataTypesUploadConfig(List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig) {
            this.enabledDebugDataTypesUploadConfig = enabledDebugDataTypesUploadConfig;
            return this;
        }

        public UploadSdkConfigBuilder setEventDataUploadConfig(EventDataUploadConfig eventDataUploadConfig) {
            this.eventDataUploadConfig = eventDataUploadConfig;
            return this;
        }
        /**
         * Each call makes a new struct from the current values, and the builder can still be
         * changed afterwards, though shared collections stay linked.
         */
        @Override
        public UploadSdkConfig build() {
            return new UploadSdkConfig(this);
        }

        /**
         * Restores the same values as the field initializers, so a reused builder behaves like a
         * new one for read(protocol, builder).
         */
        @Override
        public void reset() {
            // Collections go back to null, not empty, so a reset builder writes none of them.
            this.enabledTypes = null;
            this.uploadAtEndOfTrip = true;
            this.uploadFrequencyMinutes = 60;
            this.summaryOnly = false;
            this.fullUploadOnAccident = false;
            this.uploadOnlyOnWifi = false;
            this.enabledTypesConfig = null;
            this.enabledTypesUploadConfig = null;
            this.uploadRawDataOnFeedback = false;
            this.enabledDebugDataTypesUploadConfig = null;
            this.eventDataUploadConfig = null;
        }
    }
}
