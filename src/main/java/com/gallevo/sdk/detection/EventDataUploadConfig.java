/*
 * An immutable Thrift struct for event-data upload settings: a list of per-data-type upload rules
 * and a list of event detector ids, both of which may be null. The reader decodes each rule
 * element inline with DataTypeUploadConfig.DataTypeUploadConfigBuilder, while the writer hands
 * each element to DataTypeUploadConfig.ADAPTER. The inline decoding of field ids 1 to 4 therefore
 * has to stay in step with what that adapter writes. A field that is absent, unknown or of the
 * wrong type is skipped and stays null.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.util.ProtocolUtil;

import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EventDataUploadConfig {
  public static final Adapter<EventDataUploadConfig, Builder> ADAPTER = new EventDataUploadConfigAdapter();

  
  public final List<DataTypeUploadConfig> enabledUploadTypes;

  
  public final List<String> eventDetectorIds;

  private EventDataUploadConfig(Builder builder) {
    // Collections.unmodifiableList wraps the builder's list without copying it. The object cannot
    // change the list, but anyone who still holds the original list can, and the change shows
    // through here.
    this.enabledUploadTypes = builder.enabledUploadTypes == null ? null : Collections.unmodifiableList(builder.enabledUploadTypes);
    this.eventDetectorIds = builder.eventDetectorIds == null ? null : Collections.unmodifiableList(builder.eventDetectorIds);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof EventDataUploadConfig)) return false;
    EventDataUploadConfig that = (EventDataUploadConfig) o;
    // List.equals compares element by element, in order. The same ids in a different order make
    // two configs unequal, and a null list equals only another null list.
    return (this.enabledUploadTypes == that.enabledUploadTypes || (this.enabledUploadTypes != null && this.enabledUploadTypes.equals(that.enabledUploadTypes)))
      && (this.eventDetectorIds == that.eventDetectorIds || (this.eventDetectorIds != null && this.eventDetectorIds.equals(that.eventDetectorIds)));
  }

  @Override
  public int hashCode() {
    int hash = 16777619;
    hash ^= (this.enabledUploadTypes == null) ? 0 : this.enabledUploadTypes.hashCode();
    hash *= 0x811c9dc5;
    hash ^= (this.eventDetectorIds == null) ? 0 : this.eventDetectorIds.hashCode();
    hash *= 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("EventDataUploadConfig{");
    builder.append("enabled_upload_types=").append(enabledUploadTypes);
    builder.append(", event_detector_ids=").append(eventDetectorIds);
    return builder.append('}').toString();
  }

  static final class EventDataUploadConfigAdapter implements Adapter<EventDataUploadConfig, Builder> {
    private EventDataUploadConfigAdapter() {
    }

    @Override
    public EventDataUploadConfig read(Protocol protocol) throws EOFException, UnsupportedEncodingException, IOException {
      return read(protocol, new Builder());
    }

    /**
     * Reads fields until the STOP marker (type id 0). Field 1 must be a Thrift list (type 15) of
     * structs, and field 2 a list of strings. Any other id or type is skipped whole, so the stream
     * stays aligned.
     */
    public EventDataUploadConfig read(Protocol protocol, Builder builder) throws EOFException, UnsupportedEncodingException, IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == 0x00) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 15) {
              ListMetadata _list = protocol.readListBegin();
              // The list's declared element count sizes the ArrayList up front. The loop then
              // reads exactly that many elements.
              List<DataTypeUploadConfig> enabledUploadTypes = new ArrayList<DataTypeUploadConfig>(_list.size);
              for (int _i = 0; _i < _list.size; _i++) {
                // Each element is read as a nested struct with its own STOP-terminated field loop.
                // Ids 1 to 3 take booleans (Thrift type 2) and id 4 takes an I32 enum number; any
                // other id or type is skipped.
                DataTypeUploadConfig.DataTypeUploadConfigBuilder _listItem;
                _listItem = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata itemField = protocol.readFieldBegin();
                  if (itemField.typeId == 0x00) {
                    break;
                  }
                  switch (itemField.fieldId) {
                    case 1:
                      if (itemField.typeId == 2) {
                        _listItem.setOnlyOnWifi(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, itemField.typeId);
                      }
                      break;
                    case 2:
                      if (itemField.typeId == 2) {
                        _listItem.setOnlyWhenCharging(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, itemField.typeId);
                      }
                      break;
                    case 3:
                      if (itemField.typeId == 2) {
                        _listItem.setOnlyOnDebugUpload(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, itemField.typeId);
                      }
                      break;
                    case 4:
                      if (itemField.typeId == 8) {
                        // If fromValue gives null for an unknown number, this element keeps no
                        // data type, but the element is still added to the list.
                        SdkDataType value = SdkDataType.fromValue(protocol.readI32());
                        if (value != null) {
                          _listItem.setDataType(value);
                        }
                      } else {
                        ProtocolUtil.skip(protocol, itemField.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, itemField.typeId);
                      break;
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // One element is built per declared entry. For example, a declared size of 3
                // always yields three entries, even if some have no fields set.
                enabledUploadTypes.add(new DataTypeUploadConfig(_listItem));
              }
              protocol.readListEnd();
              builder.setEnabledUploadTypes(enabledUploadTypes);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 15) {
              ListMetadata _list1 = protocol.readListBegin();
              // Strings are read in the order they were written, so the detector ids keep their
              // order.
              List<String> eventDetectorIds = new ArrayList<String>(_list1.size);
              for (int _i1 = 0; _i1 < _list1.size; _i1++) {
                String _listItem1;
                _listItem1 = protocol.readString();
                eventDetectorIds.add(_listItem1);
              }
              protocol.readListEnd();
              builder.setEventDetectorIds(eventDetectorIds);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Whatever the builder holds becomes the object's list, wrapped read-only. A list field that
      // is missing from the input leaves that list null, not empty.
      return new EventDataUploadConfig(builder);
    }

    public void write(Protocol protocol, EventDataUploadConfig object) throws IOException {
      EventDataUploadConfig struct = (EventDataUploadConfig) object;
      protocol.writeStructBegin("EventDataUploadConfig");
      if (struct.enabledUploadTypes != null) {
        protocol.writeFieldBegin("enabled_upload_types", 1, (byte) 15);
        // The list header records element type 12 (struct) and the element count before the
        // elements follow. The count comes from size() at this moment, and the loop must write
        // exactly that many items.
        protocol.writeListBegin((byte) 12, struct.enabledUploadTypes.size());
        for (DataTypeUploadConfig _item : struct.enabledUploadTypes) {
          DataTypeUploadConfig.ADAPTER.write(protocol, _item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.eventDetectorIds != null) {
        protocol.writeFieldBegin("event_detector_ids", 2, (byte) 15);
        // Element type 11 marks Thrift strings, and each id is written with writeString in list
        // order.
        protocol.writeListBegin((byte) 11, struct.eventDetectorIds.size());
        for (String _item1 : struct.eventDetectorIds) {
          protocol.writeString(_item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the struct. A config whose lists are both null writes only this
      // marker.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * A mutable collector for the two lists. The lists are stored as given, not copied, and the
   * built object wraps them read-only.
   */
  public static final class Builder implements StructBuilder<EventDataUploadConfig> {
    private List<DataTypeUploadConfig> enabledUploadTypes;

    private List<String> eventDetectorIds;

    public Builder setEnabledUploadTypes(List<DataTypeUploadConfig> enabledUploadTypes) {
      this.enabledUploadTypes = enabledUploadTypes;
      return this;
    }

    public Builder setEventDetectorIds(List<String> eventDetectorIds) {
      this.eventDetectorIds = eventDetectorIds;
      return this;
    }
    @Override
    public EventDataUploadConfig build() {
      return new EventDataUploadConfig(this);
    }

    @Override
    public void reset() {
      this.enabledUploadTypes = null;
      this.eventDetectorIds = null;
    }
  }
}
