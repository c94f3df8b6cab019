package com.gallevo.sdk.detection;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

/**
 * All four fields are optional and may be null. equals, hashCode and the writer each handle null
 * explicitly.
 */
public final class EnabledEventDetector {
    public static final d.i.a.a<EnabledEventDetector, EnabledEventDetectorBuilder> ADAPTER = new EnabledEventDetectorAdapter();
    public final String config;
    public final String eventDetectorId;
    public final EventType eventType;
    public final Boolean isProd;

    /**
     * Field ids and type bytes must match between read and c. Ids 1 and 4 use type 11, id 2 uses
     * type 8, and id 3 uses type 2.
     */
    static final class EnabledEventDetectorAdapter implements d.i.a.a<EnabledEventDetector, EnabledEventDetectorBuilder> {
        private EnabledEventDetectorAdapter() {
        }

        @Override
        public EnabledEventDetector a(d.i.a.c.f_2 protocol) throws EOFException, UnsupportedEncodingException, ProtocolException {
            return read(protocol, new EnabledEventDetectorBuilder());
        }

        public EnabledEventDetector read(d.i.a.c.f_2 protocol, EnabledEventDetectorBuilder builder) throws EOFException, UnsupportedEncodingException, ProtocolException {
            d.i.a.c.b_2 field;
            protocol.C0();
            while (true) {
                field = protocol.h();
                // A zero type byte ends the loop. An unknown id, or a known id with an unexpected
                // type byte, goes to d.i.a.e.a.a instead of a setter, so that field stays null.
                if (field.b != (byte) 0) {
                    short s = field.c;
                    if (s != (short) 1) {
                        if (s != (short) 2) {
                            if (s != (short) 3) {
                                if (s != (short) 4 || field.b != (byte) 11) {
                                    d.i.a.e.a.a(protocol, field.b);
                                } else {
                                    builder.setConfig(protocol.A0());
                                }
                            } else if (field.b == (byte) 2) {
                                builder.setIsProd(protocol.f());
                            } else {
                                d.i.a.e.a.a(protocol, field.b);
                            }
                        } else if (field.b == (byte) 8) {
                            // When fromValue returns null the setter is not called, so an
                            // unrecognised code reads back as a null eventType.
                            EventType fromValue = EventType.fromValue(protocol.J());
                            if (fromValue != null) {
                                builder.setEventType(fromValue);
                            }
                        } else {
                            d.i.a.e.a.a(protocol, field.b);
                        }
                    } else if (field.b == (byte) 11) {
                        builder.setEventDetectorId(protocol.A0());
                    } else {
                        d.i.a.e.a.a(protocol, field.b);
                    }
                    // This runs after every field, whether it was set or passed to d.i.a.e.a.a.
                    protocol.j();
                } else {
                    break;
                }
            }
            protocol.I0();
            return builder.build();
        }

        public void c(d.i.a.c.f_2 protocol, EnabledEventDetector enabledEventDetector) {
            protocol.c1("EnabledEventDetector");
            // Null fields are not written at all, so they read back as null.
            if (enabledEventDetector.eventDetectorId != null) {
                protocol.S0("event_detector_id", 1, (byte) 11);
                protocol.b1(enabledEventDetector.eventDetectorId);
                protocol.T0();
            }
            if (enabledEventDetector.eventType != null) {
                protocol.S0("event_type", 2, (byte) 8);
                protocol.W0(enabledEventDetector.eventType.value);
                protocol.T0();
            }
            if (enabledEventDetector.isProd != null) {
                protocol.S0("is_prod", 3, (byte) 2);
                protocol.Q0(enabledEventDetector.isProd.booleanValue());
                protocol.T0();
            }
            if (enabledEventDetector.config != null) {
                protocol.S0("config", 4, (byte) 11);
                protocol.b1(enabledEventDetector.config);
                protocol.T0();
            }
            protocol.U0();
            protocol.d1();
        }
    }

    public static final class EnabledEventDetectorBuilder {
        private String config;
        private String eventDetectorId;
        private EventType eventType;
        private Boolean isProd;

        /**
         * Fields never set stay null, and build does no validation.
         */
        public EnabledEventDetector build() {
            return new EnabledEventDetector(this);
        }

        public EnabledEventDetectorBuilder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EnabledEventDetectorBuilder setIsProd(Boolean isProd) {
            this.isProd = isProd;
            return this;
        }

        public EnabledEventDetectorBuilder setConfig(String config) {
            this.config = config;
            return this;
        }

        public EnabledEventDetectorBuilder setEventDetectorId(String eventDetectorId) {
            this.eventDetectorId = eventDetectorId;
            return this;
        }
    }

    private EnabledEventDetector(EnabledEventDetectorBuilder enabledEventDetectorBuilder) {
        this.eventDetectorId = enabledEventDetectorBuilder.eventDetectorId;
        this.eventType = enabledEventDetectorBuilder.eventType;
        this.isProd = enabledEventDetectorBuilder.isProd;
        this.config = enabledEventDetectorBuilder.config;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EnabledEventDetector)) {
            return false;
        }
        EnabledEventDetector other = (EnabledEventDetector) obj;
        // Each field is compared null-safely: two nulls are equal, and null never equals non-null.
        return (this.eventDetectorId == other.eventDetectorId || (this.eventDetectorId != null && this.eventDetectorId.equals(other.eventDetectorId)))
                && (this.eventType == other.eventType || (this.eventType != null && this.eventType.equals(other.eventType)))
                && (this.isProd == other.isProd || (this.isProd != null && this.isProd.equals(other.isProd)))
                && (this.config == other.config || (this.config != null && this.config.equals(other.config)));
    }

    @Override
    public int hashCode() {
        // Combines all four fields in a fixed order, so reordering changes every hash. A null
        // field contributes 0. The int multiply wraps on overflow as Java defines. Use the same
        // fields as equals.
        int code = 16777619;
        code ^= this.eventDetectorId == null ? 0 : this.eventDetectorId.hashCode();
        code *= -2128831035;
        code ^= this.eventType == null ? 0 : this.eventType.hashCode();
        code *= -2128831035;
        code ^= this.isProd == null ? 0 : this.isProd.hashCode();
        code *= -2128831035;
        code ^= this.config == null ? 0 : this.config.hashCode();
        code *= -2128831035;
        return code;
    }

    @Override
    public String toString() {
        return "EnabledEventDetector{event_detector_id=" + this.eventDetectorId + ", event_type=" + this.eventType + ", is_prod=" + this.isProd + ", config=" + this.config + "}";
    }
}
