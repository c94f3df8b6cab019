package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.net.ProtocolException;

/**
 * Immutable wrapper around an optional EventType. A null eventType is a legal state, and equals,
 * hashCode and the adapter all handle it.
 */
public final class EventTypeStruct {
  public static final d.i.a.a<EventTypeStruct, Builder> ADAPTER = new EventTypeAdapter();
  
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
    // Two structs that both hold a null eventType compare equal, which matches hashCode using 0
    // for null.
    return eventType1 == eventType2 || (eventType1 != null && eventType1.equals(eventType2));
  }
  
  @Override
  public int hashCode() {
    EventType eventType = this.eventType;
    int i = (eventType == null) ? 0 : eventType.hashCode();
    return (i ^ 0x1000193) * -2128831035;
  }
  
  @Override
  public String toString() {
    return "ZDREventTypeStruct{eventType=" + this.eventType + "}";
  }
  
  public static final class Builder {
    private EventType eventType;
    
    public Builder setEventType(EventType eventType) {
      this.eventType = eventType;
      return this;
    }
  }
  
  static final class EventTypeAdapter implements d.i.a.a {
    private EventTypeAdapter() {}
    
    @Override
    public Object a(d.i.a.c.f_2 protocol) throws EOFException, ProtocolException {
      return b(protocol, new EventTypeStruct.Builder());
    }
    
    public EventTypeStruct b(d.i.a.c.f_2 protocol, EventTypeStruct.Builder builder) throws EOFException, ProtocolException {
      protocol.C0();
      while (true) {
        d.i.a.c.b_2 field = protocol.h();
        byte typeId = field.b;
        if (typeId != 0) {
          // Only field 1 with type 8, the same pair c writes, is decoded. Every other field goes
          // to d.i.a.e.a.a.
          if (field.c == 1 && typeId == 8) {
            EventType eventType = EventType.fromValue(protocol.J());
            // A value that fromValue cannot map leaves eventType unset, so the struct reads back
            // with null.
            if (eventType != null)
              builder.setEventType(eventType); 
          } else {
            d.i.a.e.a.a(protocol, typeId);
          } 
          protocol.j();
          continue;
        } 
        break;
      } 
      protocol.I0();
      return new EventTypeStruct(builder);
    }
    
    public void c(d.i.a.c.f_2 protocol, Object object) {
      EventTypeStruct struct = (EventTypeStruct)object;
      protocol.c1("ZDREventTypeStruct");
      // A null eventType writes no field, so reading the struct back also yields null.
      if (struct.eventType != null) {
        protocol.S0("eventType", 1, (byte)8);
        protocol.W0(struct.eventType.value);
        protocol.T0();
      } 
      protocol.U0();
      protocol.d1();
    }
  }
}
