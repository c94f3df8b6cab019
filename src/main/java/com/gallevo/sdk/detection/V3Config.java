/*
 * Holds a detector and accident configuration of four optional fields, converted to and from a
 * Thrift Protocol by the nested adapter. read walks the incoming fields until the stop marker and
 * fills a V3ConfigBuilder, then freezes it into a V3Config. It decodes the entries of both maps
 * inline, while write delegates each map value to that type's own ADAPTER. equals, hashCode and
 * toString each cover all four fields, with null treated as a value of its own.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable config read and written field by field through ADAPTER. Field ids 1 to 4 are shared by
 * read and write, and must stay in step.
 */
public final class V3Config {
    /**
     * Shared stateless adapter; callers use it for both read and write.
     */
    public static final Adapter<V3Config, V3ConfigBuilder> ADAPTER = new V3ConfigAdapter();
    public final Map<String, EnabledEventDetector> enabledDetectorsMap;
    public final Map<String, AccidentConfig> accidentConfigMap;
    public final AccidentConfigV2 obsoleteAccidentConfigV2;
    public final AccidentConfigV2 accidentConfigV2;

    /**
     * The two maps are wrapped as unmodifiable views, not copied, so the builder's map objects
     * still back this instance. A null map stays null rather than becoming empty.
     */
    private V3Config(V3ConfigBuilder v3ConfigBuilder) {
        Map<String, EnabledEventDetector> map = v3ConfigBuilder.enabledDetectorsMap;
        this.enabledDetectorsMap = map == null ? null : Collections.unmodifiableMap(map);
        Map<String, AccidentConfig> map2 = v3ConfigBuilder.accidentConfigMap;
        this.accidentConfigMap = map2 != null ? Collections.unmodifiableMap(map2) : null;
        this.obsoleteAccidentConfigV2 = v3ConfigBuilder.obsoleteAccidentConfigV2;
        this.accidentConfigV2 = v3ConfigBuilder.accidentConfigV2;
    }

    /**
     * Each field matches when both references are the same, including both null, or when this side
     * is non-null and equals the other. A null field therefore equals only a null field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof V3Config)) {
            return false;
        }
        V3Config v3Config = (V3Config) obj;
        Map<String, EnabledEventDetector> map5 = this.enabledDetectorsMap;
        Map<String, EnabledEventDetector> map6 = v3Config.enabledDetectorsMap;
        if (map5 != map6 && (map5 == null || !map5.equals(map6))) {
            return false;
        }
        Map<String, AccidentConfig> map7 = this.accidentConfigMap;
        Map<String, AccidentConfig> map8 = v3Config.accidentConfigMap;
        if (map7 != map8 && (map7 == null || !map7.equals(map8))) {
            return false;
        }
        AccidentConfigV2 accidentConfigV25 = this.obsoleteAccidentConfigV2;
        AccidentConfigV2 accidentConfigV26 = v3Config.obsoleteAccidentConfigV2;
        if (accidentConfigV25 != accidentConfigV26 && (accidentConfigV25 == null || !accidentConfigV25.equals(accidentConfigV26))) {
            return false;
        }
        AccidentConfigV2 accidentConfigV27 = this.accidentConfigV2;
        AccidentConfigV2 accidentConfigV28 = v3Config.accidentConfigV2;
        if (accidentConfigV27 == accidentConfigV28) {
            return true;
        }
        if (accidentConfigV27 == null || !accidentConfigV27.equals(accidentConfigV28)) {
            return false;
        }
        return true;
    }

    /**
     * Each field's hash, with 0 for null, is folded in by XOR and then multiplied by the same
     * constant, starting from a seed XORed with the first field. The order of the four fields
     * matters, so swapping two field values changes the result.
     */
    @Override
    public int hashCode() {
        int accidentConfigV2Hash = 0;
        Map<String, EnabledEventDetector> map = this.enabledDetectorsMap;
        int hashCode = ((map == null ? 0 : map.hashCode()) ^ 16777619) * -2128831035;
        Map<String, AccidentConfig> map2 = this.accidentConfigMap;
        int hashCode2 = (hashCode ^ (map2 == null ? 0 : map2.hashCode())) * -2128831035;
        AccidentConfigV2 accidentConfigV2 = this.obsoleteAccidentConfigV2;
        int hashCode3 = (hashCode2 ^ (accidentConfigV2 == null ? 0 : accidentConfigV2.hashCode())) * -2128831035;
        AccidentConfigV2 accidentConfigV22 = this.accidentConfigV2;
        if (accidentConfigV22 != null) {
            accidentConfigV2Hash = accidentConfigV22.hashCode();
        }
        return (hashCode3 ^ accidentConfigV2Hash) * -2128831035;
    }

