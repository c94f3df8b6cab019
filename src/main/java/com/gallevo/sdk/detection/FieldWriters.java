package com.gallevo.sdk.detection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The writers of a BSON document's parts: a document (a Map of names to values), one field of it
 * (a Map.Entry) and a field name. Multi-byte numbers follow the buffer's byte order, which BSON
 * wants little-endian.
 */
final class FieldWriters {
  static final BufferEncoder KEY = new BufferEncoder() {
    @Override
    public void write(ByteBuffer buffer, Object object) {
      buffer.put(((String) object).getBytes(StandardCharsets.UTF_8));
      buffer.put((byte) 0);
    }
  };

  static final BufferEncoder DOCUMENT = new BufferEncoder() {
    @Override
    public void write(ByteBuffer buffer, Object object) {
      int start = buffer.position();
      // The length, which counts itself and the closing zero, is known only at the end.
      buffer.putInt(0);
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
        FIELD.write(buffer, entry);
      }
      buffer.put((byte) 0);
      buffer.putInt(start, buffer.position() - start);
    }
  };

  static final BufferEncoder FIELD = new BufferEncoder() {
    @Override
    public void write(ByteBuffer buffer, Object object) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
      String name = String.valueOf(entry.getKey());
      Object value = entry.getValue();
      if (value instanceof Double || value instanceof Float) {
        putName(buffer, 0x01, name);
        buffer.putDouble(((Number) value).doubleValue());
      } else if (value instanceof String || value instanceof Enum) {
        putName(buffer, 0x02, name);
        byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
        buffer.putInt(text.length + 1);
        buffer.put(text);
        buffer.put((byte) 0);
      } else if (value instanceof Map) {
        putName(buffer, 0x03, name);
        DOCUMENT.write(buffer, value);
      } else if (value instanceof List) {
        // An array is a document whose names are the indices.
        putName(buffer, 0x04, name);
        Map<String, Object> items = new LinkedHashMap<>();
        List<?> list = (List<?>) value;
        for (int i = 0; i < list.size(); i++) {
          items.put(String.valueOf(i), list.get(i));
        }
        DOCUMENT.write(buffer, items);
      } else if (value instanceof byte[]) {
        putName(buffer, 0x05, name);
        byte[] bytes = (byte[]) value;
        buffer.putInt(bytes.length);
        buffer.put((byte) 0);
        buffer.put(bytes);
      } else if (value instanceof Boolean) {
        putName(buffer, 0x08, name);
        buffer.put((byte) ((Boolean) value ? 1 : 0));
      } else if (value == null) {
        putName(buffer, 0x0A, name);
      } else if (value instanceof Long) {
        putName(buffer, 0x12, name);
        buffer.putLong((Long) value);
      } else if (value instanceof Number) {
        putName(buffer, 0x10, name);
        buffer.putInt(((Number) value).intValue());
      } else {
        throw new IllegalArgumentException("No BSON form for " + value.getClass().getName());
      }
    }
  };

  private static void putName(ByteBuffer buffer, int type, String name) {
    buffer.put((byte) type);
    KEY.write(buffer, name);
  }

  private FieldWriters() {
  }
}
