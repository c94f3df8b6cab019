/*
 * Gives subclasses reflective parceling. writeToParcel records the concrete class name before the
 * fields. The shared CREATOR reads that name back, builds the class through its no-argument
 * constructor and lets hydrate fill the fields. Writer and reader must see the same field list, so
 * both sort with one comparator. Only String, int, long, boolean, double, float and enum fields
 * are carried.
 */
package com.gallevo.sdk.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Parcelable that writes and reads its public non-static, non-final fields by reflection, in
 * field name order.
 */
public abstract class ParcelableBase implements Parcelable {
  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // The class name goes first so CREATOR can pick the subclass to instantiate before any field
    // is read.
    dest.writeString(this.getClass().getName());
    Field[] fields = this.getClass().getFields();
    // getFields() returns no fixed order and includes inherited public fields; sorting by name
    // fixes the order, so an int count and a String name are written as the int, then the string.
    Arrays.sort(fields, compareMemberByName);
    try {
      for (Field field : fields) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        Class<?> typeClass = field.getType();
        if (String.class.isAssignableFrom(typeClass)) {
          dest.writeString((String) field.get(this));
        } else if (typeClass == int.class) {
          dest.writeInt(field.getInt(this));
        } else if (typeClass == long.class) {
          dest.writeLong(field.getLong(this));
        } else if (typeClass == boolean.class) {
          // Booleans travel as one byte, 1 or 0; hydrate reads only 1 as true.
          dest.writeByte((byte) (field.getBoolean(this) ? 1 : 0));
        } else if (typeClass == double.class) {
          dest.writeDouble(field.getDouble(this));
        } else if (typeClass == float.class) {
          dest.writeFloat(field.getFloat(this));
        } else if (typeClass.isEnum()) {
          Enum e = (Enum) field.get(this);
          // Enums travel by name, and a null enum is written as a null string.
          dest.writeString(e == null ? null : e.name());
        }
      }
    } catch (IllegalAccessException e) {
      Logger.d("GallevoParcelable", "writeToParcel", e.toString());
    }
  }

  protected static void hydrate(ParcelableBase object, Parcel dest) {
    try {
      Field[] fields = object.getClass().getFields();
      Arrays.sort(fields, compareMemberByName);
      for (Field field : fields) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
          continue;
        }
        Object fieldValue;
        Class<?> typeClass = field.getType();
        if (String.class.isAssignableFrom(typeClass)) {
          fieldValue = dest.readString();
        } else if (typeClass == int.class) {
          fieldValue = dest.readInt();
        } else if (typeClass == long.class) {
          fieldValue = dest.readLong();
        } else if (typeClass == boolean.class) {
          fieldValue = dest.readByte() == 1;
        } else if (typeClass == double.class) {
          fieldValue = dest.readDouble();
        } else if (typeClass == float.class) {
          fieldValue = dest.readFloat();
        } else if (typeClass.isEnum()) {
          String name = dest.readString();
          // Enum.valueOf throws IllegalArgumentException for a name with no matching constant;
          // only IllegalAccessException is caught here, so that exception reaches the caller.
          fieldValue = name == null ? null : Enum.valueOf((Class) field.getType(), name);
        } else {
          // Unsupported types are skipped here just as writeToParcel skips them, which keeps reads
          // aligned with writes.
          continue;
        }
        field.set(object, fieldValue);
      }
    } catch (IllegalAccessException e) {
      Logger.d("GallevoParcelable", "hydrate", e.toString());
    }
  }

  private static class FieldNameComparator implements Comparator {
    public int compare(Object f1, Object f2) {
      Field field1 = (Field) f1;
      Field field2 = (Field) f2;
      return field1.getName().compareTo(field2.getName());
    }
  }

  private static Comparator<Field> compareMemberByName = new FieldNameComparator();

  public static final Creator<ParcelableBase> CREATOR = new Creator() {
    // Returns null when the class named in the parcel cannot be found, is not a ParcelableBase, or
    // cannot be instantiated.
    @Override public ParcelableBase createFromParcel(Parcel source) {
      ParcelableBase zObj;
      try {
        Class<?> objectClass =
            Class.forName(source.readString(), false, ParcelableBase.class.getClassLoader());
        if (!ParcelableBase.class.isAssignableFrom(objectClass)) {
          Logger.d("GallevoParcelable$1", "createFromParcel", objectClass.getName());
          return null;
        }
        // newInstance needs an accessible no-argument constructor; otherwise
        // InstantiationException or IllegalAccessException yields null.
        zObj = (ParcelableBase) objectClass.newInstance();
        hydrate(zObj, source);
      } catch (ClassNotFoundException e) {
        Logger.d("GallevoParcelable$1", "createFromParcel", e.toString());
        return null;
      } catch (InstantiationException e) {
        Logger.d("GallevoParcelable$1", "createFromParcel", e.toString());
        return null;
      } catch (IllegalAccessException e) {
        Logger.d("GallevoParcelable$1", "createFromParcel", e.toString());
        return null;
      }
      return zObj;
    }

    @Override public ParcelableBase[] newArray(int size) {
      return new ParcelableBase[size];
    }
  };
}
