/*
 * Holds three optional flags and an optional list of trip-start detector configs as an immutable
 * value, filled through a mutable Builder and turned to and from a Protocol stream by ADAPTER.
 * read walks the struct one field at a time, passes each recognised value to a Builder setter, and
 * calls build once the stop field arrives; write emits each non-null field under the same id and
 * type code that read expects. equals and hashCode cover all four fields, with null handled as its
 * own value.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gallevo SDK configuration for different Android devices.
 */
public final class DeviceBasedSdkConfig {
  /**
   * If set to true, will increase the frequency of triggering the alarm.
   */
  public final Boolean increaseAlarmFrequencyAndroid;

  /**
   * If set to true, wake locks are used.
   */
  public final Boolean useWakeLockAndroid;

  /**
   * If set to true, exact alarms are used.
   */
  public final Boolean useExactAlarmsAndroid;

  /**
   * Trip start detectors.
   */
  public final List<TripStartDetectorConfig> tripStartDetectorsAndroid;

  /**
   * The detector list is wrapped as an unmodifiable view, not copied, so later changes to the list
   * given to setTripStartDetectors still show through here; a null list stays null.
   */
  private DeviceBasedSdkConfig(Builder builder) {
    this.increaseAlarmFrequencyAndroid = builder.increaseAlarmFrequency;
    this.useWakeLockAndroid = builder.useWakeLock;
    this.useExactAlarmsAndroid = builder.useExactAlarms;
    this.tripStartDetectorsAndroid = builder.tripStartDetectors == null ? null : Collections.unmodifiableList(builder.tripStartDetectors);
  }

  /**
   * Builder for {@link DeviceBasedSdkConfig}.
   */
  public static final class Builder implements StructBuilder<DeviceBasedSdkConfig> {
    private Boolean increaseAlarmFrequency;

    private Boolean useWakeLock;

    private Boolean useExactAlarms;

    private List<TripStartDetectorConfig> tripStartDetectors;

    /**
     * Flags start as false rather than null, so a struct read with none of fields 1 to 3 still
     * builds with false values; the detector list starts null.
     */
    public Builder() {
      this.increaseAlarmFrequency = false;
      this.useWakeLock = false;
      this.useExactAlarms = false;
    }

    /**
     * Setters accept null, and a null flag is then left out by write.
     */
    public Builder setIncreaseAlarmFrequency(
        Boolean increaseAlarmFrequency) {
      this.increaseAlarmFrequency = increaseAlarmFrequency;
      return this;
    }

    public Builder setUseWakeLock(
        Boolean useWakeLock) {
      this.useWakeLock = useWakeLock;
      return this;
    }

    public Builder setUseExactAlarms(
        Boolean useExactAlarms) {
      this.useExactAlarms = useExactAlarms;
      return this;
    }

    public Builder setTripStartDetectors(
        List<TripStartDetectorConfig> tripStartDetectors) {
      this.tripStartDetectors = tripStartDetectors;
      return this;
    }