    @Override
    public String toString() {
        return "V3Config{enabled_detectors_map=" + this.enabledDetectorsMap + ", accident_config_map=" + this.accidentConfigMap + ", obsolete_accident_config_v2=" + this.obsoleteAccidentConfigV2 + ", accident_config_v2=" + this.accidentConfigV2 + '}';
    }

    static final class V3ConfigAdapter implements Adapter<V3Config, V3ConfigBuilder> {
        private V3ConfigAdapter() {
        }

        @Override
        public V3Config read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
            return read(protocol, new V3ConfigBuilder());
        }

        /**
         * Fields absent from the input keep whatever the given builder already holds. Thrift type
         * ids used here: 0 stop, 2 bool, 8 i32, 11 string, 12 struct, 13 map. Any field whose id
         * is unknown or whose type does not match is skipped with ProtocolUtil.skip, so the stream
         * stays aligned.
         */
        public V3Config read(Protocol protocol, V3ConfigBuilder v3ConfigBuilder) throws EOFException, UnsupportedEncodingException, IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                byte typeId = field.typeId;
                // Type 0 is the Thrift stop marker that ends the struct's field list; write emits
                // it through writeFieldStop.
                if (typeId == 0) {
                    break;
                }
                short fieldId = field.fieldId;
                if (fieldId != 1) {
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            // Fields 3 and 4 are both struct-typed AccidentConfigV2 and are
                            // decoded by the same adapter; only the field id decides which builder
                            // slot receives the value.
                            if (fieldId == 4 && typeId == 12) {
                                v3ConfigBuilder.setAccidentConfigV2(AccidentConfigV2.ADAPTER.read(protocol, new AccidentConfigV2.Builder()));
                            } else {
                                ProtocolUtil.skip(protocol, typeId);
                            }
                        } else if (typeId == 12) {
                            v3ConfigBuilder.setObsoleteAccidentConfigV2(AccidentConfigV2.ADAPTER.read(protocol, new AccidentConfigV2.Builder()));
                        } else {
                            ProtocolUtil.skip(protocol, typeId);
                        }
                    } else if (typeId == 13) {
                        MapMetadata mapMetadata = protocol.readMapBegin();
                        // A duplicate key in the stream overwrites the earlier entry, so the last
                        // one wins.
                        HashMap<String, AccidentConfig> map = new HashMap<>(mapMetadata.size);
                        for (int index = 0; index < mapMetadata.size; index++) {
                            String key = protocol.readString();
                            AccidentConfig.Builder builder = new AccidentConfig.Builder();
                            protocol.readStructBegin();
                            while (true) {
                                FieldMetadata entryField = protocol.readFieldBegin();
                                byte entryTypeId = entryField.typeId;
                                if (entryTypeId == 0) {
                                    break;
                                }
                                short entryFieldId = entryField.fieldId;
                                // Inside each AccidentConfig value, id 1 is saveNearAccident and
                                // id 2 is uploadRawData, both bool. Other ids or types are
                                // skipped.
                                if (entryFieldId != 1) {
                                    if (entryFieldId != 2) {
                                        ProtocolUtil.skip(protocol, entryTypeId);
                                    } else if (entryTypeId == 2) {
                                        builder.setUploadRawData(protocol.readBool());
                                    } else {
                                        ProtocolUtil.skip(protocol, entryTypeId);
                                    }
                                } else if (entryTypeId == 2) {
                                    builder.setSaveNearAccident(protocol.readBool());
                                } else {
                                    ProtocolUtil.skip(protocol, entryTypeId);
                                }
                                protocol.readFieldEnd();
                            }
                            protocol.readStructEnd();
                            // The value is constructed directly from its builder, whereas detector
                            // entries below go through build().
                            map.put(key, new AccidentConfig(builder));
                        }
                        protocol.readMapEnd();
                        v3ConfigBuilder.setAccidentConfigMap(map);
                    } else {
                        ProtocolUtil.skip(protocol, typeId);
                    }
                } else if (typeId == 13) {
                    MapMetadata mapMetadata = protocol.readMapBegin();
                    HashMap<String, EnabledEventDetector> map2 = new HashMap<>(mapMetadata.size);
                    for (int index = 0; index < mapMetadata.size; index++) {
                        String key = protocol.readString();
                        EnabledEventDetector.EnabledEventDetectorBuilder enabledEventDetectorBuilder = new EnabledEventDetector.EnabledEventDetectorBuilder();
                        protocol.readStructBegin();
                        while (true) {
                            FieldMetadata entryField = protocol.readFieldBegin();
                            byte entryTypeId = entryField.typeId;
                            if (entryTypeId == 0) {
                                break;
                            }
                            short entryFieldId = entryField.fieldId;
                            // Inside each detector value: id 1 is the detector id string, id 2 the
                            // event type as i32, id 3 isProd bool, and id 4 the config string.
                            if (entryFieldId != 1) {
                                if (entryFieldId != 2) {
                                    if (entryFieldId != 3) {
                                        if (entryFieldId != 4) {
                                            ProtocolUtil.skip(protocol, entryTypeId);
                                        } else if (entryTypeId == 11) {
                                            enabledEventDetectorBuilder.setConfig(protocol.readString());
                                        } else {
                                            ProtocolUtil.skip(protocol, entryTypeId);
                                        }
                                    } else if (entryTypeId == 2) {
                                        enabledEventDetectorBuilder.setIsProd(protocol.readBool());
                                    } else {
                                        ProtocolUtil.skip(protocol, entryTypeId);
                                    }
                                } else if (entryTypeId == 8) {
                                    // An i32 that EventType.fromValue does not recognise returns
                                    // null, and the event type is then simply left unset instead
                                    // of failing the read.
                                    EventType eventTypeFromValue = EventType.fromValue(protocol.readI32());
                                    if (eventTypeFromValue != null) {
                                        enabledEventDetectorBuilder.setEventType(eventTypeFromValue);
                                    }
                                } else {
                                    ProtocolUtil.skip(protocol, entryTypeId);
                                }
                            } else if (entryTypeId == 11) {
                                enabledEventDetectorBuilder.setEventDetectorId(protocol.readString());
                            } else {
                                ProtocolUtil.skip(protocol, entryTypeId);
                            }
                            protocol.readFieldEnd();
                        }
                        protocol.readStructEnd();
                        map2.put(key, enabledEventDetectorBuilder.build());
                    }
                    protocol.readMapEnd();
                    v3ConfigBuilder.setEnabledDetectorsMap(map2);
                } else {
                    ProtocolUtil.skip(protocol, typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Builds directly from the builder, so its maps are wrapped, not copied.
            return new V3Config(v3ConfigBuilder);
        }

        /**
         * Null fields are omitted entirely, so after a read they come back as null. The ids and
         * type ids written here must match the checks in read.
         */
        public void write(Protocol protocol, V3Config value) throws IOException {
            V3Config v3Config = (V3Config) value;
            protocol.writeStructBegin("V3Config");
            // Example: a config with only accidentConfigV2 set writes one struct field with id 4,
            // then the stop marker. Reading that back yields null for the other three fields.
            if (v3Config.enabledDetectorsMap != null) {
                protocol.writeFieldBegin("enabled_detectors_map", 1, (byte) 13);
                // The declared key and value type ids must match how read reads each entry:
                // a string key via readString, then a nested struct.
                protocol.writeMapBegin((byte) 11, (byte) 12, v3Config.enabledDetectorsMap.size());
                for (Map.Entry<String, EnabledEventDetector> entry : v3Config.enabledDetectorsMap.entrySet()) {
                    String key = entry.getKey();
                    EnabledEventDetector detector = entry.getValue();
                    protocol.writeString(key);
                    EnabledEventDetector.ADAPTER.write(protocol, detector);
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            // Written with the same key type (string) and value type (struct) as the detectors map
            // above; read relies on this layout for both maps.
            if (v3Config.accidentConfigMap != null) {
                protocol.writeFieldBegin("accident_config_map", 2, (byte) 13);
                protocol.writeMapBegin((byte) 11, (byte) 12, v3Config.accidentConfigMap.size());
                for (Map.Entry<String, AccidentConfig> entry2 : v3Config.accidentConfigMap.entrySet()) {
                    String key2 = entry2.getKey();
                    AccidentConfig value2 = entry2.getValue();
                    protocol.writeString(key2);
                    AccidentConfig.ADAPTER.write(protocol, value2);
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            if (v3Config.obsoleteAccidentConfigV2 != null) {
                // Id 3 with type 12 is what read expects for this field; any other type id would
                // be skipped on read.
                protocol.writeFieldBegin("obsolete_accident_config_v2", 3, (byte) 12);
                AccidentConfigV2.ADAPTER.write(protocol, v3Config.obsoleteAccidentConfigV2);
                protocol.writeFieldEnd();
            }
            if (v3Config.accidentConfigV2 != null) {
                protocol.writeFieldBegin("accident_config_v2", 4, (byte) 12);
                AccidentConfigV2.ADAPTER.write(protocol, v3Config.accidentConfigV2);
                protocol.writeFieldEnd();
            }
            // Without the stop marker, read's field loop would not find its end.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }


    /**
     * Mutable holder filled by the adapter or by callers. build() wraps its current maps without
     * copying them. Setters return this so calls can be chained, and null is accepted for every
     * field.
     */
    public static final class V3ConfigBuilder implements StructBuilder<V3Config> {
        private Map<String, EnabledEventDetector> enabledDetectorsMap;
        private Map<String, AccidentConfig> accidentConfigMap;
        private AccidentConfigV2 obsoleteAccidentConfigV2;
        private AccidentConfigV2 accidentConfigV2;

        public V3ConfigBuilder setAccidentConfigV2(AccidentConfigV2 accidentConfigv2) {
            this.accidentConfigV2 = accidentConfigv2;
            return this;
        }

        public V3ConfigBuilder setAccidentConfigMap(Map<String, AccidentConfig> accidentConfigMap) {
            this.accidentConfigMap = accidentConfigMap;
            return this;
        }

        public V3ConfigBuilder setObsoleteAccidentConfigV2(AccidentConfigV2 ov2) {
            this.obsoleteAccidentConfigV2 = ov2;
            return this;
        }

        public V3ConfigBuilder setEnabledDetectorsMap(Map<String, EnabledEventDetector> enabledDetectorsMap) {
            this.enabledDetectorsMap = enabledDetectorsMap;
            return this;
        }
        @Override
        public V3Config build() {
            return new V3Config(this);
        }

        @Override
        public void reset() {
            this.enabledDetectorsMap = null;
            this.accidentConfigMap = null;
            this.obsoleteAccidentConfigV2 = null;
            this.accidentConfigV2 = null;
        }
    }
}
