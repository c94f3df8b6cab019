package com.gallevo.sdk.detection;

import d.i.a.c.b_2;
import d.i.a.c.d_2;
import d.i.a.c.f_2;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds upload settings for event data. Each list may be null when absent, and write() then leaves
 * it out.
 */
public final class EventDataUploadConfig {
  public static final d.i.a.a<EventDataUploadConfig, Builder> ADAPTER = new EventDataUploadConfigAdapter();

  
  public final List<DataTypeUploadConfig> enabledUploadTypes;

  
  public final List<String> eventDetectorIds;

  /**
   * Private, so inside this file only read() builds instances.
   */
  private EventDataUploadConfig(Builder builder) {
    // unmodifiableList wraps the builder's list and does not copy it. Changes made later through
    // the builder's list still show through.
    this.enabledUploadTypes = builder.enabledUploadTypes == null ? null : Collections.unmodifiableList(builder.enabledUploadTypes);
    this.eventDetectorIds = builder.eventDetectorIds == null ? null : Collections.unmodifiableList(builder.eventDetectorIds);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof EventDataUploadConfig)) return false;
    EventDataUploadConfig that = (EventDataUploadConfig) o;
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

  static final class EventDataUploadConfigAdapter implements d.i.a.a<EventDataUploadConfig, Builder> {
    private EventDataUploadConfigAdapter() {
    }

    @Override
    public EventDataUploadConfig a(f_2 protocol) throws EOFException, UnsupportedEncodingException, ProtocolException {
      return read(protocol, new Builder());
    }

    /**
     * Field 1 is a list of nested structs read inline, and field 2 is a list of strings. Every
     * other id takes the fallback path.
     */
    public EventDataUploadConfig read(f_2 protocol, Builder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
      protocol.C0();
      while (true) {
        b_2 field = protocol.h();
        if (field.b == 0x00) {
          break;
        }
        switch (field.c) {
          case 1:
            // Type 15 is the list code that write() emits for both fields.
            if (field.b == 15) {
              d_2 _list = protocol.T();
              List<DataTypeUploadConfig> enabledUploadTypes = new ArrayList<DataTypeUploadConfig>(_list.b);
              for (int _i = 0; _i < _list.b; _i++) {
                DataTypeUploadConfig.Builder _listItem;
                // Each element gets a fresh builder, so values never carry over from the previous
                // element.
                _listItem = new DataTypeUploadConfig.Builder();
                protocol.C0();
                while (true) {
                  b_2 itemField = protocol.h();
                  // Type code 0 ends only this element's struct. The outer field loop continues
                  // afterwards.
                  if (itemField.b == 0x00) {
                    break;
                  }
                  switch (itemField.c) {
                    case 1:
                      if (itemField.b == 2) {
                        _listItem.setOnlyOnWifi(protocol.f());
                      } else {
                        d.i.a.e.a.a(protocol, itemField.b);
                      }
                      break;
                    case 2:
                      if (itemField.b == 2) {
                        _listItem.setOnlyWhenCharging(protocol.f());
                      } else {
                        d.i.a.e.a.a(protocol, itemField.b);
                      }
                      break;
                    case 3:
                      if (itemField.b == 2) {
                        _listItem.setOnlyOnDebugUpload(protocol.f());
                      } else {
                        d.i.a.e.a.a(protocol, itemField.b);
                      }
                      break;
                    case 4:
                      if (itemField.b == 8) {
                        SdkDataType value = SdkDataType.fromValue(protocol.J());
                        // An unknown data type value leaves that element's dataType unset, but the
                        // element is still added.
                        if (value != null) {
                          _listItem.setDataType(value);
                        }
                      } else {
                        d.i.a.e.a.a(protocol, itemField.b);
                      }
                      break;
                    default:
                      d.i.a.e.a.a(protocol, itemField.b);
                      break;
                  }
                  protocol.j();
                }
                // Each element has its own struct end, and the list itself is closed once after
                // the loop.
                protocol.I0();
                enabledUploadTypes.add(new DataTypeUploadConfig(_listItem));
              }
              protocol.X();
              builder.setEnabledUploadTypes(enabledUploadTypes);
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          case 2:
            if (field.b == 15) {
              d_2 _list1 = protocol.T();
              List<String> eventDetectorIds = new ArrayList<String>(_list1.b);
              for (int _i1 = 0; _i1 < _list1.b; _i1++) {
                String _listItem1;
                _listItem1 = protocol.A0();
                eventDetectorIds.add(_listItem1);
              }
              protocol.X();
              builder.setEventDetectorIds(eventDetectorIds);
            } else {
              d.i.a.e.a.a(protocol, field.b);
            }
            break;
          default:
            d.i.a.e.a.a(protocol, field.b);
            break;
        }
        protocol.j();
      }
      protocol.I0();
      return new EventDataUploadConfig(builder);
    }

    public void write(f_2 protocol, Object object) {
      EventDataUploadConfig struct = (EventDataUploadConfig) object;
      protocol.c1("EventDataUploadConfig");
      if (struct.enabledUploadTypes != null) {
        protocol.S0("enabled_upload_types", 1, (byte) 15);
        // Element code 12 is written here for nested structs. read() does not check the element
        // code.
        protocol.X0((byte) 12, struct.enabledUploadTypes.size());
        for (DataTypeUploadConfig _item : struct.enabledUploadTypes) {
          ((DataTypeUploadConfig.DataTypeUploadConfigAdapter) DataTypeUploadConfig.ADAPTER).write(protocol, _item);
        }
        protocol.Y0();
        protocol.T0();
      }
      if (struct.eventDetectorIds != null) {
        protocol.S0("event_detector_ids", 2, (byte) 15);
        // Element code 11 is written for the string items.
        protocol.X0((byte) 11, struct.eventDetectorIds.size());
        for (String _item1 : struct.eventDetectorIds) {
          protocol.b1(_item1);
        }
        protocol.Y0();
        protocol.T0();
      }
      protocol.U0();
      protocol.d1();
    }
  }

  public static final class Builder {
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
  }
}
