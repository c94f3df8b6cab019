package com.gallevo.sdk.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of the SDK, keyed by its timestamp (milliseconds since the epoch). Its fields are those
 * of its class and superclasses up to this one that are neither static nor transient.
 */
public abstract class DataPoint extends DataObject implements Timestamped {

  public long timestamp;

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Estimated size of this point in an upload: 8 bytes per long or double, 4 per int, float or
   * enum, 1 per boolean, the length of each string or byte array plus 4, 12 per map entry, and
   * the sizes of the points it holds (also in lists).
   */
  public int uploadSizeBytes() {
    int size = 0;
    try {
      for (Field field : fields(getClass())) {
        Class<?> type = field.getType();
        Object value = field.get(this);
        if (type == long.class || type == double.class) {
          size += 8;
        } else if (type == int.class || type == float.class || type.isEnum()) {
          size += 4;
        } else if (type == boolean.class) {
          size += 1;
        } else if (value instanceof String) {
          size += 4 + ((String) value).length();
        } else if (value instanceof byte[]) {
          size += 4 + ((byte[]) value).length;
        } else if (value instanceof DataPoint) {
          size += ((DataPoint) value).uploadSizeBytes();
        } else if (value instanceof List) {
          for (Object element : (List<?>) value) {
            size += element instanceof DataPoint ? ((DataPoint) element).uploadSizeBytes() : 8;
          }
        } else if (value instanceof Map) {
          size += 12 * ((Map<?, ?>) value).size();
        } else if (value == null) {
          size += 4;
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return size;
  }

  /**
   * The fields of this point by name, as they are uploaded: enums by constant name, points they
   * hold (also in lists) as maps of their own.
   */
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = new HashMap<>();
    try {
      for (Field field : fields(getClass())) {
        map.put(field.getName(), forUpload(field.get(this)));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return map;
  }

  private static Object forUpload(Object value) {
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    } else if (value instanceof DataPoint) {
      return ((DataPoint) value).asMapForUpload();
    } else if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object element : (List<?>) value) {
        list.add(forUpload(element));
      }
      return list;
    }
    return value;
  }

  private static List<Field> fields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = clazz; c != DataObject.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
          field.setAccessible(true);
          fields.add(field);
        }
      }
    }
    return fields;
  }
}
