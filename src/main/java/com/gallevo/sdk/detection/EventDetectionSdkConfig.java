/*
 * Holds the SDK's event-detection settings as an immutable Thrift struct and converts it to and
 * from a Thrift Protocol stream. Values are gathered in EventDetectionSdkConfigBuilder, whose
 * setters chain, and the private constructor copies them into final fields, wrapping the map and
 * list in unmodifiable views. The adapter's read walks the incoming fields into a builder,
 * decoding list elements and the accident and speeding structs inline while handing the v3 and v4
 * structs to their own adapters. Write emits only non-null fields and ends with a field stop.
 * equals and hashCode compare the same six fields in declaration order.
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

/**
 * Event Detection SDK configuration.
 */
public final class EventDetectionSdkConfig {
  /**
   * Shared instance that both decodes (the two read methods) and encodes (write) this struct. Field ids and
   * type codes in read must match the ones passed to writer.writeFieldBegin in write.
   */
  public static final Adapter<EventDetectionSdkConfig, EventDetectionSdkConfigBuilder> ADAPTER = new EventDetectionSdkConfigAdapter();

  /**
   * Wire field 1, a Thrift map from an i32 event code to a string; null when absent from the input
   * or never set, otherwise a read-only view.
   */
  public final Map<EventType, String> enabledEvents;

  /**
   * Wire field 2, a list of structs; read builds each element from the element's field 1 alone and
   * skips any other field inside it.
   */
  public final List<EventTypeStruct> enabledEventTypes;

  /**
   * Wire field 3; read decodes its fields 1 and 2 as booleans inline instead of using
   * AccidentConfig.ADAPTER, which write uses.
   */
  public final AccidentConfig accidentConfig;

  /**
   * Wire field 4; read decodes its field 1 as a bool, field 2 as a double and field 3 as an i16,
   * inline.
   */
  public final SpeedingConfig speedingConfig;

  /**
   * Wire field 5, read and written through V3Config.ADAPTER.
   */
  public final V3Config v3Config;

  /**
   * Wire field 6, named v4_config on the wire and read and written through EventConfig.ADAPTER.
   */
  public final EventConfig v4Config;