    /**
     * build may be called more than once, and every config built this way wraps the builder's
     * current list object.
     */
    public DeviceBasedSdkConfig build() {
      return new DeviceBasedSdkConfig(this);
    }
    @Override
    public void reset() {
      // reset restores the constructor's defaults and also clears the detector list.
      this.increaseAlarmFrequency = false;
      this.useWakeLock = false;
      this.useExactAlarms = false;
      this.tripStartDetectors = null;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DeviceBasedSdkConfig)) return false;
    DeviceBasedSdkConfig that = (DeviceBasedSdkConfig) other;
    // Each field matches when both references are equal, which covers two nulls, or when a
    // non-null value equals the other.
    return (this.increaseAlarmFrequencyAndroid == that.increaseAlarmFrequencyAndroid || (this.increaseAlarmFrequencyAndroid != null && this.increaseAlarmFrequencyAndroid.equals(that.increaseAlarmFrequencyAndroid)))
     && (this.useWakeLockAndroid == that.useWakeLockAndroid || (this.useWakeLockAndroid != null && this.useWakeLockAndroid.equals(that.useWakeLockAndroid)))
     && (this.useExactAlarmsAndroid == that.useExactAlarmsAndroid || (this.useExactAlarmsAndroid != null && this.useExactAlarmsAndroid.equals(that.useExactAlarmsAndroid)))
     && (this.tripStartDetectorsAndroid == that.tripStartDetectorsAndroid || (this.tripStartDetectorsAndroid != null && this.tripStartDetectorsAndroid.equals(that.tripStartDetectorsAndroid)));
  }

  @Override
  public int hashCode() {
    // Each field's hash, 0 for null, is XORed in and the result multiplied, so the order of fields
    // changes the result and a null field still shifts the hash.
    int hashCode = 16777619;
    hashCode ^= (increaseAlarmFrequencyAndroid == null ? 0 : this.increaseAlarmFrequencyAndroid.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (useWakeLockAndroid == null ? 0 : this.useWakeLockAndroid.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (useExactAlarmsAndroid == null ? 0 : this.useExactAlarmsAndroid.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (tripStartDetectorsAndroid == null ? 0 : this.tripStartDetectorsAndroid.hashCode());
    hashCode *= -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    // Field labels use the snake_case names that write puts on the wire.
    return "DeviceBasedSdkConfig{" +
        "increase_alarm_frequency_android=" + increaseAlarmFrequencyAndroid +
        ", use_wake_lock_android=" + useWakeLockAndroid +
        ", use_exact_alarms_android=" + useExactAlarmsAndroid +
        ", trip_start_detectors_android=" + tripStartDetectorsAndroid +
    '}';
  }

  /**
   * Shared stateless adapter; its private constructor keeps this the only instance.
   */
  public static final Adapter<DeviceBasedSdkConfig, Builder> ADAPTER = new DeviceBasedSdkConfigAdapter();

  static final class DeviceBasedSdkConfigAdapter implements Adapter<DeviceBasedSdkConfig, Builder> {
    private DeviceBasedSdkConfigAdapter() {
    }

    @Override
    public DeviceBasedSdkConfig read(Protocol reader)
        throws EOFException, UnsupportedEncodingException, IOException {
      // A fresh Builder means fields missing from the input keep the builder defaults: false flags
      // and a null list.
      return read(reader, new Builder());
    }

    /**
     * The supplied builder is not reset first, so any field absent from the stream keeps whatever
     * value the builder already held.
     */
    public DeviceBasedSdkConfig read(Protocol reader, Builder builder)
        throws EOFException, UnsupportedEncodingException, IOException {
      // Field type 0 ends a struct; 2 is bool, 11 string, 12 struct and 15 list.
      reader.readStructBegin();
      while (true) {
        // field.fieldId is the field id that write assigns (1 to 4), and field.typeId is its type code.
        FieldMetadata field = reader.readFieldBegin();
        if (field.typeId == 0) { break;
        }
        // Unknown ids, and known ids carrying an unexpected type code, are skipped instead of
        // failing, so the reader moves past their bytes and stays in step with the stream.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 2) { builder.setIncreaseAlarmFrequency(reader.readBool());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 2) { builder.setUseWakeLock(reader.readBool());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == 2) { builder.setUseExactAlarms(reader.readBool());
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 4:
            // Elements are decoded inline instead of through TripStartDetectorConfig.ADAPTER, and
            // the element type in the list header is not checked; the header size only sets the
            // loop count and the initial capacity.
            if (field.typeId == 15) { ListMetadata _list0 = reader.readListBegin();
              // Each element gets its own builder, so values from one element never carry into the
              // next.
              List<TripStartDetectorConfig> _listNode0 = new ArrayList<TripStartDetectorConfig>(_list0.size); for (int _i0 = 0; _i0 < _list0.size; _i0++) { TripStartDetectorConfig.Builder _node0 = new TripStartDetectorConfig.Builder();
                reader.readStructBegin();
                while (true) {
                  FieldMetadata field1 = reader.readFieldBegin();
                  if (field1.typeId == 0) { break;
                  }
                  switch (field1.fieldId) {
                    case 1:
                      // Only field 1 holding a string is kept as the name; every other element
                      // field is skipped.
                      if (field1.typeId == 11) { _node0.setName(reader.readString());
                      } else {
                        ProtocolUtil.skip(reader, field1.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(reader, field1.typeId);
                      break;
                  }
                  reader.readFieldEnd();
                }
                reader.readStructEnd();
                _listNode0.add(new TripStartDetectorConfig(_node0));
                } reader.readListEnd();
                // A repeated field 4 replaces the list read earlier, so the last occurrence wins.
                builder.setTripStartDetectors(_listNode0);
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(reader, field.typeId);
            break;
        }
        // readFieldEnd runs after every field, including skipped ones, to keep begin and end calls
        // paired.
        reader.readFieldEnd();
      }
      reader.readStructEnd();
      // build wraps the list just read, so the result owns that list alone.
      return builder.build();
    }

    /**
     * Only non-null fields are written, using the same ids and type codes that read
     * accepts. A null flag is omitted and reads back as false.
     */
    public void write(Protocol writer, DeviceBasedSdkConfig value) throws IOException {
      DeviceBasedSdkConfig object = (DeviceBasedSdkConfig) value;
      writer.writeStructBegin("DeviceBasedSdkConfig");
      if (object.increaseAlarmFrequencyAndroid != null) {
        writer.writeFieldBegin("increase_alarm_frequency_android", 1, (byte) 2);
        writer.writeBool(object.increaseAlarmFrequencyAndroid);
        writer.writeFieldEnd();
      }
      if (object.useWakeLockAndroid != null) {
        writer.writeFieldBegin("use_wake_lock_android", 2, (byte) 2);
        writer.writeBool(object.useWakeLockAndroid);
        writer.writeFieldEnd();
      }
      if (object.useExactAlarmsAndroid != null) {
        writer.writeFieldBegin("use_exact_alarms_android", 3, (byte) 2);
        writer.writeBool(object.useExactAlarmsAndroid);
        writer.writeFieldEnd();
      }
      if (object.tripStartDetectorsAndroid != null) {
        // The list header declares struct elements (type 12) and the element count before any
        // element is written.
        writer.writeFieldBegin("trip_start_detectors_android", 4, (byte) 15);
        writer.writeListBegin((byte) 12, object.tripStartDetectorsAndroid.size());
        // Each element is written by TripStartDetectorConfig's own adapter.
        for (TripStartDetectorConfig _tripStartDetectorsAndroid_it : object.tripStartDetectorsAndroid) {
          TripStartDetectorConfig.ADAPTER.write(writer, _tripStartDetectorsAndroid_it);
        }
        writer.writeListEnd();
        writer.writeFieldEnd();
      }
      // The stop marker has type code 0, which is what ends the loop in read.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }
  }
}
