package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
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
  public final List<TripStartDetector2> tripStartDetectorsAndroid;

  private DeviceBasedSdkConfig(Builder builder) {
    this.increaseAlarmFrequencyAndroid = builder.increaseAlarmFrequency;
    this.useWakeLockAndroid = builder.useWakeLock;
    this.useExactAlarmsAndroid = builder.useExactAlarms;
    // The read-only list is a view of the builder's list. Later changes to that list show through
    // in this config.
    this.tripStartDetectorsAndroid = builder.tripStartDetectors == null ? null : Collections.unmodifiableList(builder.tripStartDetectors);
  }

  /**
   * Builder for {@link DeviceBasedSdkConfig}.
   */
  public static final class Builder {
    private Boolean increaseAlarmFrequency;

    private Boolean useWakeLock;

    private Boolean useExactAlarms;

    private List<TripStartDetector2> tripStartDetectors;

    /**
     * The three flags default to false, not null. Only the detector list starts null.
     */
    public Builder() {
      this.increaseAlarmFrequency = false;
      this.useWakeLock = false;
      this.useExactAlarms = false;
    }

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
        List<TripStartDetector2> tripStartDetectors) {
      this.tripStartDetectors = tripStartDetectors;
      return this;
    }

    public DeviceBasedSdkConfig build() {
      return new DeviceBasedSdkConfig(this);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DeviceBasedSdkConfig)) return false;
    DeviceBasedSdkConfig that = (DeviceBasedSdkConfig) other;
    // Each field matches when both sides are null or the values are equal.
    return (this.increaseAlarmFrequencyAndroid == that.increaseAlarmFrequencyAndroid || (this.increaseAlarmFrequencyAndroid != null && this.increaseAlarmFrequencyAndroid.equals(that.increaseAlarmFrequencyAndroid)))
     && (this.useWakeLockAndroid == that.useWakeLockAndroid || (this.useWakeLockAndroid != null && this.useWakeLockAndroid.equals(that.useWakeLockAndroid)))
     && (this.useExactAlarmsAndroid == that.useExactAlarmsAndroid || (this.useExactAlarmsAndroid != null && this.useExactAlarmsAndroid.equals(that.useExactAlarmsAndroid)))
     && (this.tripStartDetectorsAndroid == that.tripStartDetectorsAndroid || (this.tripStartDetectorsAndroid != null && this.tripStartDetectorsAndroid.equals(that.tripStartDetectorsAndroid)));
  }

  @Override
  public int hashCode() {
    // Each field is XORed in and then multiplied, so equal values in different fields still change
    // the hash differently. A null field adds 0 before the multiply.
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
    return "DeviceBasedSdkConfig{" +
        "increase_alarm_frequency_android=" + increaseAlarmFrequencyAndroid +
        ", use_wake_lock_android=" + useWakeLockAndroid +
        ", use_exact_alarms_android=" + useExactAlarmsAndroid +
        ", trip_start_detectors_android=" + tripStartDetectorsAndroid +
    '}';
  }

  public static final d.i.a.a<DeviceBasedSdkConfig, Builder> ADAPTER = new DeviceBasedSdkConfigAdapter();

  static final class DeviceBasedSdkConfigAdapter implements d.i.a.a {
    private DeviceBasedSdkConfigAdapter() {
    }

    @Override
    public Object a(d.i.a.c.f_2 reader)
        throws EOFException, UnsupportedEncodingException, ProtocolException {
      // Reading uses a fresh builder. A flag absent from the input therefore reads back as false,
      // not null.
      return readMessage(reader, new Builder());
    }

    public DeviceBasedSdkConfig readMessage(d.i.a.c.f_2 reader, Builder builder)
        throws EOFException, UnsupportedEncodingException, ProtocolException {
      // Field type 0 ends a struct; 2 is bool, 11 string, 12 struct and 15 list.
      reader.C0();
      while (true) {
        // field.c is the field id that write assigns (1 to 4), and field.b is its type code.
        d.i.a.c.b_2 field = reader.h();
        if (field.b == 0) { break;
        }
        switch (field.c) {
          case 1:
            // A field whose type does not match is skipped rather than failing the read. Unknown
            // ids are skipped the same way below.
            if (field.b == 2) { builder.setIncreaseAlarmFrequency(reader.f());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 2:
            if (field.b == 2) { builder.setUseWakeLock(reader.f());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 3:
            if (field.b == 2) { builder.setUseExactAlarms(reader.f());
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          case 4:
            if (field.b == 15) { d.i.a.c.d_2 _list0 = reader.T();
              // Capacity comes from the count stored in the input. Each element is parsed as a
              // nested struct in which only field 1, a string name, is kept.
              List<TripStartDetector2> _listNode0 = new ArrayList<TripStartDetector2>(_list0.b); for (int _i0 = 0; _i0 < _list0.b; _i0++) { TripStartDetector2.Builder _node0 = new TripStartDetector2.Builder();
                reader.C0();
                while (true) {
                  d.i.a.c.b_2 field1 = reader.h();
                  if (field1.b == 0) { break;
                  }
                  switch (field1.c) {
                    case 1:
                      if (field1.b == 11) { _node0.setName(reader.A0());
                      } else {
                        d.i.a.e.a.a(reader, field1.b);
                      }
                      break;
                    default:
                      d.i.a.e.a.a(reader, field1.b);
                      break;
                  }
                  reader.j();
                }
                reader.I0();
                _listNode0.add(new TripStartDetector2(_node0));
                } reader.X();
                // A list that is present replaces any detectors already set on the builder.
                builder.setTripStartDetectors(_listNode0);
            } else {
              d.i.a.e.a.a(reader, field.b);
            }
            break;
          default:
            d.i.a.e.a.a(reader, field.b);
            break;
        }
        reader.j();
      }
      reader.I0();
      return builder.build();
    }

    /**
     * Only non-null fields are written, using the same ids and type codes that readMessage
     * accepts. A null flag is omitted and reads back as false.
     */
    public void write(d.i.a.c.f_2 writer, Object value) {
      DeviceBasedSdkConfig object = (DeviceBasedSdkConfig) value;
      writer.c1("DeviceBasedSdkConfig");
      if (object.increaseAlarmFrequencyAndroid != null) {
        writer.S0("increase_alarm_frequency_android", 1, (byte) 2);
        writer.Q0(object.increaseAlarmFrequencyAndroid);
        writer.T0();
      }
      if (object.useWakeLockAndroid != null) {
        writer.S0("use_wake_lock_android", 2, (byte) 2);
        writer.Q0(object.useWakeLockAndroid);
        writer.T0();
      }
      if (object.useExactAlarmsAndroid != null) {
        writer.S0("use_exact_alarms_android", 3, (byte) 2);
        writer.Q0(object.useExactAlarmsAndroid);
        writer.T0();
      }
      if (object.tripStartDetectorsAndroid != null) {
        writer.S0("trip_start_detectors_android", 4, (byte) 15);
        // The element type 12 and the element count come before the elements. This matches the
        // struct-per-element read above.
        writer.X0((byte) 12, object.tripStartDetectorsAndroid.size());
        // Each element is written by TripStartDetector2's own adapter. The cast relies on ADAPTER
        // being that adapter class.
        for (TripStartDetector2 _tripStartDetectorsAndroid_it : object.tripStartDetectorsAndroid) {
          ((TripStartDetector2.TripStartDetector2Adapter) TripStartDetector2.ADAPTER).write(writer, _tripStartDetectorsAndroid_it);
        }
        writer.Y0();
        writer.T0();
      }
      writer.U0();
      writer.d1();
    }
  }
}