  private EventDetectionSdkConfig(EventDetectionSdkConfigBuilder builder) {
    // Collections.unmodifiableMap wraps the builder's map without copying it, so later changes to
    // the map given to setEnabledEvents still show through this field; a null map stays null
    // rather than becoming an empty view.
    this.enabledEvents = builder.enabledEvents == null ? null : Collections.unmodifiableMap(builder.enabledEvents);

    // Same rule for the list: a read-only view, not a copy, and null is kept.
    this.enabledEventTypes = builder.enabledEventTypes != null ? Collections.unmodifiableList(builder.enabledEventTypes) : null;

    this.accidentConfig = builder.accidentConfig;

    this.speedingConfig = builder.speedingConfig;

    this.v3Config = builder.v3Config;

    this.v4Config = builder.v4Config;

  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof EventDetectionSdkConfig)) return false;
    EventDetectionSdkConfig that = (EventDetectionSdkConfig) o;
    // Each field test passes when both references are the same, including both null, or when this
    // side is non-null and equals the other side; the first field that fails returns false.
    if(!(this.enabledEvents == that.enabledEvents || (this.enabledEvents != null && this.enabledEvents.equals(that.enabledEvents)))) return false;
    if(!(this.enabledEventTypes == that.enabledEventTypes || (this.enabledEventTypes != null && this.enabledEventTypes.equals(that.enabledEventTypes)))) return false;
    if(!(this.accidentConfig == that.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(that.accidentConfig)))) return false;
    if(!(this.speedingConfig == that.speedingConfig || (this.speedingConfig != null && this.speedingConfig.equals(that.speedingConfig)))) return false;
    if(!(this.v3Config == that.v3Config || (this.v3Config != null && this.v3Config.equals(that.v3Config)))) return false;
    if(!(this.v4Config == that.v4Config || (this.v4Config != null && this.v4Config.equals(that.v4Config)))) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in declaration order, XORs in the field's hash
    // (0 for null) and multiplies by a constant. The compound *= with a long operand computes in
    // long and narrows back to int, so the value wraps instead of growing, and swapping two
    // fields' values changes the result.
    int h$ = 16777619;
    h$ ^= (this.enabledEvents == null ? 0 : this.enabledEvents.hashCode());
    h$ *= -2128831035L;
    h$ ^= (this.enabledEventTypes == null ? 0 : this.enabledEventTypes.hashCode());
    h$ *= -2128831035L;
    h$ ^= (this.accidentConfig == null ? 0 : this.accidentConfig.hashCode());
    h$ *= -2128831035L;
    h$ ^= (this.speedingConfig == null ? 0 : this.speedingConfig.hashCode());
    h$ *= -2128831035L;
    h$ ^= (this.v3Config == null ? 0 : this.v3Config.hashCode());
    h$ *= -2128831035L;
    h$ ^= (this.v4Config == null ? 0 : this.v4Config.hashCode());
    h$ *= -2128831035L;

    return h$;
  }

  @Override
  public String toString() {
    // Uses the snake_case names that write puts on the wire; null fields print as null.
    return "EventDetectionSdkConfig{"
    + "enabled_events=" + this.enabledEvents
    + ", enabled_event_types=" + this.enabledEventTypes
    + ", accident_config=" + this.accidentConfig
    + ", speeding_config=" + this.speedingConfig
    + ", v3_config=" + this.v3Config
    + ", v4_config=" + this.v4Config
    + '}';
  }

  /**
   * Has no fields, so the single ADAPTER instance can serve every read and write.
   */
  static final class EventDetectionSdkConfigAdapter implements Adapter<EventDetectionSdkConfig, EventDetectionSdkConfigBuilder> {
    private EventDetectionSdkConfigAdapter() {
    }

    @Override
    public EventDetectionSdkConfig read(Protocol reader) throws EOFException, UnsupportedEncodingException, IOException {
      // A fresh builder means every field missing from the input ends up null.
      EventDetectionSdkConfigBuilder builder = new EventDetectionSdkConfigBuilder();

      return read(reader, builder);
    }

    /**
     * Reads fields until field.typeId is 0. Fields missing from the input keep whatever the passed
     * builder already holds, and a repeated field id overwrites the earlier value.
     */
    public EventDetectionSdkConfig read(Protocol reader,
        EventDetectionSdkConfigBuilder builder) throws EOFException, UnsupportedEncodingException, IOException {
      reader.readStructBegin();
      while (true) {
        // Each pass consumes one field header, its value (read or skipped) and the field end,
        // leaving the reader on the next header; the field stop that write emits arrives as the
        // type-0 header that ends the loop.
        FieldMetadata field = reader.readFieldBegin();
        if (field.typeId == 0) {
          break;
        }
        // Each case accepts only the type code that write uses for that id. Any other code, and
        // any unlisted id, goes to ProtocolUtil.skip as in the default case, and decoding carries on.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 13) {
              // 13 is the Thrift map type; write declares i32 keys (8) and string values (11),
              // which is what this loop reads without checking the declared key and value types.
              MapMetadata _map = reader.readMapBegin();
              // A negative _map.size makes the HashMap constructor throw IllegalArgumentException.
              // For repeated keys, the last value read is kept.
              Map<EventType, String> __map = new HashMap<>(_map.size);
              for (int i = 0; i < _map.size; i++) {
                // Key and value are both read even when fromValue gives null, so an unknown event
                // code drops that entry but keeps the stream aligned for the next one.
                EventType key = EventType.fromValue(reader.readI32());
                String value = reader.readString();
                if (key != null) {
                  __map.put(key, value);
                }
              }
              reader.readMapEnd();
              builder.setEnabledEvents(__map);
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 2:
            // 15 is the Thrift list type; each element is then read as a struct, matching the
            // element type 12 that write declares, without checking the declared type.
            if (field.typeId == 15) {
              ListMetadata _list = reader.readListBegin();
              // A negative _list.size makes the ArrayList constructor throw IllegalArgumentException.
              List<EventTypeStruct> __list = new ArrayList<>(_list.size);
              for (int i = 0; i < _list.size; i++) {
                EventTypeStruct _list_item;
                // A new builder per element, so no value carries over from one element to the
                // next.
                EventTypeStruct.Builder _list_item_builder = new EventTypeStruct.Builder();
                reader.readStructBegin();
                while (true) {
                  FieldMetadata _field = reader.readFieldBegin();
                  if (_field.typeId == 0) {
                    break;
                  }
                  switch (_field.fieldId) {
                    case 1:
                      // 8 is the Thrift i32 type; an event code fromValue does not recognise
                      // leaves the element's type unset instead of failing.
                      if (_field.typeId == 8) {
                        EventType type = EventType.fromValue(reader.readI32());
                        if (type != null) {
                          _list_item_builder.setEventType(type);
                        }
                      } else {
                        ProtocolUtil.skip(reader, _field.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(reader, _field.typeId);
                      break;
                  }
                  reader.readFieldEnd();
                }
                reader.readStructEnd();
                // The element is built and added even when its type was never set.
                _list_item = new EventTypeStruct(_list_item_builder);
                __list.add(_list_item);
              }
              reader.readListEnd();
              builder.setEnabledEventTypes(__list);
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 3:
            // 12 is the Thrift struct type, used for fields 3 to 6.
            if (field.typeId == 12) {
              AccidentConfig.Builder accidentConfigBuilder = new AccidentConfig.Builder();

              reader.readStructBegin();
              while (true) {
                FieldMetadata _field = reader.readFieldBegin();
                if (_field.typeId == 0) {
                  break;
                }
                switch (_field.fieldId) {
                  case 1:
                    // 2 is the Thrift bool type.
                    if (_field.typeId == 2) {
                      accidentConfigBuilder.setSaveNearAccident(reader.readBool());
                    } else {
                      ProtocolUtil.skip(reader, _field.typeId);
                    }
                    break;
                  case 2:
                    if (_field.typeId == 2) {
                      accidentConfigBuilder.setUploadRawData(reader.readBool());
                    } else {
                      ProtocolUtil.skip(reader, _field.typeId);
                    }
                    break;
                  default:
                    ProtocolUtil.skip(reader, _field.typeId);
                    break;
                }
                reader.readFieldEnd();
              }
              reader.readStructEnd();

              // Set only after the nested struct end is consumed, so a struct whose reading throws
              // midway never reaches the builder.
              builder.setAccidentConfig(new AccidentConfig(accidentConfigBuilder));
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == 12) {
              SpeedingConfig.Builder speedingConfigBuilder = new SpeedingConfig.Builder();

              reader.readStructBegin();
              while (true) {
                FieldMetadata _field = reader.readFieldBegin();
                if (_field.typeId == 0) {
                  break;
                }
                switch (_field.fieldId) {
                  case 1:
                    if (_field.typeId == 2) {
                      speedingConfigBuilder.setThreshold(reader.readBool());
                    } else {
                      ProtocolUtil.skip(reader, _field.typeId);
                    }
                    break;
                  case 2:
                    // 4 is the Thrift double type and 6, in the next case, is i16; a field sent
                    // with another type is skipped and that builder value stays untouched.
                    if (_field.typeId == 4) {
                      speedingConfigBuilder.setDuration(reader.readDouble());
                    } else {
                      ProtocolUtil.skip(reader, _field.typeId);
                    }
                    break;
                  case 3:
                    if (_field.typeId == 6) {
                      speedingConfigBuilder.setTolerance(reader.readI16());
                    } else {
                      ProtocolUtil.skip(reader, _field.typeId);
                    }
                    break;
                  default:
                    ProtocolUtil.skip(reader, _field.typeId);
                    break;
                }
                reader.readFieldEnd();
              }
              reader.readStructEnd();

              builder.setSpeedingConfig(new SpeedingConfig(speedingConfigBuilder));
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == 12) {
              // The nested read consumes this struct through its own field stop and struct end, so
              // no readStructEnd is needed here for it.
              builder.setV3Config(V3Config.ADAPTER.read(reader, new V3Config.V3ConfigBuilder()));
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == 12) {
              // The cast is needed to call the two-argument read with a fresh EventConfig.Builder;
              // if EventConfig.ADAPTER had another runtime type this line would throw
              // ClassCastException.
              builder.setV4Config(((EventConfig.ConfigAdapter)EventConfig.ADAPTER).read(reader, new EventConfig.Builder()));
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so input carrying extra fields still decodes.
            ProtocolUtil.skip(reader, field.typeId);
            break;
        }
        reader.readFieldEnd();
      }
      reader.readStructEnd();

      return new EventDetectionSdkConfig(builder);
    }

    public void write(Protocol writer, EventDetectionSdkConfig o) throws IOException {
      EventDetectionSdkConfig struct = (EventDetectionSdkConfig) o;
      writer.writeStructBegin("EventDetectionSdkConfig");
      // Null fields are left out of the output entirely; a reader on the other side then keeps its
      // builder's value for them.
      if (struct.enabledEvents != null) {
        writer.writeFieldBegin("enabled_events", 1, (byte) 13);
        // The map header carries the key type, value type and entry count, and read uses that
        // count as its loop bound.
        writer.writeMapBegin((byte) 8, (byte) 11, struct.enabledEvents.size());
        for (Map.Entry<EventType, String> entry_1 : struct.enabledEvents.entrySet()) {
          EventType _iter6 = entry_1.getKey();
          String _iter7 = entry_1.getValue();
          // Keys go out as their numeric value, the same number read passes to
          // EventType.fromValue.
          writer.writeI32(_iter6.value);
          writer.writeString(_iter7);
        }
        writer.writeMapEnd();
        writer.writeFieldEnd();
      }
      if (struct.enabledEventTypes != null) {
        writer.writeFieldBegin("enabled_event_types", 2, (byte) 15);
        // Element type 12 marks each entry as a struct; each is written by
        // EventTypeStruct.ADAPTER.
        writer.writeListBegin((byte) 12, struct.enabledEventTypes.size());
        for (EventTypeStruct elm_1 : struct.enabledEventTypes) {
          EventTypeStruct.ADAPTER.write(writer, elm_1);
        }
        writer.writeListEnd();
        writer.writeFieldEnd();
      }
      if (struct.accidentConfig != null) {
        writer.writeFieldBegin("accident_config", 3, (byte) 12);
        AccidentConfig.ADAPTER.write(writer, struct.accidentConfig);
        writer.writeFieldEnd();
      }
      if (struct.speedingConfig != null) {
        writer.writeFieldBegin("speeding_config", 4, (byte) 12);
        SpeedingConfig.ADAPTER.write(writer, struct.speedingConfig);
        writer.writeFieldEnd();
      }
      if (struct.v3Config != null) {
        writer.writeFieldBegin("v3_config", 5, (byte) 12);
        V3Config.ADAPTER.write(writer, struct.v3Config);
        writer.writeFieldEnd();
      }
      if (struct.v4Config != null) {
        writer.writeFieldBegin("v4_config", 6, (byte) 12);
        EventConfig.ADAPTER.write(writer, struct.v4Config);
        writer.writeFieldEnd();
      }
      // The field stop is the type-0 header that ends read's loop; without it read would run on
      // past this struct.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }

  }

  /**
   * Setters store references and return this for chaining; no field is required, so build accepts
   * any mix of nulls.
   */
  public static final class EventDetectionSdkConfigBuilder implements StructBuilder<EventDetectionSdkConfig> {
    private Map<EventType, String> enabledEvents;

    private List<EventTypeStruct> enabledEventTypes;

    private AccidentConfig accidentConfig;

    private SpeedingConfig speedingConfig;

    private V3Config v3Config;

    private EventConfig v4Config;

    public EventDetectionSdkConfigBuilder setAccidentConfig(AccidentConfig accidentConfig) {
      this.accidentConfig = accidentConfig;

      return this;
    }

    public EventDetectionSdkConfigBuilder setSpeedingConfig(SpeedingConfig speedingConfig) {
      this.speedingConfig = speedingConfig;

      return this;
    }

    public EventDetectionSdkConfigBuilder setV3Config(V3Config v3Config) {
      this.v3Config = v3Config;

      return this;
    }

    public EventDetectionSdkConfigBuilder setV4Config(EventConfig v4Config) {
      this.v4Config = v4Config;

      return this;
    }

    public EventDetectionSdkConfigBuilder setEnabledEventTypes(
        List<EventTypeStruct> enabledEventTypes) {
      this.enabledEventTypes = enabledEventTypes;

      return this;
    }

    public EventDetectionSdkConfigBuilder setEnabledEvents(Map<EventType, String> enabledEvents) {
      this.enabledEvents = enabledEvents;

      return this;
    }
    @Override
    public EventDetectionSdkConfig build() {
      // Can be called more than once; each call makes a new object from the current values.
      return new EventDetectionSdkConfig(this);
    }

    @Override
    public void reset() {
      // Clears every field so the builder can be reused; a builder passed to read(reader, builder)
      // without reset keeps its old values for fields missing from the input.
      this.enabledEvents = null;
      this.enabledEventTypes = null;
      this.accidentConfig = null;
      this.speedingConfig = null;
      this.v3Config = null;
      this.v4Config = null;
    }
  }
}
