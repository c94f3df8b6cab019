/*
 * Wraps one optional EventType for Thrift serialization through the thrifty library. ADAPTER
 * writes it as struct field 1 of Thrift type 8 (i32), holding the enum's value, and reads it back
 * while skipping any other field. Builder gathers the field before the struct is built. equals and
 * hashCode depend only on eventType.
 */
package com.gallevo.sdk.detection;

import com.microsoft.thrifty.StructBuilder;
import java.io.IOException;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.EOFException;

public final class EventTypeStruct {
  /**
   * Shared adapter; its constructor is private, so this is the only instance.
   */
  public static final Adapter<EventTypeStruct, Builder> ADAPTER = new EventTypeAdapter();
  
  public final EventType eventType;
  
  EventTypeStruct(Builder builder) {
    this.eventType = builder.eventType;
  }
  
  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true; 
    if (object == null)
      return false; 
    if (!(object instanceof EventTypeStruct))
      return false; 
    EventTypeStruct other = (EventTypeStruct)object;
    EventType eventType1 = this.eventType, eventType2 = other.eventType;
    // Two structs whose eventType is null are equal; otherwise EventType.equals decides.
    return eventType1 == eventType2 || (eventType1 != null && eventType1.equals(eventType2));
  }
  
  @Override
  public int hashCode() {
    EventType eventType = this.eventType;
    int i = (eventType == null) ? 0 : eventType.hashCode();
    // Equal eventTypes give equal hashes, and a null eventType hashes as if its hash code were 0.
    return (i ^ 0x1000193) * -2128831035;
  }
  
  @Override
  public String toString() {
    return "ZDREventTypeStruct{eventType=" + this.eventType + "}";
  }
  
  public static final class Builder implements StructBuilder<EventTypeStruct> {
    private EventType eventType;
    
    public Builder setEventType(EventType eventType) {
      this.eventType = eventType;
      return this;
    }
    @Override
    public EventTypeStruct build() {
      return new EventTypeStruct(this);
    }

    @Override
    public void reset() {
      this.eventType = null;
    }
  }
  
  static final class EventTypeAdapter implements Adapter<EventTypeStruct, Builder> {
    private EventTypeAdapter() {}
    
    @Override
    public EventTypeStruct read(Protocol protocol) throws EOFException, IOException {
      return read(protocol, new EventTypeStruct.Builder());
    }
    
    /**
     * Fills the caller's builder without resetting it, so a value already set stays when the
     * stream carries no usable field 1.
     */
    public EventTypeStruct read(Protocol protocol, EventTypeStruct.Builder builder) throws EOFException, IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        byte typeId = field.typeId;
        // Type id 0 is the Thrift stop marker that ends the struct.
        if (typeId != 0) {
          // Only field 1 with type 8, the same pair write puts out, is decoded. Every other field goes
          // to ProtocolUtil.skip.
          if (field.fieldId == 1 && typeId == 8) {
            EventType eventType = EventType.fromValue(protocol.readI32());
            // An i32 that EventType.fromValue does not recognise gives null and leaves eventType
            // unset instead of failing.
            if (eventType != null)
              builder.setEventType(eventType); 
          } else {
            ProtocolUtil.skip(protocol, typeId);
          } 
          protocol.readFieldEnd();
          continue;
        } 
        break;
      } 
      protocol.readStructEnd();
      return new EventTypeStruct(builder);
    }
    
    public void write(Protocol protocol, EventTypeStruct object) throws IOException {
      EventTypeStruct struct = (EventTypeStruct)object;
      protocol.writeStructBegin("ZDREventTypeStruct");
      // A null eventType writes an empty struct, which read turns back into a null eventType.
      if (struct.eventType != null) {
        protocol.writeFieldBegin("eventType", 1, (byte)8);
        protocol.writeI32(struct.eventType.value);
        protocol.writeFieldEnd();
      } 
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}
