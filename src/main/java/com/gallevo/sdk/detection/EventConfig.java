/*
 * Holds an event-detection config, made of car and motorcycle detector lists plus a collision
 * config, and converts it to and from a Thrift protocol stream. ConfigAdapter.read fills a Builder
 * field by field and then calls the private constructor; write emits only the non-null fields. The
 * Builder is also the public way to create instances. Absent fields stay null, and equals,
 * hashCode and toString treat null as an ordinary value.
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

public final class EventConfig {
  /**
   * List of car event detectors.
   * 
   */
  public final List<EnabledEventDetector> carEventDetectors;

  /**
   * List of motorcycle event detectors.
   * 
   */
  public final List<EnabledEventDetector> motorcycleEventDetectors;

  /**
   * Collision detector config.
   * 
   */
  public final AccidentConfigV2 accidentConfig;

  /**
   * ConfigAdapter has no fields, so this single instance serves every read and write.
   */
  public static final Adapter<EventConfig, Builder> ADAPTER = new ConfigAdapter();

  /**
   * Collections.unmodifiableList gives a read-only view, not a copy, so a list handed to the
   * builder and changed afterwards also changes this object. Null lists stay null.
   */
  private EventConfig(
      Builder builder) {
    this.carEventDetectors = builder.carDetectors == null ? null : Collections.unmodifiableList(builder.carDetectors);
    this.motorcycleEventDetectors = builder.motorcycleDetectors == null ? null : Collections.unmodifiableList(builder.motorcycleDetectors);
    this.accidentConfig = builder.accidentConfig;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof EventConfig)) {
      return false;
    }
    EventConfig that = (EventConfig) other;
    // Each field is compared by reference first and then with equals, so two nulls are equal and
    // null against non-null is not.
    return (this.carEventDetectors == that.carEventDetectors || (this.carEventDetectors != null && this.carEventDetectors.equals(that.carEventDetectors)))
      && (this.motorcycleEventDetectors == that.motorcycleEventDetectors || (this.motorcycleEventDetectors != null && this.motorcycleEventDetectors.equals(that.motorcycleEventDetectors)))
      && (this.accidentConfig == that.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(that.accidentConfig)));
  }

  @Override
  public int hashCode() {
    // Folds the three field hashes in a fixed order by XOR-ing each into the running value and
    // then multiplying. A null field adds 0 but still passes through the multiply.
    int hash = 16777619;
    hash = (hash ^ (this.carEventDetectors == null ? 0 : this.carEventDetectors.hashCode())) * -2128831035;
    hash = (hash ^ (this.motorcycleEventDetectors == null ? 0 : this.motorcycleEventDetectors.hashCode())) * -2128831035;
    hash = (hash ^ (this.accidentConfig == null ? 0 : this.accidentConfig.hashCode())) * -2128831035;
    return hash;
  }

  @Override
  public String toString() {
    // Uses the wire field names and the same struct name that write emits.
    return "V4Config{"
      + "car_event_detectors=" + this.carEventDetectors + ", "
      + "motorcycle_event_detectors=" + this.motorcycleEventDetectors + ", "
      + "accident_config_v2=" + this.accidentConfig
      + "}";
  }

  static final class ConfigAdapter implements Adapter<EventConfig, Builder> {
    private ConfigAdapter() {
    }

    @Override
    public EventConfig read(Protocol reader) throws EOFException, UnsupportedEncodingException, IOException {
      // Starts from an empty Builder. With the two-argument overload, fields of a caller-supplied
      // builder keep their values unless the stream sets them.
      return read(reader, new Builder());
    }

    public EventConfig read(Protocol reader, Builder builder)
        throws EOFException, UnsupportedEncodingException, IOException {
      reader.readStructBegin();
      // Reads fields until the STOP marker, which arrives with typeId 0. Every other field is read
      // or skipped and then closed with readFieldEnd.
      while (true) {
        FieldMetadata __field = reader.readFieldBegin();
        if (__field.typeId != 0) {
          // Ids 1 to 3 are the known fields. An unknown id, or a known id with an unexpected wire
          // type, is skipped, so a stream from a different schema still decodes.
          switch (__field.fieldId) {
            case 1:
              // 15: list
              if (__field.typeId == 15) {
                ListMetadata __list = reader.readListBegin();
                // The list is presized from the declared element count, and each element is
                // decoded as a whole struct by the detector's own adapter.
                ArrayList<EnabledEventDetector> carEventDetectors_0 = new ArrayList<EnabledEventDetector>(__list.size);
                for (int _i = 0; _i < __list.size; _i++) {
                  EnabledEventDetector carEventDetectors_1 = (EnabledEventDetector) EnabledEventDetector.ADAPTER.read(reader);
                  carEventDetectors_0.add(carEventDetectors_1);
                }
                reader.readListEnd();
                // If the same field id appears twice, the later list replaces the earlier one.
                builder.setCarEventDetectors(carEventDetectors_0);
              } else {
                ProtocolUtil.skip(reader, __field.typeId);
              }
              break;
            case 2:
              if (__field.typeId == 15) {
                ListMetadata __list = reader.readListBegin();
                ArrayList<EnabledEventDetector> motorcycleEventDetectors_0 = new ArrayList<EnabledEventDetector>(__list.size);
                for (int _i = 0; _i < __list.size; _i++) {
                  EnabledEventDetector motorcycleEventDetectors_1 = (EnabledEventDetector) EnabledEventDetector.ADAPTER.read(reader);
                  motorcycleEventDetectors_0.add(motorcycleEventDetectors_1);
                }
                reader.readListEnd();
                builder.setMotorcycleEventDetectors(motorcycleEventDetectors_0);
              } else {
                ProtocolUtil.skip(reader, __field.typeId);
              }
              break;
            case 3:
              // 12: struct
              if (__field.typeId == 12) {
                // Decoded with its own fresh builder, separate from this struct's builder.
                AccidentConfigV2 accidentConfig = AccidentConfigV2.ADAPTER
                    .read(reader, new AccidentConfigV2.Builder());
                builder.setAccidentConfig(accidentConfig);
              } else {
                ProtocolUtil.skip(reader, __field.typeId);
              }
              break;
            default:
              ProtocolUtil.skip(reader, __field.typeId);
              break;
          }
          reader.readFieldEnd();
        } else {
          break;
        }
      }
      reader.readStructEnd();
      // Fields missing from the stream stay null, or keep whatever the supplied builder held.
      return new EventConfig(builder);
    }

    public void write(Protocol writer, EventConfig value) throws IOException {
      EventConfig struct = (EventConfig) value;
      writer.writeStructBegin("V4Config");
      // Null fields are left out of the stream, and read turns them back into null, so a write
      // followed by a read round-trips.
      if (struct.carEventDetectors != null) {
        writer.writeFieldBegin("car_event_detectors", 1, (byte) 15);
        // Element type 12 is struct, which matches the per-element struct reads in read.
        writer.writeListBegin((byte) 12, struct.carEventDetectors.size());
        for (EnabledEventDetector car_event_detectors_iter : struct.carEventDetectors) {
          EnabledEventDetector.ADAPTER
              .write(writer, car_event_detectors_iter);
        }
        writer.writeListEnd();
        writer.writeFieldEnd();
      }
      if (struct.motorcycleEventDetectors != null) {
        writer.writeFieldBegin("motorcycle_event_detectors", 2, (byte) 15);
        writer.writeListBegin((byte) 12, struct.motorcycleEventDetectors.size());
        for (EnabledEventDetector motorcycle_event_detectors_iter : struct.motorcycleEventDetectors) {
          EnabledEventDetector.ADAPTER
              .write(writer, motorcycle_event_detectors_iter);
        }
        writer.writeListEnd();
        writer.writeFieldEnd();
      }
      if (struct.accidentConfig != null) {
        writer.writeFieldBegin("accident_config_v2", 3, (byte) 12);
        AccidentConfigV2.ADAPTER.write(writer, struct.accidentConfig);
        writer.writeFieldEnd();
      }
      // The STOP marker is what ends the read loop on the receiving side.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }
  }

  /**
   * Builds instances of type {@link EventConfig}.
   */
  public static final class Builder implements StructBuilder<EventConfig> {
    private List<EnabledEventDetector> carDetectors;

    private List<EnabledEventDetector> motorcycleDetectors;

    private AccidentConfigV2 accidentConfig;

    /**
     * Stores the caller's list reference as is.
     */
    public Builder setCarEventDetectors(List<EnabledEventDetector> carEventDetectors) {
      this.carDetectors = carEventDetectors;
      return this;
    }

    public Builder setMotorcycleEventDetectors(List<EnabledEventDetector> motorcycleEventDetectors) {
      this.motorcycleDetectors = motorcycleEventDetectors;
      return this;
    }

    public Builder setAccidentConfig(AccidentConfigV2 accidentConfig) {
      this.accidentConfig = accidentConfig;
      return this;
    }
    @Override
    public EventConfig build() {
      return new EventConfig(this);
    }

    @Override
    public void reset() {
      // Clears all three fields so the builder can be reused for another read or build.
      this.carDetectors = null;
      this.motorcycleDetectors = null;
      this.accidentConfig = null;
    }
  }
}
